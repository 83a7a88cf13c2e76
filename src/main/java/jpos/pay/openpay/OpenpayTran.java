package jpos.pay.openpay;

import jpos.pay.GatewayTran;

/** An Openpay order or refund, with the order's state at the gateway. */
public class OpenpayTran extends GatewayTran {
    /**
     * Replaced by each order or status answer, and read back when a status request fails.
     */
    private Openpay.OrderStatusResult openpayStatus = new Openpay.OrderStatusResult();
    /**
     * Empty until asked for; RequestPayment sends it as customerId.
     */
    private String customerId = "";

    public OpenpayTran(boolean pRefund, double pAmount) {
        super(pRefund, pAmount);
    }

    @Override
    protected GatewayTran newTran() {
        // Transactions made by newTran start as refunds of 0.00.
        return new OpenpayTran(true, 0.00);
    }

    public Openpay.OrderStatusResult getOpenpayStatus() {
        return openpayStatus;
    }

    public void setOpenpayStatus(Openpay.OrderStatusResult pOpenpayStatus) {
        openpayStatus = pOpenpayStatus;
    }

    /** The customer's Openpay account (or plan) number */
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String pCustomerId) {
        customerId = pCustomerId;
    }
}
