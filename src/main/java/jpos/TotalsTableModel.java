package jpos;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The model of a totals table: one row under a line table, with the line table's columns. The screens give the
 * totals in getValueAt; the model refreshes whenever the line table's model changes.
 */
public abstract class TotalsTableModel extends AbstractTableModel {

	private final TableModel master;

	public TotalsTableModel(TableModel master) {
		this.master = master;
		master.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// A HEADER_ROW event means the columns changed, so the totals table must rebuild
				// its columns. Any other event only recalculates the totals.
				if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					fireTableStructureChanged();
				} else {
					fireTableDataChanged();
				}
			}
		});
	}

	@Override
	public int getRowCount() {
		// Always one row, even when the line table has none.
		return 1;
	}

	@Override
	public int getColumnCount() {
		return master.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return master.getColumnName(column);
	}
}
