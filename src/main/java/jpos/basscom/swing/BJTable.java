package jpos.basscom.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import jpos.basscom.swing.event.BTblSearchListener;
import jpos.basscom.swing.event.BTblValidateListener;
import jpos.basscom.utils.Utils;

/**
 * An editable grid of text cells whose columns are known by name. Its first column is a row header that the user
 * can't edit; columns of type CHECKBOX hold "true" or "false". When the user finishes editing a cell the validate
 * listeners hear of it; F12 in a cell (Shift+F12 for the shift search) calls the search listeners.
 */
public class BJTable extends JTable {

	/**
	 * Type codes for the types given to setUp.
	 */
	public static final int TEXT = 0;
	public static final int CHECKBOX = 4;

	/** The database's kind: Utils.ORACLE or Utils.FIREBIRD. */
	protected int DBType = Utils.FIREBIRD;
	private DefaultTableModel model = new DefaultTableModel() {
		@Override
		public boolean isCellEditable(int row, int col) {
			// Column 0, the row header, is never editable. editable comes from setUp.
			return editable && col > 0;
		}

		@Override
		public Class<?> getColumnClass(int col) {
			// colTypes is null until setUp runs, and all columns are plain objects until then.
			return colTypes != null && colTypes[col] == CHECKBOX ? Boolean.class : Object.class;
		}
	};
	private int[] colTypes;
	private boolean editable = true;
	private Vector<BTblValidateListener> validateListeners = new Vector<>();
	private Vector<BTblSearchListener> searchListeners = new Vector<>();
	/**
	 * This listener is shared by the table and each text editor, because while a cell is edited
	 * the keys go to the editor's field.
	 */
	private KeyAdapter searchKeys = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			// Column 0 is left out, like the row header that can't be edited.
			if (e.getKeyCode() == KeyEvent.VK_F12 && getSelectedRow() >= 0 && getSelectedColumn() > 0) {
				fireSearch(getSelectedRow(), getSelectedColumn(), e.isShiftDown());
				e.consume();
			}
		}
	};

	public BJTable() {
		setModel(model);
		// Typing starts an edit and gives the focus to the editor, so the editor's key listener
		// sees F12.
		setSurrendersFocusOnKeystroke(true);
		addKeyListener(searchKeys);
	}

	public BJTable(int dbType) {
		this();
		DBType = dbType;
	}

	/**
	 * Sets up the columns: their names (as getColumnName gives them), titles, alignments, widths and types.
	 */
	public void setUp(String[] names, String[] titles, int[] alignments, int[] widths, int[] types, int count,
			boolean sortable, boolean editable, boolean showGrid) {
		this.editable = editable;
		colTypes = types;
		// copyOf cuts the names to count, or pads them with nulls.
		model.setColumnIdentifiers(java.util.Arrays.copyOf(names, count));
		setAutoCreateRowSorter(sortable);
		setShowGrid(showGrid);
		for (int i = 0; i < count; i++) {
			// setColumnIdentifiers has just rebuilt the columns, so view column i is model column
			// i here.
			TableColumn column = getColumnModel().getColumn(i);
			column.setHeaderValue(titles[i]);
			column.setPreferredWidth(widths[i]);
			// CHECKBOX columns keep JTable's own Boolean renderer and editor.
			if (types[i] != CHECKBOX) {
				DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
				renderer.setHorizontalAlignment(alignments[i]);
				column.setCellRenderer(renderer);
				JTextField editor = new JTextField();
				editor.addKeyListener(searchKeys);
				column.setCellEditor(new DefaultCellEditor(editor));
			}
		}
	}

	public void addBTblValidateListener(BTblValidateListener listener) {
		validateListeners.add(listener);
	}

	public void addBTblSearchListener(BTblSearchListener listener) {
		searchListeners.add(listener);
	}

	private void fireSearch(int row, int col, boolean shift) {
		// The edit is ended first so the listeners read the typed value. The validate listeners
		// hear of it before the search ones.
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		for (BTblSearchListener listener : searchListeners) {
			if (shift) {
				listener.actionShiftSearch(row, col);
			} else {
				listener.actionSearch(row, col);
			}
		}
	}

	@Override
	public void editingStopped(ChangeEvent e) {
		// These are read before super, which ends the edit and clears them.
		int row = getEditingRow();
		int col = getEditingColumn();
		super.editingStopped(e);
		for (BTblValidateListener listener : validateListeners) {
			listener.actionValidate(row, col);
		}
	}

	public void addNewRow() {
		// A new row holds nulls, which getCellValueAt gives as "".
		model.addRow(new Object[model.getColumnCount()]);
	}

	public int getLastRow() {
		return getRowCount() - 1;
	}

	public void setRowHdrValueAt(String value, int row) {
		model.setValueAt(value, row, 0);
	}

	/**
	 * row and col are model indexes, so a user's sort does not change them.
	 */
	public String getCellValueAt(int row, int col) {
		Object value = model.getValueAt(row, col);
		return value == null ? "" : value.toString();
	}

	public String getCellValueAt(int row, String colName) {
		// An unknown name makes findColumn return -1, which getValueAt does not accept.
		return getCellValueAt(row, model.findColumn(colName));
	}

	public void setCellValueAt(String value, int row, int col) {
		// Needs setUp first. Boolean.valueOf is true only for "true" in any case; any other text,
		// or null, gives false.
		model.setValueAt(colTypes[col] == CHECKBOX ? (Object) Boolean.valueOf(value) : value, row, col);
	}

	public void setCellValueAt(String value, int row, String colName) {
		setCellValueAt(value, row, model.findColumn(colName));
	}

	/** Selects the cell and puts it into edit mode. */
	public void setCellFocus(int row, int col) {
		changeSelection(row, col, false, false);
		editCellAt(row, col);
		requestFocus();
	}

	/** Ends any edit and passes the focus on. */
	public void doLoseFocus() {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		transferFocus();
	}

	/**
	 * col is a view index. Pinning the minimum and the maximum stops the user dragging the column
	 * open.
	 */
	public void hideColumn(int col) {
		TableColumn column = getColumnModel().getColumn(col);
		column.setMinWidth(0);
		column.setMaxWidth(0);
		column.setPreferredWidth(0);
	}
}
