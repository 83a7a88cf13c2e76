/*
 * Table over a ChangeTM in which only the amount column (1) is edited; the focus helpers select
 * and open that column's cell on the first row or on the row the model last edited.
 */
package jpos.pay;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/** The table of ChangeDlg: one row per tender that may give change. */
public class ChangeTbl extends JTable {
    public ChangeTM tblModel;

    public ChangeTbl(ChangeTM pModel) {
        super(pModel);
        tblModel = pModel;
        setRowHeight(30);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setSurrendersFocusOnKeystroke(true);
        PayUtils.setTableTabing(this);
    }

    public void setInitialFocus() {
        editRow(0);
    }

    public void setFocusLastEdited() {
        editRow(tblModel.lastEditedRow);
    }

    /**
     * With no such row, for example an empty table, nothing is edited but the table still asks for
     * focus.
     */
    private void editRow(int row) {
        if (row < getRowCount()) {
            changeSelection(row, 1, false, false);
            editCellAt(row, 1);
        }
        requestFocusInWindow();
    }
}
