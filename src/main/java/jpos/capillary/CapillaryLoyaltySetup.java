package jpos.capillary;
public class CapillaryLoyaltySetup  {}
