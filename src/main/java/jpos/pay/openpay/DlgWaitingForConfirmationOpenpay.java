/*
 * Polls the Openpay order of a payment line, and refunds that order in full when the wait is
 * cancelled.
 */
package jpos.pay.openpay;

import jpos.SP;
import jpos.pay.PayPollingDlg;
import jpos.pay.PaymentDlg;
import jpos.pay.RetTranP;

/** Waits while the customer confirms an Openpay order in their app. */
public class DlgWaitingForConfirmationOpenpay extends PayPollingDlg {
    private final RetTranP retTranP;

    public DlgWaitingForConfirmationOpenpay(PaymentDlg payDlg, String title, RetTranP pRetTranP) {
        super(payDlg, title);
        retTranP = pRetTranP;
    }

    @Override
    protected Boolean checkStatus(StringBuilder message) {
        // A Received order gives null, meaning no decision yet. The result is true only for an
        // approved order with an active plan, and false for a decline or a cancel.
        Openpay.OrderStatusResult result = SP.sParams.getOpenpay().GetOrderStatusRequest(retTranP, Openpay.PollingBy.OrderId, message);
        if (result.OrderStatus == Openpay.OrderStatus.Received) {
            return null;
        }
        return Boolean.valueOf(result.OrderStatus == Openpay.OrderStatus.Approved && result.PlanStatus == Openpay.PlanStatus.Active);
    }

    @Override
    protected void cancelRequest(StringBuilder message) {
        // With reverse set, this is a full refund of the payment's own order.
        SP.sParams.getOpenpay().RefundPayment(retTranP, message, true);
    }
}
