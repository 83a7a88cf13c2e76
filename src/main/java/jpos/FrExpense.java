/*
 * Runs the expense screen that settles a withdrawal: once fromVhidx names the withdrawal, lines
 * are added through insertLine, checked by validateTrans and written by completeTrans as one
 * database transaction linked to it. fromVhidx is also the screen's state: -1 means nothing
 * loaded, which isVoid reports and setEditable, insertLine, delLines and checkExit test. populate
 * loads a saved expense read-only, and voidTrans clears back to -1.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;

import jpos.basscom.utils.Utils;
import jpos.tillbalance.TillBalanceUtils;

import org.jdom.Element;

/** The expenses screen: accounts for a withdrawal (546) by the expenses paid from it and the cash returned to the till. */
public class FrExpense extends PosTransFrame {

	/** The withdrawal being accounted for, or -1. */
	public long fromVhidx = -1;

	public FrExpense(PosMenuController pmenu, StoreParams psParams) {
		super(pmenu, null, 8, 1044L, psParams, StoreParams.res.getString("Expense"));
		paBody = new PaExpense(sParams, this);
		contentPane.add(paBody, BorderLayout.CENTER);
		paFoot = new PaPCFoot(this);
		contentPane.add(paFoot, BorderLayout.SOUTH);
		voidTrans(false);
	}

	/** Adds an expense line of the reason that the user picks. */
	public void insertLine() {
		// No line can be added before a withdrawal is chosen, while read-only, or without a
		// logged-in user.
		if (fromVhidx == -1 || !editable || !isLoggedIn(true)) {
			return;
		}
		// Seeded with "-1" so a dialog closed without a choice matches no reason and adds nothing.
		StringBuffer rcidx = new StringBuffer("-1");
		StringBuffer notes = new StringBuffer();
		DlgReason dlg = new DlgReason(this, StoreParams.res.getString("Expense"), true, 378L, rcidx, notes, true, "", false);
		dlg.setVisible(true);
		// The chosen index comes back as text and is matched against each reason's index; the
		// first match is inserted with tax and amount 0 for the user to fill in.
		for (Reference reason : ((PaExpense) paBody).reasons) {
			if (String.valueOf(reason.getIdx()).equals(rcidx.toString())) {
				((PaExpense) paBody).insertRow(reason, notes.toString(), 0, 0);
				return;
			}
		}
	}

	@Override
	public void setFocus() {
		if (isLoggedIn(false)) {
			PaExpense body = (PaExpense) paBody;
			if (fromVhidx == -1) {
				body.tfWNum.requestFocus();
			} else {
				body.tblExpenses.requestFocus();
			}
		}
	}

	@Override
	protected void setTransType() {
		transType = 547;
	}

	@Override
	public boolean validateTrans() {
		PaExpense body = (PaExpense) paBody;
		if (!TillBalanceUtils.canTrade()) {
			// Message type 0 is JOptionPane.ERROR_MESSAGE, so this shows the error icon with one
			// OK button.
			DlgMessage.showMessage(this, StoreParams.res.getString("start_of_day_required_before_trading"), StoreParams.res.getString("Stop"), 0);
			return false;
		}
		if (fromVhidx == -1) {
			return false;
		}
		// Ends any cell edit in progress so the value being typed reaches the table model before
		// validateData reads it.
		if (body.tblExpenses.isEditing()) {
			body.tblExpenses.getCellEditor().stopCellEditing();
		}
		if (!body.validateData()) {
			return false;
		}
		// A negative return means the expense lines add up to more than the withdrawal.
		if (body.tfReturn.getDouble() < 0) {
			DlgMessage.showMessage(this, StoreParams.res.getString("expenses_more_than_withdrawal"), StoreParams.res.getString("Stop"), 0);
			return false;
		}
		return true;
	}

	/** Saves the expense: its lines, the withdrawal settled (tender 548) and the cash returned to the till. */
	@Override
	public boolean completeTrans(boolean pcomplete) {
		PaExpense body = (PaExpense) paBody;
		try {
			PosUtils.startTrans(sParams.conn);
			vhidx = sParams.nextVal("XRET_TRANH");
			try (Statement stmt = sParams.conn.createStatement()) {
				// The header is written with COMPLETE 0 and ORIG_TRANIDX set to the withdrawal,
				// and flagged complete only after its lines and tenders are in.
				stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, TILL_NUMBER, STAFF_SALE_FLAG, "
						+ "NOTES1, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, ORIG_TRANIDX, SALE_DATE) VALUES("
						+ vhidx + ", " + transType + ", 1, " + sParams.getStoreIdx() + ", " + PosUtils.StringToSqlString(transnum)
						+ ", CURRENT_TIMESTAMP, " + PosUtils.StringToSqlString(sParams.tillnum) + ", 0, "
						+ PosUtils.StringToSqlString(body.tpNotes.getText()) + ", "
						+ getUser().getPeridx() + ", " + getUser().getMemidx() + ", " + getUser().getPeridx() + ", " + getUser().getMemidx() + ", "
						+ (docknum == null ? "null" : PosUtils.StringToSqlString(docknum)) + ", 0, " + fromVhidx
						+ ", TRUNC_DATE(CURRENT_TIMESTAMP))");
				Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
				body.db_insertExpenses();
				// The settled withdrawal is saved negated: an amount of 100 becomes a 548 tender
				// of -100.
				new Tender(548L, body.tfAmt.getDouble() * -1, sParams).db_insert_tender();
				// A cash tender is written only when something goes back to the till, e.g. 20 left
				// from a 100 withdrawal.
				if (body.tfReturn.getDouble() != 0) {
					new Tender(SP.getCashPayType(), body.tfReturn.getDouble(), sParams).db_insert_tender();
				}
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = " + vhidx);
			}
			sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
			PosUtils.endTrans(sParams.conn);
			return true;
		} catch (Exception e) {
			// Any failure above releases the database transaction, logs the error and returns
			// false.
			PosUtils.releaseTrans(sParams.conn);
			PosUtils.logError(e);
			return false;
		}
	}

	@Override
	public void voidTrans(boolean logout) {
		// Without logout the screen is always cleared; on logout it is cleared only while
		// isLoggedIn(false) holds.
		if (!logout || isLoggedIn(!logout)) {
			fromVhidx = -1;
			((PaExpense) paBody).clearFields();
			((PaExpense) paBody).lFeedBack.setForeground(getDefaultColor());
			super.voidTrans(logout);
		}
	}

	@Override
	public void delLines() {
		if (editable && fromVhidx != -1) {
			((PaExpense) paBody).delLines();
		}
	}

	@Override
	public boolean isVoid() {
		return fromVhidx == -1;
	}

	@Override
	protected void setEditable(boolean peditable) {
		super.setEditable(peditable);
		PaExpense body = (PaExpense) paBody;
		// The withdrawal number can be typed only until a withdrawal is chosen; notes and Complete
		// need one.
		body.tfWNum.setEnabled(editable && fromVhidx == -1);
		body.tpNotes.setEnabled(editable && fromVhidx != -1);
		((PaPCFoot) paFoot).bComplete.setEnabled(editable && fromVhidx != -1);
		((PaPCFoot) paFoot).bInsert.setEnabled(editable);
		((PaPCFoot) paFoot).bDelete.setEnabled(editable);
	}

	@Override
	public boolean populate(Element trans) {
		try {
			if (!super.populate(trans)) {
				return false;
			}
			PaExpense body = (PaExpense) paBody;
			// A saved expense without orig_tranidx gets 0, not -1, so the loaded screen still
			// counts as not void.
			fromVhidx = trans.getAttribute("orig_tranidx") != null ? trans.getAttribute("orig_tranidx").getLongValue() : 0;
			List<?> payments = trans.getChild("payments").getChildren("tender");
			for (Object payment : payments) {
				if (((Element) payment).getAttribute("payment_typeidx").getLongValue() == 548L) {
					body.tfAmt.setText(-PosUtils.doubleValInternal(((Element) payment).getText()));
				}
			}
			for (Object styles : trans.getChildren("styles")) {
				for (Object style : ((Element) styles).getChildren("style")) {
					addExpenseLine((Element) style);
				}
			}
			if (trans.getAttribute("notes1") != null) {
				body.tpNotes.setText(trans.getAttribute("notes1").getValue());
			}
			String storeno = trans.getAttribute("widx") != null ? sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo() : "000";
			body.lFeedBack.setText(StoreParams.res.getString("Docket_") + " D" + storeno + docknum);
			setEditable(false);
			return true;
		} catch (Exception e) {
			PosUtils.logError(e);
			voidTrans(false);
			return false;
		}
	}

	/** Shows a saved expense line: its reason (LINE_CODE), details (DESCRIP1) and amount, the tax found from TAXPER. */
	private void addExpenseLine(Element style) {
		PaExpense body = (PaExpense) paBody;
		double amount = PosUtils.doubleValInternal(style.getAttributeValue("net"));
		// Amounts include tax, so tax is amount × taxper / (100 + taxper): 115 at 15 percent gives
		// 15; a missing taxper means no tax.
		double taxper = style.getAttribute("taxper") != null ? PosUtils.doubleValInternal(style.getAttributeValue("taxper")) : 0;
		Reference reason = null;
		// If several reasons share the index the last one wins; a line whose reason is not found
		// is not shown.
		for (Reference r : body.reasons) {
			if (String.valueOf(r.getIdx()).equals(style.getAttributeValue("line_code"))) {
				reason = r;
			}
		}
		if (reason != null) {
			body.insertRow(reason, StringUtils.nullToEmpty(style.getAttributeValue("descrip1")),
					sParams.storeCurrency.round(amount * taxper / (100 + taxper)), amount);
		}
	}

	@Override
	public void printReceipt(boolean reprint) {
		try (Receipt receipt = new Receipt(this, StoreParams.res.getString("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint)) {
			if (receipt.isValidReceipt()) {
				receipt.PrintExpense();
			} else {
				DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), "\n"),
						StoreParams.res.getString("Error"), 0);
			}
		}
	}

	@Override
	protected void setTransnum() {
	}

	@Override
	protected boolean keyPressed(KeyEvent e) {
		// F5 acts like the Insert button, so it goes through insertLine's checks.
		if (e.getKeyCode() == KeyEvent.VK_F5) {
			((PaPCFoot) paFoot).bInsert.doClick();
			return true;
		}
		return false;
	}

	@Override
	public void notesSet() {
		for (Note note : notes) {
			// Any note whose type has table index 23 recolours the feedback label; voidTrans puts
			// back the default colour.
			if (note.noteType.getTblidx() == 23L) {
				((PaExpense) paBody).lFeedBack.setForeground(notesColor);
			}
		}
	}

	@Override
	public boolean checkExit() {
		// The usual exit check runs only while an expense is being entered; otherwise the screen
		// closes freely.
		if (editable && fromVhidx != -1) {
			return super.checkExit();
		}
		return true;
	}

	@Override
	public void refreshImage() {
	}
}
