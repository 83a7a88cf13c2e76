package jpos.omneo;
public class OmneoUtils  {}
