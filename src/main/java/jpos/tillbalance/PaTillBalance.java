/*
 * Builds the till-balance panel: one row per sale payment type showing the expected amount, the
 * counted amount and the variance, a totals row underneath, and float and cash-to-bank fields for
 * cash. load() builds the rows from this till's payments plus the last saved float, moves the
 * shift headers to the count state and selects the first countable row. populate(Element) instead
 * rebuilds the rows from the TILL_BALANCES and TENDER_BALANCES rows saved under one docket.
 * Counting is done in a dialog opened from the table, after which setTot recomputes float and
 * banking. db_updateVariances writes the count back, and tendersModel.data is the row list that
 * the table, the totals and every database routine read.
 */
package jpos.tillbalance;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.Tender;
import jpos.TotalsTable;
import jpos.TotalsTableModel;
import jpos.pay.PayType;
import jpos.pay.PayTypes;
import jpos.ui.Colours;
import jpos.ui.FormButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.Element;

/**
 * A Swing panel. A caller is expected to call load() or populate() to fill it, setEditable() to
 * unlock editing, and db_updateVariances() to save the count.
 */
public class PaTillBalance extends JPanel
{
    /**
     * Column indices shared by the tender model, both renderers and the totals model, whose
     * columns 0 to 3 line up with these. COL_COUNT must stay one more than the highest index.
     */
    private static final int TENDER_CODE_COLUMN = 0;
    private static final int EXPECTED_COLUMN = 1;
    private static final int COUNTED_COLUMN = 2;
    private static final int VARIANCE_COLUMN = 3;
    private static final int COUNT_BUTTON_COLUMN = 4;
    private static final int COL_COUNT = 5;

    /**
     * Header texts for the five columns, resolved once when the class loads and returned by
     * getColumnName.
     */
    private static final String sTENDER = SP.getRS("tender");
    private static final String sEXPECTED = SP.getRS("Expected");
    private static final String sCOUNTED = SP.getRS("Counted");
    private static final String sVARIANCE = SP.getRS("Variance");
    private static final String sCOUNT_BUTTON = SP.getRS("Count");

    /**
     * Width limits applied by setColumnSizes. The expected and variance columns get all three
     * widths set to 0 when variances are hidden, which removes them from view without removing
     * them from the model.
     */
    private static final int MAX_COLUMN_WIDTH = 700;
    private static final int MIN_COLUMN_WIDTH = 95;
    private static final int PREFERRED_COLUMN_WIDTH = 200;

    /**
     * Shown in the frame's status bar while the mouse is over the tender table or the table has
     * focus.
     */
    private static final String sTendersTableStatusMessage = SP.getRS("tenders_table_status_message");

    /**
     * Read-only model with one row per TenDets in data. The outer tendersModel field holds the
     * only instance, so the total methods below read the same vector through it.
     */
    private class TenderTableModel extends AbstractTableModel
    {
        /**
         * Filled by load() or populate() and cleared before each refill. The table's row index is
         * used directly as an index into this vector throughout the class.
         */
        Vector<TenDets> data = new Vector<>();

        public int getRowCount()
        {
            return data.size();
        }

        public int getColumnCount()
        {
            return COL_COUNT;
        }

        public boolean isCellEditable(int row, int col)
        {
            return false;
        }

        public Object getValueAt(int row, int col)
        {
            // A row outside the vector, for example a repaint that arrives just after
            // data.clear(), yields an empty cell instead of an ArrayIndexOutOfBoundsException.
            if(row >= data.size() || row < 0)
            {
                return "";
            }
            else
            {
                switch(col)
                {
                case TENDER_CODE_COLUMN: return data.elementAt(row).payType.code;
                // Amounts are wrapped in PosDouble, and tblInit gives columns 1 to 3 the store
                // currency format.
                case EXPECTED_COLUMN: return new PosDouble(data.elementAt(row).nExpected);
                case COUNTED_COLUMN: return new PosDouble(data.elementAt(row).nCounted);
                case VARIANCE_COLUMN: return new PosDouble(data.elementAt(row).getVariance());
                // The count icon is drawn only in the selected row. It is the enabled image when
                // that tender is counted at the till and the disabled image otherwise. Every other
                // row returns null and so shows an empty cell.
                case COUNT_BUTTON_COLUMN:
                {
                    if (row == tblTenders.getSelectedRow())
                    {
                        if (data.elementAt(row).payType.isTillCounting())
                        {
                            return countIcon;
                        }
                        else
                        {
                            return disabledCountIcon;
                        }
                    }
                    else
                    {
                        return null;
                    }
                }
                default: return "";
                }
            }
        }

        /**
         * Column titles. Any index past COUNT_BUTTON_COLUMN gets a blank header.
         */
        public String getColumnName(int col)
        {
            switch (col)
            {
            case TENDER_CODE_COLUMN: return sTENDER;
            case EXPECTED_COLUMN: return sEXPECTED;
            case COUNTED_COLUMN: return sCOUNTED;
            case VARIANCE_COLUMN: return sVARIANCE;
            case COUNT_BUTTON_COLUMN: return sCOUNT_BUTTON;
            default: return "";
            }
        }

        /**
         * Sums nExpected over every row and rounds the sum with the store currency. An empty list
         * gives 0. The totals row shows this figure in the expected column.
         */
        public double getTotalExpected()
        {
            double nTotal = 0;

            for(int i = 0; i < tendersModel.data.size(); i++)
            {
                nTotal = nTotal + tendersModel.data.elementAt(i).nExpected;
            }

            return sParams.storeCurrency.round(nTotal);
        }

        /**
         * Sums nCounted over every row and rounds the sum. Non-counted tenders contribute their
         * expected amount here, because load() copies expected into counted for them.
         */
        public double getTotalCounted()
        {
            double nTotal = 0;

            for(int i = 0; i < tendersModel.data.size(); i++)
            {
                nTotal = nTotal + tendersModel.data.elementAt(i).nCounted;
            }

            return sParams.storeCurrency.round(nTotal);
        }

        /**
         * Adds up each row's getVariance() and rounds once at the end. This is the figure shown in
         * red in the totals row when it is not 0.
         */
        public double getTotalVariance()
        {
            double nTotal = 0;

            for(int i = 0; i < tendersModel.data.size(); i++)
            {
                nTotal = nTotal + tendersModel.data.elementAt(i).getVariance();
            }

            return sParams.storeCurrency.round(nTotal);
        }
        
        /**
         * Adds counted amounts only for rows whose pay type has isCheque set, then rounds the sum.
         * The result is 0 when there are no cheque rows.
         */
        public double getTotalCountedCheque()
        {
            double nTotal = 0;

            for(int i = 0; i < tendersModel.data.size(); i++)
            {
                if(tendersModel.data.elementAt(i).payType.isCheque)
                {
                    nTotal = nTotal + tendersModel.data.elementAt(i).nCounted;
                }
            }

            return sParams.storeCurrency.round(nTotal);
        }
    }

    /**
     * bEditable is set by setEditable and passed into the count dialog. bShowingVariances follows
     * the last updateSec call and is also passed into that dialog.
     */
    private boolean bEditable = false;
    private boolean bShowingVariances = false;
    protected PosTable tblTenders;
    private TotalsTable tblTotals;
    /**
     * Loaded in tblInit from the store image path and returned by getValueAt for the selected
     * row's count column.
     */
    ImageIcon countIcon;
    ImageIcon disabledCountIcon;

    /**
     * Rebuilt by populateDenominations on every load or populate. The cash row's data holds these
     * same Denomination objects, so counts set on the cash row are the counts stored here.
     */
    private Vector<Denomination> vDenom = new Vector<>();

    private TenderTableModel tendersModel;
    private StoreParams sParams;
    private PosFrame frParent;
    private GridBagLayout gridBagLayout = new GridBagLayout();

    protected LabelSubHeading lFeedBack = new LabelSubHeading();
    private LabelSubHeading lFloat = new LabelSubHeading();
    private LabelSubHeading lBank = new LabelSubHeading();
    private LabelSubHeading lBankBagNumber = new LabelSubHeading();

    /**
     * tfFloat and tfBank are disabled display fields. Only setTot, changeFloat and populate change
     * their text, and db_updateVariances reads them back.
     */
    private DecimalField tfFloat;
    protected DecimalField tfBank;
    protected TouchTextField tfBankBagNumber;

    /**
     * Opens the change-float dialog through changeFloat(). setEditable keeps it disabled while the
     * store's EODFixed flag is set.
     */
    protected FormButton bChangeFloat = new FormButton(StoreParams.res.getString("Change_float_descrip"));

    /**
     * Any exception thrown while building the components is logged and swallowed, so the
     * constructor itself never throws.
     */
    public PaTillBalance(StoreParams psParams, PosFrame pfrParent)
    {
        try
        {
            frParent = pfrParent;
            sParams = psParams;
            jbInit();
        }
        catch(Exception ex)
        {
            PosUtils.logError(ex);
        }
    }

    /**
     * Sets the float and cash-to-bank fields from the first cash row's counted amount, or from 0
     * if there is no cash row. With EODFloat 200 and 500 counted, a float field of 0 becomes 200
     * and banking becomes 300. With 150 counted, the float becomes 150 and banking becomes 0.
     */
    private void setTot()
    {
        double nCash = 0;
        int i = 0;

        // Find the tender Cash

        for (i = 0; i < tendersModel.data.size(); i++)
        {
            // Only the first cash row is used. Any later row flagged as cash is ignored here and
            // in db_updateVariances.
            if(tendersModel.data.elementAt(i).payType.isCash)
            {
                nCash = tendersModel.data.elementAt(i).nCounted;
                break;
            }
        }

        // Update the float field from the entered value - if required!
        if(tfFloat.getDouble() < sParams.EODFloat || nCash < sParams.EODFloat || tfFloat.getDouble() > nCash)
        {
            // Reached when the float is below the standard, the cash is below the standard, or the
            // float exceeds the cash. If the cash cannot cover the standard float, the float takes
            // all of it; otherwise the standard float is restored.
            if(sParams.EODFloat > nCash) tfFloat.setText(nCash);
            else tfFloat.setText(sParams.EODFloat);
        }

        // Update the cash to bank
        tfBank.setText(nCash - tfFloat.getDouble());
    }

    /**
     * Saves the count for the current docket. The first cash row is required and its absence
     * raises an Exception. Each counted tender gets a TILL_BALANCES row, its detail rows, and a
     * RET_TRAND line of type 10; non-counted tenders get only the RET_TRAND line. postVar decides
     * whether non-zero variances are also posted as Tender records. An SQLException is logged and
     * rethrown, while other exceptions pass up unlogged.
     */
    protected void db_updateVariances(boolean postVar) throws Exception
    {
        int i;
        try
        {
            // "IS NULL" is the default join condition, so with no earlier cash balance for this
            // till the LEFT JOIN matches nothing and the LAST_* columns are stored as NULL. If the
            // earlier TBIDX is 57, the condition becomes "T.TBIDX = 57".
            String sMaxCashTbidx = "IS NULL";

            //GET LAST CASH TILL_BALANCE
            SqlQuery sql = new SqlQuery(sParams.conn, "SELECT MAX(TBIDX) FROM TILL_BALANCES " +
                    "WHERE TYPEIDX = " + SP.getCashPayType() + " " +
                    "AND TILL_NUMBER = " + PosUtils.StringToSqlString(sParams.tillnum));

            try
            {
                // MAX over no rows still returns one row holding NULL, which is why the value is
                // checked for null and not just for row presence.
                if(sql.next())
                {
                    if(sql.getString(1) != null)
                    {
                        sMaxCashTbidx = " = " + sql.getString(1);
                    }
                }
            }
            finally
            {
                if (sql != null) sql.close();
            }

            //Update Cash Till balance
            TenDets tdCash = null;
            // Finds the first cash row. The loops further down skip every row flagged as cash, so
            // only this row is saved as cash.
            for (i = 0; i < tendersModel.data.size(); i++)
            {
                if(tendersModel.data.elementAt(i).payType.isCash)
                {
                    tdCash = tendersModel.data.elementAt(i);
                    break;
                }
            }
            
            if (tdCash == null)
            {
                throw new Exception("No cash tender is setup");
            }

            // INSERT ... SELECT copies the previous balance's float, balance and time into the
            // LAST_* columns in the same statement. It inserts a row only when a RET_TRANH header
            // with this docket number exists for this store. BALANCE takes the counted cash,
            // FLOATAMT the float field and BANKED the cash-to-bank field.
            String sInsertCash = "INSERT INTO TILL_BALANCES(" +
                    "TYPEIDX, " +
                    "TILL_NUMBER, " +
                    "BALANCE, " +
                    "FLOATAMT, " +
                    "VARIANCE, " +
                    "BANKED, " +
                    "UPDT, " +
                    "TBIDX, " +
                    "DOCKET_NUMBER, " +
                    "LAST_FLOAT, " +
                    "LAST_BALANCE, " +
                    "LAST_UPDT) " +
                    "SELECT " +
                    tdCash.payType.idx + ", " +
                    PosUtils.StringToSqlString(sParams.tillnum) + ", " +
                    tdCash.nCounted + ", " +
                    tfFloat.getDouble() + ", " +
                    tdCash.getVariance() + ", " +
                    tfBank.getDouble() + ", " +
                    " CURRENT_TIMESTAMP, " +
                    sParams.nextVal("XTILL_BALANCES") + ", " +
                    PosUtils.StringToSqlString(frParent.docknum) + ", " +
                    "T.FLOATAMT, " +
                    "T.BALANCE, " +
                    "T.UPDT " +
                    "FROM RET_TRANH H " +
                    "LEFT JOIN TILL_BALANCES T ON T.TBIDX " + sMaxCashTbidx + " " +
                    "WHERE H.DOCKET_NUMBER = " + PosUtils.StringToSqlString(frParent.docknum) + " " +
                    "AND H.WIDX = " + sParams.getStoreIdx();
            // This insert must run before the denomination rows, because they are linked to it
            // through currVal of the XTILL_BALANCES sequence that nextVal advanced in this
            // statement.
            Statement stmt = sParams.conn.createStatement();
            try
            {
                stmt.executeUpdate(sInsertCash);
            }
            finally
            {
                if (stmt != null) stmt.close();
            }

            // Only denominations with a count above zero get a TENDER_BALANCES row, stored as
            // value and count under the cash balance's TBIDX.
            for(i = 0; i < tdCash.data.size(); i++)
            {
                if (((Denomination)tdCash.data.elementAt(i)).nCount > 0)
                {
                    Statement stmt1 = sParams.conn.createStatement();
                    try
                    {
                        stmt1.executeUpdate("INSERT INTO TENDER_BALANCES(TBIDX, \"VALUE\", \"COUNT\") " +
                                "VALUES (" + sParams.currVal("XTILL_BALANCES") + ", " +
                                ((Denomination)tdCash.data.elementAt(i)).nValue + ", " +
                                ((Denomination)tdCash.data.elementAt(i)).nCount + ")");
                    }
                    finally
                    {
                        if (stmt1 != null) stmt1.close();
                    }
                }
            }

            //Update Cash Till Balance Tender Transaction for variance
            if(tdCash.getVariance() != 0 && postVar)
            {
                // The variance is posted as a tender of the cash pay type, and only when postVar
                // is set and the variance is not 0.
                Tender varTender = new Tender(tdCash.payType.idx, tdCash.getVariance(), sParams);
                varTender.db_insert_tender();
            }

            //Write till count details to RET_TRAND as line type 10
            Statement stmt2 = sParams.conn.createStatement();
            try
            {
                stmt2.executeUpdate("INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", " +
                    "LINE_CODE, NET, SEQUENCE_NUMBER, LINE_TYPE, STKFLAG, PRICE, DISCOUNT) " +
                    "SELECT " + sParams.nextVal("XRET_TRAND") + ", " +
                    sParams.currVal("XRET_TRANH") + ", 1, " +
                    tdCash.payType.idx + ", " + tdCash.nCounted + ", " +
                    "COALESCE(MAX(SEQUENCE_NUMBER), -1) + 1, 10, 0, " +
                    tfFloat.getDouble() + ", " + tfBank.getDouble() + " " +
                    "FROM RET_TRAND WHERE VHIDX = " + sParams.currVal("XRET_TRANH") + "");
            }
            finally
            {
                if (stmt2 != null) stmt2.close();
            }

            //ALL OTHER COUNTABLE TENDERS TO POST
            TenDets tdOther = null;
            // Non-cash tenders counted at the till follow the same steps as cash, but with no
            // float and no denomination objects.
            for (i = 0; i < tendersModel.data.size(); i++)
            {
                tdOther = tendersModel.data.elementAt(i);

                if(tdOther.payType.isTillCounting() && !tdOther.payType.isCash)
                {
                    // Same "IS NULL" default as for cash, but the earlier TBIDX is looked up
                    // separately for each pay type.
                    String sMaxOtherTbidx = "IS NULL";

                    //GET LAST TILL_BALANCE FOR THIS TENDER
                    SqlQuery sql1 = new SqlQuery(sParams.conn, "SELECT MAX(TBIDX) FROM TILL_BALANCES " +
                            "WHERE TYPEIDX = " + tdOther.payType.idx + " " +
                            "AND TILL_NUMBER = " + PosUtils.StringToSqlString(sParams.tillnum));
                    try
                    {
                        if(sql1.next())
                        {
                            if(sql1.getString(1) != null)
                            {
                                sMaxOtherTbidx = " = " + sql1.getString(1);
                            }
                        }
                    }
                    finally
                    {
                        if (sql1 != null) sql1.close();
                    }

                    Statement stmt3 = sParams.conn.createStatement();
                    try
                    {
                        // FLOATAMT is fixed at 0 and BANKED equals the counted amount, so a
                        // counted non-cash tender banks everything it holds.
                        stmt3.executeUpdate("INSERT INTO TILL_BALANCES(" +
                            "TYPEIDX, " +
                            "TILL_NUMBER, " +
                            "BALANCE, " +
                            "FLOATAMT, " +
                            "VARIANCE, " +
                            "BANKED, " +
                            "UPDT, " +
                            "TBIDX, " +
                            "DOCKET_NUMBER, " +
                            "LAST_FLOAT, " +
                            "LAST_BALANCE, " +
                            "LAST_UPDT) " +
                            "SELECT " +
                            tdOther.payType.idx + ", " +
                            PosUtils.StringToSqlString(sParams.tillnum) + ", " +
                            tdOther.nCounted + ", " +
                            "0, " +
                            tdOther.getVariance() + ", " +
                            tdOther.nCounted + ", " +
                            " CURRENT_TIMESTAMP, " +
                            sParams.nextVal("XTILL_BALANCES") + ", " +
                            PosUtils.StringToSqlString(frParent.docknum) + ", " +
                            "T.FLOATAMT, " +
                            "T.BALANCE, " +
                            "T.UPDT " +
                            "FROM RET_TRANH H " +
                            "LEFT JOIN TILL_BALANCES T ON T.TBIDX " + sMaxOtherTbidx + " " +
                            "WHERE H.DOCKET_NUMBER = " + PosUtils.StringToSqlString(frParent.docknum) + " " +
                            "AND H.WIDX = " + sParams.getStoreIdx());
                    }
                    finally
                    {
                        if (stmt3 != null) stmt3.close();
                    }

                    // For these tenders, data holds one PosDouble per item counted. Each non-zero
                    // item becomes a TENDER_BALANCES row with COUNT 1, and zero items are skipped.
                    for(int j = 0; j < tdOther.data.size(); j++)
                    {
                        if(((PosDouble)tdOther.data.elementAt(j)).doubleValue() != 0)
                        {
                            Statement stmt4 = sParams.conn.createStatement();
                            try
                            {
                                stmt4.executeUpdate("INSERT INTO TENDER_BALANCES(TBIDX, \"VALUE\", \"COUNT\") " +
                                    "VALUES (" + sParams.currVal("XTILL_BALANCES") + ", " +
                                    ((PosDouble)tdOther.data.elementAt(j)).doubleValue() + ", 1)");
                            }
                            finally
                            {
                                if (stmt4 != null) stmt4.close();
                            }
                        }
                    }

                    //Update Till Balance Tender Transaction for variance
                    if(tdOther.getVariance() != 0 && postVar)
                    {
                        // Posted only when postVar is set and this tender's variance is not 0, in
                        // the same way as for cash.
                        Tender varTender = new Tender(tdOther.payType.idx, tdOther.getVariance(), sParams);
                        varTender.db_insert_tender();
                    }

                    Statement stmt5 = sParams.conn.createStatement();
                    try
                    {
                        // Same type-10 line as for cash, except PRICE is 0 and DISCOUNT carries
                        // the counted amount.
                        stmt5.executeUpdate("INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", " +
                            "LINE_CODE, NET, SEQUENCE_NUMBER, LINE_TYPE, STKFLAG, PRICE, DISCOUNT) " +
                            "SELECT " + sParams.nextVal("XRET_TRAND") + ", " +
                            sParams.currVal("XRET_TRANH") + ", 1, " +
                            tdOther.payType.idx + ", " + tdOther.nCounted + ", " +
                            "COALESCE(MAX(SEQUENCE_NUMBER), -1)+1, 10, 0, 0, " +
                            tdOther.nCounted + " " +
                            "FROM RET_TRAND WHERE VHIDX = " + sParams.currVal("XRET_TRANH") + "");
                    }
                    finally
                    {
                        if (stmt5 != null) stmt5.close();
                    }
                }
            }

            //ALL NON COUNTABLE TENDERS TO POST
            TenDets tdNonCounted = null;
            // Non-cash tenders not counted at the till get only a RET_TRAND line and no
            // TILL_BALANCES row.
            for (i = 0; i < tendersModel.data.size(); i++)
            {
                tdNonCounted = tendersModel.data.elementAt(i);

                if(!tdNonCounted.payType.isTillCounting() && !tdNonCounted.payType.isCash)
                {
                    Statement stmt6 = sParams.conn.createStatement();
                    try
                    {
                        // NET is nExpected. load() makes counted equal expected for these rows, so
                        // no variance arises for them.
                        stmt6.executeUpdate("INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", " +
                            "LINE_CODE, NET, SEQUENCE_NUMBER, LINE_TYPE, STKFLAG, PRICE, DISCOUNT) " +
                            "SELECT " + sParams.nextVal("XRET_TRAND") + ", " +
                            sParams.currVal("XRET_TRANH") + ", 1, " +
                            tdNonCounted.payType.idx + ", " + tdNonCounted.nExpected + ", " +
                            "COALESCE(MAX(SEQUENCE_NUMBER), -1)+1, 10, 0, 0, " +
                            "0 " +
                            "FROM RET_TRAND WHERE VHIDX = " + sParams.currVal("XRET_TRANH") + "");
                    }
                    finally
                    {
                        if (stmt6 != null) stmt6.close();
                    }
                }
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
            throw e;
        }        
    }

    /**
     * Rebuilds the rows for the current shift. The steps run in this order: denominations,
     * expected amounts, table refresh, first countable row selected, shift headers moved to
     * COMPLETE = 4, then setTot. It returns false if any SQLException occurs. setTot and the
     * feedback reset run even then, on whatever rows were already built.
     */
    protected boolean load()
    {
        int i = 0;
        boolean loaded = true;

        this.populateDenominations();

        try
        {
            // Sums active payments of one pay type on this till, over docketed active headers
            // whose COMPLETE is 1 or 4. Including 4 means a second load() still sees payments
            // whose headers the first load() already moved from 1 to 4.
            PreparedStatement psCount = SP.sParams.conn.prepareStatement("SELECT SUM(PAYMENT_AMOUNT) FROM RET_TRANP P, RET_TRANH H " +
                "WHERE P.PAYMENT_TYPEIDX = ? AND H.VHIDX = P.VHIDX " +
                "AND H.COMPLETE IN (1, 4) AND H.TILL_NUMBER = ? AND " +
                "H.DOCKET_NUMBER IS NOT NULL AND P.\"ACTIVE\" = 1 AND H.\"ACTIVE\" = 1");
            try
            {

                // Rows are ordered newest first, and only the first row is read, so the expected
                // amount uses the most recently recorded float for that pay type and till.
                PreparedStatement psFloat = SP.sParams.conn.prepareStatement("SELECT FLOATAMT FROM TILL_BALANCES " +
                    "WHERE TYPEIDX = ? AND TILL_NUMBER = ? ORDER BY UPDT DESC");
                try
                {

                    // Clearing here means a failure partway through leaves only the rows built so
                    // far.
                    tendersModel.data.clear();

                    double nTenTotal = 0;

                    for(i = 0; i < PayTypes.vSalePayTypes.size(); i++)
                    {
                        // Each sale pay type becomes one row, in the order of
                        // PayTypes.vSalePayTypes, except those flagged isEftposWltPay, which are
                        // left out.
                        TenDets d = new TenDets(PayTypes.vSalePayTypes.elementAt(i));
    
                        if(!d.payType.isEftposWltPay)
                        {
                            // Only the cash row carries the denomination objects the count dialog
                            // works with.
                            if(d.payType.isCash)
                            {
                                for(int j = 0; j < vDenom.size(); j++)
                                {
                                    d.data.add(vDenom.elementAt(j));
                                }
                            }
    
                            //EXPECTED = PAYMENTS MADE THIS SHIFT
                            nTenTotal = 0;
    
                            psCount.setLong(1, d.payType.idx);
                            psCount.setString(2, sParams.tillnum);
    
                            //COUNT
                            ResultSet rs = psCount.executeQuery();
                            try
                            {
     
                                if(rs.next())
                                {
                                    nTenTotal = rs.getDouble(1);
                                }

                            }
                            finally
                            {
                                if(rs != null) rs.close();
                            }
    
                            // Counted tenders expect their payments plus the last float and start
                            // with 0 counted. For example, payments of 350 and a last float of 200
                            // give expected 550 and a variance until the tender is counted.
                            if(d.payType.isTillCounting())
                            {
                                //EXPECTED
                                //COUNT + LAST FLOAT
    
                                psFloat.setLong(1, d.payType.idx);
                                // When the tender has no earlier TILL_BALANCES row, rs1.next() is
                                // false and the expected amount stays at the payments total.
                                psFloat.setString(2, sParams.tillnum);
    
                                ResultSet rs1 = psFloat.executeQuery();
                                try
                                {
    
                                    if(rs1.next())
                                    {
                                        nTenTotal = nTenTotal + rs1.getDouble(1);
                                    }

                                }
                                finally
                                {
                                    if(rs1 != null) rs1.close();
                                }
                                d.nExpected = nTenTotal;
                                d.nCounted = 0;
                            }
                            else
                            {
                                //EXPECTED - COUNTED IS EXPECTED
                                d.nExpected = nTenTotal;
                                // Tenders not counted at the till are taken as counted exactly as
                                // expected, so they always show zero variance.
                                d.nCounted = d.nExpected;
                            }
    
                            tendersModel.data.add(d);
                        }
                    }
    
                    // Must fire before selecting a row, so the table already knows the new row
                    // count when setRowSelectionInterval runs.
                    tendersModel.fireTableDataChanged();
    
                    // Select the first countable tender
                    if(tblTenders.getRowCount() > 0)
                    {
                        // A start of -1 makes the search begin at row 0.
                        selectNextCountableTender(-1);
                    }
                    
                    //UPDATE SHIFT STATUS TO EOD COUNT
                    Statement stmt = sParams.getStmt();
                    try
                    {
                        // Moves every open header (COMPLETE = 1) for this till to 4. psCount
                        // accepts both values, so the same payments are counted again on a later
                        // load.
                        stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 4 " +
                            "WHERE COMPLETE = 1 AND TILL_NUMBER = " + 
                            PosUtils.StringToSqlString(sParams.tillnum));
                    }
                    finally
                    {
                        if (stmt != null) stmt.close();
                    }

                }
                finally
                {
                    if (psFloat != null) psFloat.close();
                }
            }
            finally
            {
                if (psCount != null) psCount.close();
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
            loaded = false;
        }

        // Runs after the rows exist so it can find the cash row's counted amount. With counted
        // still 0 after a fresh load, the float becomes 0 whenever EODFloat is above 0.
        setTot();
        lFeedBack.setText("");
        return loaded;
    }

    /**
     * Loads the count icons, aligns the headers (code left, amounts right, icon centred) and gives
     * columns 1 to 3 the store currency format before the first sizing.
     */
    private void tblInit()
    {
        countIcon = new ImageIcon(SP.sParams.imagepath + "count.png");
        disabledCountIcon = new ImageIcon(SP.sParams.imagepath + "count_disabled.png");

        tblTenders.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblTenders.getColumnModel().getColumn(0).setHeaderRenderer(tblTenders.headerLeftRen);
        tblTenders.getColumnModel().getColumn(1).setHeaderRenderer(tblTenders.headerRightRen);
        tblTenders.getColumnModel().getColumn(2).setHeaderRenderer(tblTenders.headerRightRen);
        tblTenders.getColumnModel().getColumn(3).setHeaderRenderer(tblTenders.headerRightRen);
        tblTenders.getColumnModel().getColumn(4).setHeaderRenderer(tblTenders.headerCenterRen);
        tblTenders.renderer.setColumnFormat(1, sParams.currFormat, 4);
        tblTenders.renderer.setColumnFormat(2, sParams.currFormat, 4);
        tblTenders.renderer.setColumnFormat(3, sParams.currFormat, 4);

        setColumnSizes(true);
    }

    /**
     * Code and counted columns always keep the standard widths. The icon column is fixed at 95.
     * Expected and variance columns get 0 for min, max and preferred width when showVariance is
     * false, which hides them.
     */
    private void setColumnSizes(boolean showVariance)
    {
        tblTenders.getColumnModel().getColumn(TENDER_CODE_COLUMN).setPreferredWidth(PREFERRED_COLUMN_WIDTH);
        tblTenders.getColumnModel().getColumn(TENDER_CODE_COLUMN).setMinWidth(MIN_COLUMN_WIDTH);
        tblTenders.getColumnModel().getColumn(TENDER_CODE_COLUMN).setMaxWidth(MAX_COLUMN_WIDTH);
        tblTenders.getColumnModel().getColumn(COUNTED_COLUMN).setPreferredWidth(PREFERRED_COLUMN_WIDTH);
        tblTenders.getColumnModel().getColumn(COUNTED_COLUMN).setMinWidth(MIN_COLUMN_WIDTH);
        tblTenders.getColumnModel().getColumn(COUNTED_COLUMN).setMaxWidth(MAX_COLUMN_WIDTH);

        tblTenders.getColumnModel().getColumn(EXPECTED_COLUMN).setPreferredWidth(showVariance ? PREFERRED_COLUMN_WIDTH : 0);
        tblTenders.getColumnModel().getColumn(EXPECTED_COLUMN).setMinWidth(showVariance ? MIN_COLUMN_WIDTH : 0);
        tblTenders.getColumnModel().getColumn(EXPECTED_COLUMN).setMaxWidth(showVariance ? MAX_COLUMN_WIDTH : 0);
        tblTenders.getColumnModel().getColumn(VARIANCE_COLUMN).setPreferredWidth(showVariance ? PREFERRED_COLUMN_WIDTH : 0);
        tblTenders.getColumnModel().getColumn(VARIANCE_COLUMN).setMinWidth(showVariance ? MIN_COLUMN_WIDTH : 0);
        tblTenders.getColumnModel().getColumn(VARIANCE_COLUMN).setMaxWidth(showVariance ? MAX_COLUMN_WIDTH : 0);

        tblTenders.getColumnModel().getColumn(COUNT_BUTTON_COLUMN).setPreferredWidth(95);
        tblTenders.getColumnModel().getColumn(COUNT_BUTTON_COLUMN).setMinWidth(95);
        tblTenders.getColumnModel().getColumn(COUNT_BUTTON_COLUMN).setMaxWidth(95);
    }

    /**
     * Builds the fields, the tender table and the totals table, then the focus order and the grid
     * layout. tblInit must run after tblTenders exists and before the totals table, which is given
     * tblTenders.
     */
    private void jbInit() throws Exception
    {
        // The float and bank fields are created disabled. Their values come only from setTot,
        // changeFloat and populate.
        tfFloat = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
        tfFloat.setForeground(Colours.RED);
        tfFloat.setEnabled(false);
        tfFloat.setFieldWidth(140);

        tfBank = new DecimalField(sParams.storeCurrency, TouchTextField.FontSize.LARGE);
        tfBank.setEnabled(false);
        tfBank.setFieldWidth(140);

        tfBankBagNumber = new TouchTextField(TouchTextField.FontSize.LARGE);
        tfBankBagNumber.setFieldWidth(250);

        lFloat.setText(StoreParams.res.getString("Float"));
        lBank.setText(StoreParams.res.getString("Cash_to_bank"));
        lBankBagNumber.setText(StoreParams.res.getString("Bank_Bag_Number"));

        bChangeFloat.setText(SP.getRS("Change_float"));

        bChangeFloat.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                changeFloat();
            }
        });

        tendersModel = new TenderTableModel();
        // Anonymous PosTable that colours cells: red for a non-zero variance, grey for tenders not
        // counted at the till, the renderer's default otherwise. The variance check comes first,
        // so a non-counted row with a variance still shows red in that column.
        tblTenders = new PosTable(frParent, tendersModel)
        {
            @Override
            public Color getDisplayForegroundAt(Object value, int row, int col) 
            {
                if(row >= 0 && col >= 0)
                {
                    if(col == VARIANCE_COLUMN && tendersModel.data.elementAt(row).getVariance() != 0)
                    {
                        return Colours.RED;
                    }
                    else if(!tendersModel.data.elementAt(row).payType.isTillCounting())
                    {
                        return Colours.GREY;
                    }
                    else
                    {
                        return renderer.defaultColour;
                    }
                }
                else
                {
                    return renderer.defaultColour;
                }
            }

            // Declaring ImageIcon as the class of the count column makes JTable draw the icon as
            // an image instead of its text form.
            @Override
            public Class<?> getColumnClass(int column)
            {
                switch(column)
                {
                case COUNT_BUTTON_COLUMN: return ImageIcon.class;

                default: return super.getColumnClass(column);
                }
            }
        };
        ComponentKeyEventHelper.ignoreKeyEvent(tblTenders, KeyEvent.VK_ENTER);
        // Pressing Enter on the table opens the count dialog for the selected row.
        tblTenders.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    showCountDlg();
                }
            }
        });
        tblTenders.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click opens the dialog for any selected row, and showCountDlg itself
                // turns non-counted tenders away with a message. A single click opens it only on
                // the count column of an in-range row whose tender is counted at the till.
                if(e.getClickCount() > 1)
                {
                    showCountDlg();
                }
                else
                {
                    PosTable target = (PosTable)e.getSource();
                    int row = target.getSelectedRow();
                    int column = target.getSelectedColumn();
                    if(row >= 0 && row < tendersModel.data.size() && column == COUNT_BUTTON_COLUMN &&
                            tendersModel.data.elementAt(row).payType.isTillCounting())
                    {
                        showCountDlg();
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                // The status hint is shown while the mouse is over the table and cleared when it
                // leaves. The focus listener below does the same on focus changes.
                frParent.setStatusText(sTendersTableStatusMessage);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                frParent.resetStatus();
            }
        });
        tblTenders.addFocusListener(new FocusAdapter()
        {

            @Override
            public void focusGained(FocusEvent e)
            {
                    frParent.setStatusText(sTendersTableStatusMessage);
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                    frParent.resetStatus();
            }
        });

        tblInit();

        // Only row 0 has values: the total label, then expected, counted and variance totals in
        // the same column positions as the tender table.
        TotalsTableModel totalsTableModel = new TotalsTableModel(tblTenders.getModel())
        {
            public Object getValueAt(int row, int col)
            {
                if(row != 0)
                {
                    return "";
                }
                else
                {
                    switch (col)
                    {
                    case 0: return StoreParams.totalText;
                    case 1: return new PosDouble(tendersModel.getTotalExpected());
                    case 2: return new PosDouble(tendersModel.getTotalCounted());
                    case 3: return new PosDouble(tendersModel.getTotalVariance());
                    default: return "";
                    }
                }
            }
        };

        // The variance total turns red whenever it is not 0. Every other cell uses the default
        // colour.
        tblTotals = new TotalsTable(frParent, tblTenders, totalsTableModel)
        {
            @Override
            public Color getDisplayForegroundAt(Object value, int row, int col) 
            {
                if(row >= 0 && col >= 0)
                {
                    if(col == VARIANCE_COLUMN && tendersModel.getTotalVariance() != 0)
                    {
                        return Colours.RED;
                    }
                    else
                    {
                        return renderer.defaultColour;
                    }
                }
                else
                {
                    return renderer.defaultColour;
                }
            }
        };

        // Hides the expected and variance columns that tblInit had just sized as visible, so the
        // panel starts with variances hidden.
        updateSec(false);

        // Tab moves only between the tender table and, when bank bag numbers are prompted for, the
        // bag number field.
        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<>();
        v.add(tblTenders);
        if(FrTillBalance.promptForBankBagNumber)
        {
            v.add(tfBankBagNumber);
        }
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);

        // Grid rows: 0 the feedback label, 1 the tender table (the only row that grows
        // vertically), 2 the totals, 3 the float and change-float button, 4 cash to bank, 5 the
        // optional bag number.
        this.setLayout(gridBagLayout);
        
        add(lFeedBack, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(tblTenders.getScrollPane(), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        add(tblTotals.getScrollPane(), new GridBagConstraints(0, 2, 3, 1, 1.0, 0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
        add(lFloat, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));
        add(lBank, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        add(tfFloat, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        add(bChangeFloat, new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        add(tfBank, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        if (FrTillBalance.promptForBankBagNumber)
        {
            add(lBankBagNumber, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
            add(tfBankBagNumber, new GridBagConstraints(1, 5, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
        }
    }

    /**
     * Shows or hides the expected and variance columns and refreshes the rows. The flag is also
     * passed on to the count dialog.
     */
    void updateSec(boolean viewVariance)
    {
        bShowingVariances = viewVariance;
        setColumnSizes(bShowingVariances);
        tendersModel.fireTableDataChanged();
    }

    /**
     * The change-float button needs both edit mode and EODFixed off. The bag number field follows
     * edit mode only when bag numbers are prompted for.
     */
    public void setEditable(boolean pEditable)
    {
        bChangeFloat.setEnabled(pEditable && !SP.sParams.EODFixed);
        if (FrTillBalance.promptForBankBagNumber)
        {
            tfBankBagNumber.setEditable(pEditable);
        }
        bEditable = pEditable;
    }

    public boolean isEditable()
    {
        return bEditable;
    }

    public double getTotalCounted()
    {
        return tendersModel.getTotalCounted();
    }

    /**
     * Does nothing unless the frame reports a logged-in user and a row is selected. The dialog
     * writes its result into sbOkPressed. The row is repainted whatever the outcome, but only "1"
     * moves the selection to the next countable row and reruns setTot.
     */
    private void showCountDlg()
    {
        if (!frParent.isLoggedIn(true)) return;

        int nRow = tblTenders.getSelectedRow();

        if(nRow > -1)
        {
            TenDets td = tendersModel.data.elementAt(nRow);
            StringBuffer sbOkPressed = new StringBuffer("0");

            if(td.payType.isTillCounting())
            {
                DlgTillBalanceCount d = new DlgTillBalanceCount(frParent, "", true, "", td, bEditable, bShowingVariances, sbOkPressed);
                d.setVisible(true);
                tendersModel.fireTableRowsUpdated(nRow, nRow);

                if(sbOkPressed.toString().equals("1"))
                {
                    // Advancing first means repeated counts walk down the countable tenders in
                    // order. It stops on the last one, since the search does not wrap.
                    selectNextCountableTender(nRow);
                    
                    setTot();
                }
            }
            else
            {
                Object[] objs =
                {
                    td.payType.code
                }
                ;
                // Tenders not counted at the till get a message naming the pay type code instead
                // of the dialog.
                DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("count_not_needed"), objs), StoreParams.res.getString("Stop"), -1, 0);
            }
        }
    }

    /**
     * Rebuilds the rows from what was saved under the docket in trans. It returns true only when
     * every step succeeds. It returns false without logging when a saved pay type can no longer be
     * found, after showing an error message; other failures are logged.
     */
    protected boolean populate(Element trans)
    {
        boolean result = false;
        tfBankBagNumber.setText("");
        try
        {
            populateDenominations();

            tendersModel.data.clear();

            // Without a widx attribute the store number falls back to "000". The label joins "D",
            // the store number and the docket number, so store "012" with docket "345" gives
            // "D012345".
            String storeno = trans.getAttribute("widx") != null ? sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo() : "000";
            lFeedBack.setText(StoreParams.res.getString("Docket_") + " D" + storeno + trans.getAttribute("docket_number").getValue());

            if (FrTillBalance.promptForBankBagNumber)
            {
                // When bank bag numbers are prompted for, the number comes from the matching
                // active header; with no match the field stays empty after the reset above.
                SqlQuery sql = new SqlQuery(sParams.conn,
                        "SELECT BANK_BAG_NUM FROM RET_TRANH WHERE "+
                        "\"ACTIVE\" = 1 AND TR_TYPE = 564 AND DOCKET_NUMBER = ? AND WIDX = ?",
                        trans.getAttribute("docket_number").getValue(),
                        sParams.getStoreIdx());

                try
                {
                    if (sql.next())
                    {
                        tfBankBagNumber.setText(sql.getString(1));
                    }
                }
                finally
                {
                    if (sql != null) sql.close();
                }
            }

            // Each TILL_BALANCES row saved for the docket becomes one row, in the order the query
            // returns them.
            SqlQuery sql = new SqlQuery(sParams.conn, "SELECT TBIDX, TYPEIDX, FLOATAMT, BALANCE, VARIANCE FROM TILL_BALANCES WHERE DOCKET_NUMBER = " + PosUtils.StringToSqlString(trans.getAttribute("docket_number").getValue()));
            try
            {
                TenDets d = null;
                long nTbIdx = 0;

                PreparedStatement pscCount = sParams.conn.prepareStatement("SELECT \"VALUE\", \"COUNT\" FROM TENDER_BALANCES WHERE TBIDX = ?");
                try
                {
                    while(sql.next())
                    {
                        PayType p;
                        try
                        {
                            // A pay type id that no longer resolves aborts the whole rebuild. The
                            // rows added so far stay in data.
                            p = PayTypes.getPayType(sql.getLong(2));
                            d = new TenDets(p);
                        }
                        catch(Exception e)
                        {
                            DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("ten_dets_changed"), "\n"), StoreParams.res.getString("Error"), 0);
                            return false;
                        }
                        
                        nTbIdx = sql.getLong(1);

                        // Expected is rebuilt as the saved balance minus the saved variance. A
                        // balance of 480 with variance -20 gives an expected amount of 500.
                        d.nCounted = sql.getDouble(4);
                        d.nExpected = d.nCounted - sql.getDouble(5);

                        if(d.payType.isCash)
                        {
                            // Only the cash row restores the saved float into tfFloat.
                            tfFloat.setText(sql.getDouble(3));
                            for(int j = 0; j < vDenom.size(); j++)
                            {
                                d.data.add(vDenom.elementAt(j));
                            }

                            //PUT IN COUNT
                            pscCount.setLong(1, nTbIdx);

                            ResultSet rsCount = pscCount.executeQuery();
                            try
                            {
                                // Each saved value is matched to denominations by exact double
                                // equality. Saved values with no matching denomination are
                                // dropped, and denominations with no saved row keep count 0.
                                while(rsCount.next())
                                {
                                    for(int i = 0; i < d.data.size(); i++)
                                    {
                                        if(((Denomination)d.data.elementAt(i)).nValue == rsCount.getDouble(1))
                                        {
                                            ((Denomination)d.data.elementAt(i)).nCount = rsCount.getInt(2);
                                        }
                                    }
                                }
                            }
                            finally
                            {
                                if(rsCount != null) rsCount.close();
                            }
                        }
                        else
                        {
                            //SUB SECTION OTHER THAN CASH
                            pscCount.setLong(1, nTbIdx);

                            ResultSet rsCount = pscCount.executeQuery();
                            try
                            {
                                while(rsCount.next())
                                {
                                    // Each saved item becomes one PosDouble entry. The COUNT
                                    // column is not read, since these rows are always written with
                                    // COUNT 1.
                                    d.data.add(new PosDouble(rsCount.getDouble(1)));
                                }
                            }
                            finally
                            {
                                if(rsCount != null) rsCount.close();
                            }
                        }

                        tendersModel.data.add(d);
                    }
                }
                finally
                {
                    if (pscCount != null) pscCount.close();
                }
            }
            finally
            {
                if (sql != null) sql.close();
            }
            tendersModel.fireTableDataChanged();

            // setTot may still change the restored float, for example raise it to EODFloat when
            // the saved float was lower and the cash covers it. It always recomputes cash to bank
            // from the counted cash.
            setTot();

            result = true;
        }
        catch(Exception e)
        {
            PosUtils.logError(e);
        }

        return result;
    }

    /**
     * Clears vDenom and refills it from the currency's denomination list. An empty list leaves it
     * empty, so cash rows get no denomination objects. A failure is logged, and vDenom keeps
     * whatever was read before the failure.
     */
    private void populateDenominations()
    {
        //Get denominations
        try
        {
            vDenom.clear();
            
            String denoms = sParams.storeCurrency.getDenominations();
            
            if (denoms.length() > 0)
            {
                // The denomination string is placed directly in the IN list. Rows come back in
                // COALESCE(LINKIDX, 0) order, and that same value is the fourth constructor
                // argument. Every count starts at 0.
                SqlQuery sql = new SqlQuery(sParams.conn,"SELECT RCIDX, CODE, NAME, COALESCE(LINKIDX, 0) "+
                        "FROM REFCODE WHERE RGIDX = 371 AND \"ACTIVE\" = 1 "+
                        "AND RCIDX IN ("+denoms+") "+
                        "ORDER BY COALESCE(LINKIDX, 0)");
                try
                {
                    while(sql.next())
                    {
                        vDenom.add(new Denomination(sql.getLong(1), sql.getString(2), sql.getString(3), sql.getDouble(4), 0));
                    }
                }
                finally
                {
                    if (sql != null) sql.close();
                }
            }
        }
        catch(Exception e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * Does nothing when there is no cash row. After the dialog returns, its float is copied into
     * tfFloat, and cash to bank becomes counted cash minus that float. setTot is not called, so
     * its clamping to EODFloat is not applied here.
     */
    private void changeFloat()
    {
        TenDets tdCash = null;

        // Find the tender Cash
        for (int i = 0; i < tendersModel.data.size(); i++)
        {
            if(tendersModel.data.elementAt(i).payType.isCash)
            {
                tdCash = tendersModel.data.elementAt(i);
                break;
            }
        }
        
        if(tdCash != null)
        {
            DlgTillBalanceFloat d = new DlgTillBalanceFloat(frParent, tdCash, tfFloat.getDouble(), SP.getRS("Change_float_title"));
            d.setVisible(true);
            tfFloat.setText(d.getFloat());
            tfBank.setText(tdCash.nCounted - tfFloat.getDouble());
            d.dispose();
        }
    }

    /**
     * Selects the first countable tender after npCurrentRow and scrolls it into view. The search
     * runs forward only, so if no later row qualifies the selection stays where it was.
     */
    public void selectNextCountableTender(int npCurrentRow)
    {
        for (int i = npCurrentRow + 1; i < tendersModel.data.size(); i++)
        {
            if(tendersModel.data.elementAt(i).payType.isTillCounting())
            {
                tblTenders.setRowSelectionInterval(i, i);
                tblTenders.scrollRectToVisible(tblTenders.getCellRect(tblTenders.getSelectedRow(), 0, true));
                break;
            }
        }    
    }

    /**
     * Passes through the model's rounded variance total.
     */
    public double getTotalValiance()
    {
        return tendersModel.getTotalVariance();
    }

    /**
     * Passes through the model's rounded total counted for cheque pay types.
     */
    public double getTotalCountedCheque()
    {
        return tendersModel.getTotalCountedCheque();
    }
}
