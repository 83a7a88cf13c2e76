package jpos;
public class LoyaltyDetails  {}
