package jpos;
public class LoyaltyRedemptionPanel extends javax.swing.JPanel {}
