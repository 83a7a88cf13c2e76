package jpos.pay.zip;

import jpos.FrSales;
import jpos.SP;
import jpos.pay.PayInputDlg;

/** Asks for the reference of the Zip payment that a refund goes back to. */
public class DlgOriginalPaymentRef extends PayInputDlg {
    private final ZipPayTran tran;

    public DlgOriginalPaymentRef(FrSales frame, ZipPayTran pTran) {
        super(frame, SP.getRS("zippay_dlg"), SP.getRS("original_payment_ref"));
        tran = pTran;
    }

    /**
     * The value typed becomes the original request id that RefundPayment sends as
     * originalReference.
     */
    @Override
    protected void setValue(String value) {
        tran.setOrigStan(value);
    }
}
