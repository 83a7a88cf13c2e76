/*
 * Receives a whole transfer from another store. Enter in the body's number field asks head office
 * for the transfer, checks the answer and loads its styles as lines. The kept answer element marks
 * the screen as holding a transaction, and voiding clears it along with the lines, the table and
 * the text fields. completeTrans writes the header, the copied references and every line in one
 * database transaction, marking the header complete last. The receipt then prints from the vhidx
 * that completeTrans stored.
 */
package jpos.quickreceipts;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import jpos.DlgMessage;
import jpos.PaTransferFoot;
import jpos.PosFrame;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.XMLUtils;
import jpos.basscom.utils.Utils;

import org.jdom.Element;

/**
 * The quick receipts screen: receives a whole transfer from another store by its transfer or consignment note
 * number, without scanning its items, as a transfer in (TR_TYPE 250) under a docket number of its own.
 */
public class FrQuickReceipts extends PosFrame {

    private Element transfer = null;

    public FrQuickReceipts(PosMenuController pmenu, StoreParams psParams) {
        super(pmenu, null, 13, 11103L, psParams, StoreParams.res.getString("Quick_Receipts"));
        paBody = new PaQuickReceipts();
        contentPane.add(paBody, BorderLayout.CENTER);
        paFoot = new PaTransferFoot(this);
        contentPane.add(paFoot, BorderLayout.SOUTH);
        body().tfNumber.addActionListener(e -> loadTransfer(body().tfNumber.getText().trim()));
        voidTrans(false);
    }

    private PaQuickReceipts body() {
        return (PaQuickReceipts) paBody;
    }

    /** Asks head office for the transfer (T or C number) sent to this store and shows its lines. */
    private void loadTransfer(String number) {
        // Clears any earlier transfer and lines first, so a failed lookup leaves the screen empty
        // rather than still showing the old transfer.
        voidTrans(false);
        // Only numbers starting with T or C, in either case, pass: "c123" passes and "123" is
        // rejected. The empty check comes first, so substring(0, 1) never runs on an empty string.
        if (number.isEmpty() || !number.substring(0, 1).toUpperCase().matches("[TC]")) {
            DlgMessage.showMessage(this, StoreParams.res.getString("wrong_length_doc"), StoreParams.res.getString("Error_loading"), 0);
            return;
        }
        // The query argument is the number and this store's index joined by a comma, e.g. "T100,5"
        // for store 5.
        Element answer = sParams.OnlineQueryProvider.getOnlineQuery("transfer", number + "," + sParams.getStoreIdx()).getXML();
        // The checks run in order: no answer or no widx means not found, then an already completed
        // transfer, then a transfer addressed to another store. Only when all three pass is the
        // answer kept.
        if (answer == null || answer.getAttribute("widx") == null) {
            DlgMessage.showMessage(this, StoreParams.res.getString("docket_not_found"), StoreParams.res.getString("Error_loading"), 0);
        } else if (XMLUtils.getLongValue(answer, "transfer_complete_flag") > 0) {
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("transfer_complete"), "\n"), StoreParams.res.getString("Stop"), 0);
        } else if (XMLUtils.getLongValue(answer, "to_widx") != sParams.getStoreIdx()) {
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("This_transfer_has"), "\n"), StoreParams.res.getString("Stop"), 2);
        } else {
            transfer = answer;
            // One StyleLine is added for each style element across all styles groups. Its quantity
            // is the element's trimmed text and its SKU is the element's skuidx value.
            for (Object styles : answer.getChildren("styles")) {
                for (Object style : ((Element) styles).getChildren("style")) {
                    body().lines.add(new StyleLine(XMLUtils.getLongValue((Element) style, "skuidx"),
                            PosUtils.doubleValInternal(((Element) style).getTextTrim()), sParams));
                }
            }
            body().model.fireTableDataChanged();
            body().lFeedBack.setText(SP.getRS("Transfer_No_") + " " + XMLUtils.getValue(answer, "trans_number"));
        }
        setFocus();
    }

    public void setFocus() {
        if (isLoggedIn(false)) {
            body().tfNumber.requestFocus();
        }
    }

    protected void updateSec(boolean[] secFlags) {
    }

    protected void setTransType() {
        transType = 250;
    }

    public boolean validateTrans() {
        if (transfer == null || body().lines.isEmpty()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("docket_not_found"), StoreParams.res.getString("Stop"), 0);
            return false;
        }
        return true;
    }

    public boolean completeTrans(boolean doWrite) {
        try {
            // All the writes below share one database transaction, and any exception releases it
            // so no partial receipt is kept.
            PosUtils.startTrans(sParams.conn);
            vhidx = sParams.nextVal("XRET_TRANH");
            // The docket number must be set after vhidx is taken and before the header insert,
            // which stores docknum.
            setDocketnum();
            // The header goes in with COMPLETE 0. The current user fills both person and both
            // member columns, FROM_WIDX is the sender from the answer and TO_WIDX is this store.
            // The carrier is null when the answer has none.
            SqlQuery.executeUpdate(sParams.conn, "INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, SREPIDX, MEMBER_GENERATEDIDX, "
                    + "TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, TILL_NUMBER, FROM_WIDX, TO_WIDX, CARRIERIDX, CONNUM, SALE_DATE) "
                    + "VALUES(?, ?, 1, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, TRUNC_DATE(CURRENT_TIMESTAMP))",
                    vhidx, transType, sParams.getStoreIdx(), transnum, getUser().getPeridx(), getUser().getMemidx(), getUser().getPeridx(),
                    getUser().getMemidx(), docknum, sParams.tillnum, XMLUtils.getLongValue(transfer, "widx"), sParams.getStoreIdx(),
                    XMLUtils.hasValue(transfer, "carrier") ? XMLUtils.getLongValue(transfer, "carrier") : null, transfer.getAttributeValue("connum"));
            Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
            for (StyleLine line : body().lines) {
                line.db_insertline();
            }
            // COMPLETE becomes 1 only after every line has been inserted.
            SqlQuery.executeUpdate(sParams.conn, "UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = ?", vhidx);
            sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
            PosUtils.endTrans(sParams.conn);
            return true;
        } catch (Exception e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            return false;
        }
    }

    public void delLines() {
        voidTrans(false);
    }

    public boolean isVoid() {
        return transfer == null;
    }

    public void voidTrans(boolean logout) {
        // A plain void always clears. A logout void clears only when isLoggedIn(false) returns
        // true.
        if (!logout || isLoggedIn(!logout)) {
            transfer = null;
            body().lines.clear();
            body().model.fireTableDataChanged();
            body().tfNumber.setText("");
            body().lFeedBack.setText("");
            super.voidTrans(logout);
        }
    }

    public void setStatusText(String msg) {
        ((PaTransferFoot) paFoot).statusBar.setText(msg);
    }

    public void setStatusMsg(String msg) {
        ((PaTransferFoot) paFoot).statusBar.setMessage(msg);
    }

    public void resetStatus() {
        ((PaTransferFoot) paFoot).statusBar.reset();
    }

    public void printReceipt(boolean reprint) {
        // Opened on the docket connection for the last stored vhidx and closed by
        // try-with-resources.
        try (Receipt receipt = new Receipt(this, StoreParams.res.getString("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint)) {
            if (receipt.isValidReceipt()) {
                receipt.PrintTransferIn();
            }
        }
    }

    protected void setTransnum() {
        // The received transaction carries the sending transfer's trans_number.
        transnum = XMLUtils.getValue(transfer, "trans_number");
    }

    protected boolean keyPressed(KeyEvent e) {
        return false;
    }

    public void notesSet() {
    }

    public void refreshImage() {
    }

    public void processLogin() {
    }
}
