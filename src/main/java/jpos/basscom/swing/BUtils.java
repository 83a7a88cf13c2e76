package jpos.basscom.swing;
public class BUtils {}
