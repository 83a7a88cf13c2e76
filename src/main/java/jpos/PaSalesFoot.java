package jpos;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The foot of the sales screen: its buttons, shown by transaction type, the coupon and on hold labels,
 * and the status line.
 */
public class PaSalesFoot extends PosFoot
{
    private FrSales frParent;

    public JButton bPayment, bReturn, bHold, bPerson, bDisc, bDelete, bHistory, bLayBy, bCancelLayBy, bSpecialOrder,
            bReserve, bRefresh, bAccountSearch, bCustOrder, bCancelCustOrder, bPrintPickList, bReassignOrder,
            bReprintLabels, bKit, bChangeSalesRep, bCoupon;
    public JLabel lCoupon = new JLabel();
    public JLabel lOnHold = new JLabel();

    public PaSalesFoot(FrSales frame)
    {
        frParent = frame;
        // Payment, discount and return reach the body through body(), which casts frParent.paBody
        // on each press.
        bPayment = addButton("F9_Payment", e -> body().doPayments.pay());
        bReturn = addButton("F7_Return", e -> frParent.returnGoods(body().tblStyles.getSelectedRows()));
        bHold = addButton("Alt_R_Hold", e -> frParent.HoldRecall());
        bPerson = addButton("Alt_C_Person", e -> frParent.attachPerson("", false));
        bDisc = addButton("F4_Discount", e -> body().discount());
        bDelete = addButton("F2_Delete", e -> frParent.delLines());
        bHistory = addButton("F8_History", e -> frParent.search(false));
        bLayBy = addButton("F6_Layby", e -> startOrder(TransTypes.LAYBY_NEW));
        bCancelLayBy = addButton("F6_Cancel_Layby", e -> cancelOrder());
        bSpecialOrder = addButton("F5_Special_Order", e -> startOrder(TransTypes.SPECIAL_ORDER_NEW));
        bReserve = addButton("Alt_Z_Reserve", e -> frParent.reserveStk());
        bRefresh = addButton("F6_Refresh", e -> frParent.refreshTransaction());
        // Account search passes type 0 to secSearch, unlike the order searches, which pass their
        // own type.
        bAccountSearch = addButton("F5_Account_Search", e -> frParent.secSearch(0, ""));
        bCustOrder = addButton("F5_Customer_Order", e -> frParent.secSearch(TransTypes.CUST_ORDER, ""));
        bCancelCustOrder = addButton("F6_Cancel_Order", e -> cancelOrder());
        // Pick list and reprint labels make the same call, printReceipt(true).
        bPrintPickList = addButton("F7_Pick_List", e -> frParent.printReceipt(true));
        bReassignOrder = addButton("Reassign_Order", e -> frParent.reassignDespatchLocation());
        bReprintLabels = addButton("Reprint_Labels", e -> frParent.printReceipt(true));
        // Kit entry goes the debtor way on frame type 10 and the customer order way on any other
        // frame.
        bKit = addButton("Alt_K_Kit", e -> {
            if (frParent.frameType == 10)
            {
                frParent.kitEntryDebtor();
            }
            else
            {
                frParent.kitEntryCustOrder();
            }
        });
        bChangeSalesRep = addButton("Alt_S_Sales_Rep", e -> frParent.changeSalesRep());
        bCoupon = addButton("Alt_X_Coupon", e -> {
            String code = JOptionPane.showInputDialog(frParent, StoreParams.res.getString("Enter_coupon_code"), StoreParams.res.getString("Coupon"), JOptionPane.QUESTION_MESSAGE);
            // A cancelled or blank code is ignored; the code is stored trimmed.
            if (code != null && code.trim().length() > 0)
            {
                frParent.setCouponCode(code.trim());
            }
        });
        JPanel paLabels = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        lOnHold.setText(StoreParams.res.getString("On_Hold"));
        lOnHold.setVisible(false);
        paLabels.add(lCoupon);
        paLabels.add(lOnHold);
        add(paLabels, java.awt.BorderLayout.EAST);
    }

    private PaSales body()
    {
        // paBody must be a PaSales on this frame, or the cast fails.
        return (PaSales) frParent.paBody;
    }

    // with lines on the screen they become a new lay-by or special order, paid by a deposit;
    // without, an open one is searched for
    private void startOrder(int transType)
    {
        // With no lines, an open order of this type is searched for instead of starting one.
        if (body().tblStyles.getRowCount() == 0)
        {
            frParent.secSearch(transType, "");
        }
        else
        {
            // a new order is this store's: its number is given from the store's numbers
            frParent.setFromWidx(frParent.sParams.getStoreIdx());
            frParent.setTransType(transType);
            // a lay-by is paid off by its due date, in payments on its pay dates
            if (TransTypes.isLayby(transType))
            {
                frParent.dueDate = frParent.sParams.getLDueDate(frParent.dateCalc);
                frParent.setPaymentDate();
            }
            // Payment goes through the button, so it runs exactly as a press of the payment button
            // would.
            bPayment.doClick();
        }
    }

    // cancels the lay-by, special order or customer order on the screen: its lines are returned and its payments refunded
    private void cancelOrder()
    {
        // A customer order sets neither flag; only setLaybyCancelling below marks it as
        // cancelling.
        if (TransTypes.isLayby(frParent.transType))
        {
            body().cancLayby = true;
        }
        else if (TransTypes.isSpecialOrder(frParent.transType))
        {
            body().cancSpecialOrder = true;
        }
        frParent.setLaybyCancelling(true);
        // Finished through the payment button, as startOrder does.
        bPayment.doClick();
    }

    /** Shows the buttons that apply to the transaction type. */
    public void setButtons(int transType)
    {
        boolean sale = TransTypes.isSale(transType);
        boolean order = TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType);
        // The customer order frame (type 12) counts as a customer order whatever the transaction
        // type.
        boolean custOrder = TransTypes.isCustOrder(transType) || frParent.frameType == 12;
        boolean debtor = frParent.frameType == 10;
        bHold.setVisible(sale);
        bReturn.setVisible(sale);
        // Lay-by, special order and reserve appear only on plain sale screens, not on the debtor
        // or customer order frames.
        bLayBy.setVisible(sale && !debtor && !custOrder);
        bSpecialOrder.setVisible(sale && !debtor && !custOrder);
        bReserve.setVisible(sale && !debtor && !custOrder);
        bCancelLayBy.setVisible(order);
        bAccountSearch.setVisible(debtor);
        bRefresh.setVisible(debtor);
        bCustOrder.setVisible(custOrder);
        // each transaction may look orders up again (a floor-to-door refund turns the search off while it is on the screen)
        bCustOrder.setEnabled(true);
        // These four need a customer order transaction loaded, not just the customer order frame.
        bCancelCustOrder.setVisible(custOrder && TransTypes.isCustOrder(transType));
        bPrintPickList.setVisible(custOrder && TransTypes.isCustOrder(transType));
        bReassignOrder.setVisible(custOrder && TransTypes.isCustOrder(transType));
        bReprintLabels.setVisible(custOrder && TransTypes.isCustOrder(transType));
        bKit.setVisible(debtor || custOrder);
        // Coupons are hidden only on the debtor frame.
        bCoupon.setVisible(!debtor);
    }

    /** The person button attaches a person, or changes the one attached. */
    public void changeAttachPersonButton(boolean attached)
    {
        bPerson.setText(StoreParams.res.getString(attached ? "Alt_C_Change_Person" : "Alt_C_Person"));
    }
}
