package jpos.omneo;
public class OmneoLoyaltySetup  {}
