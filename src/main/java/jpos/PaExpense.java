/*
 * Records expenses paid out of a cash withdrawal and writes them as lines of the current
 * transaction. The operator enters a withdrawal number in tfWNum, and getWithdrawal looks up a
 * matching withdrawal that is active, paid in cash and not yet referenced by another transaction,
 * then shows its amount. Expense rows live in EModel and are shown in tblExpenses, with a one-row
 * totals table below it. Each change to a row's amount recomputes the return-to-till figure in
 * setTotals. validateData checks the rows before db_insertExpenses inserts one RET_TRAND row per
 * expense under the current XRET_TRANH value.
 */
package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import jpos.pay.PayType;
import jpos.pay.PayTypes;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class PaExpense extends JPanel {
  /**
   * Reference group id used to select the expense reasons from REFCODE; it is also stored on each
   * Reference built from those rows.
   */
  private static final int EXPENSE_REASON_RGIDX = 378;
  /**
   * Set to the cash pay type in jbInit and used only to round amounts typed into the amount
   * column.
   */
  private PayType payType;

  GridBagLayout gridBagLayout = new GridBagLayout();

  /**
   * actionSearch sets the search flag only for the duration of super.actionSearch(), and
   * actionValidate returns at once unless that flag is set, so validation here runs only inside a
   * search.
   */
  HintTextField tfWNum = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE) {
    @Override
    public void actionSearch() {
      if (isEnabled() && parentfr.isLoggedIn(true)) {
        // Clears the invalid-withdrawal message left in the field by a failed lookup, so the
        // message text itself is not searched.
        if (getText().equals(StoreParams.invalidWith)) {
          setText("");
        }
        search = true;
        super.actionSearch();
        search = false;
      }
    }
    @Override
    public void actionValidate() {
      if (parentfr.isLoggedIn(false)) {
        if (!search) return;
        search = false;
        super.actionValidate();
        if (getidx() != -1 || getidx() != 0) {
          // The first character is dropped before the lookup, so a one-character entry would leave
          // nothing to search; getWithdrawal then also needs at least four remaining characters.
          if (getText().length() > 1) {
            getWithdrawal(tfWNum.getText().substring(1));
          }
        }
      }
    }
  };

  private SearchPanel searchPanel = new SearchPanel(tfWNum);
  private boolean search = false;
  /**
   * Shows the amount of the found withdrawal and stays disabled; setTotals reads it through
   * getDouble.
   */
  DecimalField tfAmt;

  private LabelSubHeading lWNum = new LabelSubHeading();
  private LabelSubHeading lAmt = new LabelSubHeading();

  private EModel model = new EModel();
  PosTable tblExpenses;
  private TotalsTable tblTotals;

  /**
   * Filled in jbInit with the active expense reasons, ordered by name, each set to show its name.
   */
  Vector<Reference> reasons = new Vector<Reference>();
  /**
   * Disabled display of the withdrawal amount minus the sum of the expense amounts, rewritten by
   * setTotals.
   */
  DecimalField tfReturn;

  private LabelSubHeading lReturn = new LabelSubHeading();

  /**
   * Disabled until a withdrawal is found, and emptied and disabled again by clearFields.
   */
  MLengthTextArea tpNotes = new MLengthTextArea(250);

  /**
   * getWithdrawal casts this frame to FrExpense and clearFields casts its paFoot to PaPCFoot, so
   * the panel only works inside a frame of those types.
   */
  PosFrame parentfr;

  StoreParams sParams;
  LabelSubHeading lFeedBack = new LabelSubHeading();

  /**
   * One expense row. tax and amount are money values, and the tax is treated as part of the amount
   * when the tax percentage is derived at insert time. reason may be null.
   */
  private class Expense {
    private Reference reason;
    private String details;
    private double tax;
    private double amount;

    protected Expense(Reference reason, String details, double tax,
                      double amount) {
      this.reason = reason;
      this.details = details;
      this.tax = tax;
      this.amount = amount;
    }

    @Override
    public String toString() {
      return reason.toString();
    }
  }

  /**
   * Table model over a Vector of Expense rows with four fixed columns. validateData and
   * db_insertExpenses read the data Vector directly.
   */
  private class EModel extends AbstractTableModel {
    private static final int CODE_COLUMN = 0;
    private static final int DETAILS_COLUMN = 1;
    private static final int TAX_COLUMN = 2;
    private static final int AMOUNT_COLUMN = 3;
    private static final int COL_COUNT = 4;
    Vector<String> colNames = new Vector<String>();
    Vector<Expense> data = new Vector<Expense>();

    public EModel() {
      colNames.add(StoreParams.res.getString("Expense"));
      colNames.add(StoreParams.res.getString("Details"));
      colNames.add(StoreParams.res.getString("Tax"));
      colNames.add(StoreParams.res.getString("Amount"));
    }

    /**
     * The reason column is never editable; the other three columns follow the frame's editable
     * flag at the moment of the check.
     */
    public boolean isCellEditable(int row, int col) {
      switch (col) {
        case CODE_COLUMN: return false;
        case DETAILS_COLUMN: return parentfr.editable;
        case TAX_COLUMN: return parentfr.editable;
        case AMOUNT_COLUMN: return parentfr.editable;
        default:
          return false;
      }
    }

    public Class<?> getColumnClass(int col) {
      switch (col) {
        case CODE_COLUMN:
          return Reference.class;
        case DETAILS_COLUMN:
          return String.class;
        case TAX_COLUMN:
          return PosDouble.class;
        case AMOUNT_COLUMN:
          return PosDouble.class;
        default:
          return super.getColumnClass(col);
      }
    }

    /**
     * Ignores null values and rows outside the data range. A negative tax or rounded amount is
     * dropped without a message. For example, typing -5 into the amount keeps the old amount, and
     * the update event still fires so the cell redraws the stored value.
     */
    public void setValueAt(Object value, int row, int col) {
      if (row < data.size() && row >= 0 && value != null) {
        switch (col) {
          case CODE_COLUMN: break;
          case DETAILS_COLUMN:
            data.elementAt(row).details = (String) value;
            break;
          case TAX_COLUMN:
            double tax = PosUtils.doubleValFormatted(value.toString());
            if (tax >= 0) {
              data.elementAt(row).tax = tax;
              setTotals();
            }
            break;
          case AMOUNT_COLUMN:
            // The amount is rounded with the cash pay type before the sign check, so the stored
            // value is always the rounded one.
            double amount = payType.roundAmt(PosUtils.doubleValFormatted(value.toString()));
            if (amount >= 0) {
              data.elementAt(row).amount = amount;
              setTotals();
            }
        }
        this.fireTableCellUpdated(row, col);
      }
    }

    public int getRowCount() {
      return data.size();
    }

    public int getColumnCount() {
      return COL_COUNT;
    }

    /**
     * Out-of-range rows and unknown columns give an empty string. Money columns are wrapped in
     * PosDouble to match getColumnClass, so the currency renderer set in tblInit applies.
     */
    public Object getValueAt(int row, int col) {
      if (row < data.size() && row >= 0) {
        switch (col) {
          case CODE_COLUMN:
            return data.elementAt(row).reason.toString();
          case DETAILS_COLUMN:
            return data.elementAt(row).details;
          case TAX_COLUMN:
            return new PosDouble(data.elementAt(row).tax);
          case AMOUNT_COLUMN:
            return new PosDouble(data.elementAt(row).amount);
        }
      }
      return "";
    }

    public String getColumnName(int col) {
      return colNames.elementAt(col);
    }

    /**
     * Appends at the end and returns the new index, which the outer insertRow uses to select the
     * new row.
     */
    public int insertRow(Reference reason, String details, double tax,
                         double amount) {
      Expense expense = new Expense(reason, details, tax,
                                    amount);
      data.add(expense);
      this.fireTableRowsInserted(data.size() - 1, data.size() - 1);
      return data.size() - 1;
    }

    /**
     * Indices shift after each removal, so callers that remove several rows must go from the
     * highest index down, as delLines does.
     */
    public void removeRow(int row) {
      data.remove(row);
      this.fireTableRowsDeleted(row, row);
    }

    /**
     * Plain sum over every row; it gives 0.0 for an empty table. The totals row reads it each time
     * it is drawn.
     */
    public double getTotalTax() {
      double tot = 0.0d;
      for (int i = 0; i < data.size(); i++) {
        tot += data.elementAt(i).tax;
      }
      return tot;
    }

    public double getTotalAmount() {
      double tot = 0.0d;
      for (int i = 0; i < data.size(); i++) {
        tot += data.elementAt(i).amount;
      }
      return tot;
    }

    public void clear() {
      data.clear();
      fireTableDataChanged();
    }

    /**
     * Inserts every row in list order, one statement each. The header id comes from currVal of
     * XRET_TRANH, so the transaction header must already have been created from that sequence. A
     * failing insert throws out of the loop, leaving earlier rows inserted.
     */
    private void db_insertExpenses() throws SQLException {
      for (int i = 0; i < data.size(); i++) {
        // A row without a reason gets -1 here, which becomes a NULL LINE_CODE below.
        long rcidx = data.elementAt(i).reason != null ? 
          data.elementAt(i).reason.getIdx() : -1L;
        String sDetails = data.elementAt(i).details;
        // Details longer than 250 characters are cut to their first 250.
        if (sDetails != null && sDetails.length() > 250) {
          sDetails = sDetails.substring(0, 250);
        }
        // Tax as a percentage of the amount before tax. For example, amount 11 with tax 1 gives 1
        // / 10 * 100 = 10. Rows that pass validateData have amount > 0 and tax at most half the
        // amount, so the divisor is at least half the amount and positive.
        double taxper = data.elementAt(i).tax / 
          (data.elementAt(i).amount - data.elementAt(i).tax) 
          * 100;
        // The SELECT computes the next SEQUENCE_NUMBER as the header's current maximum plus one,
        // so the first line of a header gets 0 through the COALESCE to -1. Every row is written as
        // active with LINE_TYPE 8.
        try (PreparedStatement prepStmt = sParams.conn.prepareStatement(
            "INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", LINE_CODE, DESCRIP1, GROSS, NET, PRICE, SEQUENCE_NUMBER, LINE_TYPE, TAXPER) "
            + "SELECT ?, ?, 1, ?, ?, ?, ?, ?, COALESCE(MAX(SEQUENCE_NUMBER), -1)+1, 8, ? FROM RET_TRAND WHERE VHIDX = ? ")) {
          prepStmt.setLong(1, sParams.nextVal("XRET_TRAND"));
          prepStmt.setLong(2, sParams.currVal("XRET_TRANH"));
          if (rcidx > -1L) {
            prepStmt.setLong(3, rcidx);
          } else {
            prepStmt.setNull(3, Types.NUMERIC);
          }
          prepStmt.setString(4, sDetails);
          // GROSS, NET and PRICE all receive the same amount.
          prepStmt.setDouble(5, data.elementAt(i).amount);
          prepStmt.setDouble(6, data.elementAt(i).amount);
          prepStmt.setDouble(7, data.elementAt(i).amount);
          prepStmt.setDouble(8, taxper);
          // The same header id as parameter 2, so the MAX is taken only over this header's lines.
          prepStmt.setLong(9, sParams.currVal("XRET_TRANH"));
          prepStmt.executeUpdate();
        }
      }
    }
  }

  /**
   * Exceptions from jbInit are logged and not rethrown, so construction always returns, even when
   * part of the setup did not run.
   */
  public PaExpense(StoreParams psParams, PosFrame pparent) {
    try {
      parentfr = pparent;
      sParams = psParams;
      jbInit();
    }
    catch (Exception ex) {
      PosUtils.logError(ex);
    }
  }

  /**
   * The table must exist before tblInit configures its columns, and before the totals table, which
   * takes its model and the table itself.
   */
  private void jbInit() throws Exception {
    payType = PayTypes.cashPayType;
    tblExpenses = new PosTable(parentfr, model);
    tblInit();
    tfWNum.setCache(sParams.cacher, 361L, "501,502,503", "", "");
    tfWNum.setSearchKey(KeyEvent.VK_F12);
    tfWNum.searchWithEnter(true);
    reasons.clear();
    // A failure while reading reasons is logged and leaves only the reasons read before the
    // failure.
    try (SqlQuery sql = new SqlQuery(sParams.conn, 
        "SELECT R.RCIDX, R.CODE, R.NAME, R.LINKIDX FROM REFCODE R WHERE R.RGIDX = " 
        + EXPENSE_REASON_RGIDX + " AND R.\"ACTIVE\" = 1 ORDER BY R.NAME")) {
      while (sql.next()) {
        Reference reason = new Reference(sql.getLong(1), EXPENSE_REASON_RGIDX, 
                                         sql.getString(2), sql.getString(3), 
                                         sql.getLong(4), "", "", "", "");
        reason.setShowName(true);
        reasons.add(reason);
      }
    }
    catch (Exception ex) {
      PosUtils.logError(ex);
    }

    // Only row 0 has content: the total label in column 0 and live sums of tax and amount in
    // columns 2 and 3, recomputed from the model on each call.
    TotalsTableModel totalsTableModel = new TotalsTableModel(tblExpenses.getModel()) {
      @Override
      public Object getValueAt(int row, int col) {
        if (row != 0) {
          return "";
        }
        switch (col) {
            case 0:
              return StoreParams.totalText;
            case 2:
              return new PosDouble(model.getTotalTax());
            case 3:
              return new PosDouble(model.getTotalAmount());
            default:
              return "";
        }
      }
    };
    tblTotals = new TotalsTable(parentfr, tblExpenses, totalsTableModel);

    tfAmt = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
    tfReturn = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
    tfWNum.setFieldWidth(200);
    tfWNum.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
      }
      @Override
      public void focusGained(FocusEvent e) {
        tfWNum_focusGained(e);
      }
    });
    tfWNum.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        tfWNum_actionPerformed(e);
      }
    });
    // Grid layout rows: row 0 holds the labels, row 1 the search, feedback and amount, row 4 the
    // expense table, row 5 the totals and row 7 the return-to-till panel.
    this.setLayout(gridBagLayout);
    tfAmt.setEnabled(false);
    tfAmt.setFieldWidth(110);
    lWNum.setText(StoreParams.res.getString("Withdrawal_Number"));
    lAmt.setText(StoreParams.res.getString("Withdrawal_Amount"));

    tfReturn.setEnabled(false);
    tfReturn.setFieldWidth(110);
    lReturn.setText(StoreParams.res.getString("Return_To_Till") + " ");
    tpNotes.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        tpNotes_focusGained(e);
      }
    });
    JPanel panelReturnToToll = new JPanel(new GridBagLayout());
    panelReturnToToll.add(lReturn, new GridBagConstraints(0, 0, 1, 1, 
        1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        new Insets(0, 0, 10, 5), 0, 0));
    panelReturnToToll.add(tfReturn, new GridBagConstraints(1, 0, 1, 1, 
        1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        new Insets(0, 5, 10, 10), 0, 0));

    this.add(searchPanel, new GridBagConstraints(0, 1, 1, 1, 1.0d, 0.0d, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, 
        new Insets(0, 10, 0, 10), 0, 0));

    this.add(tblExpenses.getScrollPane(), new GridBagConstraints(0, 4, 4,
        1,
        1.0d, 2.0d, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(10,
        10, 0, 10), 0, 0));
    this.add(tblTotals.getScrollPane(), new GridBagConstraints(0, 5, 4,
        1,
        1.0d, 0.0d, GridBagConstraints.SOUTH,
        GridBagConstraints.BOTH, new Insets(0,
        10, 10, 10), 0, 0));
    this.add(tfAmt, new GridBagConstraints(3, 1, 1, 1, 0.0d, 0.0d,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 10), 0, 0));
    this.add(lWNum, new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d,
                                           GridBagConstraints.SOUTHWEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 10, 0, 0), 0, 0));
    this.add(lAmt, new GridBagConstraints(2, 0, 2, 1, 0.0d, 0.0d,
                                          GridBagConstraints.SOUTHEAST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 10), 0, 0));
    this.add(panelReturnToToll,
             new GridBagConstraints(3,
                                    7,
                                    1,
                                    1,
                                    1.0,
                                    0.0
                                    , GridBagConstraints.EAST,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0),
                                    0,
                                    0));
    this.add(lFeedBack,
             new GridBagConstraints(1, 1, 1, 1, 3.0, 0.0
                                    , GridBagConstraints.WEST, GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));

    // Focus moves through the listed components in list order, including the sign-in button taken
    // from the frame's header panel.
    this.setFocusCycleRoot(true);
    Vector<Component> v = new Vector<Component>();
    v.add(tfWNum);
    v.add(tblExpenses);
    v.add(tfWNum);
    v.add(parentfr.paHead.signInButton);
    PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
    setFocusTraversalPolicy(ftp);

  }

  /**
   * Columns 2 and 3 use currency format with right alignment. The reason column is fixed at 200
   * and the two money columns at 110, so sizeColumnsToFit(-1) gives the remaining width to
   * details.
   */
  private void tblInit() {
    tblExpenses.renderer.setColumnFormat(2, sParams.currFormat, SwingConstants.
                                         RIGHT);
    tblExpenses.renderer.setColumnFormat(3, sParams.currFormat, SwingConstants.
                                         RIGHT);
    JTableHeader header = tblExpenses.getTableHeader();
    header.getColumnModel().getColumn(0).setHeaderRenderer(
      tblExpenses.headerLeftRen);
    header.getColumnModel().getColumn(1).setHeaderRenderer(
      tblExpenses.headerLeftRen);
    header.getColumnModel().getColumn(2).setHeaderRenderer(
      tblExpenses.headerRightRen);
    header.getColumnModel().getColumn(3).setHeaderRenderer(
      tblExpenses.headerRightRen);
    tblExpenses.getColumnModel().getColumn(1).setCellEditor(tblExpenses.
        stringEd);
    tblExpenses.getColumnModel().getColumn(2).setCellEditor(tblExpenses.
        currEd);
    tblExpenses.getColumnModel().getColumn(3).setCellEditor(tblExpenses.
        currEd);
    tblExpenses.getColumnModel().getColumn(0).setMinWidth(200);
    tblExpenses.getColumnModel().getColumn(0).setMaxWidth(200);
    tblExpenses.getColumnModel().getColumn(0).setPreferredWidth(200);
    tblExpenses.getColumnModel().getColumn(2).setMinWidth(110);
    tblExpenses.getColumnModel().getColumn(2).setMaxWidth(110);
    tblExpenses.getColumnModel().getColumn(2).setPreferredWidth(110);
    tblExpenses.getColumnModel().getColumn(3).setMinWidth(110);
    tblExpenses.getColumnModel().getColumn(3).setMaxWidth(110);
    tblExpenses.getColumnModel().getColumn(3).setPreferredWidth(110);
    tblExpenses.sizeColumnsToFit( -1);
  }

  /**
   * Withdrawal amount minus the sum of the expense amounts. For example, a withdrawal of 100 with
   * lines of 30 and 45.50 shows 24.50. The result goes negative if the expenses exceed the
   * withdrawal.
   */
  private void setTotals() {
    tfReturn.setText(tfAmt.getDouble() - model.getTotalAmount());
  }

  /**
   * After adding a row, focus moves to the table with the new row's details cell selected, so the
   * operator can type the details next.
   */
  protected void insertRow(Reference reason, String details, double tax,
                           double amount) {
    int newRow = model.insertRow(reason, details, tax, amount);
    setTotals();
    tblExpenses.requestFocus();
    tblExpenses.setRowSelectionInterval(newRow, newRow);
    tblExpenses.setColumnSelectionInterval(1, 1);
  }

  /**
   * Returns the panel to its waiting state: no rows, no amounts, the withdrawal field editable and
   * empty, Complete disabled and the notes disabled.
   */
  void clearFields() {
    ((EModel) tblExpenses.getModel()).clear();
    tpNotes.setText("");
    tfAmt.setText("");
    tfReturn.setText("");
    tfWNum.setEnabled(true);
    tfWNum.setText("");
    lFeedBack.setText("");
    ((PaPCFoot) parentfr.paFoot).bComplete.setEnabled(false);
    tpNotes.setEnabled(false);
  }

  /**
   * getSelectedRows is in ascending order, so removing from the last index down keeps the earlier
   * indices valid. The first row is selected afterwards if any row is left.
   */
  void delLines() {
    int[] rows = tblExpenses.getSelectedRows();
    for (int i = rows.length - 1; i >= 0; i--) {
      ((EModel) tblExpenses.getModel()).removeRow(rows[i]);
    }
    setTotals();
    if (tblExpenses.getRowCount() > 0) {
      tblExpenses.setRowSelectionInterval(0, 0);
    }
  }

  /**
   * An empty entry puts the invalid-withdrawal message in the field and selects it for overtyping.
   * Otherwise the first character is dropped and the rest is looked up.
   */
  void tfWNum_actionPerformed(ActionEvent e) {
    if (tfWNum.getText().length() == 0) {
      tfWNum.setText(StoreParams.res.getString("Invalid_Withdrawal_"));
      tfWNum.selectAll();
      tfWNum.requestFocus();
    }
    else {
      getWithdrawal(tfWNum.getText().substring(1));
    }
  }

  /**
   * The first three characters are the store number and the rest is the docket number; for
   * example, 0011234 gives store 001 and docket 1234. Fewer than four characters would leave no
   * docket, so the input is rejected. The withdrawal must be active, of TR_TYPE 546 and paid in
   * cash. Any withdrawal whose VHIDX already appears as ORIG_TRANIDX of another transaction is
   * excluded.
   */
  private void getWithdrawal(String docketNum) {
    if (docketNum.length() >= 4) {
      // Called before the lookup, whatever the lookup finds.
      parentfr.voidTrans(false);
      try (SqlQuery sql = new SqlQuery(sParams.conn, 
            "SELECT H.VHIDX, P.PAYMENT_AMOUNT*-1, H.DOCKET_NUMBER FROM RET_TRANH H "
            + "LEFT JOIN RET_TRANH E ON H.VHIDX = E.ORIG_TRANIDX, RET_TRANP P, WHSE W WHERE "
            + "H.VHIDX = P.VHIDX AND W.WIDX = H.WIDX AND W.STORENO = " 
            + PosUtils.StringToSqlString(docketNum.substring(0, 3)) + " " // StoreNo
            + " AND H.DOCKET_NUMBER = " 
            + PosUtils.StringToSqlString(docketNum.substring(3))
            + " AND P.\"ACTIVE\" = 1 AND H.\"ACTIVE\" = 1 "
            + " AND H.TR_TYPE = 546 "
            + " AND E.VHIDX IS NULL AND P.PAYMENT_TYPEIDX = " + SP.getCashPayType())) {
        // Only the first matching row is used. The payment amount comes back negated by the query
        // and is shown as a positive withdrawal amount.
        if (sql.next()) {
          ((FrExpense)parentfr).fromVhidx = sql.getLong(1);
          ((FrExpense)parentfr).transnum = sql.getString(3);
          tfAmt.setText(sql.getDouble(2));
          // The field is locked showing the number without its dropped first character. The
          // Complete button is enabled, and the frame adds the first expense line.
          tfWNum.setText(docketNum);
          tfWNum.setEnabled(false);
          tpNotes.setEnabled(true);
          setTotals();
          ((PaPCFoot) parentfr.paFoot).bComplete.setEnabled(true);
          ((FrExpense)parentfr).insertLine();
        }
        else {
          // No match leaves the invalid-withdrawal text selected in the field, and actionSearch
          // clears that text before the next search.
          tfWNum.setText(StoreParams.invalidWith);
          tfWNum.selectAll();
          tfWNum.requestFocus();
        }
      }
      catch (java.sql.SQLException e) {
        // A database error is only logged; the fields keep their previous state.
        PosUtils.logError(e);
      }
    }
    else {
      tfWNum.setText(StoreParams.invalidWith);
      tfWNum.selectAll();
      tfWNum.requestFocus();
    }
  }

  protected void db_insertExpenses() throws SQLException {
    ((EModel) tblExpenses.getModel()).db_insertExpenses();
  }

  /**
   * Selects the whole text so typing replaces it, and shows the withdrawal-number hint on the
   * frame's status bar.
   */
  void tfWNum_focusGained(FocusEvent e) {
    tfWNum.selectAll();
    ((PosFrame) getTopLevelAncestor()).setStatusMsg(StatusBar.status_WithdrawalNumber);
  }

  void tpNotes_focusGained(FocusEvent e) {
    ((PosFrame) getTopLevelAncestor()).setStatusMsg(StatusBar.status_Notes);
  }

  /**
   * An empty table needs a Yes from the operator before it counts as valid. Rows are then checked
   * in order, and the first failing row has its cell selected before a stop message. The checks
   * are: the amount must be above zero, the tax at most half the amount, and neither value above
   * 9.99999999E08. For example, tax 6 on an amount of 10 fails, while tax 5 on 10 passes.
   */
  protected boolean validateData() {
    if (tblExpenses.getRowCount() == 0) {
      if (DlgMessage.showMessage(parentfr,
                                 StoreParams.res.getString("return_full"),
                                 StoreParams.res.getString("Warning"),
                                 JOptionPane.YES_NO_OPTION,
                                 JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return false;
      }
    }
    for (int i = 0; i < model.data.size(); i++) {
      if (model.data.elementAt(i).amount <= 0.0d) {
        tblExpenses.requestFocus();
        tblExpenses.setRowSelectionInterval(i, i);
        tblExpenses.setColumnSelectionInterval(3, 3);
        DlgMessage.showMessage(parentfr, StoreParams.res.getString("Zero_amount_on_expense"),
                               StoreParams.res.getString("Stop"), JOptionPane.OK_OPTION);
        return false;
      }
      if (model.data.elementAt(i).tax > model.data.elementAt(i).amount /
          2) {
        tblExpenses.requestFocus();
        tblExpenses.setRowSelectionInterval(i, i);
        tblExpenses.setColumnSelectionInterval(2, 2);
        DlgMessage.showMessage(parentfr,
                               StoreParams.res.getString(
                                   "Tax_greater_than_half_expense_amount"),
                               StoreParams.res.getString("Stop"), JOptionPane.OK_OPTION);
        return false;
      }
      if (model.data.elementAt(i).amount > 9.99999999E08) {
        tblExpenses.requestFocus();
        tblExpenses.setRowSelectionInterval(i, i);
        tblExpenses.setColumnSelectionInterval(3, 3);
        DlgMessage.showMessage(parentfr, StoreParams.res.getString("value_too_large"),
                               StoreParams.res.getString("Stop"), JOptionPane.OK_OPTION);
        return false;
      }
      if (model.data.elementAt(i).tax > 9.99999999E08) {
        tblExpenses.requestFocus();
        tblExpenses.setRowSelectionInterval(i, i);
        tblExpenses.setColumnSelectionInterval(2, 2);
        DlgMessage.showMessage(parentfr, StoreParams.res.getString("value_too_large"),
                               StoreParams.res.getString("Stop"), JOptionPane.OK_OPTION);
        return false;
      }
    }
    return true;
  }

}
