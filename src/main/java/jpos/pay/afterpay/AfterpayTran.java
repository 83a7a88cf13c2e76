package jpos.pay.afterpay;

import jpos.pay.GatewayTran;

/** An Afterpay order or refund; unknown state when the gateway did not answer. */
public class AfterpayTran extends GatewayTran {
    /**
     * True when the request was sent but no answer came.
     */
    private boolean unknownState = false;
    /**
     * Empty until scanned; an empty barcode makes createAfterpayTran ask for one.
     */
    private String barcode = "";

    public AfterpayTran(boolean pRefund, double pAmount) {
        super(pRefund, pAmount);
    }

    @Override
    protected GatewayTran newTran() {
        // Transactions made by newTran start as refunds of 0.00.
        return new AfterpayTran(true, 0.00);
    }

    public boolean getUnknownState() {
        return unknownState;
    }

    public void setUnknownState(boolean pUnknownState) {
        unknownState = pUnknownState;
    }

    /** The customer's pre-approval barcode from the Afterpay app */
    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String pBarcode) {
        barcode = pBarcode;
    }
}
