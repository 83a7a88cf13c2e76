package jpos.pay.braintree;

import jpos.pay.GatewayTran;

/** A Braintree payment (taken online) or its refund at the till. */
public class BraintreeTran extends GatewayTran {

    public BraintreeTran(boolean pRefund, double pAmount) {
        super(pRefund, pAmount);
    }

    @Override
    protected GatewayTran newTran() {
        // Transactions made by newTran start as refunds of 0.00.
        return new BraintreeTran(true, 0.00);
    }
}
