/*
 * Runs a stock-take screen built around one open header row in RET_TRANH, whose key is held in the
 * inherited vhidx field, with -1 meaning no header is open. On login, updateSec records the user
 * and getCurrentVhidx loads any incomplete stock take for that user kind. save() reuses that
 * header or creates one through startStkTake, then has the body panel write its lines. Completion
 * runs validateTrans (barcode relink, lock check, body check, confirmation) before
 * completeTrans(boolean) saves and marks the header complete. populate(docket) instead loads an
 * existing header read-only and sets oldTrans, which changes how voiding, completion and
 * checkStkTake behave.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import jpos.basscom.utils.Utils;

public class FrStkTake extends PosFrame
{
  /**
   * Re-entry guard for completeTrans(): it is set before any work starts and cleared in a finally
   * block, so a second call made while one is running returns false.
   */
  private boolean completing = false;
  
  // logged in user
  private long peridx;
  private long memidx;
  /**
   * True while the screen shows a docket loaded by populate; it blocks completion, makes voidTrans
   * skip the lock check and the database void, and silences the completed prompt in checkStkTake.
   */
  protected boolean oldTrans = false;

  /**
   * The body is a PaStkTake and the footer a PaTransferFoot; nearly every method casts paBody and
   * paFoot to these types, so other panel classes would fail at those casts.
   */
  public FrStkTake(PosMenuController pmenu, StoreParams psParams)
  {
    super(pmenu, null, 5, 11120L, psParams, StoreParams.res.getString("Stock_Take"));
    paBody = new PaStkTake(this);
    contentPane.add(paBody, BorderLayout.CENTER);
    paFoot = new PaTransferFoot(this);
    contentPane.add(paFoot, BorderLayout.SOUTH);
  }

  @Override
public void setFocus()
  {
    if (isLoggedIn(false))
    {
      ((PaStkTake) paBody).tfBarcode.requestFocus();
      ((PaTransferFoot) paFoot).bComplete.setEnabled(true);
    }
  }

  @Override
  protected void setTransType()
  {
    // The same literal is hard-coded as TR_TYPE in the queries of getCurrentVhidx and populate, so
    // both must change together with this value.
    transType = 247;
  }

  //
  // overrided member functions.
  //
  @Override
public boolean validateTrans()
  {
    // re-validate barcodes
    revalidateBarcodes();
    // Barcodes are relinked first so the body validates current SKU links; then any false result
    // from the lock check, the body or the prompt aborts before anything is saved.
    if (!checkLocks())
    {
      return false;
    }
    if (!((PaStkTake) paBody).validateTrans())
    {
      return false;
    }
    Object[] objs =
    { "\n" };
    if (DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Are_you_sure_you_want"), objs), StoreParams.res
        .getString("Complete_Stock_Take"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
    {
      return false;
    }

    return true;
  }

  @Override
public boolean completeTrans(boolean pcomplete)
  {
    try
    {
      // Saving first makes sure a header exists and holds the latest lines before it is marked
      // complete; if the save fails, nothing is updated.
      if (!save())
      {
        return false;
      }
      try (Statement stmt = sParams.conn.createStatement();)
      {
        stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1, DOCKET_NUMBER = " + PosUtils.StringToSqlString(docknum)
            + ", TRAND = current_timestamp WHERE VHIDX = " + vhidx);
      }
      // Passes the table, key column and new key of the completed header to sParams.yTabInsert.
      sParams.yTabInsert("RET_TRANH", "VHIDX", vhidx + "");

      ((PaStkTake) paBody).clear();
      // Resetting to -1 makes the next save look up or create a header instead of writing to the
      // completed one.
      vhidx = -1;
    }
    catch (SQLException e)
    {
      PosUtils.logError(e);
      return false;
    }

    return true;
  }

  public void getCurrentVhidx()
  {
    try
    {
      // Training users read and write headers with ACTIVE -1 and others with 1, which keeps
      // training stock takes apart from real ones.
      int activeFlag = getUser().isTraningUser() ? -1 : 1;
      try (SqlQuery sql =
          new SqlQuery(sParams.conn, "SELECT H.VHIDX FROM RET_TRANH H WHERE H.\"ACTIVE\" = " + activeFlag
              + " AND H.COMPLETE = 0 AND H.TR_TYPE = 247");)
      {
        // Only the first matching row is used; when none matches, vhidx stays unchanged, so
        // callers set it to -1 first and test it afterwards.
        if (sql.next())
        {
          vhidx = sql.getLong(1);
          ((PaStkTake) paBody).populate(vhidx);
        }
      }
    }

    catch (SQLException e)
    {
      PosUtils.logError(e);
    }
  }

  public long startStkTake()
  {
    try
    {

      int activeFlag = getUser().isTraningUser() ? -1 : 1;
      // The new key comes from the XRET_TRANH sequence and is stored in vhidx before the insert,
      // which creates the header with COMPLETE 0 and today's sale date.
      vhidx = sParams.nextVal("XRET_TRANH");
      try (Statement stmt = sParams.conn.createStatement();)
      {
        stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, "
            + " SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, " + "COMPLETE, TILL_NUMBER, SALE_DATE ) " + "VALUES( " + vhidx
            + ", " + transType + ", " + activeFlag + ", " + sParams.getStoreIdx() + ", current_timestamp,  " + peridx + "," + memidx + ","
            + peridx + "," + memidx + ", 0, " + PosUtils.StringToSqlString(sParams.tillnum) + ", TRUNC_DATE(current_timestamp))");
      }
      // Copies references from the store's WHSE row, keyed by WIDX, onto the new RET_TRANH row,
      // keyed by VHIDX.
      Utils.CopyLikeReferences(sParams.conn, 18L, "WHSE", "WIDX", sParams.getStoreIdx(), 23L,
          "RET_TRANH", "VHIDX", vhidx);
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
      return -1;
    }

    return vhidx;
  }

  @Override
public void voidTrans(boolean logout)
  {
    // The Void button state acts as permission here; setEditable callers enable it from the
    // security flags.
    if (!((PaTransferFoot)paFoot).bVoid.isEnabled()) return;
    // check if user is logged out and void
    if (logout && !isLoggedIn(!logout))
    {
      return;
    }

    if (!oldTrans)
    {
      if (!checkLocks()) return;
      // void a new one
      if (((PaStkTake) paBody).tblLocns.model.data.size() > 0)
      {
        // show confirmation prompt
        Object[] objs =
        { "\n", "\n" };
        // YES_OPTION and OK_OPTION share the same value in JOptionPane, so answering Yes passes
        // this test; the prompt is only shown when locations have been entered.
        if (DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("void_stktake"), objs), StoreParams.res
            .getString("Void_Transaction"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
        {
          return;
        }
      }

      if (vhidx != -1)
      {
        try (Statement stmt = sParams.conn.createStatement();)
        {
          // Setting ACTIVE to 0 hides the header from getCurrentVhidx, which only matches 1 or -1,
          // and makes checkStkTake report it as voided.
          stmt.executeUpdate("UPDATE RET_TRANH SET \"ACTIVE\" = 0 WHERE VHIDX = " + vhidx);
          vhidx = -1;
        }
        catch (SQLException e)
        {
          PosUtils.logError(e);
          return;
        }
      }
    }

    oldTrans = false;

    // void the trans_head
    super.voidTrans(logout);

    ((PaStkTake) paBody).clear();
    ((PaTransferFoot) paFoot).bSave.setEnabled(false);
    // Still logged in means only the transaction was voided, so any other open stock take is
    // reloaded and editing follows the third security flag.
    if (isLoggedIn(false))
    {
      getCurrentVhidx();
      boolean[] formSec = getSecurity(secidx);
      setEditable(formSec[2]);
      ((PaTransferFoot) paFoot).bSave.setEnabled(false);
      ((PaTransferFoot) paFoot).bVoid.setEnabled(formSec[2]);
    }
  }

  @Override
public void delLines()
  {
    if (((PaTransferFoot) paFoot).bDelete.isEnabled())
    {
      ((PaStkTake) paBody).delStylelines();
    }
  }

  @Override
public boolean keyPressed(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_F4 && !e.isAltDown())
    {
      ((PaStkTake) paBody).bOwnTill.doClick();
    }
    else if (e.getKeyCode() == KeyEvent.VK_F5)
    {
      ((PaStkTake) paBody).bInsert.doClick();
    }
    else if (e.getKeyCode() == KeyEvent.VK_I && e.isAltDown())
    {
      ((PaStkTake) paBody).bImport.doClick();
    }
    else if (e.getKeyCode() == KeyEvent.VK_F6)
    {
      ((PaStkTake) paBody).bDelete.doClick();
      setFocus();
    }
    else if (e.getKeyCode() == KeyEvent.VK_F7)
    {
      ((PaStkTake) paBody).bAllTills.doClick();
    }
    else if (e.getKeyCode() == KeyEvent.VK_F8)
    {
      ((PaTransferFoot) paFoot).bSave.doClick();
      setFocus();
    }
    else if (e.getKeyCode() == KeyEvent.VK_P && e.isAltDown())
    {
      // The location report prints only when no header is open and a location row is selected.
      if (vhidx == -1 && ((PaStkTake) paBody).tblLocns.getSelectedRow() > -1)
      {
        setCursor(StoreParams.waitCursor);
        printReceipt(true);
        setCursor(StoreParams.normalCursor);
      }
    }
    else
    {
      return false;
    }
    return true;
  }

  @Override
public void setStatusText(String msg)
  {
    ((PaTransferFoot) paFoot).statusBar.setText(msg);
  }

  @Override
public void setStatusMsg(String msg)
  {
    ((PaTransferFoot) paFoot).statusBar.setMessage(msg);
  }

  @Override
public void resetStatus()
  {
    ((PaTransferFoot) paFoot).statusBar.reset();
  }

  /**
   * The enabled Save button serves as the unsaved-changes flag; when it is disabled this returns
   * true without touching the database.
   */
  public boolean save()
  {
    ((PaStkTake) paBody).stopEditing();
    if (((PaTransferFoot) paFoot).bSave.isEnabled())
    {
      Cursor curs = getCursor();
      setCursor(StoreParams.waitCursor);
      try
      {
        // An existing open header is searched for before a new one is created, so repeated saves
        // do not add a second incomplete header of the same kind.
        if (vhidx == -1)
        {
          getCurrentVhidx();
          if (vhidx == -1)
          {
            startStkTake();
          }
        }

        ((PaStkTake) paBody).db_save(vhidx);
      }
      catch (Exception e)
      {
        PosUtils.logError(e);
        return false;
      }
      ((PaTransferFoot) paFoot).bSave.setEnabled(false);
      setCursor(curs);
      revalidateBarcodes();
      return true;
    }
    return true;
  }

  @Override
public boolean populate(String docket)
  {
    try
    {
      // The first three characters are the store number and the rest the docket number, for
      // example "0121234" gives store "012" and docket "1234".
      if (docket.length() < 4)
      {
        DlgMessage.showMessage(this, StoreParams.res.getString("wrong_length_doc"), StoreParams.res.getString("Error_loading"), JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // Only the superclass state is cleared here; none of this class's database voiding runs.
      super.voidTrans(false);
      ((PaStkTake) paBody).clear();
      ((PaStkTake) paBody).lFeedBack.setForeground(getDefaultColor());
      ((PaStkTake) paBody).lFeedBack.setText(StoreParams.res.getString("Docket_") + " D" + docket);

      // set defaults
      ((PaTransferFoot) paFoot).bSave.setEnabled(false);
      ((PaTransferFoot) paFoot).bVoid.setEnabled(true);
      oldTrans = true;

      String storenum = docket.substring(0, 3);
      String docknum = docket.substring(3);

      // get the vhidx
      boolean ok = false;
      // Matches on store, docket and type only, so voided and incomplete headers can load as well.
      try (SqlQuery sql =
          new SqlQuery(sParams.conn, "SELECT H.VHIDX FROM RET_TRANH H, WHSE W WHERE W.WIDX = H.WIDX AND DOCKET_NUMBER = "
              + PosUtils.StringToSqlString(docknum) + " AND W.STORENO = " + PosUtils.StringToSqlString(storenum) + " AND H.TR_TYPE = 247");)
      {
        if (sql.next())
        {
          vhidx = sql.getLong(1);
          ok = true;
        }
      }
      if (ok)
      {
        ((PaStkTake) paBody).populate(vhidx);
        // The notes attached to the header are shown and the screen is frozen, since an old docket
        // is view-only.
        addNotes(noteTypes, Note.getNotes(vhidx, "RET_TRANH", sParams.conn));
        // freeze the screen
        setEditable(false);
      }
      else
      {
        // show unable to retrieve message
        Object[] objs =
        { "\n" };
        DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Unable_retrieve"), objs), StoreParams.res.getString("Error"),
            JOptionPane.ERROR_MESSAGE);
      }
      return ok;
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
      return false;
    }
  }

  @Override
public boolean isVoid()
  {
    // A stock take counts as void only when both the locations and styles tables are empty.
    if (((PaStkTake) paBody).tblLocns.getRowCount() == 0 && ((PaStkTake) paBody).tblStyles.getRowCount() == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * The Void button is not covered here; callers enable it separately.
   */
  @Override
  protected void setEditable(boolean editable)
  {
    // set footer and body buttons and tables
    ((PaTransferFoot) paFoot).bComplete.setEnabled(editable);
    ((PaTransferFoot) paFoot).bDelete.setEnabled(editable);
    ((PaTransferFoot) paFoot).bSave.setEnabled(editable);
    ((PaStkTake) paBody).bInsert.setEnabled(editable);
    ((PaStkTake) paBody).bDelete.setEnabled(editable);
    ((PaStkTake) paBody).tblStyles.setEditable(editable);
    ((PaStkTake) paBody).tblLocns.setEditable(editable);
  }

  @Override
public void printReceipt(boolean reprint)
  {
    // save the vhidx if needed.
    if (reprint && ((PaStkTake) paBody).tblLocns.getSelectedRow() > -1)
    {
      save();
      Receipt receipt =
          new Receipt(this, StoreParams.res.getString("Printing_Report"), false, sParams.getDocketConnection(), vhidx, false);
      ((PaStkTake) paBody).printLocnReport(receipt);
    }
    else if (reprint)
    {
    	DlgMessage.showMessage(this, StoreParams.res.getString("Select_Locn"), StoreParams.res.getString("Location"), JOptionPane.INFORMATION_MESSAGE);
    }
  }

  @Override
protected void setTransnum()
  {
    transnum = null;
  }

  @Override
protected void updateSec(boolean[] formSec)
  {
    // User ids are captured first so a header created by the save below carries them.
    if (isLoggedIn(false))
    {
      peridx = getUser().getPeridx();
      memidx = getUser().getMemidx();
    }

    // Pending edits are saved under the current header before the body is cleared and vhidx reset.
    save();
    ((PaStkTake) paBody).clear();
    vhidx = -1;

    // Logged in means the own-till filter is selected and any open stock take is reloaded; logged
    // out leaves the panels editable with Save off and Void on.
    if (isLoggedIn(false))
    {
      oldTrans = false;
      ((PaStkTake) paBody).bOwnTill.setSelected(true);
      ((PaStkTake) paBody).bAllTills.setSelected(false);
      getCurrentVhidx();

      setEditable(formSec[2]);
      ((PaTransferFoot) paFoot).bSave.setEnabled(false);
      ((PaTransferFoot) paFoot).bVoid.setEnabled(formSec[2]);
    }
    else
    {
      setEditable(true);

      ((PaTransferFoot) paFoot).bSave.setEnabled(false);
      ((PaTransferFoot) paFoot).bVoid.setEnabled(true);
    }
  }

  @Override
public boolean completeTrans()
  {
    // only complete a new stock take once the user is logged in
    if (!oldTrans && isLoggedIn(true))
    {
      // Completion is refused for loaded dockets, when the user is not logged in, and while
      // another completion is in progress.
      if (completing)
        return false;
      completing = true;
      try
      {
        // if training user just complete without saving
        if (getUser().isTraningUser())
        {
          if (validateTrans())
          {
            new DlgDummyPrinter(this, StoreParams.res.getString("Printing_Receipt"), false);
            ((PaStkTake) paBody).clear();
            voidTrans(true);
            return true;
          }
          else
          {
            return false;
          }
        }
        else
        {
          return super.completeTrans();
        }
      }
      finally
      {
        completing = false;
      }
    }
    return false;
  }

  /**
   * Highlights the feedback label when a stock take note is set.
   */
  @Override
public void notesSet()
  {
    // Any note whose type has table index 23 turns the feedback label to the notes colour.
    for (int i = 0; i < notes.size(); i++)
    {
      Note note = notes.elementAt(i);
      if (note.noteType.getTblidx() == 23L)
      {
        ((PaStkTake) paBody).lFeedBack.setForeground(notesColor);
      }
    }
  }

  protected boolean checkStkTake()
  {
    try
    {
      // get the active flag and completed flag
      int voided = -1;
      int completed = -1;
      // Both flags default to -1, so a header with no row passes the checks below.
      try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT \"ACTIVE\", COMPLETE FROM RET_TRANH WHERE VHIDX = " + vhidx);)
      {
        if (sql.next())
        {
          voided = sql.getInt(1);
          completed = sql.getInt(2);
        }
      }
      // A voided or, for a new stock take, completed header logs the user off and returns false;
      // database errors are logged and the method returns true.
      if (voided == 0)
      {
        // prompt stock take has been voided
        Object[] objs =
        { "\n" };
        DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("voided_stktake"), objs), StoreParams.res.getString("Stop"),
            JOptionPane.ERROR_MESSAGE);
        paHead.logoff(true);
        return false;
      }
      else if (completed > 0 && !oldTrans)
      {
        // prompt if stock take has been completed.
        Object[] objs =
        { "\n" };
        DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("completed_stktake"), objs), StoreParams.res.getString("Stop"),
            JOptionPane.ERROR_MESSAGE);
        paHead.logoff(true);
        return false;
      }
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return true;
  }

  private boolean checkLocks()
  {
    try
    {
      // get the locations locked by other tills
      String locks = "";
      // COALESCE makes a null NOTES3 equal this till's number, so only rows of this header that
      // are held by another till and are not inactive count as locked.
      try (SqlQuery sql =
          new SqlQuery(sParams.conn, "SELECT COALESCE(LOCATION, 'NOT SPECIFIED'), NOTES3"
              + " FROM RET_STTH WHERE COALESCE(NOTES3, " + PosUtils.StringToSqlString(sParams.tillnum) + ") != "
              + PosUtils.StringToSqlString(sParams.tillnum) + " AND \"ACTIVE\" != 0" + " AND VHIDX = " + vhidx);)
      {
        while (sql.next())
        {
          // Each entry is location, a dash and the holding till; entries are joined with no
          // separator between them.
          locks += sql.getString(1) + " - " + sql.getString(2);
        }
      }
      if (!locks.equals(""))
      {
        // prompt which locations are locked
        Object[] objs =
        { "\n", locks, "\n" };
        DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("locked_locns"), objs), StoreParams.res.getString("Stop"),
            JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return true;
  }

  protected void removeLocks()
  {
    try
    {
      try (Statement stmt = sParams.conn.createStatement();)
      {
        // Clears every lock held by this till across all stock takes, not only the current header.
        stmt.executeUpdate("UPDATE RET_STTH SET NOTES3 = NULL WHERE NOTES3 = " + PosUtils.StringToSqlString(sParams.tillnum));
      }
    }
    catch (SQLException ex)
    {
      PosUtils.logError(ex);
    }
  }

  @Override
public void dispose()
  {
    // Locks are released before the frame is disposed.
    removeLocks();
    super.dispose();
  }

  @Override
public boolean checkExit()
  {
    // Only unsaved changes, shown by an enabled Save button, go through the superclass exit check.
    if (((PaTransferFoot) paFoot).bSave.isEnabled())
    {
      return super.checkExit();
    }
    return true;
  }

  @Override
public void refreshImage()
  {
    ((PaStkTake) paBody).tblStyles.RefreshImage();
  }
  public void revalidateBarcodes() {
	  if (vhidx > -1) {
		  try(Statement stmt = sParams.conn.createStatement()) {
			  // Lines with a code but no SKU get the SKU of an active barcode match; codes with no
			  // match stay null, and if a code matches more than one active SKU the subquery
			  // fails, the error is logged and the lines are left as they were.
			  stmt.executeUpdate("UPDATE RET_STTD D SET D.SKUIDX = " + 
					  		"(SELECT K.SKUIDX FROM BARCODE B, SKU K WHERE K.SKUIDX = B.SKUIDX AND B.CODE = D.LINE_CODE AND K.\"ACTIVE\" = 1) "
			  				+ "WHERE D.LINE_CODE IS NOT NULL AND D.SKUIDX IS NULL AND D.VHIDX = " + vhidx);
		  }
		  catch(Exception e) {
			 PosUtils.logError(e);
		  }
	  }
  }
  public void revalidateBarcodesSaveAndRefresh() {
	  // The save stores new lines before the relink, and the body is then cleared and reloaded so
	  // the newly linked SKUs appear.
	  if (vhidx > -1 && save()) {
		  revalidateBarcodes();
		  ((PaStkTake) paBody).clear();
		  ((PaStkTake) paBody).populate(vhidx);
	  }
  }
/**
 * Login handling is left empty here; user state is picked up in updateSec instead.
 */
@Override
public void processLogin() {
}

}
