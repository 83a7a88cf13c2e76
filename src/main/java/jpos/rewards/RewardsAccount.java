package jpos.rewards;
public class RewardsAccount  {}
