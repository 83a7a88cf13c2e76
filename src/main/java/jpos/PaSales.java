package jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;

import jpos.basscom.swing.BJTextField;
import jpos.pay.Payments;
import jpos.searchfields.TransactionSearchField;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;
import jpos.voucher.VoucherUtils;

import org.jdom.Element;

/**
 * The body of the sales screens: the barcode field that adds lines, the lines and their totals, the
 * person, customer and order details of the sale, and the payments of the sale (doPayments).
 */
public class PaSales extends JPanel
{
    public FrSales frParent;
    public StyleTable tblStyles;
    public TotalsTable tblTotals;
    public Payments doPayments;

    public TouchTextField tfBarcode = new TouchTextField(TouchTextField.FontSize.LARGE);
    // the debtor sale's customer, chosen with its search (F12)
    public BJTextField tfCust = new BJTextField()
    {
        @Override
        public void actionValidate()
        {
            super.actionValidate();
            // Only a chosen customer (index above zero) is taken up.
            if (getidx() > 0)
            {
                takeCustomer();
            }
        }
    };
    public BJTextField tfHeldSales = new BJTextField();
    public TransactionSearchField tfSecSearch = new TransactionSearchField();
    public TouchTextField tfCustOrderNum = new TouchTextField();
    public DecimalField tfOSBalance;
    public JPanel pOSBalance = new JPanel(new FlowLayout(FlowLayout.LEFT));

    public LabelSubHeading lFeedBack = new LabelSubHeading();
    public LabelNormal lPerson = new LabelNormal();
    public LabelNormal lCustDets = new LabelNormal();
    public LabelNormal lSalesRep = new LabelNormal();
    public LabelNormal lCustOrderNum = new LabelNormal();
    public LabelNormal lGift = new LabelNormal();
    public LabelNormal lRewards = new LabelNormal();
    public LabelNormal lCoupons = new LabelNormal();

    // the lay-by or special order cancellation fee line of the order being cancelled
    public StyleLine OldLBSOCancFee = null;
    public boolean cancLayby = false;
    public boolean cancSpecialOrder = false;
    // whether a refund of store credit has been checked for this sale
    public boolean crDolChecked = false;

    public PaSales(FrSales frame)
    {
        frParent = frame;
        StoreParams sParams = frame.sParams;
        tfOSBalance = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.NORMAL);
        tfOSBalance.setEditable(false);
        doPayments = new Payments(frame);

        tblStyles = new StyleTable(frame, null);
        tblStyles.addTableModelListener(e -> {
            // A structure change (HEADER_ROW update) skips the refresh; inserts, deletes and row
            // updates all refresh the totals.
            if (e.getType() != TableModelEvent.UPDATE || e.getFirstRow() != TableModelEvent.HEADER_ROW)
            {
                update();
            }
        });
        TotalsTableModel totalsModel = new TotalsTableModel(tblStyles.getModel())
        {
            @Override
            public Object getValueAt(int row, int col)
            {
                // The totals model shows one row: row 0 holds the totals, and any other row is
                // blank.
                if (row != 0)
                {
                    return "";
                }
                if (col == 0)
                {
                    return StoreParams.totalText;
                }
                // Quantity sits at fixed column 4; tax, discount and net are found by key, and any
                // other column is blank.
                if (col == 4)
                {
                    return new PosDouble(tblStyles.getQty());
                }
                if (col == tblStyles.getKeyColumn("Tax"))
                {
                    return new PosDouble(tblStyles.getTax());
                }
                if (col == tblStyles.getKeyColumn("Discount"))
                {
                    return new PosDouble(tblStyles.getDisc());
                }
                if (col == tblStyles.getKeyColumn("Net"))
                {
                    return new PosDouble(tblStyles.getDue());
                }
                return "";
            }
        };
        tblTotals = new TotalsTable(frame, tblStyles, totalsModel);

        tfBarcode.addActionListener(e -> addBarcode());
        // a held sale is recalled by its VHIDX
        tfHeldSales.setQuery(StoreParams.res.getString("Docket_No"),
                "SELECT H.VHIDX, H.DOCKET_NUMBER, H.TRAND, P.SURNAME FROM RET_TRANH H LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX"
                + " WHERE H.TR_TYPE = 239 AND H.COMPLETE = 0 AND H.\"ACTIVE\" > 0 AND H.WIDX = " + sParams.getStoreIdx(),
                "H.VHIDX", "H.DOCKET_NUMBER", "H.TRAND", StoreParams.res.getString("Docket_No"),
                StoreParams.res.getString("Date"), StoreParams.res.getString("Customer"));
        // Held sales and the secondary search start hidden; only the debtor frame (type 10) gives
        // the latter a query.
        tfHeldSales.setVisible(false);
        tfSecSearch.setVisible(false);
        // The customer search offers only active customers.
        tfCust.setCache(sParams.cacher, 3L, "", "", "C.\"ACTIVE\" = 1");
        // the debtor sale's F5 finds an invoice at head office, to be recalled by its docket
        if (frame.frameType == 10)
        {
            tfSecSearch.setCache(sParams.cacher, sParams.iconn, 265L, "", "", "H.TR_TYPE = 556 AND H.\"ACTIVE\" > 0");
        }
        // The customer field and its details show only on the debtor frame (type 10).
        tfCust.setVisible(frame.frameType == 10);
        // a debtor sale's lines wait for its customer, as FrSales.voidTrans leaves them
        tblStyles.setEditable(frame.frameType != 10);
        lCustDets.setVisible(frame.frameType == 10);
        // Frame type 12 shows the customer order number and its label.
        boolean custOrder = frame.frameType == 12;
        tfCustOrderNum.setVisible(custOrder);
        lCustOrderNum.setVisible(custOrder);
        lCustOrderNum.setText(StoreParams.res.getString("Cust_Order_No"));
        pOSBalance.add(new LabelNormal(StoreParams.res.getString("Outstanding_Balance")));
        pOSBalance.add(tfOSBalance);
        pOSBalance.setVisible(false);
        lGift.setVisible(false);
        lRewards.setVisible(false);
        lCoupons.setVisible(false);

        // Row 0 holds the barcode label and field, customer, customer details, and order number
        // label and field. Row 1 holds the person (over two columns), sales rep, held sales and
        // secondary search. The barcode field takes the most spare width (weight 1.0 against 0.5).
        JPanel paTop = new JPanel(new GridBagLayout());
        Insets insets = new Insets(4, 8, 4, 8);
        paTop.add(new LabelNormal(StoreParams.res.getString("Barcode")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        paTop.add(tfBarcode, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        paTop.add(tfCust, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        paTop.add(lCustDets, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        paTop.add(lCustOrderNum, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        paTop.add(tfCustOrderNum, new GridBagConstraints(5, 0, 1, 1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        paTop.add(lPerson, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        paTop.add(lSalesRep, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        paTop.add(tfHeldSales, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
        paTop.add(tfSecSearch, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));

        JPanel paLabels = new JPanel(new FlowLayout(FlowLayout.LEFT));
        paLabels.add(lFeedBack);
        paLabels.add(lGift);
        paLabels.add(lRewards);
        paLabels.add(lCoupons);
        paLabels.add(pOSBalance);

        JPanel paLines = new JPanel(new BorderLayout());
        paLines.add(tblStyles.getScrollPane(), BorderLayout.CENTER);
        paLines.add(tblTotals, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(paTop, BorderLayout.NORTH);
        add(paLines, BorderLayout.CENTER);
        add(paLabels, BorderLayout.SOUTH);
    }

    // adds the product scanned or typed in the barcode field
    private void addBarcode()
    {
        // Trimmed, so a scan with surrounding spaces still matches; blank input or no login
        // returns and leaves the field as typed.
        String barcode = tfBarcode.getText().trim();
        if (barcode.length() == 0 || !frParent.isLoggedIn(true))
        {
            return;
        }
        // no lines while they may not be changed (a debtor sale's before its customer is chosen)
        if (!tblStyles.isEditable())
        {
            // The scan is dropped, not kept for later.
            tfBarcode.setText("");
            frParent.setFocus();
            return;
        }
        // A negative row means the barcode is not a product.
        int row = tblStyles.addEAN(barcode);
        // A voucher line whose number is not given or is refused is removed again. An issued
        // voucher line on a debtor sale takes neither later branch, so it is not marked as a
        // debtor line.
        if (row >= 0 && VoucherUtils.isVoucher(((StyleLine) tblStyles.getItemAt(row)).getSkuidx()) && !issueVoucher((StyleLine) tblStyles.getItemAt(row)))
        {
            tblStyles.delLine(row, false, true);
        }
        else if (row >= 0 && frParent.frameType == 10)
        {
            // a debtor's line is kept before tax, as a debtor's kit lines are (FrSales.kitEntryDebtor)
            ((StyleLine) tblStyles.getItemAt(row)).setDebtorAccountSale(true);
        }
        else if (row < 0)
        {
            // not a product: a loyalty card attaches its person, with the person's cards and rewards as attaching does
            Element cardPerson = frParent.getPersonByLoyalty(barcode);
            // A card counts only when it names a person (peridx); otherwise the barcode is
            // reported not found.
            if (cardPerson != null && cardPerson.getAttribute("peridx") != null)
            {
                // The person's other cards are added only when this card was taken.
                if (frParent.addLoyalty(barcode, cardPerson))
                {
                    frParent.addAllLoyaltyCards(false);
                }
            }
            else
            {
                DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("Barcode_not_found"), barcode),
                        StoreParams.res.getString("Stop"), 0);
            }
        }
        // Every path past the checks above clears the field and returns focus for the next scan.
        tfBarcode.setText("");
        tfBarcode.requestFocus();
    }

    /**
     * A gift voucher sold is issued with the number of the voucher handed over: one of the store's voucher ranges,
     * not issued before.
     * @return false when no number, or one that can't be issued, is given
     */
    private boolean issueVoucher(StyleLine line)
    {
        String number = JOptionPane.showInputDialog(frParent, StoreParams.res.getString("voucher_number"));
        // Cancelling the prompt gives null: no voucher, and the caller removes the line.
        if (number == null)
        {
            return false;
        }
        // Cleaned first, so the number checked and the number stored are the same string.
        number = VoucherUtils.cleanVoucherNumber(number);
        // Refused when the number is in no voucher range or has been issued before.
        if (VoucherUtils.getVoucherType(number) == null || VoucherUtils.isVoucherNumberExists(number))
        {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("voucher_invalid_number"), StoreParams.res.getString("Stop"), 0);
            return false;
        }
        line.setVoucher(number, null, null, false, null);
        tblStyles.repaint();
        return true;
    }

    /**
     * Takes up the debtor customer chosen: head office gives its details, notes and contact person (on whom the invoice
     * is made), the docket prints it, and the lines may then be added.
     */
    private void takeCustomer()
    {
        Element cust = frParent.sParams.OnlineQueryProvider.getOnlineQuery("cust", tfCust.getidxStr()).getXML();
        // No reply, or a reply other than a cust element, is taken as offline; the field is
        // cleared so no customer is kept.
        if (cust == null || !cust.getName().equals("cust"))
        {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), -1, 0);
            tfCust.clear();
            return;
        }
        lCustDets.setText(cust.getAttributeValue("name"));
        for (NoteType type : frParent.custNoteTypes)
        {
            // Each customer note type is keyed to this customer before its notes are added.
            type.setKeyIdx(tfCust.getidx(), false);
        }
        frParent.addNotes(frParent.custNoteTypes, cust.getChildren("note"));
        if (cust.getChild("person") != null)
        {
            // The person is cloned, as the customer is below, leaving cust whole.
            frParent.setPerson((Element) cust.getChild("person").clone());
        }
        // Cloned before addContent because a JDOM element that has a parent cannot be added to
        // another. Any earlier transRoot is replaced.
        frParent.transRoot = new Element("transaction").addContent((Element) cust.clone());
        // Lines open only now, once the customer is taken.
        tblStyles.setEditable(true);
        tfBarcode.requestFocus();
    }

    /** Refreshes the totals and what depends on them after the lines change. */
    public void update()
    {
        tblTotals.repaint();
        frParent.setReturnEnabled();
    }

    /**
     * Asks before the lines of an order being picked up or paid are changed.
     * @return true if the order may be changed
     */
    public boolean checkChangeOrder(int transType)
    {
        // Only types 242, 245 and 715 ask; any other type may be changed without asking.
        if (transType != 242 && transType != 245 && transType != 715)
        {
            return true;
        }
        // Only answer 0 allows the change; any other answer refuses it.
        return DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("Change_order_confirm"), "\n"),
                StoreParams.res.getString("Stop"), 0, 3) == 0;
    }

    /** Deletes the selected lines and returns them. */
    public Vector<Object> delLines()
    {
        Vector<Object> lines = tblStyles.delLines();
        // Totals refresh after the delete, before the lines are handed back.
        update();
        return lines;
    }

    /** Applies a discount type and percentage to the selected lines. */
    public void discount()
    {
        int[] rows = tblStyles.getSelectedRows();
        // No selection, or no discount types to choose from, stops with the same message.
        if (rows.length == 0 || frParent.discTypes.size() == 0)
        {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("Select_lines_to_discount"), StoreParams.res.getString("Stop"), 0);
            return;
        }
        Discount disc = (Discount) DlgList.showDialog(frParent, StoreParams.res.getString("Select_discount"),
                StoreParams.res.getString("Discount"), frParent.discTypes.toArray(), frParent.discTypes.elementAt(0));
        if (disc == null)
        {
            return;
        }
        String per = JOptionPane.showInputDialog(frParent, StoreParams.res.getString("Enter_discount_percent"),
                StoreParams.res.getString("Discount"), JOptionPane.QUESTION_MESSAGE);
        // A cancelled prompt counts as 0, which the range check below rejects.
        double discPer = PosUtils.doubleValFormatted(per == null ? "0" : per);
        // Accepted only above 0 up to 100. For example, 12.5 applies, while 0, -5 or 150 return
        // with no message and no change.
        if (discPer <= 0 || discPer > 100)
        {
            return;
        }
        for (int row : rows)
        {
            // The chosen discount applies to every selected row at the same percentage.
            tblStyles.setDisc(disc.rcidx, discPer, row, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL);
        }
        update();
    }
}
