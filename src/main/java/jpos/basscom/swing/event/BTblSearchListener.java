package jpos.basscom.swing.event;
public interface BTblSearchListener {}
