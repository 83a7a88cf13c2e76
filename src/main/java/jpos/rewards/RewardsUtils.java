package jpos.rewards;
public class RewardsUtils  {}
