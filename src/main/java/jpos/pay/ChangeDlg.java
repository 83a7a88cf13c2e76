/*
 * Lets the operator split the change owed, or a refund, over pay-type lines in an editable table
 * until nothing is outstanding. setChangeDets or setRefundDets must be called before initDialog:
 * they store the required total and payments and fill the table model with lines from PayTypes,
 * and initDialog iterates those payments. Every model change calls revalidateChange, which
 * recomputes the total paid and outstanding figures shown under the table. OK closes the dialog
 * only when outstanding is exactly zero, after which getChange hands back the non-zero lines. The
 * override button or F4 rebuilds the lines with the override flag and is then disabled.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.DecimalField;
import jpos.FrSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class ChangeDlg extends PayDialog {

    private GridBagLayout gridBagLayoutAll = new GridBagLayout();

    //Details
    private LabelSubHeading lDocketNumber = new LabelSubHeading();
    private GridBagLayout gridBagLayoutDets = new GridBagLayout();
    private JPanel panelDets = new JPanel(gridBagLayoutDets);
    LabelSubHeading lRequiredChangeTotal = new LabelSubHeading();
    private DecimalField dfRequiredChangeTotal = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
    /**
     * Target amount set by setChangeDets or setRefundDets; outstanding is measured against it.
     */
    private double requiredChangeTotal;
    private LabelSubHeading lTotalPaid = new LabelSubHeading();
    private DecimalField dfTotalPaid = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
    /**
     * Derived from the table model's total by revalidateChange, never edited directly.
     */
    private double totalPaid;
    private ChangeTM tmChange = new ChangeTM(this);
    private ChangeTbl tblChange = new ChangeTbl(tmChange);
    private PosScrollPane spChange = new PosScrollPane(tblChange);
    private LabelSubHeading lOutstanding = new LabelSubHeading();
    private DecimalField dfOutstanding = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);
    /**
     * requiredChangeTotal minus totalPaid; okDialog closes only when this is zero.
     */
    private double outstanding;
    private boolean isRefund;
    private PayTypeFilter payTypeFilter;
    private Vector<RetTranP> vPayments;

    //Footer
    private GridBagLayout gridBagLayoutFooter = new GridBagLayout();
    private JPanel panelFooter = new JPanel(gridBagLayoutFooter);
    private DialogButton bChangeOverride = new DialogButton("", this);
    private DialogButton bOk = new DialogButton("", this);
    private DialogButton bCancel = new DialogButton("", this);

    public ChangeDlg(FrSales parentFrame, String title) {
        super(parentFrame, title);
        
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        panelAll.setLayout(gridBagLayoutAll);

        initPanelDetails();
        initPanelFooter();

        panelAll.add(lDocketNumber, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            , GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(20, 20, 10, 20), 0, 0));
        panelAll.add(panelDets, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
            , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 20, 10, 20), 0, 0));
        panelAll.add(panelFooter, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
            , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(panelAll);

        //Set focus order
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<>();
        v.add(tblChange);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);

        //Listeners
        tmChange.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                revalidateChange();
            }
        });
    }

    private void initPanelDetails() {
        lRequiredChangeTotal.setText(SP.getRS("change_total"));
        dfRequiredChangeTotal.setEnabled(false);
        tblChange.revalidate();
        // Initial height of 11 rows; initDialog replaces it with 7 rows before packing.
        spChange.setPreferredSize(new Dimension(100, 11 * tblChange.getRowHeight()));
        lTotalPaid.setText(SP.getRS("total_paid"));
        dfTotalPaid.setEnabled(false);
        lOutstanding.setText(SP.getRS("outstanding"));
        dfOutstanding.setEnabled(false);

        dfRequiredChangeTotal.setFieldWidth(160);
        dfTotalPaid.setFieldWidth(160);
        dfOutstanding.setFieldWidth(160);
        
        panelDets.setBorder(BorderFactory.createEtchedBorder());
        panelDets.add(new LabelNormal(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
        panelDets.add(lRequiredChangeTotal, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
        panelDets.add(dfRequiredChangeTotal, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 10, 10, 20), 0, 0));
        panelDets.add(spChange, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        panelDets.add(lTotalPaid, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
        panelDets.add(dfTotalPaid, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
        panelDets.add(lOutstanding, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
        panelDets.add(dfOutstanding, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
        
        //Remove values from sample display
        dfRequiredChangeTotal.setText("");
        dfTotalPaid.setText("");
        dfOutstanding.setText("");
    }

    private void initPanelFooter() {
        bChangeOverride.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // isRunning is set before the override is queued and cleared after it runs, so
                    // clicks arriving while one is pending are ignored.
                    if (!isRunning && isVisible()) {
                        isRunning = true;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                changeOverride();
                                isRunning = false;
                            }
                        });
                    }
                } catch (Exception ex) {
                }

            }
        });

        setOkButton(bOk);
        setCancelButton(bCancel);

        //<editor-fold defaultstate="collapsed" desc=" Buttons ">
        panelFooter.add(bChangeOverride, new GridBagConstraints(0, 0, 2, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));
        panelFooter.add(bOk, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 10, 5), 0, 0));
        panelFooter.add(bCancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 10, 10), 0, 0));
        panelFooter.setLayout(gridBagLayoutFooter);
        //</editor-fold>
    }

    /**
     * Appends to the caller's vector without clearing it and skips zero lines; lines of 10, 0 and
     * 5 add two entries.
     */
    public void getChange(Vector<RetTranP> vRetTranPs) {
        //Add non-zero change lines to the caller's vector
        for (int i = 0; i < tmChange.vRetTranPs.size(); i++) {
            RetTranP retTranP = tmChange.vRetTranPs.get(i);
            if (retTranP.getAmount() != 0) {
                vRetTranPs.add(retTranP);
            }
        }
    }

    @Override
    public boolean initDialog() {
        //Never available with an afterpay payment
        //Never available with a zip payment
        boolean hasAfterpay = false;
        boolean hasZip = false;
        // The loop stops at the first payment matching either pay-type index, since one match is
        // enough to block the override.
        PAYMENT_LOOP:
        for (RetTranP pay : vPayments) {
            if (pay.getPayType().idx == 776L) {
                hasAfterpay = true;
                break PAYMENT_LOOP;
            }
            else if (pay.getPayType().idx == 795L) {
                hasZip = true;
                break PAYMENT_LOOP;
            }
        }
        // The override is enabled only when the security check passes and neither pay-type index
        // was found among the payments.
        bChangeOverride.setEnabled(frSales.hasSecurity(11128L, 0) && !hasAfterpay && !hasZip);

        // Title, label and button text are set here rather than at construction because isRefund
        // is only known once a setter has run.
        if (isRefund) {
            setTitle(SP.getRS("set_refund"));
            lRequiredChangeTotal.setText(SP.getRS("refund_total"));
            bChangeOverride.setText(SP.getRS("F4_refund_override"));
        } else {
            setTitle(SP.getRS("set_change"));
            lRequiredChangeTotal.setText(SP.getRS("change_total"));
            bChangeOverride.setText(SP.getRS("F4_change_override"));
        }
        // Computes the figures once before showing, since the table listener fires only on later
        // model changes.
        revalidateChange();
        spChange.setPreferredSize(new Dimension(100, 7 * tblChange.getRowHeight()));
        tblChange.setInitialFocus();

        pack();

        return super.initDialog();
    }

    public void revalidateChange() {
        //Revalidate
        totalPaid = PayType.roundDec(-tmChange.getTotal());
        outstanding = requiredChangeTotal - totalPaid;

        dfRequiredChangeTotal.setText(requiredChangeTotal);
        dfTotalPaid.setText(totalPaid);
        dfOutstanding.setText(outstanding);
    }

    @Override
    public void okDialog() {
        //Revalidate
        if (tblChange.getCellEditor() != null) {
            // Stopping the editor commits a half-typed value into the model, which fires the
            // listener before the check below.
            tblChange.getCellEditor().stopCellEditing();
        }

        // Deferred so the check runs after events raised by the committed edit; if anything is
        // still outstanding the dialog stays open and focus returns to the last edited cell.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                revalidateChange();

                if (outstanding == 0) {
                    ChangeDlg.super.okDialog();
                } else {
                    tblChange.setFocusLastEdited();
                }
            }
        });
    }

    @Override
    public boolean myKeyPressed(KeyEvent k) {
        if (k.getKeyCode() == KeyEvent.VK_F4) {
            // doClick goes through the button, so F4 does nothing once the override is disabled.
            bChangeOverride.doClick();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean getResult() {
        //May be overriden by subclasses
        return result;
    }

    /**
     * Resets totalPaid and replaces the model's lines, so calling it again discards any earlier
     * edits.
     */
    public void setRefundDets(double pTotalDue, double pRefund,
        Vector<RetTranP> pVPayments, PayTypeFilter pPayTypeFilter) {

        isRefund = true;
        requiredChangeTotal = pRefund;
        vPayments = pVPayments;
        payTypeFilter = pPayTypeFilter;
        totalPaid = 0;
        Vector<RetTranP> vRefundRetTranPs = PayTypes.
            getRefundRetTranPs(requiredChangeTotal, vPayments, payTypeFilter, false);
        // The vector is assigned directly; the model's required total and total due are then set
        // from the same arguments.
        tblChange.tblModel.vRetTranPs = vRefundRetTranPs;
        tblChange.tblModel.setRequiredChangeTotal(pRefund);
        tblChange.tblModel.setTotalDue(pTotalDue);
    }
    
    /**
     * Same as setRefundDets but for change: builds change lines instead of refund lines and clears
     * isRefund so initDialog uses the change texts.
     */
    public void setChangeDets(double pTotalDue, double pRequiredChangeTotal,
        Vector<RetTranP> pVPayments, PayTypeFilter pPayTypeFilter) {

        isRefund = false;
        requiredChangeTotal = pRequiredChangeTotal;
        vPayments = pVPayments;
        payTypeFilter = pPayTypeFilter;
        totalPaid = 0;
        Vector<RetTranP> vChangeRetTranPs = PayTypes.
            getChangeRetTranPs(requiredChangeTotal, vPayments, payTypeFilter, false);
        tblChange.tblModel.vRetTranPs = vChangeRetTranPs;
        tblChange.tblModel.setRequiredChangeTotal(pRequiredChangeTotal);
        tblChange.tblModel.setTotalDue(pTotalDue);
    }

    private void changeOverride() {
        //Disable override on click
        bChangeOverride.setEnabled(false);
        if (isRefund) {
            //Re-create with the override flag set
            Vector<RetTranP> vRefundRetTranPs = PayTypes.
                getRefundRetTranPs(requiredChangeTotal, vPayments, payTypeFilter, true);
            tblChange.tblModel.vRetTranPs = vRefundRetTranPs;
            // Needed because the vector was replaced directly; the event redraws the table and,
            // through the listener, runs revalidateChange.
            tblChange.tblModel.fireTableDataChanged();
        } else {
            //Re-create with the override flag set
            Vector<RetTranP> vChangeRetTranPs = PayTypes.
                getChangeRetTranPs(requiredChangeTotal, vPayments, payTypeFilter, true);
            tblChange.tblModel.vRetTranPs = vChangeRetTranPs;
            tblChange.tblModel.fireTableDataChanged();
        }
    }
    
}
