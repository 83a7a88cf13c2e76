/*
 * Input dialog that stores what the operator types as the customer id of the Openpay transaction
 * it was given.
 */
package jpos.pay.openpay;

import jpos.FrSales;
import jpos.SP;
import jpos.pay.PayInputDlg;

/** Asks for the customer's Openpay account number. */
public class DlgOpenpayCustomerId extends PayInputDlg {
    private final OpenpayTran tran;

    public DlgOpenpayCustomerId(FrSales frame, String title, OpenpayTran pTran) {
        super(frame, title, SP.getRS("openpay_customer_id"));
        tran = pTran;
    }

    @Override
    protected void setValue(String value) {
        tran.setCustomerId(value);
    }
}
