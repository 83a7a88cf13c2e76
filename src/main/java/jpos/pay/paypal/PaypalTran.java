package jpos.pay.paypal;

import jpos.pay.GatewayTran;

/** A PayPal payment (taken online) or its refund at the till. */
public class PaypalTran extends GatewayTran {

    public PaypalTran(boolean pRefund, double pAmount) {
        super(pRefund, pAmount);
    }

    @Override
    protected GatewayTran newTran() {
        // Transactions made by newTran start as refunds of 0.00.
        return new PaypalTran(true, 0.00);
    }
}
