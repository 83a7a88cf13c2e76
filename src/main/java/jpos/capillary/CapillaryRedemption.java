package jpos.capillary;
public class CapillaryRedemption  {}
