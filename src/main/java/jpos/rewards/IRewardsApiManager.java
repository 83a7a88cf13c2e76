package jpos.rewards;
public interface IRewardsApiManager  {}
