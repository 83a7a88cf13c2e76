package jpos.capillary;
public class CapillaryUtils  {}
