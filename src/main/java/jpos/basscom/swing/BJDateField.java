package jpos.basscom.swing;
public class BJDateField {}
