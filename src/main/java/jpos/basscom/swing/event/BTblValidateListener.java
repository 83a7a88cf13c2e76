package jpos.basscom.swing.event;
public interface BTblValidateListener {}
