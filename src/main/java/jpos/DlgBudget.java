/*
 * Shows three labels: today's budget for the store, its sales so far, and sales minus budget.
 * populateBudget must be called before the dialog is shown. It fills the labels, packs the window
 * and places it. It returns false when there is no budget row, after showing a message, or when
 * the query fails, so the caller can skip showing the dialog. OK and cancel both only hide it.
 */
package jpos;

import java.awt.GridLayout;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.ui.LabelNormal;

/**
 * Shows today's budget of the store against its sales so far.
 */
public class DlgBudget extends PosDialog
{
    private LabelNormal lBudget = new LabelNormal();
    private LabelNormal lSales = new LabelNormal();
    private LabelNormal lVariance = new LabelNormal();

    public DlgBudget(PosFrame frame, String title, boolean modal)
    {
        super(frame, title, modal);
        JPanel paMain = new JPanel(new GridLayout(3, 1, 0, 6));
        paMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        paMain.add(lBudget);
        paMain.add(lSales);
        paMain.add(lVariance);
        getContentPane().add(paMain);
    }

    /**
     * Reads today's budget and sales.
     * @return false if the store has no budget for today
     */
    public boolean populateBudget()
    {
        // The subquery adds NET over every line of active, complete transactions of type 239 at
        // the budget's store on the budget's date. COALESCE gives 0 when there are none, so a day
        // with no sales still returns a row.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT B.AMOUNT, (SELECT COALESCE(SUM(D.NET), 0) FROM RET_TRANH H, RET_TRAND D "
                + "WHERE D.VHIDX = H.VHIDX AND H.\"ACTIVE\" = 1 AND H.COMPLETE = 1 AND H.TR_TYPE = 239 AND H.WIDX = B.WIDX AND H.SALE_DATE = B.BUDGET_DATE) "
                + "FROM STORE_BUDGET B WHERE B.WIDX = " + sParams.getStoreIdx() + " AND B.BUDGET_DATE = CURRENT_DATE"))
        {
            if (!sql.next())
            {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("No_budget"), getTitle(), -1, 1);
                return false;
            }
            DecimalFormat df = new DecimalFormat("#,##0.00");
            lBudget.setText(StoreParams.res.getString("Budget") + ": " + df.format(sql.getDouble(1)));
            lSales.setText(StoreParams.res.getString("Sales") + ": " + df.format(sql.getDouble(2)));
            // Variance is sales minus budget, so it is negative while sales are below budget:
            // 800.00 against a budget of 1,000.00 shows -200.00.
            lVariance.setText(StoreParams.res.getString("Variance") + ": " + df.format(sql.getDouble(2) - sql.getDouble(1)));
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
            return false;
        }
        pack();
        setLocationRelativeTo(frParent);
        return true;
    }

    @Override
    public void okDialog()
    {
        setVisible(false);
    }

    @Override
    public void cancelDialog()
    {
        setVisible(false);
    }
}
