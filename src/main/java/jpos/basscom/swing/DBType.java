package jpos.basscom.swing;
public class DBType {}
