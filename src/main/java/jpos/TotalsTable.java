/*
 * Keeps a one-row table lined up under a master PosTable. The master's column-model events and
 * this table's own model changes all lead to matchColumns. That method copies the widths column by
 * column and sizes the scroll pane. The master's horizontal scroll bar drives this table's hidden
 * bar, so both scroll together.
 */
package jpos;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

/**
 * The totals row under a line table: it has no header, keeps its columns as wide as the line table's, scrolls
 * sideways with it and shows its cells in the line table's formats.
 */
public class TotalsTable extends PosTable {

	private final PosTable master;

	public TotalsTable(Window parent, PosTable master, TotalsTableModel model) {
		super(parent, model);
		this.master = master;
		setTableHeader(null);
		setFocusable(false);
		setRowSelectionAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The master's renderer settings are copied into this table's renderer, so cells are
		// formatted like the master's.
		master.renderer.copyContents(renderer);
		// Margin, add, remove and move events all re-match the widths; selection changes don't
		// affect the layout.
		master.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnMarginChanged(ChangeEvent e) {
				matchColumns();
			}

			public void columnAdded(TableColumnModelEvent e) {
				matchColumns();
			}

			public void columnRemoved(TableColumnModelEvent e) {
				matchColumns();
			}

			public void columnMoved(TableColumnModelEvent e) {
				matchColumns();
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
		master.getScrollPane().getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// This table's own scroll bars are never shown, so its horizontal position follows
				// the master only.
				getScrollPane().getHorizontalScrollBar().setValue(e.getValue());
			}
		});
		// Auto-resize is turned off so JTable doesn't redistribute the widths copied from the
		// master.
		setAutoResizeMode(AUTO_RESIZE_OFF);
		getScrollPane().setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		matchColumns();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// tableChanged can run inside the superclass constructor, before the final master field is
		// assigned.
		if (master != null) {
			matchColumns();
		}
	}

	private void matchColumns() {
		// Taking the smaller of the two column counts avoids an index error while the two models
		// briefly differ in size.
		int n = Math.min(getColumnCount(), master.getColumnCount());
		for (int i = 0; i < n; i++) {
			TableColumn column = getColumnModel().getColumn(i);
			TableColumn masterColumn = master.getColumnModel().getColumn(i);
			column.setMinWidth(masterColumn.getMinWidth());
			column.setMaxWidth(masterColumn.getMaxWidth());
			// Both the preferred width and the actual width are set, because with auto-resize off
			// the actual width is the one drawn.
			column.setPreferredWidth(masterColumn.getWidth());
			column.setWidth(masterColumn.getWidth());
		}
		// The height is row height × max(rows, 1) + 4, so a 20-pixel row gives 24 even with no
		// rows. The width follows the master's viewport.
		Dimension size = new Dimension(master.getPreferredScrollableViewportSize().width, getRowHeight() * Math.max(getRowCount(), 1) + 4);
		getScrollPane().setPreferredSize(size);
		getScrollPane().setMinimumSize(size);
	}
}
