/*
 * A gateway transaction that also carries the gateway's status, its message and the customer's
 * code; the status stays Pending until a request or poll sets it.
 */
package jpos.pay.zip;

import jpos.SP;
import jpos.pay.GatewayTran;

/** A Zip payment request or refund. */
public class ZipPayTran extends GatewayTran {
    private ZipStatus zipStatus = ZipStatus.Pending;
    private String statusMessage = "";
    private String customerCode = "";

    public ZipPayTran(boolean pRefund, double pAmount) {
        super(pRefund, pAmount);
    }

    @Override
    protected GatewayTran newTran() {
        // Copies made through GatewayTran start as refunds of zero amount.
        return new ZipPayTran(true, 0.00);
    }

    public ZipStatus getZipStatus() {
        return zipStatus;
    }

    public void setZipStatus(ZipStatus pZipStatus, String pStatusMessage) {
        zipStatus = pZipStatus;
        statusMessage = pStatusMessage;
    }

    public String getZipStatusDesc() {
        // Joins a resource label, the status name and, only when non-empty, the gateway message;
        // Declined with no message gives the label followed by " Declined".
        return SP.getRS("zippay_dlg") + " " + zipStatus + (statusMessage.isEmpty() ? "" : " - " + statusMessage);
    }

    /** The code from the customer's Zip app */
    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String pCustomerCode) {
        customerCode = pCustomerCode;
    }
}
