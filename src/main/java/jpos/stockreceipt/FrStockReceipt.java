/*
 * Drives a stock receipt screen. It loads an incoming transfer, purchase order, carton receipt or
 * non-ASN transaction into a styles table, confirms the received quantities with the user, and
 * writes RET_TRANH header rows and their detail rows inside one database transaction. After the
 * commit it can print display labels, reservation dockets and a special order docket. The field
 * transType picks the UI layout, the validation path and the column values. When cartonReceipt or
 * nonASNTransactionReceipt is set, one header is written per stock transaction and the ids are
 * collected in vhidxs. Otherwise a single header is written from the table. Carton locks in
 * CARTON_RECEIPT_LOCKS are cleared for this till on void and dispose, and moved to state 2 on
 * completion.
 */
package jpos.stockreceipt;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import jpos.Carrier;
import jpos.DlgMessage;
import jpos.FrTransferInAbstact;
import jpos.Note;
import jpos.PosDouble;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.SkuReservation;
import jpos.SpecialOrderReceiptProcessor;
import jpos.Store;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.basscom.utils.Utils;
import jpos.labelprinting.PrinterLabelFactory;
import jpos.labelprinting.SkuLabel;

import org.jdom.Element;

public class FrStockReceipt extends FrTransferInAbstact {
    /**
     * Line type written to RET_TRAND for quantity received beyond what was still outstanding on an
     * item. hasUnexpectedItem queries rows with this value to decide whether to print the
     * unexpected-items docket.
     */
    public static final int unexpectedLineType = 99;
    /**
     * When true and a carton receipt is loaded, validateTrans shows the quarantine confirmation
     * instead of the normal one. insertDBSockReceiptDetails then splits each over-received item
     * into an expected line and a separate unexpected line.
     */
    boolean quarantineUnexpectedItems = false;

    /**
     * Read from the store parameters in the constructor. Labels print after completion only when
     * this is true, the quantity below is above zero and at least one sku was collected.
     */
    private boolean autoPrintDisplayLabels = false;
    /**
     * Stays 0 unless auto printing is enabled. The completion code skips label printing when it is
     * 0, and multiplies it by the sku counts when it reports labels printed.
     */
    private int autoPrintDisplayLabelQty   = 0;

    /**
     * Header ids written by insertDBStockReceipt, one per stock transaction. printReceipt reads
     * them when a stock receipt is loaded, and voidTrans clears them.
     */
    List<Long> vhidxs = new ArrayList<Long>();
    /**
     * Transaction number whose completion is running or has succeeded. completeTrans() compares
     * against it to refuse a second completion of the same number.
     */
    String completedTransNum = "";

    /**
     * When set, the delete button stays disabled in both setButtons and setEditable, so lines
     * cannot be removed by hand.
     */
    boolean forceScan = false;

    /**
     * Set by populate from the "carrier" attribute. Its id is written as CARRIERIDX only when it
     * is greater than zero; otherwise the column gets null.
     */
    Carrier carrier = null;

    /**
     * Loaded carton receipt. A non-null value selects the per-transaction insert path, the carton
     * lock update and the over/under checks.
     */
    Carton cartonReceipt = null;
    public Carton getCartonReceipt() {
        return cartonReceipt;
    }

    /**
     * Loaded non-ASN transaction. When non-null it is inserted as a single stock transaction, and
     * its over/under totals decide whether the confirmation dialog appears.
     */
    NonASNTransaction nonASNTransactionReceipt = null;
    public NonASNTransaction getNonASNTransactionReceipt() {
        return nonASNTransactionReceipt;
    }

    /**
     * Reservations met by the table lines, found in validateTrans. After completion one docket is
     * printed per distinct header id among them.
     */
    private Vector<SkuReservation> reservations = new Vector<>();

    /**
     * Special order loaded from the purchase order id during validation. It is handed to the
     * special order printer after completion; a null value is passed on as is.
     */
    private Element specialOrder = null;

    /**
     * Root element given to the checklist printer; voidTrans resets it to null.
     */
    protected Element transRoot = null;

    /**
     * Colour ids already chosen for label printing, so that only one sku per colour gets labels.
     * It is recreated for each completion of a loaded stock receipt.
     */
    private List<Long> clrIdxsToPrint;
    /**
     * Skus to print labels for, appended together with clrIdxsToPrint. A colour that appears on
     * several lines therefore contributes only its first sku.
     */
    private List<Long> skusToPrint;

    /**
     * The body and foot panels are built before voidTrans runs, because voidTrans and setButtons
     * cast and use both panels. The label quantity is read only when auto printing is on.
     */
    public FrStockReceipt(PosMenuController pmenu, StoreParams psParams) {
        super(pmenu, null, 3, 11103L, psParams, StoreParams.res.getString("Carton_Receipt"));
        forceScan = psParams.isForceScanInStockReceipt();

        autoPrintDisplayLabels   = psParams.isAutoPrintLabelOnReceipt();
        if (autoPrintDisplayLabels) {
            autoPrintDisplayLabelQty = psParams.getAutoPrintLabelQty();
        }

        paBody = new PaStockReceipt(this);
        contentPane.add(paBody, BorderLayout.CENTER);
        paFoot = new PaStockReceiptFoot(this);
        contentPane.add(paFoot, BorderLayout.SOUTH);
        // Starts the screen in an empty state: locks for this till are released, fields are
        // cleared and buttons are set for an empty table.
        voidTrans(false);
    }

    @Override
    public void setFocus() {
        // Focus moves to the barcode field and the buttons refresh only when a user is logged in;
        // otherwise the call does nothing.
        if (isLoggedIn(false)) {
            ((PaStockReceipt)paBody).tfBarcode.requestFocus();
            setButtons();
        }
    }

    protected void setTransType() {
        // The default transaction type is 250. Its branch in setTransType shows the transfer
        // number, or the stock-transfer-in text when no number is set.
        setTransType(250);
    }

    /**
     * Stores the type first, then reshapes the body panel. Type 248 shows the dock field and
     * enables the supplier field. Type 251 disables the supplier field and shows the purchase
     * order number. Any other type shows the transfer number, or the stock-transfer-in text when
     * transnum is null. The panel update is skipped while paBody is still null.
     */
    public void setTransType(int ptype) {
        transType = ptype;
        if (paBody != null) {
            PaStockReceipt body = (PaStockReceipt) paBody;

            body.setFromField(transType);
            setButtons();
            body.tfBarcode.setText("");
            if (transType == 248) {
                body.tfDock.setVisible(true);
                body.lDock.setVisible(true);
                body.tfBarcode.requestFocus();
                body.tfSupplier.setEnabled(true);
                body.lFeedBack.setText(StoreParams.res.getString("Direct_Stock_Receipt"));
            } else if(transType == 251) {
                body.tfBarcode.requestFocus();
                body.tfSupplier.setEnabled(false);
                body.lFeedBack.setText(StoreParams.res.getString("Purchase_Order")+transnum);
            } else {
                if(transnum!=null){
                    body.lFeedBack.setText(StoreParams.res.getString("Transfer_")+" #"+transnum);
                } else {
                    body.lFeedBack.setText(StoreParams.res.getString("Stock_Transfer_In"));
                }
            }
            body.setColumnsVisibility();
        }
    }

    /**
     * Returns true only when the complete button is enabled, at least one unit more than the
     * original quantity is in the table, the required header fields are filled in, and the user
     * confirms. The reservation and special order lookups that follow never turn the result into
     * false.
     */
    public boolean validateTrans() {
        PaStockReceipt body = (PaStockReceipt) paBody;
        // Ends any cell edit that is still open, so the quantity typed into that cell counts in
        // the totals below.
        if (body.tblStyles.isEditing()) {
            body.tblStyles.getCellEditor().stopCellEditing();
        }
        if (! ((PaStockReceiptFoot) paFoot).bComplete.isEnabled()) {
            return false;
        }
        // Same test that setButtons uses to enable the complete button. For example, with an
        // original quantity of 10 and a table quantity of 10 the receipt is rejected.
        if (body.tblStyles.getQty() <= body.tblStyles.getOrigQty()) {
            // trying to complete stock transfer with zero items.
            return false;
        }
        // Units received in this session, for example a table quantity of 14 over an original
        // quantity of 10 gives 4. The value feeds the confirmation message.
        final double totalReceived = body.tblStyles.getQty()-body.tblStyles.getOrigQty();
        // Types 248 and 251 need a dock number and a supplier with a positive id. A missing
        // supplier focuses the field for type 248, but only shows a message for type 251.
        if ((transType == 248) || (transType == 251)) {
            if (body.tfDock.getText().equals("")) {
                DlgMessage.showMessage(this,
                                       StoreParams.res.getString("You_must_enter_a2"));
                body.tfDock.requestFocus();
                return false;
            }
            else if ((body.tfSupplier.getText().length() == 0) || (body.tfSupplier.getidx() <= 0)) {
                if (transType == 248) {
                    DlgMessage.showMessage(this,
                                           StoreParams.res.getString("You_must_enter_a6"));
                    body.tfSupplier.requestFocus();
                    return false;
                }
                else if (transType == 251) {
                    Object[] objs = { "\n" };
                    DlgMessage.showMessage(this,
                                           MessageFormat.format(StoreParams.res.getString("no_supplier"), objs));
                    return false;
                }
            }
            // The quarantine confirmation replaces the normal one only when quarantining is on and
            // a carton is loaded. In every other case confirmStockReceipt decides.
            if (quarantineUnexpectedItems && (getCartonReceipt() != null)) {
                if (! confirmQuarantineReceipt()) {
                    return false;
                }
            }
            else if (! confirmStockReceipt(transType, body, totalReceived)) {
                return false;
            }
        }
        else {
            // Transfers need a from store with a positive id before confirmation is asked.
            if (body.tfWhse.getidx() <= 0) {
                // Invalid From Store details
                DlgMessage.showMessage(this,
                                       MessageFormat.format(StoreParams.res.getString("no_from_store_contact_support"), "\n"));
                return false;
            }
            if (quarantineUnexpectedItems && (getCartonReceipt() != null)) {
                if (! confirmQuarantineReceipt()) {
                    return false;
                }
            }
            else if (! confirmStockReceipt(transType, body, totalReceived)) {
                return false;
            }
        }
        //CHECK WHETHER STOCK LINES MEET ANY OF THE CURRENT SKU RESERVATIONS
        try {
            setCursor(StoreParams.waitCursor);
            Vector<StyleLine> styleLines = new Vector<StyleLine>();
            // Only StyleLine rows are offered for reservation matching; any other row kind in the
            // table is skipped.
            for (int i = 0; i < body.tblStyles.getRowCount(); i++) {
                if (body.tblStyles.getItemAt(i) instanceof StyleLine) {
                    styleLines.add((StyleLine) body.tblStyles.getItemAt(i));
                }
            }
            // The result replaces the previous list, and completeTrans later prints from it. An
            // information dialog appears only when at least one reservation is met.
            reservations = SkuReservation.allocateTransfersToReservations(styleLines);
            if (reservations.size() > 0) {
                Object[] objs = { "\n" };
                DlgMessage.showMessage(this,
                                       MessageFormat.format(StoreParams.res.getString("stk_reserved"), objs),
                                       StoreParams.res.getString("Reserved_Stock"),
                                       JOptionPane.INFORMATION_MESSAGE);
            }
            // pordidx is -1 after voidTrans when no purchase order is loaded. Whatever the loader
            // returns is kept and printed after completion.
            specialOrder = SpecialOrderReceiptProcessor.loadSpecialOrderFromPurchaseOrder(pordidx);
            if (specialOrder != null) {
                DlgMessage.showMessage(this,
                                       MessageFormat.format(StoreParams.res.getString("SpecialOrder_stk"), "\n"),
                                       StoreParams.res.getString("Reserved_Stock"),
                                       JOptionPane.INFORMATION_MESSAGE);
            }
            setCursor(StoreParams.normalCursor);
        }
        catch( Exception e ) {
            PosUtils.logError(e);
            setCursor(StoreParams.normalCursor);
        }
        return true;
    }

    /**
     * Synchronized and keyed on transnum, so a second call for an already completed or running
     * number returns false. The number is recorded before the inherited completion starts, and is
     * reset to null in the finally block on failure or exception so that the user can retry. A
     * null transnum is never seen as already completed, because the guard first checks
     * completedTransNum against null.
     */
    public synchronized boolean completeTrans() {
        if ((completedTransNum != null) && completedTransNum.equals(transnum)) {
            return false;
        }
        boolean success = false;
        try {
            completedTransNum = transnum;
            success = super.completeTrans();
        } finally {
            if (! success) {
                completedTransNum = null;
            }
        }
        return success;
    }

    /**
     * Writes inside one database transaction: any exception releases it, logs the error and
     * returns false. Label and docket printing run only after endTrans commits. If printing
     * throws, the outer catch returns false while the written records stay committed. The
     * pcomplete argument is not read here.
     */
    public boolean completeTrans(boolean pcomplete) {
        try {
            PaStockReceipt body = (PaStockReceipt) paBody;

            // These values are spliced into the SQL text, so "null" stands for a database null.
            // FROM_WIDX is set only for type 250 with a positive store id. A supplier id of 0 or
            // more is used for any other type.
            String from_widx = (transType == 250) && (body.tfWhse.getidx() > 0) ? String.valueOf(body.tfWhse.getidx()) : "null";
            String supplier = (transType != 250) && (body.tfSupplier.getidx() >= 0) ? String.valueOf(body.tfSupplier.getidx()) : "null";
            String db_carrier = ((carrier != null) && (carrier.getId() > 0)) ? String.valueOf(carrier.getId()) : "null";
            // pordidx of -1 means no purchase order and is written as null.
            String db_pordidx = (pordidx == -1) ? "null" : String.valueOf(pordidx);

            try {
                PosUtils.startTrans(sParams.conn);
                // A loaded carton or non-ASN receipt goes through insertDBStockReceipt. A table
                // built by hand takes the single-header path below.
                if (stockReceiptLoaded()) {
                    // Fresh lists for this completion, which insertDBSockReceiptDetails appends to
                    // while it writes the detail lines.
                    clrIdxsToPrint = new ArrayList<Long>();
                    skusToPrint    = new ArrayList<Long>();                    
                    insertDBStockReceipt();
                    // Only carton receipts hold a lock row to move to the completed state; non-ASN
                    // receipts have none.
                    if (getCartonReceipt() != null) {
                        markCartonReceiptLockAsComplete();
                    }
                }
                else {
                    // The header is inserted with COMPLETE 0 and flipped to 1 after the lines are
                    // written. Both FROM_WIDX and TO_WIDX receive from_widx.
                    vhidx = sParams.nextVal("XRET_TRANH");
                    try (Statement stmt = sParams.conn.createStatement()) {
                        stmt.executeUpdate(" INSERT INTO RET_TRANH"
                                           + "(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND,  SREPIDX, MEMBER_GENERATEDIDX,"
                                           + " TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE,  TILL_NUMBER, FROM_WIDX, SUPPLIERIDX,"
                                           + " TO_WIDX, CARRIERIDX, PORDIDX, SALE_DATE)"
                                           + " VALUES( "
                                           + vhidx + ", " + transType + ", 1, " + sParams.getStoreIdx() + ", " + PosUtils.StringToSqlString(transnum) + ", current_timestamp,  "
                                           + getUser().getPeridx() + "," + getUser().getMemidx() + ", " + getUser().getPeridx() + "," + getUser().getMemidx() + ", "
                                           + (docknum == null ? "null" : PosUtils.StringToSqlString(docknum)) + ", 0, "
                                           + PosUtils.StringToSqlString(sParams.tillnum) + ", " + from_widx + ", " + supplier + ", " + from_widx + ", " + db_carrier + ", " + db_pordidx + ", TRUNC_DATE(current_timestamp))");
                        Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 23, "RET_TRANH", "VHIDX", vhidx);
                        body.tblStyles.db_insertLines(transType);
                        // Targets the header through currVal of XRET_TRANH, which matches vhidx as
                        // long as nothing in between draws a new value from that sequence.
                        stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = " + sParams.currVal("XRET_TRANH") + ";");
                        sParams.yTabInsert("RET_TRANH", "VHIDX",  "" + sParams.currVal("XRET_TRANH"));
                    }
                }
                PosUtils.endTrans(sParams.conn);
            } catch (Exception e) {
                PosUtils.releaseTrans(sParams.conn);
                PosUtils.logError(e);
                return false;
            }

            // skusToPrint is filled only by insertDBSockReceiptDetails, so only loaded stock
            // receipts collect skus here. Each sku gets autoPrintDisplayLabelQty labels.
            if (autoPrintDisplayLabels
                && (skusToPrint != null) && (skusToPrint.size() > 0)
                && (autoPrintDisplayLabelQty > 0)) {

                String msg;
                int errorCount = 0;
                boolean printFailed = false;

                try {
                    for (Long sku : skusToPrint) {
                        if (! printDisplayLabels(sku)) {
                            printFailed = true;
                            errorCount++;
                        }
                    }

                    // Message counts are labels, not skus. For example, 3 skus at quantity 2 with
                    // one failure report 4 printed and 2 failed. If all 3 fail, only the error of
                    // 6 is shown; if none fail, 6 printed is shown.
                    if (printFailed && (errorCount != skusToPrint.size())) {
                        msg = MessageFormat.format(SP.getRS("Label_Print_After_Receipt"), (skusToPrint.size()-errorCount)*autoPrintDisplayLabelQty) + "\r\n" +
                              MessageFormat.format(SP.getRS("Label_Print_After_Receipt_Error"), errorCount*autoPrintDisplayLabelQty);
                    } else if (errorCount == skusToPrint.size()) {
                        msg = MessageFormat.format(SP.getRS("Label_Print_After_Receipt_Error"), errorCount*autoPrintDisplayLabelQty);
                    } else {
                        msg = MessageFormat.format(SP.getRS("Label_Print_After_Receipt"), skusToPrint.size()*autoPrintDisplayLabelQty);
                    }
                    DlgMessage.showMessage(this,
                                           msg,
                                           SP.getRS("Label_Printing"),
                                           JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    // An exception while printing reports every label as failed, whether or not
                    // some were already written.
                    DlgMessage.showMessage(this,
                                           MessageFormat.format(SP.getRS("Label_Print_After_Receipt_Error"), skusToPrint.size()*autoPrintDisplayLabelQty),
                                           SP.getRS("Label_Printing"),
                                           JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.WARNING_MESSAGE);
                }
            }

            /////////////////
            // Print docket
            Vector<SkuReservation> reservationsToPrint = new Vector<>();

            // updateAvailQty runs for every reservation, but a docket is printed once per header
            // id. For example, reservations with vhidx 5, 5 and 7 give two dockets.
            for(SkuReservation reservation: reservations) {
                reservation.updateAvailQty();
                //check by vhidx
                boolean markedToPrint = false;
                for(SkuReservation reservationToPrint: reservationsToPrint){
                    if(reservationToPrint.getVhidx() == reservation.getVhidx()) {
                        markedToPrint = true;
                        break;
                    }
                }
                if(!markedToPrint) {
                    reservationsToPrint.add(reservation);
                }
            }

            for(SkuReservation reservationToPrint: reservationsToPrint) {
                reservationToPrint.printStoreDocket(this,true);
            }

            //Print special order docket if applicable
            SpecialOrderReceiptProcessor.printSpecialOrder(this, specialOrder);
        } catch (Exception e) {
            PosUtils.logError(e);
            return false;
        }

        return true;
    }

    /**
     * Recomputes foot button states from the table, the transaction type and the loaded receipts.
     * When docknum is set, the delete, complete, receive-all and direct buttons keep the state
     * they already had.
     */
    protected void setButtons() {
        PaStockReceipt body = (PaStockReceipt) paBody;

        // Transfer orders can be picked only on an empty type-250 screen with nothing loaded. In
        // that state void is disabled, and in every other state it is enabled.
        if (((body.tblStyles.getRowCount() <= 0) && (transType == 250)) && (getCartonReceipt() == null) && (getNonASNTransactionReceipt() == null)) {
            ((PaStockReceiptFoot) paFoot).bTransferOrders.setEnabled(true);
            ((PaStockReceiptFoot) paFoot).bVoid.setEnabled(false);
        } else {
            ((PaStockReceiptFoot) paFoot).bTransferOrders.setEnabled(false);
            ((PaStockReceiptFoot) paFoot).bVoid.setEnabled(true);
        }

        // The checklist needs a loaded carton or non-ASN receipt and a type other than 1.
        if (((getCartonReceipt() == null) && (getNonASNTransactionReceipt() == null)) || (transType == 1)) {
           ((PaStockReceiptFoot) paFoot).bPrintCheckList.setEnabled(false);
        } else {
            ((PaStockReceiptFoot) paFoot).bPrintCheckList.setEnabled(true);
        }

        // Import needs a transfer number for type 250, a positive purchase order id for type 251,
        // and is always enabled for type 248. Every other type gets false.
        if (transType == 250) {
            ((PaStockReceiptFoot) paFoot).bImport.setEnabled(transnum != null);
        }
        else if (transType == 251) {
            ((PaStockReceiptFoot) paFoot).bImport.setEnabled(pordidx > 0);
        }
        else {
            ((PaStockReceiptFoot) paFoot).bImport.setEnabled(transType == 248);
        }

        if (docknum == null) {
            if ((body.tblStyles.getRowCount() > 0) && (transType != 1) && (! forceScan)) {
                ((PaStockReceiptFoot) paFoot).bDelete.setEnabled(true);
            }
            else {
                ((PaStockReceiptFoot) paFoot).bDelete.setEnabled(false);
            }
            // Mirrors the quantity check in validateTrans, so complete is offered only when at
            // least one unit was added above the original quantities.
            if (body.tblStyles.getQty() > body.tblStyles.getOrigQty()) {
                ((PaStockReceiptFoot) paFoot).bComplete.setEnabled(true);
            }
            else {
                ((PaStockReceiptFoot) paFoot).bComplete.setEnabled(false);
            }
            if (transType == 248) {
                ((PaStockReceiptFoot) paFoot).bRecAll.setEnabled(false);
                ((PaStockReceiptFoot) paFoot).bDirect.setEnabled(false);
            }
            else {
                if ((body.tblStyles.getRowCount() > 0) && (transType != 1)) {
                    ((PaStockReceiptFoot) paFoot).bRecAll.setEnabled(true);
                }
                else {
                    ((PaStockReceiptFoot) paFoot).bRecAll.setEnabled(false);
                }
                // Direct entry is offered only while no transfer number is set and the type is not
                // 251.
                if ((transType != 251) && (transnum == null)) {
                    ((PaStockReceiptFoot) paFoot).bDirect.setEnabled(true);
                }
                else {
                    ((PaStockReceiptFoot) paFoot).bDirect.setEnabled(false);
                }
            }
        }
    }

    /**
     * With logout false it always resets. With logout true it resets only when isLoggedIn(false)
     * returns true. Locks are released before the inherited void, and setButtons runs last so the
     * buttons reflect the cleared state.
     */
    public void voidTrans(boolean logout) {
        if (! logout || isLoggedIn(!logout)) {
            PaStockReceipt body = (PaStockReceipt) paBody;
            clearCartonLocks();
            super.voidTrans(logout);
            transRoot = null;
            carrier = null;
            // -1 marks no purchase order, the value that completeTrans and setButtons test
            // against.
            pordidx = -1;
            cartonReceipt     = null;
            nonASNTransactionReceipt = null;
            vhidxs.clear();
            reservations.clear();
            specialOrder = null;
            body.tblStyles.clear();
            body.tfWhse.setEnabled(false);
            body.tfWhse.clear();
            body.tfSupplier.setEnabled(false);
            body.tfSupplier.clear();
            body.lFrom.setText(StoreParams.res.getString("From"));
            body.tfDock.setVisible(false);
            body.lDock.setVisible(false);
            body.tfBarcode.setText("");
            body.tfDock.setText("");
            body.lFeedBack2.clear();
            body.lSsccDisplay.clear();
            body.lFeedBack.setForeground(getDefaultColor());
            body.tblStyles.showReceivedCols(true);
            body.lCarton.setText("");
            body.lCarrier.setText("");
            body.lConNote.setText("");
            body.lCartonXofY.setText("");
            setButtons();
        }
    }

    public void delLines() {
        // Guarded by the button state, so forceScan, an empty table or a non-editable screen
        // blocks deletion from the keyboard as well.
        if (((PaStockReceiptFoot) paFoot).bDelete.isEnabled()) {
            ((PaStockReceipt) paBody).delLines();
            setFocus();
        }
    }

    /**
     * Returns true when the key was handled here, which includes F4 and Alt-less F6 even though
     * they do nothing. F8 checks that receive-all is visible, not that it is enabled. Any key not
     * listed returns false so the caller can handle it.
     */
    public boolean keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F5) {
            ((PaStockReceiptFoot) paFoot).bDirect.doClick();
        }
        else if (e.getKeyCode() == KeyEvent.VK_F8) {
            if (((PaStockReceiptFoot) paFoot).bRecAll.isVisible()) {
                ((PaStockReceiptFoot) paFoot).bRecAll.doClick();
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_F6) {
            if (e.isAltDown()) {
            }
        }
        else if ((e.getKeyCode() == KeyEvent.VK_F7) && ((PaStockReceiptFoot) paFoot).bPrintCheckList.isEnabled()) {
            ((PaStockReceiptFoot) paFoot).bPrintCheckList.doClick();
        }
        else if (e.getKeyCode() == KeyEvent.VK_F4) {
            // F4 is consumed without action
        }
        else if (((transType == 251) || (transType == 250) || (transType == 248)) && (e.getKeyCode() == KeyEvent.VK_I) && (e.isAltDown())) {//Import
            ((PaStockReceiptFoot) paFoot).bImport.doClick();
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Needs security right 11132 and an online connection. wasOnline and the check after the
     * search detect a connection lost while searching. A chosen transfer is loaded by feeding
     * "TVHIDX" plus its id through the barcode handler, for example "TVHIDX123".
     */
    public void transferSearch() {
        if (hasSecurity(11132,0 )) {
            if (sParams.checkIConn()) {
                PaStockReceipt body = (PaStockReceipt) paBody;
                body.tfTransSearch.clear();
                final boolean wasOnline = sParams.checkIConn();
                body.tfTransSearch.doSearch();
                if (wasOnline && !sParams.checkIConn()) {
                    //DISPLAY ERROR MESSAGE
                    DlgMessage.showMessage(this,
                                           StoreParams.res.getString("online_search_error"),
                                           StoreParams.res.getString("Error"),
                                           JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.ERROR_MESSAGE);
                }
                if (body.tfTransSearch.getidx() > 0) {
                    body.tfBarcode.setText("TVHIDX" + body.tfTransSearch.getidx());
                    body.tfBarcode_actionPerformed(null);
                }
            }
            else {
                DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            }
        }
        else {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"), StoreParams.res.getString("Insufficient_security"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same checks as the transfer search, with right 11147. The selected purchase order's display
     * text is fed to the barcode handler unchanged.
     */
    public void purchOrderSearch() {
        if (hasSecurity(11147,0 )) {
            if (sParams.checkIConn()) {
                PaStockReceipt body = (PaStockReceipt) paBody;
                body.tfPurchOrderSearch.clear();
                final boolean wasOnline = sParams.checkIConn();
                body.tfPurchOrderSearch.doSearch();
                if (wasOnline && !sParams.checkIConn()) {
                    //DISPLAY ERROR MESSAGE
                    DlgMessage.showMessage(this,
                                           StoreParams.res.getString("online_search_error"),
                                           StoreParams.res.getString("Error"),
                                           JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.ERROR_MESSAGE);
                }
                if (body.tfPurchOrderSearch.getidx() > 0) {
                    body.tfBarcode.setText(body.tfPurchOrderSearch.getText());
                    body.tfBarcode_actionPerformed(null);
                }
            }
            else {
                DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            }
        }
        else {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"), StoreParams.res.getString("Insufficient_security"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same checks with right 2786. The selected order is fed to the barcode handler as "O" plus
     * its id string.
     */
    public void transferOrderSearch() {
        if (hasSecurity(2786,0)) {
            if (sParams.checkIConn()) {
                PaStockReceipt body = (PaStockReceipt) paBody;
                body.tfTransferOrderSearch.clear();
                final boolean wasOnline = sParams.checkIConn();
                body.tfTransferOrderSearch.doSearch();
                if (wasOnline && !sParams.checkIConn()) {
                    //DISPLAY ERROR MESSAGE
                    DlgMessage.showMessage(this,
                                           StoreParams.res.getString("online_search_error"),
                                           StoreParams.res.getString("Error"),
                                           JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.ERROR_MESSAGE);
                }
                if (body.tfTransferOrderSearch.getidx() > 0) {
                    body.tfBarcode.setText("O" + body.tfTransferOrderSearch.getidxStr());
                    body.tfBarcode_actionPerformed(null);
                }
            }
            else {
                DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
            }
        }
        else {
            DlgMessage.showMessage(this, StoreParams.res.getString("no_security"), StoreParams.res.getString("Insufficient_security"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }
    }

    public void setStatusText(String msg) {
        ((PaStockReceiptFoot) paFoot).statusBar.setText(msg);
    }

    public void setStatusMsg(String msg) {
        ((PaStockReceiptFoot) paFoot).statusBar.setMessage(msg);
    }

    public void resetStatus() {
        ((PaStockReceiptFoot) paFoot).statusBar.reset();
    }

    /**
     * The screen counts as void only when the table is empty, no transaction number is set and the
     * dock field is blank.
     */
    public boolean isVoid() {
        PaStockReceipt body = (PaStockReceipt) paBody;
        if ((body.tblStyles.getRowCount() == 0) && (transnum == null) && (body.tfDock.getText().equals(""))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The inherited call runs first and updates the editable field, which the lines below read
     * instead of the argument. Delete stays off under forceScan even when editable.
     */
    protected void setEditable(boolean peditable) {
        PaStockReceipt body = (PaStockReceipt) paBody;
        super.setEditable(peditable);
        body.tblStyles.setEditable(editable);
        body.tfWhse.setEnabled(editable);
        body.tfSupplier.setEnabled(editable);
        body.tfDock.setEnabled(editable);
        ((PaStockReceiptFoot) paFoot).bComplete.setEnabled(editable);
        ((PaStockReceiptFoot) paFoot).bDelete.setEnabled(editable && (! forceScan));
        ((PaStockReceiptFoot) paFoot).bDirect.setEnabled(editable);
        ((PaStockReceiptFoot) paFoot).bRecAll.setEnabled(editable);
    }

    /**
     * Loads a stored transaction element into the screen and locks it read-only. It returns false
     * when the inherited populate fails, when a supplier is not in the body's supplier list, when
     * the table cannot load, or on any exception, which is logged.
     */
    public boolean populate(Element trans) {
        try {
            if (! super.populate(trans)){
                return false;
            }
            PaStockReceipt body = (PaStockReceipt) paBody;
            // Used when the element has no widx or the store lookup returns null. For example,
            // store number "012" with docket "345" gives the label "D012345".
            String storeno = "000";
            if (trans.getAttribute("widx") != null) {
                Store store = body.getTransferInStore(trans.getAttribute("widx").getLongValue());
                if (store != null) {
                    storeno = store.getStoreNo();
                }
            }
            body.tfWhse.clear();
            body.tfSupplier.clear();
            // Types 248 and 251 take the dock number from trans_number and match the supplier by
            // id in body.suppliers. Transfers fill the from store instead, or clear it when the
            // store is unknown.
            if ((transType == 248) || (transType==251)) {
                body.tfDock.setText(trans.getAttribute("trans_number").getValue());
                if (trans.getAttribute("supplieridx") != null) {
                    boolean bFound = false;
                    for (int j=0;j<body.suppliers.size();j++) {
                        if (body.suppliers.elementAt(j).getIdx() == trans.getAttribute("supplieridx").getLongValue()) {
                            body.tfSupplier.setAll(body.suppliers.elementAt(j).getIdx(),body.suppliers.elementAt(j).getCode(),body.suppliers.elementAt(j).getName());
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        Object[] objs = { "\n" };
                        DlgMessage.showMessage(this,
                                               MessageFormat.format(StoreParams.res.getString("Unable_retrieve_no_supplier_sec"), objs),
                                               StoreParams.res.getString("Error"),
                                               JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
            else {
                if (trans.getAttribute("from_widx") != null) {
                    Store store = body.getTransferInStore(trans.getAttribute("from_widx").getLongValue());
                    if (store != null) {
                        body.tfWhse.setAll(store.getWidx(),store.getCode(),store.getName());
                    }
                    else {
                        body.tfWhse.clear();
                    }
                }
            }
            body.lFeedBack2.setText(StoreParams.res.getString("Docket_")+" D"+ storeno + trans.getAttribute("docket_number").getValue());
            // A missing sscc or docket_number attribute throws at getValue, which the catch turns
            // into a false result.
            if (trans.getAttribute("sscc").getValue().length() > 0){
                body.lSsccDisplay.setText(StoreParams.res.getString("Carton_Number") + trans.getAttribute("sscc").getValue());
            }
            if (!body.tblStyles.populate(trans)){
                body.tfBarcode.setText(StoreParams.res.getString("Error_loading"));
                return false;
            }
            // Original quantities are zeroed before db_populateQty loads the quantities already
            // received for this number and header id.
            body.tblStyles.setOrigQtys(0);
            body.db_populateQty(trans.getAttribute("trans_number").getValue(),trans.getAttribute("vhidx").getValue());
            if (trans.getAttribute("carrier") != null){
                carrier = new Carrier(trans.getAttribute("carrier").getLongValue());
            }
            body.update();
            setEditable(false);
            return true;
        }
        catch( Exception e ) {
            PosUtils.logError(e);
        }
        return false;
    }

    /**
     * Prints the transfer-in docket for each header: every id in vhidxs for a loaded stock
     * receipt, otherwise only vhidx. A second docket is printed for any header that has lines of
     * the unexpected type. Each Receipt is closed by try-with-resources even when the print fails.
     */
    public void printReceipt(boolean reprint){
        List<Long> printVhidxs;
        if (stockReceiptLoaded()) {
            printVhidxs = vhidxs;
        }
        else {
            printVhidxs = new ArrayList<Long>();
            printVhidxs.add(vhidx);
        }
        for (Long idx : printVhidxs) {

            try (Receipt receipt = new Receipt(this,StoreParams.res.getString("Printing_Transfer"),false,sParams.getDocketConnection(),idx,reprint)){
                if (receipt.isValidReceipt()) {
                    receipt.PrintTransferIn();
                }
                else {
                    Object[] objs = { "\n" };
                    DlgMessage.showMessage(this,
                                           MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs),
                                           StoreParams.res.getString("Error"),
                                           JOptionPane.ERROR_MESSAGE);
                }
            }

            if (hasUnexpectedItem(idx)) {
                try (Receipt receipt = new Receipt(this,StoreParams.res.getString("Printing_Transfer"), false,sParams.getDocketConnection(), idx,reprint)) {
                    if (receipt.isValidReceipt()) {
                        receipt.PrintStockReceiptUnexpected();
                    }
                    else {
                        Object[] objs = { "\n" };
                        DlgMessage.showMessage(this,
                                               MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs),
                                               StoreParams.res.getString("Error"),
                                               JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Returns true when at least one RET_TRAND row of the header has line type 99. On an SQL error
     * it logs and returns false, so the unexpected docket is skipped.
     */
    protected boolean hasUnexpectedItem(long vhidx) {
        try {
            try (PreparedStatement prepStmt = sParams.conn.prepareStatement("SELECT 1 FROM RET_TRAND WHERE VHIDX = ? AND LINE_TYPE = ? ")) {
                prepStmt.setLong(1, vhidx);
                prepStmt.setInt(2, unexpectedLineType);
                try (ResultSet results = prepStmt.executeQuery()) {
                    return results.next();
                }
            }
        }
        catch (SQLException e) {
            PosUtils.logError(e);
        }
        return false;
    }

    /**
     * Uses header id 0 and prints from transRoot.
     */
    public void printCheckList() {
        Receipt receipt = new Receipt(this,StoreParams.res.getString("Printing_Check"),false,sParams.getDocketConnection(),0,false);
        receipt.printTransferChecklist(transRoot);
        receipt.close();
    }

    /**
     * Needs security right 11118 and an online connection before the body receives every line.
     */
    protected void receiptAll() {
        if (hasSecurity(11118,0)) {
            if (!sParams.checkIConn()) {
                DlgMessage.showMessage(this,
                                       StoreParams.res.getString("must_be_online"),
                                       StoreParams.res.getString("Offline"),
                                       JOptionPane.DEFAULT_OPTION,
                                       JOptionPane.ERROR_MESSAGE);
            }
            else {
                ((PaStockReceipt) paBody).receiptAll();
            }
        }
        else {
            DlgMessage.showMessage(this,
                                   StoreParams.res.getString("no_security"),
                                   StoreParams.res.getString("Insufficient_security"),
                                   JOptionPane.DEFAULT_OPTION,
                                   JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Types 251 and 248 use the dock number as the transaction number; every other type leaves
     * transnum as it is.
     */
    protected void setTransnum() {
        if ((transType == 251) || (transType == 248)) {
            transnum = ((PaStockReceipt)paBody).tfDock.getText();
        }
    }

    /**
     * Any note whose note type has table id 23 turns the feedback label to the notes colour.
     */
    public void notesSet() {
        for (int i=0;i<notes.size();i++) {
            final Note note = notes.elementAt(i);
            if (note.noteType.getTblidx() == 23) {
                ((PaStockReceipt) paBody).lFeedBack.setForeground(notesColor);
            }
        }
    }

    /**
     * The inherited exit check runs only when the screen is editable and has rows; otherwise
     * exiting is allowed at once.
     */
    public boolean checkExit() {
        if (editable && (((PaStockReceipt) paBody).tblStyles.model.getData().size() > 0)){
            return super.checkExit();
        }
        return true;
    }

    public void refreshImage() {
        ((PaStockReceipt) paBody).tblStyles.RefreshImage();
    }

    public void processLogin() {
    }

    public void ImportBarcodes(Vector<String> vBarcodes) {
        ((PaStockReceipt)paBody).processBarcodes(vBarcodes);
    }

    /**
     * True when either a carton or a non-ASN receipt is loaded. It selects the insert path in
     * completeTrans and the header list in printReceipt.
     */
    public boolean stockReceiptLoaded() {
        return (cartonReceipt != null) || (nonASNTransactionReceipt != null);
    }

    /**
     * Writes one header per stock transaction: a carton supplies its transaction list, and a
     * non-ASN receipt is wrapped as a single-item list. Each header gets a new id and is inserted
     * with COMPLETE 0. Its details are written, then the sscc is set along with COMPLETE 1. The id
     * is then appended to vhidxs. For example, a carton with two transactions gives two headers,
     * and the second one gets a new docket number.
     */
    protected void insertDBStockReceipt() throws SQLException
    {
        List<StockTransaction>  trans      = null;

        if (nonASNTransactionReceipt != null) {
            trans = new ArrayList<>();
            trans.add(nonASNTransactionReceipt);
        }
        else {
            trans = cartonReceipt.getTransactions();
        }

        boolean firstTran = true;
        for(StockTransaction tran: trans) {
            vhidx = sParams.nextVal("XRET_TRANH");
            try (PreparedStatement prepStmt = sParams.conn.prepareStatement("INSERT INTO RET_TRANH"
                                                                            + "(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND,  SREPIDX, MEMBER_GENERATEDIDX,"
                                                                            + " TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE,  TILL_NUMBER, FROM_WIDX, SUPPLIERIDX,"
                                                                            + " TO_WIDX, PORDIDX, CARRIERIDX, SALE_DATE)"
                                                                            + " VALUES(?, ?, 1, ?, ?,  current_timestamp, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, TRUNC_DATE(current_timestamp))")) {
                prepStmt.setLong(1,vhidx);
                prepStmt.setInt(2, transType);
                prepStmt.setLong(3, sParams.getStoreIdx());

                // "TR" transactions keep their own number; all others take the screen's transnum.
                if (tran.tranType.equals("TR")) {
                    prepStmt.setString(4, tran.tranNum);
                }
                else {
                    prepStmt.setString(4,transnum);
                }

                prepStmt.setLong(5, getUser().getPeridx());
                prepStmt.setLong(6, getUser().getMemidx());

                prepStmt.setLong(7, getUser().getPeridx());
                prepStmt.setLong(8, getUser().getMemidx());

                // The first header uses the current docket number, and each later header gets a
                // new one from setDocketnum.
                if (!firstTran) {
                    setDocketnum();
                }
                prepStmt.setString(9, docknum);
                prepStmt.setString(10, sParams.tillnum);

                // For "TR" rows, parameters 11 and 13 are FROM_WIDX and TO_WIDX, both set to
                // fromIdx, while SUPPLIERIDX and PORDIDX are null. Other rows store fromIdx as the
                // supplier and tranIdx as the purchase order id.
                if (tran.tranType.equals("TR")) {
                    prepStmt.setLong(11, tran.fromIdx);
                    prepStmt.setNull(12, java.sql.Types.INTEGER);
                    prepStmt.setLong(13, tran.fromIdx);
                    prepStmt.setNull(14, java.sql.Types.INTEGER);
                }
                else {
                    prepStmt.setNull(11,java.sql.Types.INTEGER);
                    prepStmt.setLong(12,tran.fromIdx);
                    prepStmt.setNull(13,java.sql.Types.INTEGER);
                    prepStmt.setLong(14,tran.tranIdx);
                }

                if ((carrier != null) && (carrier.getId() > 0)) {
                    prepStmt.setLong(15,carrier.getId());
                } else {
                    prepStmt.setNull(15,java.sql.Types.INTEGER);
                }
                prepStmt.executeUpdate();
            }
            Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 23, "RET_TRANH", "VHIDX", vhidx);
            insertDBSockReceiptDetails(tran.tranIdx);
            // A non-ASN receipt has no carton, so its sscc becomes an empty string and the
            // CARTONS_RECEIVED insert below is skipped.
            String sscc = ((cartonReceipt == null)?"":cartonReceipt.sscc);
            
            try (PreparedStatement prepStmtSscc = sParams.conn.prepareStatement("update ret_tranh set sscc = ?, complete = 1 where vhidx = ?")) {
                prepStmtSscc.setString(1, sscc);
                prepStmtSscc.setLong(2, vhidx);
                prepStmtSscc.executeUpdate();
            }

            if (!"".equals(sscc)){
                // NOT EXISTS keeps one row per carton even when several headers share the sscc.
                try (PreparedStatement stmtCartonsReceived = sParams.conn.prepareStatement("INSERT INTO CARTONS_RECEIVED(CARTON, RECEIVE_DATE) SELECT ?, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CARTONS_RECEIVED WHERE CARTON = ?)")) {
                    stmtCartonsReceived.setString(1, sscc);
                    stmtCartonsReceived.setString(2, sscc);
                    stmtCartonsReceived.executeUpdate();
                }
            }
            sParams.yTabInsert("RET_TRANH", "VHIDX", "" + sParams.currVal("XRET_TRANH"));
            vhidxs.add(vhidx);
            firstTran = false;
        }
    }

    /**
     * Writes detail lines for one stock transaction. Carton items that belong to another
     * transaction, and items with no positive received quantity, are skipped; non-carton items are
     * not filtered by transaction. The carton's item list is copied before the loop.
     */
    protected void insertDBSockReceiptDetails(long forTranidx) throws SQLException
    {
        List<TransactionItem>   items = null;

        if (cartonReceipt != null) {
            items = new ArrayList<>(cartonReceipt.items);
        }
        else {
            items = nonASNTransactionReceipt.items;
        }

        for(TransactionItem item: items){
            if (((item instanceof CartonItem) && (((CartonItem)item).tranIdx != forTranidx)) ||
                 ! (item.getCurrReceivedQty() > 0.0))
            {
                continue;
            }
            // The split applies only when more was received than was outstanding. For example, qty
            // 10, previously received 4 and received now 9 leave 6 outstanding: 6 units are
            // written by sku and 3 units by barcode as an unexpected line. When nothing is
            // outstanding, the whole received quantity becomes the unexpected line.
            if (quarantineUnexpectedItems
                && (item.currReceivedQty > (item.qty - item.prevReceivedQty)))
            {
                if ((item.qty - item.prevReceivedQty) > 0) {
                    StyleLine line = new StyleLine(item.skuidx, (item.qty - item.prevReceivedQty), sParams);
                    line.db_insertline();
                }

                StyleLine line = new StyleLine(item.barcode, false, sParams);
                line.setQty(item.getCurrReceivedQty() - item.qty + item.prevReceivedQty);
                line.db_insertline();

                // Tags the detail row whose VSHIDX equals the current value of XRET_TRAND as line
                // type 99, with the barcode as its line code.
                try (PreparedStatement prepStmt = sParams.conn.prepareStatement("update ret_trand set line_type = ?, line_code = ? "
                                                                                + " where vshidx = ?"))
                {
                    prepStmt.setInt(1, unexpectedLineType);
                    prepStmt.setString(2, item.barcode);
                    prepStmt.setLong(3, sParams.currVal("XRET_TRAND"));
                    prepStmt.executeUpdate();
                }
                // A negative sku id from the barcode lookup is stored as a null SKUIDX.
                if (line.getSkuidx() < 0) {
                    try (PreparedStatement prepStmtSkuNull = sParams.conn.prepareStatement("update ret_trand set skuidx = null "
                                                                                           + " where vshidx = ?"))
                    {
                        prepStmtSkuNull.setLong(1, sParams.currVal("XRET_TRAND"));
                        prepStmtSkuNull.executeUpdate();
                    }
                }
            }
            else {                
                StyleLine line = new StyleLine(item.skuidx, item.currReceivedQty, sParams);
                line.db_insertline();

                // Only lines written through this path are collected for labels, and only the
                // first sku seen per colour id. Quarantined unexpected lines never get labels.
                if (autoPrintDisplayLabels && item.printLabel &&
                    !clrIdxsToPrint.contains(line.getClridx())) {
                    clrIdxsToPrint.add(line.getClridx());
                    skusToPrint.add(line.getSkuidx());
                }
            }
        }
    }
    /**
     * Builds a label for the sku stamped with the current time at the configured quantity. It
     * returns whether writing the label file succeeded, which the caller counts as a failure when
     * false.
     */
    private boolean printDisplayLabels(long skuidx) {
        Date dNow = new Date();
        Timestamp tNow = new Timestamp(dNow.getTime());

        SkuLabel skuLabel = PrinterLabelFactory.createSkuLabel(skuidx, tNow);

        skuLabel.setPrintQuantity(autoPrintDisplayLabelQty);
        return skuLabel.writeLabelToFile();
    }

    /**
     * Deletes this till's lock rows in state 1, matching on the uppercased till number. Completed
     * locks in state 2 are kept. SQL errors are only logged.
     */
    protected void clearCartonLocks() {
        try {
            try (PreparedStatement stmt = sParams.conn.prepareStatement("DELETE FROM CARTON_RECEIPT_LOCKS "
                                                                        + "WHERE LAST_UPDATED_TILL = ? "
                                                                        + "AND RECEIPT_STATE = 1"))
            {
                stmt.setString(1, sParams.tillnum.toUpperCase());
                stmt.executeUpdate();
            }
        }catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Locks are released before the frame is disposed.
     */
    public void dispose() {
        clearCartonLocks();
        super.dispose();
    }

    /**
     * Shows the overs and unders lines, each only when above zero, then the completion prompt.
     * Only OK returns true. For example, overs of 2 with no unders give a single warning line.
     */
    private boolean confirmQuarantineReceipt() {
        StringBuilder warningMsg = new StringBuilder();
        double overs = getCartonReceipt().getOvers(), unders = getCartonReceipt().getUnders();
        if (overs > 0.0) {
            warningMsg.append(MessageFormat.format(SP.getRS("Stock_Receipt_Over"), overs) + "\r\n");
        }
        if (unders > 0.0) {
            warningMsg.append(MessageFormat.format(SP.getRS("Stock_Receipt_Short"), unders) + "\r\n");
        }
        warningMsg.append(SP.getRS("Complete_Receipt"));
        if (DlgMessage.showMessage(this,
                                   warningMsg.toString(),
                                   SP.getRS("Unexpected_Items"),
                                   JOptionPane.OK_CANCEL_OPTION,
                                   JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        return true;
    }

    /**
     * Builds the confirmation text and returns the user's choice. A non-ASN receipt with no overs
     * and no unders returns true without showing the dialog.
     */
    private boolean confirmStockReceipt(int transType, PaStockReceipt body, double totalReceived) {
        StringBuilder msg = new StringBuilder();

        String stkShort = null;
        if ((getCartonReceipt() != null) && (getCartonReceipt().getUnders() > 0.0)) {
            // Carton shortages win over non-ASN ones. The singular text is used for shortages of
            // 1.0 or less, for example 1 unit, and the plural text above that.
            stkShort = SP.getRS((getCartonReceipt().getUnders() > 1.0) ? "Stock_Receipt_Short" : "Stock_Receipt_Short_1");
            msg.append(MessageFormat.format(stkShort, getCartonReceipt().getUnders()) + "\r\n");
        }
        else if ((getNonASNTransactionReceipt() != null) && (getNonASNTransactionReceipt().getUnders() > 0.0)) {
            stkShort = SP.getRS((getNonASNTransactionReceipt().getUnders() > 1.0) ? "Stock_Receipt_Short" : "Stock_Receipt_Short_1");
            msg.append(MessageFormat.format(stkShort, getNonASNTransactionReceipt().getUnders()) + "\r\n");
        }
        String fromDesc;
        if ((transType == 248) || (transType == 251)) {
            fromDesc = body.tfSupplier.getDesc();
        }
        else {
            fromDesc = body.tfWhse.getDesc();
        }
        // Only type 248 adds the dock number to the received-units text. The singular text is
        // chosen when totalReceived is 1.0 or less.
        if (transType == 248) {
            msg.append(MessageFormat.format(SP.getRS((totalReceived > 1.0) ? "units_received_docket" : "unit_received_docket"),
                                            PosDouble.valueOf(totalReceived, 4), fromDesc, "\r\n", body.tfDock.getText()) + "\r\n");
        }
        else {
            msg.append(MessageFormat.format(SP.getRS((totalReceived > 1.0) ? "units_received" : "unit_received"),
                                            PosDouble.valueOf(totalReceived, 4), fromDesc) + "\r\n");
        }
        int dlgIcon = JOptionPane.INFORMATION_MESSAGE;
        if (getCartonReceipt() == null) {
            msg.append(SP.getRS("Complete_Receipt"));
        }
        else if ((getCartonReceipt().getOvers() == 0.0) && (getCartonReceipt().getUnders() == 0.0)) {
            msg.append(SP.getRS("Complete_Receipt"));
        }
        else {
            msg.append(SP.getRS("Complete_Receipt_Final"));
            dlgIcon = JOptionPane.WARNING_MESSAGE;
        }
        if ((getNonASNTransactionReceipt() != null)
             && (getNonASNTransactionReceipt().getUnders() == 0.0)
             && (getNonASNTransactionReceipt().getOvers()  == 0.0)) {
            return true;
        }
        if (DlgMessage.showMessage(this,
                                   msg.toString(),
                                   SP.getRS("Confirm_rec"),
                                   JOptionPane.OK_CANCEL_OPTION,
                                   dlgIcon) != JOptionPane.OK_OPTION) {
            return false;
        }
        return true;
    }

    /**
     * Moves the carton's lock to state 2 and records the user and till, which keeps it out of
     * reach of clearCartonLocks. An SQL error propagates to completeTrans, which rolls back the
     * whole receipt.
     */
    protected void markCartonReceiptLockAsComplete() throws SQLException {
        try (PreparedStatement stmtUpd = sParams.conn.prepareStatement("UPDATE CARTON_RECEIPT_LOCKS "
                                                                + " SET LAST_UPDATED = CURRENT_TIMESTAMP, LAST_UPDATED_MEMIDX = ?, LAST_UPDATED_TILL = ?, RECEIPT_STATE = 2"
                                                                + " WHERE SSCC = ?")) {
            stmtUpd.setLong(1, getUser().getMemidx());
            stmtUpd.setString(2, sParams.tillnum.toUpperCase());
            stmtUpd.setString(3, getCartonReceipt().sscc);
            stmtUpd.executeUpdate();
        }
    }
}
