package jpos.rewards;
public class Gift  {}
