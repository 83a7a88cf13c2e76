package jpos;

import ReceiptPrinter.Receipt;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

import org.jdom.Element;

/**
 * The special order that a received purchase order was raised for: head office finds it by the purchase
 * order, and once the stock is in, its docket is printed so the store can tell the customer.
 */
public class SpecialOrderReceiptProcessor {

    /** The special order (a transaction element like the sales screen loads) of the purchase order, or null. */
    public static Element loadSpecialOrderFromPurchaseOrder(long pordidx) {
        // Without a valid purchase order index, or when checkIConn fails, there is no lookup and
        // null is returned.
        if (pordidx <= 0 || !SP.sParams.checkIConn()) {
            return null;
        }
        Element specialOrder = SP.sParams.OnlineQueryProvider.getOnlineQuery("special_order_by_porder", String.valueOf(pordidx), false).getXML();
        // An answer without a vhidx attribute counts as no special order.
        return specialOrder != null && specialOrder.getAttribute("vhidx") != null ? specialOrder : null;
    }

    public static void printSpecialOrder(PosFrame parentFr, Element specialOrder) {
        // Does nothing when there is no special order.
        if (specialOrder == null) {
            return;
        }
        try (Receipt receipt = new Receipt(parentFr, StoreParams.res.getString("Printing_Receipt"), false, SP.sParams.getDocketConnection(),
                XMLUtils.getLongValue(specialOrder, "vhidx"), true)) {
            // When the docket cannot be read, a message is shown instead of printing.
            if (receipt.isValidReceipt()) {
                receipt.PrintSpecialOrder(specialOrder);
            } else {
                DlgMessage.showMessage(parentFr, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), "\n"),
                        StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
