package jpos;
public class AttachedLoyaltyManager  {}
