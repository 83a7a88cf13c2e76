/*
 * Builds, when it is created, a one-column table of every member clocked on except the current
 * user, and keeps their MEMIDXs in the same order. OK clocks each listed member off, logs them off
 * the menu, and then closes the dialog. A query failure is logged and leaves the list empty, so OK
 * then only closes.
 */
package jpos;

import java.awt.Dimension;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import jpos.ui.DialogButton;

/**
 * Lists the other users clocked on at this store and clocks them all off.
 */
public class DlgClockAll extends PosDialog
{
    public JTable tblUsers;
    /**
     * Parallel to the table's rows: index i holds the member shown in row i.
     */
    private Vector<Long> memidxs = new Vector<>();
    private boolean fingerprint;

    public DlgClockAll(PosFrame frame, String title, boolean modal, boolean pfingerprint)
    {
        super(frame, title, modal);
        fingerprint = pfingerprint;
        DefaultTableModel model = new DefaultTableModel(new Object[] { StoreParams.res.getString("Clocked_In_users") }, 0)
        {
            @Override
            public boolean isCellEditable(int row, int col)
            {
                return false;
            }
        };
        // A null CLOCKEDON counts as not clocked on, and the current user is left out of the list.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT M.MEMIDX, P.FIRSTNAME, P.SURNAME FROM MEMBER M, PERSON P "
                + "WHERE COALESCE(M.CLOCKEDON, 0) > 0 AND M.MEMIDX = P.MEMIDX AND M.MEMIDX <> " + frame.getUser().getMemidx()))
        {
            while (sql.next())
            {
                memidxs.add(sql.getLong(1));
                model.addRow(new Object[] { User.formatDisplayName(sql.getString(2), sql.getString(3)) });
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        tblUsers = new JTable(model);
        DialogButton bOK = new DialogButton(StoreParams.res.getString("Clock_Off_All"));
        DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));
        bOK.addActionListener(e -> okDialog());
        bCancel.addActionListener(e -> cancelDialog());
        PosScrollPane scroll = new PosScrollPane(tblUsers);
        scroll.setPreferredSize(new Dimension(300, 250));
        layoutDialog(null, scroll, bOK, bCancel);
    }

    @Override
    public void okDialog()
    {
        for (long memidx : memidxs)
        {
            // Every listed member is clocked off, not only selected rows, and the fingerprint flag
            // chosen by the caller is passed to each.
            new User(memidx, sParams).clockOff("", fingerprint);
            frParent.menu.logoff(memidx);
        }
        dispose();
    }
}
