package jpos.rewards;
public class RewardsApiFactory  {}
