/*
 * Polls a Zip payment request until the customer answers in their app, and reverses the request if
 * the wait is cancelled.
 */
package jpos.pay.zip;

import jpos.SP;
import jpos.pay.PayPollingDlg;
import jpos.pay.PaymentDlg;

/** Waits while the customer confirms a Zip payment request in their app. */
public class DlgWaitingForConfirmation extends PayPollingDlg {
    private final ZipPayTran tran;

    public DlgWaitingForConfirmation(PaymentDlg payDlg, String title, ZipPayTran pTran) {
        super(payDlg, title);
        tran = pTran;
    }

    @Override
    protected Boolean checkStatus(StringBuilder message) {
        ZipStatus status = SP.sParams.getZipPay().PollRequestStatus(tran, message);
        // Pending gives null, meaning no decision yet; Approved gives true, and any other status
        // gives false.
        return status == ZipStatus.Pending ? null : Boolean.valueOf(status == ZipStatus.Approved);
    }

    @Override
    protected void cancelRequest(StringBuilder message) {
        SP.sParams.getZipPay().ReversePaymentRequest(tran, message);
    }
}
