package jpos.rewards;
public class GiftSku  {}
