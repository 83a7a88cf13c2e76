/*
 * Runs the till balance screen for one till balance type. On login or void it checks whether that
 * type may be done now and, if so, has the body panel load the tenders and turns editing on. One
 * editable state is shared by the frame, the body panel and the footer's complete button, and
 * isVoid reads it back. Completing first passes validateTrans (a bank bag number when required,
 * then a yes to the totals). completeTrans then writes the header row, the variances and the
 * docket marks in one database transaction, while history mode and populate show a past balance
 * read-only.
 */
package jpos.tillbalance;

import ReceiptPrinter.EODReport;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.Statement;
import java.text.MessageFormat;

import jpos.DlgMessage;
import jpos.Note;
import jpos.PaPCFoot;
import jpos.PosFrame;
import jpos.PosTransFrame;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.SystemSettings;
import jpos.basscom.utils.Utils;

import org.jdom.Element;

/**
 * The till balance screen, for a till balance during the day, the start of day and the end of day
 * (TillBalanceUtils.TillBalanceType): the tenders counted against those expected, the float kept and the cash banked.
 */
public class FrTillBalance extends PosTransFrame {

	/** The security item that shows the expected amounts and the variances. */
	private static final long VIEW_VARIANCE_SECIDX = 11122L;

	/** Whether the bank bag number is asked for (system setting PROMPT_FOR_BANK_BAG_NUMBER). */
	public static boolean promptForBankBagNumber = false;

	/**
	 * Fixed at construction; it chooses which permission check startBalance uses and supplies the
	 * display text and the database value written in completeTrans.
	 */
	private TillBalanceUtils.TillBalanceType tillBalanceType;
	/**
	 * When true, startBalance returns at once so nothing new is loaded; it must be set before a
	 * login or void reaches startBalance.
	 */
	private boolean history = false;

	public FrTillBalance(PosMenuController pmenu, StoreParams psParams, TillBalanceUtils.TillBalanceType type) {
		super(pmenu, null, type.getFrameType(), 11121L, psParams, type.getDisplayValue());
		tillBalanceType = type;
		// The flag is static, so it is shared by all instances and is read again from the settings
		// each time a screen is built.
		promptForBankBagNumber = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_BANK_BAG_NUMBER);
		paBody = new PaTillBalance(psParams, this);
		contentPane.add(paBody, BorderLayout.CENTER);
		paFoot = new PaPCFoot(this);
		contentPane.add(paFoot, BorderLayout.SOUTH);
		// Called last because with logout false it always runs setEditable, which uses paFoot's
		// complete button, and then startBalance, which uses paBody.
		voidTrans(false);
	}

	/** With true, the screen shows a till balance done before instead of starting a new one. */
	public void setHistory(boolean phistory) {
		history = phistory;
	}

	/** Loads the tenders to count, if this kind of till balance may be done now. */
	private void startBalance(boolean tellUser) {
		// History screens and a signed-out user leave the screen as it is; tellUser is true only
		// from processLogin, so a void resets without messages.
		if (history || !isLoggedIn(false)) {
			return;
		}
		boolean allowed;
		// Start and end of day have their own checks; any other type is allowed only when
		// TillBalanceUtils.canTrade says so.
		switch (tillBalanceType) {
		case START_OF_DAY:
			allowed = TillBalanceUtils.canDoStartOfDay();
			break;
		case END_OF_DAY:
			allowed = TillBalanceUtils.canDoEndOfDay();
			break;
		default:
			allowed = TillBalanceUtils.canTrade();
			break;
		}
		if (!allowed) {
			// Through setEditable this also disables the complete button.
			setEditable(false);
			if (tellUser) {
				DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("till_balance_not_allowed"), tillBalanceType.getDisplayValue()),
						SP.getRS("Stop"), 0);
			}
			return;
		}
		// The screen is editable only when the body panel's load reports true.
		setEditable(((PaTillBalance) paBody).load());
	}

	@Override
	public void setFocus() {
		if (isLoggedIn(false)) {
			((PaTillBalance) paBody).tblTenders.requestFocus();
		}
	}

	@Override
	protected void updateSec(boolean[] formSec) {
		((PaTillBalance) paBody).updateSec(hasSecurity(VIEW_VARIANCE_SECIDX, 0));
	}

	@Override
	protected void setTransType() {
		transType = 564;
	}

	@Override
	public boolean validateTrans() {
		PaTillBalance body = (PaTillBalance) paBody;
		// A locked screen (not allowed now, or nothing loaded) can't be completed.
		if (!body.isEditable()) {
			return false;
		}
		// With bank bag numbers required, blank or whitespace-only input is refused and focus goes
		// back to the field.
		if (promptForBankBagNumber && body.tfBankBagNumber.getText().trim().isEmpty()) {
			DlgMessage.showMessage(this, SP.getRS("enter_bank_bag_number"), SP.getRS("Stop"), 0);
			body.tfBankBagNumber.requestFocus();
			return false;
		}
		String msg = MessageFormat.format(SP.getRS("complete_till_balance"), tillBalanceType.getDisplayValue(),
				sParams.storeCurrency.formatTotal(body.getTotalCounted()), sParams.storeCurrency.formatTotal(body.tfBank.getDouble()));
		// Only the first option (index 0) of the dialog lets completion go on; any other answer
		// cancels it.
		return DlgMessage.showMessage(this, msg, tillBalanceType.getDisplayValue(), 0, 3) == 0;
	}

	@Override
	public boolean completeTrans(boolean pcomplete) {
		PaTillBalance body = (PaTillBalance) paBody;
		// Everything from the header insert to the final status update runs in one database
		// transaction; any exception releases it, logs the error and returns false.
		try {
			PosUtils.startTrans(sParams.conn);
			// The new header id goes into the inherited vhidx, which the reference copy, the yTab
			// entry and the closing update key on.
			vhidx = sParams.nextVal("XRET_TRANH");
			try (Statement stmt = sParams.conn.createStatement()) {
				// The header is written with COMPLETE 0 and becomes 2 only at the end; the bank
				// bag number is written only when required, else NULL, and the signed-in user
				// fills both salesperson column pairs.
				stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, TILL_NUMBER, SREPIDX, "
						+ "MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, TILL_BALANCE_TYPE, BANK_BAG_NUM, SALE_DATE) VALUES("
						+ vhidx + ", " + transType + ", 1, " + sParams.getStoreIdx() + ", CURRENT_TIMESTAMP, "
						+ PosUtils.StringToSqlString(sParams.tillnum) + ", "
						+ getUser().getPeridx() + ", " + getUser().getMemidx() + ", " + getUser().getPeridx() + ", " + getUser().getMemidx() + ", "
						+ PosUtils.StringToSqlString(docknum) + ", 0, " + tillBalanceType.getDatabaseValue() + ", "
						+ (promptForBankBagNumber ? PosUtils.StringToSqlString(body.tfBankBagNumber.getText().trim()) : "null")
						+ ", TRUNC_DATE(CURRENT_TIMESTAMP))");
				// Copies matching reference values from the store's WHSE row to the new RET_TRANH
				// row.
				Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
				body.db_updateVariances(true);
				// the transactions counted (COMPLETE 4) are balanced on this docket, and so is the variance posted here:
				// the next till balance expects only what follows
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 2, EOD_DOCKET = " + PosUtils.StringToSqlString(docknum)
						+ " WHERE COMPLETE = 4 AND TILL_NUMBER = " + PosUtils.StringToSqlString(sParams.tillnum));
				// The balance's own header is closed last; the update before it only touched
				// COMPLETE 4 rows and so never this one.
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 2 WHERE VHIDX = " + vhidx);
			}
			sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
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
		// Without logout the screen is always reset; on logout it is reset only while a user is
		// still signed in. The reset locks the screen, and startBalance may unlock it again.
		if (!logout || isLoggedIn(!logout)) {
			super.voidTrans(logout);
			((PaTillBalance) paBody).lFeedBack.setForeground(getDefaultColor());
			setEditable(false);
			startBalance(false);
		}
	}

	@Override
	public void delLines() {
	}

	@Override
	public boolean isVoid() {
		// A screen that isn't editable counts as void.
		return !((PaTillBalance) paBody).isEditable();
	}

	@Override
	protected void setEditable(boolean peditable) {
		super.setEditable(peditable);
		((PaTillBalance) paBody).setEditable(peditable);
		((PaPCFoot) paFoot).bComplete.setEnabled(peditable);
	}

	@Override
	public boolean populate(Element trans) {
		try {
			// Both the frame and the body must populate; the past balance is then shown read-only.
			if (!super.populate(trans) || !((PaTillBalance) paBody).populate(trans)) {
				return false;
			}
			setEditable(false);
			return true;
		} catch (Exception e) {
			PosUtils.logError(e);
			return false;
		}
	}

	@Override
	public void printReceipt(boolean reprint) {
		// Printed from the docket connection; try-with-resources closes the report after printing.
		try (EODReport report = new EODReport(this, tillBalanceType.getDisplayValue(), false, sParams.getDocketConnection(), docknum, reprint)) {
			report.PrintEODReport();
		}
	}

	@Override
	protected void setTransnum() {
		transnum = null;
	}

	@Override
	protected boolean keyPressed(KeyEvent e) {
		return false;
	}

	@Override
	public void notesSet() {
		for (Note note : notes) {
			// Only notes whose type has table index 23 recolour the feedback label.
			if (note.noteType.getTblidx() == 23L) {
				((PaTillBalance) paBody).lFeedBack.setForeground(notesColor);
			}
		}
	}

	@Override
	public boolean checkExit() {
		return true;
	}

	@Override
	public void refreshImage() {
	}

	@Override
	public void processLogin() {
		// Logging in starts the balance with messages shown, unlike the silent start from
		// voidTrans.
		startBalance(true);
	}
}
