package jpos.pay.openpay;

import jpos.FrSales;
import jpos.SP;
import jpos.pay.PayInputDlg;

/** Asks for the order of the Openpay payment that a refund goes back to. */
public class DlgOriginalPaymentRefOpenpay extends PayInputDlg {
    private final OpenpayTran tran;

    public DlgOriginalPaymentRefOpenpay(FrSales frame, OpenpayTran pTran) {
        super(frame, SP.getRS("openpay_dlg"), SP.getRS("original_payment_ref"));
        tran = pTran;
    }

    @Override
    protected void setValue(String value) {
        // This order id becomes the refund path in RefundPayment when it is not reversing.
        tran.setOrigStan(value);
    }
}
