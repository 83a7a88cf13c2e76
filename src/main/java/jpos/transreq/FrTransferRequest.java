/*
 * Builds a request for stock to be sent from another store to this one and saves it as a
 * transaction of type 691. The body panel holds the styles table and the store picker, and the
 * foot holds the Void, Delete and Complete buttons. setButtons keeps those buttons in step with
 * the table's rows, its total quantity and the editable flag. validateTrans commits any open cell
 * edit, checks the quantity and the store, and asks the user to confirm. completeTrans then writes
 * the header and its lines inside one database transaction, and populate shows a saved request
 * read-only.
 */
package jpos.transreq;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.Statement;
import java.text.MessageFormat;

import jpos.DlgMessage;
import jpos.Note;
import jpos.PaTransferFoot;
import jpos.PosDouble;
import jpos.PosFrame;
import jpos.PosTransFrame;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.Reference;
import jpos.StoreParams;
import jpos.basscom.utils.Utils;

import org.jdom.Element;

/** The transfer requests screen: asks another store to send stock (691). */
public class FrTransferRequest extends PosTransFrame {

	public FrTransferRequest(PosMenuController pmenu, StoreParams psParams) {
		super(pmenu, null, 9, 11150L, psParams, StoreParams.res.getString("Transfer_Request"));
		paBody = new PaTransferRequest(this);
		contentPane.add(paBody, BorderLayout.CENTER);
		paFoot = new PaTransferFoot(this);
		contentPane.add(paFoot, BorderLayout.SOUTH);
		// Clears the table, the store and the feedback lines. It comes after both panels are built
		// because voidTrans casts and uses paBody.
		voidTrans(false);
	}

	@Override
	public void setFocus() {
		if (isLoggedIn(false)) {
			((PaTransferRequest) paBody).tfBarcode.requestFocus();
			setButtons();
		}
	}

	/** Enables the foot's buttons for the lines on the screen. */
	public void setButtons() {
		PaTransferRequest body = (PaTransferRequest) paBody;
		PaTransferFoot foot = (PaTransferFoot) paFoot;
		// Void needs only rows, so it stays enabled on a read-only saved request. Delete also
		// needs the screen editable, and Complete needs a total quantity above zero, so rows that
		// are all at zero leave Complete off.
		boolean lines = body.tblStyles.getRowCount() > 0;
		foot.bVoid.setEnabled(lines);
		foot.bDelete.setEnabled(editable && lines);
		foot.bComplete.setEnabled(editable && body.tblStyles.getQty() > 0);
	}

	@Override
	protected void setTransType() {
		transType = 691;
	}

	@Override
	public boolean validateTrans() {
		PaTransferRequest body = (PaTransferRequest) paBody;
		// Commits the cell being typed in so that getQty below includes it. The button state may
		// predate that edit, so the quantity is checked again here.
		if (body.tblStyles.isEditing()) {
			body.tblStyles.getCellEditor().stopCellEditing();
		}
		if (!((PaTransferFoot) paFoot).bComplete.isEnabled() || body.tblStyles.getQty() <= 0) {
			return false;
		}
		Reference store = body.getSelectedStore();
		if (store == null) {
			DlgMessage.showMessage(this, StoreParams.res.getString("You_must_enter_a_store"));
			body.tfWhse.requestFocus();
			return false;
		}
		double qty = body.tblStyles.getQty();
		// A total of 1 or less, say 0.5, picks the singular text, and anything above 1 picks the
		// plural one.
		String msg = StoreParams.res.getString(qty > 1 ? "units_requested" : "unit_requested");
		// The quantity is shown to four places with the store's name, and the request goes ahead
		// only when the dialog returns 0.
		return DlgMessage.showMessage(this, MessageFormat.format(msg, new Object[] { PosDouble.valueOf(qty, 4), store.getName() }),
				StoreParams.res.getString("Transfer_Request"), 2, 3) == 0;
	}

	@Override
	public boolean completeTrans(boolean pcomplete) {
		PaTransferRequest body = (PaTransferRequest) paBody;
		try {
			// The header, the copied references, the lines and the complete flag are all ended
			// together by endTrans, or released together on failure.
			PosUtils.startTrans(sParams.conn);
			vhidx = sParams.nextVal("XRET_TRANH");
			try (Statement stmt = sParams.conn.createStatement()) {
				// The header starts with COMPLETE 0. FROM_WIDX is the chosen store, while WIDX and
				// TO_WIDX are both this store, the one receiving the stock. TRANS_NUMBER takes the
				// docket number (see setTransnum), and a null docket is written as SQL null.
				stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, "
						+ " SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, "
						+ " TILL_NUMBER, FROM_WIDX, TO_WIDX, SALE_DATE) VALUES( "
						+ vhidx + ", " + transType + ", 1, " + sParams.getStoreIdx() + ", "
						+ PosUtils.StringToSqlString(transnum) + ", current_timestamp, "
						+ getUser().getPeridx() + ", " + getUser().getMemidx() + ", "
						+ getUser().getPeridx() + ", " + getUser().getMemidx() + ", "
						+ (docknum == null ? "null" : PosUtils.StringToSqlString(docknum)) + ", 0, "
						+ PosUtils.StringToSqlString(sParams.tillnum) + ", " + body.getSelectedStore().getIdx() + ", "
						+ sParams.getStoreIdx() + ", TRUNC_DATE(current_timestamp))");
				// Copies the references of this store's WHSE row onto the new header, keyed by its
				// VHIDX.
				Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
				body.tblStyles.db_insertLines(transType);
				// The header is marked complete only after its lines are inserted.
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = " + vhidx);
			}
			sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
			PosUtils.endTrans(sParams.conn);
			return true;
		} catch (Exception e) {
			// Any failure ends the database work through releaseTrans instead of endTrans, and the
			// method reports false.
			PosUtils.releaseTrans(sParams.conn);
			PosUtils.logError(e);
			return false;
		}
	}

	@Override
	public void voidTrans(boolean logout) {
		// With logout false the screen is always cleared; with logout true it is cleared only
		// while isLoggedIn(false) holds.
		if (!logout || isLoggedIn(!logout)) {
			PaTransferRequest body = (PaTransferRequest) paBody;
			body.tblStyles.clear();
			body.setSelectedStore(null);
			body.lFeedBack2.setText("");
			// Undoes the note colour that notesSet may have set.
			body.lFeedBack.setForeground(getDefaultColor());
			super.voidTrans(logout);
		}
	}

	@Override
	public void delLines() {
		// Guarded by the Delete button, so nothing is removed while the screen is read-only or
		// empty. setFocus then refreshes the buttons.
		if (((PaTransferFoot) paFoot).bDelete.isEnabled()) {
			((PaTransferRequest) paBody).delLines();
			setFocus();
		}
	}

	@Override
	protected boolean keyPressed(KeyEvent e) {
		return false;
	}

	@Override
	public boolean isVoid() {
		// A screen with no lines counts as void even when a store is chosen.
		return ((PaTransferRequest) paBody).tblStyles.getRowCount() == 0;
	}

	@Override
	protected void setEditable(boolean peditable) {
		// The superclass updates the editable field first, because the lines below and setButtons
		// read it.
		super.setEditable(peditable);
		PaTransferRequest body = (PaTransferRequest) paBody;
		body.tblStyles.setEditable(editable);
		body.tfWhse.setEnabled(editable);
		setButtons();
	}

	@Override
	public boolean populate(Element trans) {
		try {
			if (!super.populate(trans)) {
				return false;
			}
			PaTransferRequest body = (PaTransferRequest) paBody;
			// Chooses the listed store whose index equals from_widx. With no match the selection
			// is left as it was, and the loop does not stop at the first match.
			if (trans.getAttribute("from_widx") != null) {
				for (Reference store : body.getStores()) {
					if (store.getIdx() == trans.getAttribute("from_widx").getLongValue()) {
						body.setSelectedStore(store);
					}
				}
			}
			// Without a widx attribute the docket shows store 000. For example, store number 012
			// with docket 345 shows D012345.
			String storeno = trans.getAttribute("widx") != null ? sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo() : "000";
			body.lFeedBack2.setText(StoreParams.res.getString("Docket_") + " D" + storeno + docknum);
			if (!body.tblStyles.populate(trans)) {
				return false;
			}
			// A loaded request can't be edited, so once it has lines only Void stays enabled.
			setEditable(false);
			return true;
		} catch (Exception e) {
			PosUtils.logError(e);
			voidTrans(false);
			return false;
		}
	}

	@Override
	public void printReceipt(boolean reprint) {
		// the receipt printer prints a request as its pick list, from the request's transaction named trans_req
		Element trans = new Element("trans_req");
		// Prints only when the request's XML could be read, and the try block closes the receipt.
		if (db_getTransActionXML(vhidx, trans)) {
			try (Receipt receipt = new Receipt(this, StoreParams.res.getString("Printing_Transfer"), false, sParams.getDocketConnection(), vhidx, reprint)) {
				receipt.printTransferChecklist(trans);
			}
		}
	}

	@Override
	protected void setTransnum() {
		// The docket number becomes the transaction number written to TRANS_NUMBER.
		transnum = docknum;
	}

	@Override
	public void notesSet() {
		// Any note whose type has table number 23, the number completeTrans passes with RET_TRANH,
		// colours the feedback line.
		for (Note note : notes) {
			if (note.noteType.getTblidx() == 23L) {
				((PaTransferRequest) paBody).lFeedBack.setForeground(notesColor);
			}
		}
	}

	@Override
	public boolean checkExit() {
		// Asks the superclass only while an editable request has lines; otherwise exiting is
		// allowed at once.
		if (editable && ((PaTransferRequest) paBody).tblStyles.getRowCount() > 0) {
			return super.checkExit();
		}
		return true;
	}

	@Override
	public void refreshImage() {
		((PaTransferRequest) paBody).tblStyles.RefreshImage();
	}
}
