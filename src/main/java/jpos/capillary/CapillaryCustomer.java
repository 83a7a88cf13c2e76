package jpos.capillary;
public class CapillaryCustomer  {}
