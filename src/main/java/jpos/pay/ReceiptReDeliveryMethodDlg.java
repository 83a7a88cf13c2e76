package jpos.pay;

import jpos.PosFrame;
import jpos.pay.PayUtils.ReceiptDeliveryMethod;

/**
 * Asks how a reprinted receipt goes to the customer: email is offered for a sale held in this store's database, whose
 * email the database sends; cancelling gives null.
 */
public class ReceiptReDeliveryMethodDlg extends ReceiptDeliveryMethodDlg {

    public ReceiptReDeliveryMethodDlg(PosFrame parent, ReceiptDeliveryMethod pDeliveryMethod, boolean isSaleOrder,
            boolean isLocalTransaction, String origEmail, String origPhone, String country) {
        // Email is offered only when the sale is both a sale order and a local transaction; either
        // flag false hides it.
        super(parent, pDeliveryMethod, isSaleOrder && isLocalTransaction, false, origEmail, origPhone, country);
    }

    @Override
    protected ReceiptDeliveryMethod getCancelledMethod() {
        // Cancelling returns null so that the caller can tell it apart from any chosen method.
        return null;
    }
}
