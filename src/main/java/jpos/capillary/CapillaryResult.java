package jpos.capillary;
public class CapillaryResult  {}
