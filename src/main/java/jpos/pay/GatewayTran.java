package jpos.pay;

import bass.eftpos.ETran;

import jpos.SP;

/** A payment or refund through an online payment gateway, kept as the ETran of its RetTranP. */
public class GatewayTran extends ETran {
    private String salesRepName = "";
    private String origCardType = "";

    public GatewayTran(boolean pRefund, double pAmount) {
        super("", pRefund, pAmount, 0.00, SP.sParams.storeCurrency.getCode(), "");
    }

    public String getSalesRepName() {
        return salesRepName;
    }

    public void setSalesRepName(String pSalesRepName) {
        salesRepName = pSalesRepName;
    }

    /** A new transaction of the same gateway, or null where the POS makes none */
    protected GatewayTran newTran() {
        // Gateways that make refunds override this. Here it is null, so newRefund gives null too.
        return null;
    }

    /** The refund of this payment, or null where the POS makes none */
    public GatewayTran newRefund() {
        GatewayTran refund = newTran();
        // The refund refers back to this payment through its stan and card type.
        if (refund != null) {
            refund.setRefund(true);
            refund.setOrigStan(getStan());
            refund.setOrigCardType(getCardType());
        }
        return refund;
    }

    /** Card type of the original payment, for a refund */
    public String getOrigCardType() {
        return origCardType;
    }

    public void setOrigCardType(String pOrigCardType) {
        origCardType = pOrigCardType;
    }
}
