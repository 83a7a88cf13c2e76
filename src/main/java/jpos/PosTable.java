package jpos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Format;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import jpos.ui.Fonts;
import jpos.ui.TouchTextField;

/**
 * The screens' line table: tall rows in large text, columns shown in set formats and alignments, colours and fonts
 * that a screen may choose per cell (getDisplayForegroundAt, getDisplayFontAt), and cells holding a Link that open it
 * when clicked.
 */
public class PosTable extends JTable {

	public Renderer renderer = new Renderer();
	public TableCellRenderer headerLeftRen = createHeaderRenderer(SwingConstants.LEFT);
	public TableCellRenderer headerCenterRen = createHeaderRenderer(SwingConstants.CENTER);
	public TableCellRenderer headerRightRen = createHeaderRenderer(SwingConstants.RIGHT);
	public TouchTextField stringField = new TouchTextField(TouchTextField.FontSize.LARGE);
	public DefaultCellEditor stringEd = new DefaultCellEditor(stringField);
	public DefaultCellEditor currEd;
	private PosScrollPane scrollPane;

	public PosTable(Window parent, TableModel model) {
		super(model);
		// Right-aligned editor for currency columns.
		TouchTextField currField = new TouchTextField(TouchTextField.FontSize.LARGE);
		currField.setHorizontalAlignment(SwingConstants.RIGHT);
		currEd = new DefaultCellEditor(currField);
		// A single click starts editing, instead of the default double click.
		stringEd.setClickCountToStart(1);
		currEd.setClickCountToStart(1);
		setFont(Fonts.LargeText);
		// Rows are the large font's line height plus 10, so they are tall enough to touch.
		setRowHeight(getFontMetrics(getFont()).getHeight() + 10);
		getTableHeader().setFont(Fonts.BoldText);
		getTableHeader().setReorderingAllowed(false);
		setDefaultRenderer(Object.class, renderer);
		// Also set for Number, because JTable has its own default Number renderer, which would
		// otherwise be used for numeric columns.
		setDefaultRenderer(Number.class, renderer);
		// Typing on a selected cell starts editing and gives the focus to the editor.
		setSurrendersFocusOnKeystroke(true);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				int col = columnAtPoint(e.getPoint());
				// A click outside any row or column gives -1 and is ignored. Only a Link value is
				// opened.
				if (row >= 0 && col >= 0 && getValueAt(row, col) instanceof Link) {
					((Link) getValueAt(row, col)).open();
				}
			}
		});
	}

	private TableCellRenderer createHeaderRenderer(int alignment) {
		DefaultTableCellRenderer header = new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// Headers are drawn as never selected or focused, in the header font and with an
				// etched border.
				super.getTableCellRendererComponent(table, value, false, false, row, column);
				setFont(table.getTableHeader().getFont());
				setBorder(BorderFactory.createEtchedBorder());
				return this;
			}
		};
		header.setHorizontalAlignment(alignment);
		return header;
	}

	/** Selects the cell and starts editing it. */
	public void cellEdit(int row, int col) {
		changeSelection(row, col, false, false);
		// editCellAt fails on a cell that can't be edited; then only the selection moves.
		if (editCellAt(row, col) && getEditorComponent() != null) {
			getEditorComponent().requestFocusInWindow();
		}
	}

	/** Tab pressed in a cell's editor: ends the edit and moves to the next cell (Shift+Tab to the one before). */
	public void tabPressed(KeyEvent e) {
		if (isEditing()) {
			// Commits the edit first so the typed value isn't lost when the selection moves.
			getCellEditor().stopCellEditing();
		}
		int cells = getRowCount() * getColumnCount();
		if (cells == 0) {
			return;
		}
		// Cells are counted row by row and wrap at both ends. With 3 rows of 4 columns, Tab from
		// (2,3) goes to (0,0), and Shift+Tab from (0,0) goes to (2,3).
		int cell = Math.floorMod(getSelectedRow() * getColumnCount() + getSelectedColumn() + (e.isShiftDown() ? -1 : 1), cells);
		changeSelection(cell / getColumnCount(), cell % getColumnCount(), false, false);
		e.consume();
	}

	/** The table inside its own scroll pane, made on first call. */
	public PosScrollPane getScrollPane() {
		if (scrollPane == null) {
			// Made once and reused, so the table always sits in the same scroll pane.
			scrollPane = new PosScrollPane(this);
		}
		return scrollPane;
	}

	public void selectFirstRow() {
		if (getRowCount() > 0) {
			// Keeps the selected column if there is one, otherwise uses column 0.
			changeSelection(0, Math.max(getSelectedColumn(), 0), false, false);
		}
	}

	/** The colour of a cell's text; screens override it to mark cells. */
	public Color getDisplayForegroundAt(Object value, int row, int column) {
		return renderer.defaultColour;
	}

	/** The font of a cell; screens override it to mark cells. */
	public Font getDisplayFontAt(Object value, int row, int column) {
		return renderer.getFont();
	}

	/** Draws the cells in their column's format and alignment, in the colour and font that the table gives. */
	public class Renderer extends DefaultTableCellRenderer {

		public Color defaultColour = Color.BLACK;
		private Map<Integer, Format> formats = new HashMap<>();
		private Map<Integer, Integer> alignments = new HashMap<>();
		private boolean showSelectedCellBorder;
		private DefaultTableCellRenderer cell = new DefaultTableCellRenderer();

		public Renderer() {
			setFont(Fonts.LargeText);
		}

		public void setColumnFormat(int column, Format format, int alignment) {
			formats.put(column, format);
			alignments.put(column, alignment);
		}

		public void setShowSelectedCellBorder(boolean show) {
			showSelectedCellBorder = show;
		}

		/** Copies this renderer's column formats and alignments into another renderer. */
		public void copyContents(Renderer other) {
			// The copies are new maps, so later changes to one renderer don't reach the other.
			other.formats = new HashMap<>(formats);
			other.alignments = new HashMap<>(alignments);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Formats and alignments are keyed by model column, so they follow the data rather
			// than the view position.
			int modelColumn = table.convertColumnIndexToModel(column);
			Format format = formats.get(modelColumn);
			// Only numbers are formatted; other values, including null, are shown as they are.
			Object shown = format != null && value instanceof Number ? format.format(value) : value;
			// The focus border is drawn only after setShowSelectedCellBorder(true).
			cell.getTableCellRendererComponent(table, shown, isSelected, hasFocus && showSelectedCellBorder, row, column);
			// The same cell component is returned for every cell, so its alignment, font and
			// colour must be set on every call.
			cell.setHorizontalAlignment(alignments.getOrDefault(modelColumn, SwingConstants.LEFT));
			cell.setFont(getDisplayFontAt(value, row, column));
			// Selected cells keep the selection colour.
			if (!isSelected) {
				cell.setForeground(getDisplayForegroundAt(value, row, column));
			}
			return cell;
		}
	}
}
