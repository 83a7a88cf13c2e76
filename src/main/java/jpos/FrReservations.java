/*
 * Lists the store's open stock reservations and acts on the selected one. refresh rebuilds the
 * reservations vector and the table model together, row for row, so a selected table row indexes
 * straight into the vector. sell, cancel and reprint all get their reservation through
 * getSelected, and refresh runs again after a sale, after a cancel, on login and from the Refresh
 * button.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * The stock reservations of the store: each reserved product still held for a customer, which can be sold
 * (it moves to the sales screen), cancelled or have its dockets reprinted.
 */
public class FrReservations extends PosFrame
{
    /**
     * Same order and length as the table rows; getSelected relies on that, which holds because no
     * sorter is set on the table.
     */
    private Vector<SkuReservation> reservations = new Vector<>();
    private DefaultTableModel model;
    private JTable tblReservations;
    /**
     * The foot's buttons are added in an instance initializer of this anonymous PosFoot, labelled
     * by resource keys.
     */
    private PosFoot foot = new PosFoot()
    {
        {
            addButton("Sell", e -> sell());
            addButton("Cancel_Reservation", e -> cancel());
            addButton("Reprint", e -> reprint());
            addButton("Refresh", e -> refresh());
        }
    };

    public FrReservations(PosMenuController pmenu, StoreParams psParams)
    {
        super(pmenu, null, PosMenuController.RESERVATION, 11126L, psParams, StoreParams.res.getString("Stock_Reservations"));
        model = new DefaultTableModel(new Object[] { StoreParams.res.getString("Docket"), StoreParams.res.getString("Date"),
                StoreParams.res.getString("Person"), StoreParams.res.getString("Style"), StoreParams.res.getString("Description"),
                StoreParams.res.getString("Qty") }, 0)
        {
            @Override
            public boolean isCellEditable(int row, int col)
            {
                // Every cell is read-only, so the table serves only to choose a row.
                return false;
            }
        };
        tblReservations = new JTable(model);
        tblReservations.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        paBody = new javax.swing.JPanel(new BorderLayout());
        paBody.add(new PosScrollPane(tblReservations), BorderLayout.CENTER);
        contentPane.add(paBody, BorderLayout.CENTER);
        paFoot = foot;
        contentPane.add(paFoot, BorderLayout.SOUTH);
        refresh();
    }

    /** Reads the store's open reservations again. */
    public void refresh()
    {
        // Both are emptied first so repeated refreshes do not pile up rows.
        reservations.clear();
        model.setRowCount(0);
        // Lines of type-614 transactions in this store are summed per transaction number and SKU,
        // and only pairs with a positive total remain: lines of +2 and -2 sum to 0 and drop out,
        // +3 and -1 keep a row.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT H.TRANS_NUMBER, D.SKUIDX FROM RET_TRANH H, RET_TRAND D "
                + "WHERE H.VHIDX = D.VHIDX AND H.TR_TYPE = 614 AND H.\"ACTIVE\" = 1 AND H.WIDX = " + sParams.getStoreIdx()
                + " GROUP BY H.TRANS_NUMBER, D.SKUIDX HAVING SUM(D.QTY) > 0 ORDER BY H.TRANS_NUMBER"))
        {
            while (sql.next())
            {
                SkuReservation reservation = new SkuReservation(sql.getString(1), sql.getLong(2), sParams, false);
                // A reservation without a style line is skipped in both the vector and the table,
                // so the two stay aligned.
                if (reservation.getStyleLine() == null)
                {
                    continue;
                }
                reservations.add(reservation);
                model.addRow(new Object[] { reservation.getTransnum(), reservation.getDateFormatter().toString(),
                        User.formatDisplayName(reservation.getPerson().getAttributeValue("firstname"), reservation.getPerson().getAttributeValue("surname")),
                        reservation.getStyleLine().stylecode, reservation.getStyleLine().getSkuDescription(),
                        new PosDouble(reservation.getStyleLine().getQty()) });
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    private SkuReservation getSelected()
    {
        int row = tblReservations.getSelectedRow();
        // With no row selected, or no user logged in, each action does nothing.
        if (row < 0 || !isLoggedIn(true))
        {
            return null;
        }
        return reservations.elementAt(row);
    }

    // the reserved product moves to a sale on the sales screen
    private void sell()
    {
        SkuReservation reservation = getSelected();
        // The list is refreshed only when the menu reports that the reservation was taken into a
        // sale.
        if (reservation != null && menu.addReservation(this, reservation))
        {
            refresh();
        }
    }

    private void cancel()
    {
        SkuReservation reservation = getSelected();
        // Option type 0 is YES_NO_OPTION and message type 3 QUESTION_MESSAGE; only Yes returns 0,
        // so No, Escape and closing the box all return early.
        if (reservation == null || DlgMessage.showMessage(this, StoreParams.res.getString("Cancel_reservation_confirm"),
                StoreParams.res.getString("Cancel_Reservation"), 0, 3) != 0)
        {
            return;
        }
        try
        {
            // The reversal runs inside a database transaction, which is released and logged on an
            // SQL error.
            PosUtils.startTrans(sParams.conn);
            reservation.reverseReservation(getUser().getMemidx(), getUser().getPeridx(), null);
            PosUtils.endTrans(sParams.conn);
        }
        catch (SQLException e)
        {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
        }
        // Refreshes after a failure too, so the table shows what the database now holds.
        refresh();
    }

    private void reprint()
    {
        SkuReservation reservation = getSelected();
        if (reservation != null)
        {
            reservation.printDockets(this, true);
        }
    }

    @Override
    public void setFocus()
    {
        tblReservations.requestFocus();
    }

    @Override
    protected void updateSec(boolean[] secFlags)
    {
    }

    @Override
    protected void setTransType()
    {
        // The same transaction type the refresh query reads.
        transType = 614;
    }

    @Override
    public boolean completeTrans(boolean doWrite)
    {
        return true;
    }

    @Override
    public void delLines()
    {
    }

    @Override
    public boolean isVoid()
    {
        return true;
    }

    @Override
    public void setStatusText(String sText)
    {
        foot.statusBar.setText(sText);
    }

    @Override
    public void setStatusMsg(String sText)
    {
        foot.statusBar.setMessage(sText);
    }

    @Override
    public void resetStatus()
    {
        foot.statusBar.reset();
    }

    @Override
    public void printReceipt(boolean duplicate)
    {
        reprint();
    }

    @Override
    public boolean validateTrans()
    {
        return true;
    }

    @Override
    protected void setTransnum()
    {
    }

    @Override
    protected boolean keyPressed(KeyEvent e)
    {
        return false;
    }

    @Override
    public void notesSet()
    {
    }

    @Override
    public void refreshImage()
    {
    }

    @Override
    public void processLogin()
    {
        refresh();
    }
}
