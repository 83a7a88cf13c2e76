package jpos;
public class DlgManualLoyaltyDiscount extends javax.swing.JDialog {}
