/*
 * Runs the tender screen of a sale. initDialog builds a button for each pay type the filter
 * allows, except refund-only types, and each click adds a tender line to the PaymentTM table.
 * Every table change refreshes the due and outstanding labels. setPaymentDets must come before the
 * dialog is shown, because it sets the total, the filter and the original tenders and clears the
 * lines and change of any earlier use. On OK the dialog checks the minimum payment, then opens
 * ChangeDlg when more is tendered than due or a refund needs tenders; after it closes, getPayments
 * joins tender and change lines and processPayments inserts and sends them in order.
 */
package jpos.pay;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.SP;
import jpos.TransTypes;
import jpos.basscom.IntBuffer;
import jpos.pay.afterpay.AfterpayTran;
import jpos.pay.openpay.OpenpayTran;
import jpos.pay.qantas.QantasTransaction;
import jpos.pay.zip.ZipPayTran;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.voucher.CreditNoteAdapter;
import jpos.voucher.CreditNoteLoadAdapter;
import jpos.voucher.GatewayVoucherTran;
import jpos.voucher.Voucher;
import jpos.voucher.VoucherAdapter;
import jpos.voucher.VoucherLoadAdapter;

/**
 * The tender screen of a sale: a button per sale tender type adds a line for the amount outstanding; OK asks for the
 * change (or the refund tenders) when more than the total due is tendered.
 */
public class PaymentDlg extends PayDialog {
    /**
     * Amount the sale asks for, negative for a refund; the sign decides how addPayment prefills a
     * line and which ChangeDlg mode okDialog uses.
     */
    private double totalDue;
    private PayTypeFilter payTypeFilter = new PayTypeFilter();
    /**
     * Tenders of the original sale; okDialog passes them to ChangeDlg only for a refund where no
     * lines were entered.
     */
    private Vector<RetTranP> vOldRetTranPs = new Vector<>();
    /**
     * Change or refund lines filled by ChangeDlg in okDialog; emptied again when that dialog is
     * cancelled, so getPayments never returns a half-chosen change.
     */
    private Vector<RetTranP> vChange = new Vector<>();
    private PaymentTM tmPayments = new PaymentTM();
    private JTable tblPayments = new JTable(tmPayments);
    /**
     * Zero rows with four columns lets any number of pay type buttons wrap four to a row.
     */
    private JPanel panelPayTypes = new JPanel(new GridLayout(0, 4, 5, 5));
    private LabelSubHeading lTotalDue = new LabelSubHeading();
    private LabelSubHeading lOutstanding = new LabelSubHeading();
    private DialogButton bOk = new DialogButton("");
    private DialogButton bCancel = new DialogButton("");

    public PaymentDlg(FrSales parentFrame, String title) {
        super(parentFrame, title);
        panelAll.setLayout(new BorderLayout(10, 10));
        panelAll.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel panelTotals = new JPanel(new GridLayout(1, 2, 10, 0));
        panelTotals.add(lTotalDue);
        panelTotals.add(lOutstanding);
        JScrollPane spPayments = new JScrollPane(tblPayments);
        spPayments.setPreferredSize(new Dimension(500, 200));
        JPanel panelFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelFooter.add(bOk);
        panelFooter.add(bCancel);
        JPanel panelCentre = new JPanel(new BorderLayout(10, 10));
        panelCentre.add(panelPayTypes, BorderLayout.NORTH);
        panelCentre.add(spPayments, BorderLayout.CENTER);
        panelAll.add(panelTotals, BorderLayout.NORTH);
        panelAll.add(panelCentre, BorderLayout.CENTER);
        panelAll.add(panelFooter, BorderLayout.SOUTH);
        getContentPane().add(panelAll);
        setOkButton(bOk);
        setCancelButton(bCancel);
        // Each add, edit or full refresh of the table recomputes the labels, so a typed amount
        // updates the outstanding figure at once.
        tmPayments.addTableModelListener(e -> showTotals());
    }

    /** The amount to pay (negative for a refund), the tenders allowed and the tenders of the original sale */
    public void setPaymentDets(double pTotalDue, PayTypeFilter pPayTypeFilter, Vector<RetTranP> pOldRetTranPs) {
        totalDue = pTotalDue;
        payTypeFilter = pPayTypeFilter;
        vOldRetTranPs = pOldRetTranPs;
        // The vector is cleared in place because the table model and JTable keep using the same
        // one; no table event fires here, so initDialog refreshes the labels itself.
        tmPayments.vRetTranPs.clear();
        vChange.clear();
    }

    @Override
    public boolean initDialog() {
        // Buttons are rebuilt every time the dialog opens because the filter can change between
        // sales; without removeAll they would pile up.
        panelPayTypes.removeAll();
        for (final PayType payType : PayTypes.getSalePayTypes(payTypeFilter)) {
            if (payType.isRefundOnly()) {
                continue;
            }
            DialogButton b = new DialogButton(payType.toString());
            b.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    addPayment(payType);
                }
            });
            panelPayTypes.add(b);
        }
        // Needed because setPaymentDets cleared the lines without a table event, so the labels
        // could still show the last sale.
        showTotals();
        pack();
        return super.initDialog();
    }

    /** What must be paid now: the deposit of a layby or special order, else the whole amount due */
    private double getMinPayment() {
        // A layby or special order only needs the deposit that the store parameters derive from
        // the total; any other sale needs the whole total.
        if (TransTypes.isLayby(frSales.transType)) {
            return SP.sParams.getMinLbDep(totalDue);
        }
        if (TransTypes.isSpecialOrder(frSales.transType)) {
            return SP.sParams.getMinSpecOrdDep(totalDue);
        }
        return totalDue;
    }

    private double getOutstanding() {
        // Total due less the lines' total, through PayType.roundDec; positive means still owing,
        // negative means over-tendered, or for a refund the amount still to give back.
        return PayType.roundDec(totalDue - tmPayments.getTotal());
    }

    private void showTotals() {
        lTotalDue.setText(SP.getRS("total_due") + " " + SP.sParams.currFormat.format(totalDue));
        lOutstanding.setText(SP.getRS("outstanding") + " " + SP.sParams.currFormat.format(getOutstanding()));
    }

    private void addPayment(PayType payType) {
        // A new line takes what is outstanding: due 100 with 60 entered gives 40, due 100 with 120
        // entered gives 0, and a refund always starts at 0 for the cashier to type.
        double amount = totalDue < 0 ? 0.00 : Math.max(getOutstanding(), 0.00);
        RetTranP r = new RetTranP(payType, amount);
        r.setParent(frSales);
        // Vouchers and credit notes are looked up only on a sale; on a refund they skip the
        // lookup.
        if (totalDue >= 0 && (payType.isVoucher || payType.isCreditNote)) {
            if (!takeVoucher(r, payType.isVoucher ? new VoucherLoadAdapter() : new CreditNoteLoadAdapter())) {
                // A cancelled or refused number adds no line.
                return;
            }
        } else if (payType.idx == 776L) {
            r.setEFTTran(new AfterpayTran(false, amount));
        } else if (payType.idx == 795L) {
            r.setEFTTran(new ZipPayTran(false, amount));
        } else if (payType.idx == 850L) {
            r.setEFTTran(new OpenpayTran(false, amount));
        } else if (payType.idx == 849L) {
            r.setEFTTran(new QantasTransaction(false, amount));
        }
        tmPayments.addRetTranP(r);
    }

    /** Asks the number of the voucher or credit note and takes at most what it has left: false when it is refused */
    private boolean takeVoucher(RetTranP r, VoucherAdapter adapter) {
        // The prompt wording depends on whether a credit note adapter was passed.
        String number = askValue(SP.getRS(adapter instanceof CreditNoteAdapter ? "Credit_Note_No_" : "voucher_number"));
        if (number == null) {
            return false;
        }
        adapter.processNumber(number);
        String refusal = adapter.getRefusal();
        // A non-null refusal from the adapter's lookup is shown and the line is dropped.
        if (refusal != null) {
            DlgMessage.showMessage(this, refusal, getTitle(), 0);
            return false;
        }
        Voucher voucher = adapter.getVoucher();
        // With no voucher from the adapter, the number goes through the gateway: a PIN is asked
        // and a GatewayVoucherTran for the line amount is attached, to be redeemed in
        // processPayments.
        if (voucher == null) {
            String pin = askValue(SP.getRS("voucher_enter_pin"));
            if (pin == null) {
                return false;
            }
            r.setEFTTran(new GatewayVoucherTran(adapter.getGatewayVoucher().getNumber(), pin, r.getAmount(), null));
            r.setPaymentNum(adapter.getGatewayVoucher().getNumber());
        } else {
            // Only a voucher with a gvcnidx of zero or more caps the line at its available
            // balance: a line of 50 against 30 left becomes 30, leaving 20 outstanding.
            if (voucher.getGvcnidx() > -1) {
                r.setAmount(Math.min(r.getAmount(), PayType.roundDec(voucher.getAvailableAmount())));
            }
            r.setPaymentNum(voucher.getNumber());
        }
        // The adapter stays on the line, as a credit note or voucher adapter, for RetTranP to use
        // later.
        if (adapter instanceof CreditNoteAdapter) {
            r.setCreditNoteAdapter((CreditNoteAdapter) adapter);
        } else {
            r.setVoucherAdapter(adapter);
        }
        return true;
    }

    /** @return the value entered, or null when cancelled */
    private String askValue(String prompt) {
        // A one-element array lets the anonymous subclass hand the typed value back, since an
        // inner class can only capture effectively final locals.
        String[] value = new String[1];
        PayInputDlg dlg = new PayInputDlg(frSales, getTitle(), prompt) {
            @Override
            protected void setValue(String pValue) {
                value[0] = pValue;
            }
        };
        dlg.setVisible(true);
        // The value counts only when getResult is true, so a cancelled prompt yields null even if
        // setValue was called.
        return dlg.getResult() ? value[0] : null;
    }

    @Override
    public void okDialog() {
        // Commits an amount still being typed in the table, so the checks below see it; otherwise
        // the last edit would be lost.
        if (tblPayments.getCellEditor() != null) {
            tblPayments.getCellEditor().stopCellEditing();
        }
        double outstanding = getOutstanding();
        // Only a sale still owing and below its minimum is stopped: if a layby's deposit were 40,
        // tendering 50 of 200 passes, while a plain sale of 200 needs all 200.
        if (totalDue >= 0 && outstanding > 0 && tmPayments.getTotal() < getMinPayment()) {
            DlgMessage.showMessage(this, SP.getRS("outstanding") + " " + SP.sParams.currFormat.format(outstanding), getTitle(), 0);
            return;
        }
        vChange.clear();
        // Negative outstanding means over-tendered, or for a refund of -50 with no lines, 50 still
        // to give back; ChangeDlg is handed the positive amount.
        if (outstanding < 0) {
            ChangeDlg dlgChange = new ChangeDlg(frSales, getTitle());
            // A refund with no lines asks ChangeDlg to pick refund tenders from the original sale;
            // otherwise it works out change against the lines entered.
            if (totalDue < 0 && tmPayments.getRowCount() == 0) {
                dlgChange.setRefundDets(totalDue, -outstanding, vOldRetTranPs, payTypeFilter);
            } else {
                dlgChange.setChangeDets(totalDue, -outstanding, tmPayments.vRetTranPs, payTypeFilter);
            }
            boolean ok = dlgChange.showDialog();
            // Change is read before dispose and dropped if ChangeDlg was cancelled, which leaves
            // this dialog open.
            dlgChange.getChange(vChange);
            dlgChange.dispose();
            if (!ok) {
                vChange.clear();
                return;
            }
        }
        super.okDialog();
    }

    /** The tender lines, then the change lines */
    public Vector<RetTranP> getPayments() {
        // A new vector, so callers adding to it do not change the table's lines.
        Vector<RetTranP> v = new Vector<>(tmPayments.vRetTranPs);
        v.addAll(vChange);
        return v;
    }

    public PaymentTM getPaymentTM() {
        return tmPayments;
    }

    /**
     * Saves the tender lines to the sale's RET_TRANP and sends the eftpos and gateway ones: returns false when one is
     * declined (the lines approved so far keep their status)
     */
    public boolean processPayments(Connection con, long vhidx) throws Exception {
        // One IntBuffer is shared by every dbInsert in this run.
        IntBuffer sequenceNumber = new IntBuffer();
        for (RetTranP r : getPayments()) {
            // Lines approved in an earlier attempt are skipped, so a retry after a decline does
            // not insert or charge them again.
            if (r.getEFTStatus() == RetTranP.STATUS_OK) {
                continue;
            }
            // A zero line is not inserted but still goes through the steps below; a failed insert
            // stops the run.
            if (r.getAmount() != 0 && !r.dbInsert(this, con, vhidx, sequenceNumber)) {
                return false;
            }
            if (r.getETran() instanceof GatewayTran || r.getETran() instanceof GatewayVoucherTran) {
                // Gateway transactions take the absolute line amount, so a refund line of -25 is
                // sent as 25.
                r.getETran().setAmount(Math.abs(r.getAmount()));
            }
            StringBuffer retMessage = new StringBuffer();
            long idx = r.getPayType().idx;
            boolean ok = true;
            // A card pay type is checked first, then the gateway by pay type index; a line
            // matching none of these counts as approved.
            if (r.getPayType().isEFT) {
                // without integrated eftpos the card is taken on a separate terminal: a manual eftpos tender
                ok = !SP.sParams.integratedEFT || r.doEFT(this, retMessage);
            } else if (idx == 776L) {
                ok = r.doAfterpay(this, retMessage);
            } else if (idx == 795L) {
                ok = r.doZipPay(this, retMessage);
            } else if (idx == 850L) {
                ok = r.doOpenpay(this, retMessage);
            } else if (idx == 847L) {
                ok = r.doPaypal(this, retMessage);
            } else if (idx == 848L) {
                ok = r.doBraintree(this, retMessage);
            } else if (idx == 849L) {
                ok = r.doQantas(this, retMessage);
            } else if (r.isGatewayVoucherRedemption()) {
                ok = r.doGatewayVoucherRedemption(this, retMessage);
            }
            // The table is refreshed after each line so status changes show while the rest are
            // processed.
            tmPayments.fireTableDataChanged();
            // The first decline shows its message and stops; later lines are left unprocessed.
            if (!ok) {
                DlgMessage.showMessage(this, retMessage.toString(), getTitle(), 0);
                return false;
            }
        }
        return true;
    }
}
