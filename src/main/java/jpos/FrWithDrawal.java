/*
 * Records a till cash withdrawal as a transaction and can reload a saved one for viewing.
 * validateTrans rounds the entered amount and checks it before anything is saved.
 * completeTrans(boolean) then writes a RET_TRANH header, two tenders and the completion flag
 * inside one database transaction. The no-argument completeTrans guards against re-entry and
 * clears the form when the save succeeds. populate fills the fields from a transaction's XML and
 * locks them against editing.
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

/**The Expenses_Withdrawal form.
 */
public class FrWithDrawal
    extends PosFrame {

  /**
   * Stays true while completeTrans() runs, so a second call made during a completion returns false
   * without repeating the save.
   */
  private boolean bCompleting = false;

  /**The constructor.
   * @param pmenu The calling menu controller
   * @param psParams The database connection parameters
   */
  public FrWithDrawal(PosMenuController pmenu, StoreParams psParams) {
    super(pmenu, null, 7, 1043L, psParams, StoreParams.res.getString("Expenses_Withdrawal"));
    try {
      jbInit();
    }
    catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  private void jbInit() {
    paBody = new PaWithDrawal(sParams);
    contentPane.add(paBody, BorderLayout.CENTER);
    paFoot = new PaPCFoot(this);
    contentPane.add(paFoot, BorderLayout.SOUTH);
    // Clears the fields right after the panels are built; passing false skips the login check.
    voidTrans(false);

  }

  public void setFocus() {
    if (isLoggedIn(false)) {
      ( (PaWithDrawal) paBody).tfAmt.requestFocus();
    }
  }

  protected void setTransType() {
    transType = 546;
  }

  public boolean validateTrans() {
	  if (!TillBalanceUtils.canTrade()) {
	      DlgMessage.showMessage(this, StoreParams.res.getString("start_of_day_required_before_trading"), StoreParams.res.getString("Stop"), 0);
	      return false;
	    }
    // Rounds the entered amount by the pay type's rule and writes it back, so the range checks and
    // the saved tenders use the rounded value.
    double amountRnd = ( (PaWithDrawal) paBody).payType.roundAmt( ( (PaWithDrawal) paBody).tfAmt.getDouble());
    if (amountRnd != ( (PaWithDrawal) paBody).tfAmt.getDouble()) {
      ( (PaWithDrawal) paBody).tfAmt.setText(amountRnd);
    }
    // Rejects zero, negative and empty amounts; above 999999999 is rejected next. In both cases
    // focus returns to the amount field.
    if ( ( (PaWithDrawal) paBody).tfAmt.getDouble() <= 0) {
      DlgMessage.showMessage(this, StoreParams.res.getString("enter_amt"), StoreParams.res.getString("Stop"), 0);
      setFocus();
      return false;
    }
    else if ( ( (PaWithDrawal) paBody).tfAmt.getDouble() > 999999999) {
      DlgMessage.showMessage(this, StoreParams.res.getString("value_too_large"), StoreParams.res.getString("Stop"), 0);
      setFocus();
      return false;
    }
    return true;
  }

  public boolean completeTrans(boolean pcomplete) {
    try {
      // Every insert and update below is committed together by endTrans, or undone by releaseTrans
      // in the catch.
      PosUtils.startTrans(sParams.conn);
      vhidx = sParams.nextVal("XRET_TRANH");
      Statement stmt = sParams.conn.createStatement();
      try {
        // The header is inserted with COMPLETE = 0 and is marked complete only after both tenders
        // are written. A null docknum becomes SQL null, and text values pass through
        // StringToSqlString.
        stmt.executeUpdate(" INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND,  TILL_NUMBER, STAFF_SALE_FLAG, NOTES1, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, DOCKET_NUMBER, COMPLETE, SALE_DATE) " +
                           "VALUES( " +
                           vhidx + ", " +
                           transType + ", " +
                           "1, " +
                           sParams.getStoreIdx() + ", " +
                           "CURRENT_TIMESTAMP,  " +
                           PosUtils.StringToSqlString(sParams.tillnum) + ", " +
                           "0, " +
                           PosUtils.StringToSqlString(( (PaWithDrawal) paBody).tpNotes.getText()) + ", " +
                           getUser().getPeridx() + ", " +
                           getUser().getMemidx() + ", " +
                           getUser().getPeridx() + ", " +
                           getUser().getMemidx() + ", " +
                           (docknum == null ? "null" : PosUtils.StringToSqlString(docknum)) + ", " +
                           "0, " + "TRUNC_DATE(current_timestamp))");
      }
      finally {
        if (stmt != null) {
          stmt.close();
        }
      }
      Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
      // Tender type 548 gets the positive amount and the cash pay type gets the same amount
      // negated, so the two cancel out: 50.00 gives +50.00 and -50.00.
      Tender withDrawalOffs = new Tender(548L, PosUtils.doubleValFormatted( (( (PaWithDrawal) paBody).tfAmt.getText())), sParams);
      withDrawalOffs.db_insert_tender();
      Tender withDrawal = new Tender(SP.getCashPayType(), PosUtils.doubleValFormatted( (( (PaWithDrawal) paBody).tfAmt.getText())) * -1, sParams);
      withDrawal.db_insert_tender();
      Statement stmt1 = sParams.conn.createStatement();
      try {
        // The sequence's current value is used as the key here and in the yTabInsert call below.
        stmt1.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = " + sParams.currVal("XRET_TRANH") + ";" );
      }
      finally {
        if (stmt1 != null) {
          stmt1.close();
        }
      }
      sParams.yTabInsert("RET_TRANH", "VHIDX", "" + sParams.currVal("XRET_TRANH"));
      PosUtils.endTrans(sParams.conn);
      return true;
    }
    catch (Exception e) {
      // On any failure the database work is rolled back and false is returned, so completeTrans()
      // does not clear the form.
      PosUtils.releaseTrans(sParams.conn);
      PosUtils.logError(e);
      return false;
    }
  }

  public void delLines() {
  }

  protected void setTransnum() {
    transnum = null;
  }

  public void voidTrans(boolean logout) {
    // When logout is false the fields are always cleared. When it is true they are cleared only if
    // isLoggedIn(false) succeeds.
    if (!logout || isLoggedIn(!logout)) {
      ( (PaWithDrawal) paBody).tpNotes.setText("");
      ( (PaWithDrawal) paBody).tfAmt.setText("");
      ( (PaWithDrawal) paBody).lFeedBack.setText("");
      ( (PaWithDrawal) paBody).lFeedBack.setForeground(getDefaultColor());
      super.voidTrans(logout);

    }
  }

  public void setStatusText(String msg) {
    ( (PaPCFoot) paFoot).statusBar.setText(msg);

  }

  public void setStatusMsg(String msg) {
    ( (PaPCFoot) paFoot).statusBar.setMessage(msg);
  }

  public void resetStatus() {
    ( (PaPCFoot) paFoot).statusBar.reset();
  }

  public boolean isVoid() {
    // The form counts as void only when the amount is zero and the notes are empty.
    if ( ( (PaWithDrawal) paBody).tfAmt.getDouble() == 0
        && ( (PaWithDrawal) paBody).tpNotes.getText().equals("")) {
      return true;
    }
    return false;
  }

  protected void updateSec(boolean[] formSec) {
  }

  protected void setEditable(boolean peditable) {
    super.setEditable(peditable);
    ( (PaWithDrawal) paBody).tpNotes.setEditable(editable);
    ( (PaWithDrawal) paBody).tfAmt.setEditable(editable);
    ( (PaPCFoot) paFoot).bComplete.setEnabled(editable);
  }

  public boolean populate(Element trans) {
    try {
      if (super.populate(trans)) {
        // Uses "000" as the store number when the XML has no widx attribute.
        String storeno = trans.getAttribute("widx") != null ? sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo() : "000";
        ((PaWithDrawal) paBody).lFeedBack.setText(StoreParams.res.getString("Docket_") + " D" + storeno + docknum);
        if (trans.getAttribute("notes1") != null) {
          ( (PaWithDrawal) paBody).tpNotes.setText(trans.getAttribute("notes1").getValue());
        }
        // Only a tender with payment_typeidx 548 fills the amount, and if several match, the last
        // one wins. A missing payments child throws, which the catch turns into a cleared form and
        // false.
        List<?> payments = trans.getChild("payments").getChildren("tender");
        for (int i = 0; i < payments.size(); i++) {
          if (((Element)payments.get(i)).getAttribute("payment_typeidx").getLongValue() == 548L) {
            ((PaWithDrawal) paBody).tfAmt.setText(((Element)payments.get(i)).getText());
          }
        }
        // A loaded transaction is shown read-only, which also disables the complete button.
        setEditable(false);
      }
      // Returns true even when super.populate returns false and nothing was loaded.
      return true;
    }
    catch (Exception e) {
      PosUtils.logError(e);
      voidTrans(false);
      return false;
    }
  }

  public void printReceipt(boolean reprint) {
    Receipt receipt = new Receipt(this, StoreParams.res.getString("Printing_Receipt"), false, sParams.getDocketConnection(), vhidx, reprint);
    // If no valid receipt can be fetched, an error message is shown instead; the receipt is closed
    // either way.
    if (receipt.isValidReceipt()) {
      receipt.PrintWithDrawal();
    }
    else {
      Object[] objs = {
          "\n"};
      DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs), StoreParams.res.getString("Error"), 0);
    }
    receipt.close();
  }

  public boolean keyPressed(KeyEvent e) {
    return true;
  }

  public void notesSet() {
    // Any note whose type has tblidx 23 (NoteType.OBJ_RET_TRANH) colours the feedback label with
    // notesColor.
    for (int i = 0; i < notes.size(); i++) {
      Note note = (Note) notes.elementAt(i);
      if (note.noteType.getTblidx() == 23) {
        ( (PaWithDrawal) paBody).lFeedBack.setForeground(notesColor);
      }

    }
  }

  public boolean checkExit() {
    return true;
  }

  /**This method is not used in this form.
   */
  public void refreshImage() {
  }

  /**This method is not used in this form.
   */
  public void processLogin() {
  }

  /**Completes the transaction, ignoring calls made while a completion is already in progress.
   */
  public boolean completeTrans() {
    boolean bResult = false;
    if (!bCompleting) {
      bCompleting = true;
      bResult = super.completeTrans();

      if (bResult) {
        // After a successful save the form is cleared, ready for the next withdrawal.
        voidTrans(false);
      }

      bCompleting = false;
    }
    return bResult;
  }

}
