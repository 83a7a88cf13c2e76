package jpos.pay.zip;

import jpos.FrSales;
import jpos.SP;
import jpos.pay.PayInputDlg;

/** Asks for the code that the customer's Zip app shows for shopping in store. */
public class DlgShopInStore extends PayInputDlg {
    private final ZipPayTran tran;

    public DlgShopInStore(FrSales frame, String title, ZipPayTran pTran) {
        super(frame, title, SP.getRS("zippay_customer_code"));
        tran = pTran;
    }

    /**
     * The code typed is sent as customerCode by RequestPayment, so it must be set before that
     * call.
     */
    @Override
    protected void setValue(String value) {
        tran.setCustomerCode(value);
    }
}
