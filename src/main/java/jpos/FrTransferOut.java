/*
 * Runs the screen that sends stock out of this store, either to another store or back to a
 * supplier. Lines go into the body panel's table. setButtons enables the foot's buttons from the
 * line count, the quantity, whether a transfer request is loaded (tr_vhidx), editable and the
 * transaction type. validateTrans checks for a destination and asks the user to confirm.
 * completeTrans then writes the header, the lines and the reservation reversals in one database
 * transaction. voidTrans clears the request state that setTransType, setButtons and setEditable
 * read, and populate shows a stored transaction read-only.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Vector;

import jpos.basscom.utils.Utils;

import org.jdom.Element;

/** The transfers out screen: stock sent to another store (249), against a transfer request or not, or returned
 *  to a supplier (252). */
public class FrTransferOut extends PosTransFrame {

	/** The transfer request being filled, or -1. */
	public long tr_vhidx = -1;
	/**
	 * The loaded transfer request's number, or null. setTransType shows it in the feedback label,
	 * and completeTrans stores it in CORDER ("null" when absent).
	 */
	public String tr_number = null;
	public Element transRoot = null;
	/** Lines may only be scanned, not keyed. */
	public boolean forceScan;
	/** The reservations whose stock is sent. */
	public Vector<SkuReservation> reservations = new Vector<>();

	/**
	 * Frame type 2 and this security index go to the superclass. The body and foot must exist
	 * before voidTrans(false), because voidTrans casts paBody and clears its table.
	 */
	public FrTransferOut(PosMenuController pmenu, StoreParams psParams) {
		super(pmenu, null, 2, 11101L, psParams, StoreParams.res.getString("Transfer_Out"));
		forceScan = psParams.isForceScanInTransferOut();
		paBody = new PaTransferOut(this);
		contentPane.add(paBody, BorderLayout.CENTER);
		paFoot = new PaTransferFoot(this);
		contentPane.add(paFoot, BorderLayout.SOUTH);
		// With false, the login check in voidTrans is skipped, so the screen always starts blank.
		voidTrans(false);
	}

	@Override
	public void setFocus() {
		if (isLoggedIn(false)) {
			((PaTransferOut) paBody).tfBarcode.requestFocus();
			setButtons();
		}
	}

	/**
	 * A new transaction starts as a transfer to another store (249).
	 */
	@Override
	protected void setTransType() {
		setTransType(249);
	}

	@Override
	public void setTransType(int ptype) {
		transType = ptype;
		// paBody is only assigned in the constructor after the superclass call, so the labels are
		// set only once it exists.
		if (paBody != null) {
			PaTransferOut body = (PaTransferOut) paBody;
			body.setToField(transType);
			if (transType == 252) {
				body.lFeedBack.setText(StoreParams.res.getString("Return_to_Supplier"));
				body.lPurNum.setText(StoreParams.res.getString("Purchase_Order"));
			} else {
				// With no request the label reads "Transfer"; with one it reads "TransferReq_"
				// followed by the request number.
				body.lFeedBack.setText(tr_number == null ? StoreParams.res.getString("Transfer")
						: StoreParams.res.getString("TransferReq_") + " " + tr_number);
				body.lPurNum.setText("");
			}
			setButtons();
		}
	}

	/** Enables the foot's buttons for the lines on the screen. */
	public void setButtons() {
		PaTransferOut body = (PaTransferOut) paBody;
		PaTransferFoot foot = (PaTransferFoot) paFoot;
		boolean lines = body.tblStyles.getRowCount() > 0;
		// Void stays available on an empty table when a request is loaded or the type is a return
		// (252), so the header state can still be cleared.
		foot.bVoid.setEnabled(lines || tr_vhidx != -1 || transType == 252);
		foot.bDelete.setEnabled(editable && lines);
		// Complete needs a positive total quantity, not just rows; rows holding zero quantity keep
		// it disabled.
		foot.bComplete.setEnabled(editable && body.tblStyles.getQty() > 0);
		// Receipt All only makes sense against a request, and it is withheld when lines must be
		// scanned.
		foot.bRecAll.setEnabled(editable && tr_vhidx != -1 && !forceScan);
		// Search is only offered before any line is added.
		foot.bSearch.setEnabled(editable && !lines);
	}

	@Override
	public boolean validateTrans() {
		PaTransferOut body = (PaTransferOut) paBody;
		if (body.tblStyles.isEditing()) {
			// Stopping the cell edit commits a quantity still being typed, so getQty below
			// includes it.
			body.tblStyles.getCellEditor().stopCellEditing();
		}
		// The button state is checked again here, so a key or programmatic call cannot complete
		// what the button would not allow.
		if (!((PaTransferFoot) paFoot).bComplete.isEnabled() || body.tblStyles.getQty() <= 0) {
			return false;
		}
		String to;
		// A return needs a supplier and a transfer needs a store; an index of 0 or less means none
		// is chosen, and focus moves to the empty field.
		if (transType == 252) {
			if (body.tfSupplier.getidx() <= 0) {
				DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a6"));
				body.tfSupplier.requestFocus();
				return false;
			}
			to = body.tfSupplier.getDesc();
		} else {
			if (body.tfWhse.getidx() <= 0) {
				DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a_store"));
				body.tfWhse.requestFocus();
				return false;
			}
			to = body.tfWhse.getDesc();
		}
		double qty = body.tblStyles.getQty();
		// A quantity of 1 selects "unit_transferred"; anything above 1, such as 1.5 or 2, selects
		// "units_transferred".
		String msg = StoreParams.res.getString(qty > 1 ? "units_transferred" : "unit_transferred");
		// The transfer goes ahead only when the dialog returns 0.
		return DlgMessage.showMessage(this, MessageFormat.format(msg, new Object[] { PosDouble.valueOf(qty, 4), to }),
				StoreParams.res.getString("Confirm_Transfer"), 2, 3) == 0;
	}

	@Override
	public boolean completeTrans(boolean pcomplete) {
		PaTransferOut body = (PaTransferOut) paBody;
		// The destination store is written only for type 249 and the supplier only for 252;
		// otherwise the SQL literal null goes into the statement.
		String toWidx = (transType == 249 && body.tfWhse.getidx() > 0) ? String.valueOf(body.tfWhse.getidx()) : "null";
		String supplier = (transType == 252 && body.tfSupplier.getidx() > 0) ? String.valueOf(body.tfSupplier.getidx()) : "null";
		try {
			// Everything up to endTrans forms one database transaction; any exception rolls it all
			// back through releaseTrans.
			PosUtils.startTrans(sParams.conn);
			// The key is taken first, so the header, its lines and yTabInsert all use the same
			// VHIDX.
			vhidx = sParams.nextVal("XRET_TRANH");
			try (Statement stmt = sParams.conn.createStatement()) {
				// The header is written with COMPLETE = 0 and FROM_WIDX set to this store. The
				// connote goes to NOTES2 and the request number to CORDER.
				stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, "
						+ " SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, "
						+ " TILL_NUMBER, FROM_WIDX, SUPPLIERIDX, TO_WIDX, NOTES2, CORDER, SALE_DATE) VALUES( "
						+ vhidx + ", " + transType + ", 1, " + sParams.getStoreIdx() + ", "
						+ PosUtils.StringToSqlString(transnum) + ", current_timestamp, "
						+ getUser().getPeridx() + ", " + getUser().getMemidx() + ", "
						+ getUser().getPeridx() + ", " + getUser().getMemidx() + ", "
						+ (docknum == null ? "null" : PosUtils.StringToSqlString(docknum)) + ", 0, "
						+ PosUtils.StringToSqlString(sParams.tillnum) + ", " + sParams.getStoreIdx() + ", " + supplier + ", " + toWidx + ", "
						+ PosUtils.StringToSqlString(body.tfConnote.getText()) + ", "
						+ (tr_number == null ? "null" : PosUtils.StringToSqlString(tr_number)) + ", TRUNC_DATE(current_timestamp))");
				// Copies this store's WHSE references onto the new RET_TRANH row.
				Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
				// The lines are inserted after the header because they are written under its
				// vhidx.
				body.tblStyles.db_insertLines(transType);
				// The header is marked complete only after its lines are written.
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = " + vhidx);
			}
			sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
			// The stock held by each reservation is released inside the same transaction, so a
			// failure leaves the reservations in place.
			for (SkuReservation reservation : reservations) {
				reservation.reverseReservation(getUser().getMemidx(), getUser().getPeridx(), docknum);
			}
			PosUtils.endTrans(sParams.conn);
			return true;
		} catch (Exception e) {
			PosUtils.releaseTrans(sParams.conn);
			PosUtils.logError(e);
			return false;
		}
	}

	@Override
	public void voidTrans(boolean logout) {
		// When not logging out, the screen is always cleared; when logging out, it is cleared only
		// if isLoggedIn(true) succeeds.
		if (!logout || isLoggedIn(!logout)) {
			tr_vhidx = -1;
			tr_number = null;
			transRoot = null;
			reservations.clear();
			PaTransferOut body = (PaTransferOut) paBody;
			body.tblStyles.clear();
			// Hides the column that shows the request's quantities, which only applies while a
			// request is loaded.
			body.tblStyles.showTrOutReqCol(false);
			body.tfPurNum.setText("");
			body.tfConnote.setText("");
			// setEditable locks the store field while a request is loaded, so it is unlocked again
			// here.
			body.tfWhse.setEnabled(true);
			body.lFeedBack2.setText("");
			body.lFeedBack.setForeground(getDefaultColor());
			// The superclass runs last, after the request state it may rely on is reset.
			super.voidTrans(logout);
		}
	}

	@Override
	public void delLines() {
		if (((PaTransferFoot) paFoot).bDelete.isEnabled()) {
			((PaTransferOut) paBody).delLines();
			setFocus();
		}
	}

	@Override
	protected boolean keyPressed(KeyEvent e) {
		PaTransferFoot foot = (PaTransferFoot) paFoot;
		// F8 acts as Receipt All and F6 as Search. doClick does nothing on a disabled button, so
		// the enable rules still hold. Any other key returns false for the caller to handle.
		if (e.getKeyCode() == KeyEvent.VK_F8) {
			foot.bRecAll.doClick();
		} else if (e.getKeyCode() == KeyEvent.VK_F6) {
			foot.bSearch.doClick();
		} else {
			return false;
		}
		return true;
	}

	/** Fills every line with the quantity that the transfer request asks for. */
	public void receiptAll() {
		if (((PaTransferFoot) paFoot).bRecAll.isEnabled()) {
			((PaTransferOut) paBody).receiptAll();
		}
	}

	/** Looks up a transfer request at head office and loads it. */
	public void transferRequestSearch() {
		// A request search needs the head office connection, so offline it stops with a message.
		if (!sParams.checkIConn()) {
			DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), -1, 0);
			return;
		}
		PaTransferOut body = (PaTransferOut) paBody;
		body.tfTransferReqSearch.clear();
		// A found request is loaded by feeding "TR" plus its number into the barcode handler, the
		// same path as scanning it.
		body.tfTransferReqSearch.doSearch();
		if (body.tfTransferReqSearch.getidx() > 0) {
			body.tfBarcode.setText("TR" + body.tfTransferReqSearch.getText());
			body.tfBarcode_actionPerformed(null);
		}
	}

	@Override
	public boolean isVoid() {
		PaTransferOut body = (PaTransferOut) paBody;
		// The screen counts as void only with no lines, no request and an empty purchase order
		// number.
		return body.tblStyles.getRowCount() == 0 && tr_vhidx == -1 && body.tfPurNum.getText().equals("");
	}

	@Override
	protected void setEditable(boolean peditable) {
		super.setEditable(peditable);
		PaTransferOut body = (PaTransferOut) paBody;
		body.tblStyles.setEditable(editable);
		// A loaded request fixes the destination store, so the store field stays disabled even
		// when the screen is editable.
		body.tfWhse.setEnabled(editable && tr_vhidx == -1);
		body.tfSupplier.setEnabled(editable);
		setButtons();
	}

	@Override
	public boolean populate(Element trans) {
		try {
			if (!super.populate(trans)) {
				return false;
			}
			PaTransferOut body = (PaTransferOut) paBody;
			// The store is set from to_widx only for type 249. Otherwise the supplier is looked up
			// by supplieridx among the body's suppliers.
			if (transType == 249 && trans.getAttribute("to_widx") != null) {
				Store store = body.getTransferOutStore(trans.getAttribute("to_widx").getLongValue());
				if (store != null) {
					body.tfWhse.setAll(store.getWidx(), store.getCode(), store.getName());
				}
			} else if (trans.getAttribute("supplieridx") != null) {
				for (Reference supplier : body.suppliers) {
					if (supplier.getIdx() == trans.getAttribute("supplieridx").getLongValue()) {
						body.tfSupplier.setAll(supplier.getIdx(), supplier.getCode(), supplier.getName());
					}
				}
			}
			// For a return, transnum is the purchase order number, matching setTransnum.
			if (transType == 252 && transnum != null) {
				body.tfPurNum.setText(transnum);
			}
			// With no widx attribute the store number is "000". For example, store number 012 and
			// docket 345 show as "D012345".
			String storeno = trans.getAttribute("widx") != null ? sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo() : "000";
			body.lFeedBack2.setText(StoreParams.res.getString("Docket_") + " D" + storeno + docknum);
			if (!body.tblStyles.populate(trans)) {
				return false;
			}
			// A populated transaction is shown read-only.
			setEditable(false);
			return true;
		} catch (Exception e) {
			PosUtils.logError(e);
			// If loading fails, the screen is cleared rather than left half filled.
			voidTrans(false);
			return false;
		}
	}

	@Override
	public void printReceipt(boolean reprint) {
		printTransfer(this, vhidx, reprint);
	}

	/** Prints the docket of a transfer (the transfer docket serves transfers out and requests too). */
	public static void printTransfer(PosFrame frame, long vhidx, boolean reprint) {
		// try-with-resources closes the receipt whether printing succeeds or not.
		try (Receipt receipt = new Receipt(frame, StoreParams.res.getString("Printing_Transfer"), false, frame.sParams.getDocketConnection(), vhidx, reprint)) {
			if (receipt.isValidReceipt()) {
				receipt.PrintTransferIn();
			} else {
				DlgMessage.showMessage(frame, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), "\n"),
						StoreParams.res.getString("Error"), 0);
			}
		}
	}

	@Override
	protected void setTransnum() {
		// A return uses the purchase order number as its transaction number; a transfer uses its
		// docket number.
		if (transType == 252) {
			transnum = ((PaTransferOut) paBody).tfPurNum.getText();
		} else {
			transnum = docknum;
		}
	}

	@Override
	public void notesSet() {
		for (Note note : notes) {
			// Only notes whose type has table index 23 change the feedback label's colour.
			if (note.noteType.getTblidx() == 23L) {
				((PaTransferOut) paBody).lFeedBack.setForeground(notesColor);
			}
		}
	}

	@Override
	public boolean checkExit() {
		// The superclass exit check runs only when editable lines would be lost; otherwise the
		// screen can close at once.
		if (editable && ((PaTransferOut) paBody).tblStyles.getRowCount() > 0) {
			return super.checkExit();
		}
		return true;
	}

	@Override
	public void refreshImage() {
		((PaTransferOut) paBody).tblStyles.RefreshImage();
	}
}
