package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import jpos.Promotions.PromotionUtils;

import org.jdom.Element;

/**
 * The table of product lines of the stock screens. Each row is a StyleLine, shown and edited through
 * StyleLine.getVal and setVal with the frame type as the line type (2 transfers out, 3 transfers in,
 * 5 stock take, 9 transfer requests, 1, 10 and 12 the sales screens).
 */
public class StyleTable extends PosTable {

	/** The rows of a StyleTable. */
	public class StyleTableModel extends AbstractTableModel {

		/**
		 * StyleLine rows, and on the sales screens the DiscLine and Note rows that follow each
		 * one.
		 */
		private Vector<Object> data = new Vector<>();
		private boolean allowEditingTransferOutCol = true;
		private boolean allowEditingReceivedCol = true;
		private String[] columnNames = null;
		/** The notes of the lines as saved, kept by the sales screen while it saves. */
		public Vector<Note> vDetailNotesSaved = null;

		public Vector<Object> getData() {
			return data;
		}

		public Object getItemAt(int row) {
			return data.elementAt(row);
		}

		public Object getRow(int row) {
			return data.elementAt(row);
		}

		public void setAllowEditingTransferOutCol(boolean allow) {
			allowEditingTransferOutCol = allow;
		}

		public void setAllowEditingReceivedCol(boolean allow) {
			allowEditingReceivedCol = allow;
		}

		/** Saves one line to the transaction being written. */
		public void db_insertLine(int row) throws SQLException {
			((StyleLine) data.elementAt(row)).db_insertline();
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		@Override
		public int getColumnCount() {
			return getColumnKeys().length;
		}

		@Override
		public String getColumnName(int col) {
			// A name set through setColumnName takes precedence over the localised column key.
			if (columnNames != null && columnNames[col] != null) {
				return columnNames[col];
			}
			return StoreParams.res.getString(getColumnKeys()[col]);
		}

		@Override
		public Object getValueAt(int row, int col) {
			Object item = data.elementAt(row);
			if (item instanceof StyleLine) {
				return ((StyleLine) item).getVal(col, lineType);
			}
			// A discount row shows only its net amount, and only in the Discount column.
			if (item instanceof DiscLine && getColumnKeys()[col].equals("Discount")) {
				return new PosDouble(((DiscLine) item).getNet());
			}
			// Any other row, such as a note, shows its text in column 1 only.
			return col == 1 ? item.toString() : null;
		}

		@Override
		public void fireTableChanged(javax.swing.event.TableModelEvent e) {
			// While beginUpdate holds, every event is dropped; endUpdate then fires one full data
			// change.
			if (!updating) {
				super.fireTableChanged(e);
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// the packed quantity of a customer order stays open where its other columns are restricted, and the outstanding
			// quantity of a floor-to-door refund, which the user lowers by what is refunded
			boolean refund = col == 4 && frParent instanceof FrSales && ((FrSales) frParent).isRefundFloorToDoorOrder();
			// Discount and note rows are never editable. On type 12 the packed and refund columns
			// pass even when the table is not editable.
			if (!(editable || lineType == 12 && (col == 6 || refund)) || !(data.elementAt(row) instanceof StyleLine)) {
				return false;
			}
			// These column numbers index the arrays of getColumnKeys for the same type, so
			// changing an array means changing these numbers too.
			switch (lineType) {
			case 2:
				return col == 5 && allowEditingTransferOutCol;
			case 3:
				return col == 6 && allowEditingReceivedCol;
			case 5:
				return col == 5;
			case 1:
				return col == 4 || (col == 7 && priceChangeAllowed) || (col == 8 && canEditTax);
			case 10:
				return col == 4 || (col == 5 && priceChangeAllowed);
			case 12:
				return col == 4 || col == 6 || col == 8 || (col == 9 && priceChangeAllowed) || (col == 10 && canEditTax);
			default:
				return col == 4;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			if (!(data.elementAt(row) instanceof StyleLine)) {
				return;
			}
			StyleLine line = (StyleLine) data.elementAt(row);
			PosTableModelEvent event = new PosTableModelEvent(this, row, col, value);
			// Any PosTableListener may veto the edit through the event before the line is changed.
			for (TableModelListener listener : getTableModelListeners()) {
				if (listener instanceof PosTableListener) {
					((PosTableListener) listener).tableValueChanging(event);
				}
			}
			if (!event.isAllow()) {
				return;
			}
			Object newValue = value;
			// For example, with 3 received before and 2 keyed in, the line stores 5.
			if (lineType == 3 && col == 6) {
				// the received column shows this receipt's quantity: the line holds it on top of what was received before
				newValue = String.valueOf(line.getQty(StyleLine.QTY_ORIG) + PosUtils.doubleValFormatted(String.valueOf(value)));
			}
			line.setVal(col, newValue, lineType);
			// setVal reports a refused value through its message, not an exception; the update
			// event fires either way.
			if (!line.getSetValErrorMessage().isEmpty()) {
				DlgMessage.showMessage(frParent, line.getSetValErrorMessage(), StoreParams.res.getString("Error"), 0);
			}
			// the event names the column, which the screens' listeners read; the row's other cells follow from it
			fireTableCellUpdated(row, col);
			StyleTable.this.repaint();
		}

		/**
		 * The order of each array fixes the column numbers used in isCellEditable, isQtyColumn and
		 * the show methods.
		 */
		private String[] getColumnKeys() {
			switch (lineType) {
			case 2:
				return new String[] { "Style", "Description", "Colour", "Size", "Required", "Qty" };
			case 3:
				return new String[] { "Style", "Description", "Colour", "Size", "Required", "Prev_Received", "Received" };
			case 5:
				return new String[] { "Barcode", "Style", "Description", "Colour", "Size", "Qty" };
			case 10:
				return new String[] { "Style", "Description", "Colour", "Size", "Qty", "Price", "Discount", "Net" };
			case 1:
				return new String[] { "Style", "Description", "Colour", "Size", "Qty", "Orig_Qty", "Returned", "Price",
						"Tax_Rate", "Tax", "Discount", "Net", "Deliver_To", "Cost" };
			case 12:
				return new String[] { "Style", "Description", "Colour", "Size", "Outstanding_Qty", "Orig_Qty", "Packed_Qty", "Taken",
						"PickUp", "Price", "Tax_Rate", "Tax", "Discount", "Net" };
			default:
				return new String[] { "Style", "Description", "Colour", "Size", "Qty" };
			}
		}
	}

	public StyleTableModel model;
	private PosFrame frParent;
	private StoreParams sParams;
	private int lineType;
	private boolean editable = true;
	private boolean allowInvalid = false;
	private boolean updating = false;
	private boolean priceChangeAllowed = false;
	private boolean canEditTax = false;
	private boolean populatingRecall = false;
	private double returnVoucherAmount = 0;

	/** A table of the lines of the frame's type; pmodel may be null for a new, empty model. */
	public StyleTable(PosFrame pfrParent, StyleTableModel pmodel) {
		super(pfrParent, null);
		frParent = pfrParent;
		sParams = pfrParent.sParams;
		// The frame type selects the columns, the editable cells and the StyleLine values each
		// cell shows.
		lineType = pfrParent.frameType;
		model = pmodel != null ? pmodel : new StyleTableModel();
		setModel(model);
		setSurrendersFocusOnKeystroke(true);
		for (int col = 0; col < model.getColumnCount(); col++) {
			boolean qtyCol = isQtyColumn(col);
			getColumnModel().getColumn(col).setHeaderRenderer(qtyCol ? headerRightRen : headerLeftRen);
			// The sales screens get no quantity format, because their columns from 4 onwards mix
			// quantities and amounts.
			renderer.setColumnFormat(col, qtyCol && !isSales() ? StoreParams.qtyFormat : null, qtyCol ? SwingConstants.RIGHT : SwingConstants.LEFT);
			getColumnModel().getColumn(col).setCellEditor(stringEd);
		}
		// Transfers out start with the request's Required column hidden.
		if (lineType == 2) {
			showTrOutReqCol(false);
		}
		getSelectionModel().addListSelectionListener(e -> RefreshImage());
	}

	/** The column of a column key of the table's type, or -1. */
	public int getKeyColumn(String key) {
		return Arrays.asList(model.getColumnKeys()).indexOf(key);
	}

	private boolean isQtyColumn(int col) {
		// Columns from Qty onwards are right-aligned; on stock take the leading Barcode column
		// moves this start to 5.
		return col >= (lineType == 5 ? 5 : 4);
	}

	/** The sales screens sell non-stocked products (vouchers, services) too, and show amounts as well as quantities. */
	private boolean isSales() {
		return lineType == 1 || lineType == 10 || lineType == 12;
	}

	public void addTableModelListener(TableModelListener listener) {
		model.addTableModelListener(listener);
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean peditable) {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		editable = peditable;
	}

	public void setAllowInvalid(boolean pallowInvalid) {
		allowInvalid = pallowInvalid;
	}

	/** Adds one unit of the product of a barcode, merged into its line. */
	public int addEAN(String barcode) {
		return addEAN(barcode, true, false);
	}

	/**
	 * Adds the product of a barcode; with pqtyInBarcode the barcode may end in ",qty" for that many units.
	 * @return the row of the line, or -1 for an unknown barcode when invalid lines are not allowed
	 */
	public int addEAN(String barcode, boolean consolidate, boolean pqtyInBarcode) {
		String code = barcode.trim();
		double qty = 1d;
		// With pqtyInBarcode, "12345,3" adds 3 units of 12345. A comma at position 0 is not read
		// as a quantity, and a non-numeric quantity throws NumberFormatException.
		int comma = code.indexOf(',');
		if (pqtyInBarcode && comma > 0) {
			qty = Double.parseDouble(code.substring(comma + 1).trim());
			code = code.substring(0, comma).trim();
		}
		StyleLine line = new StyleLine(code, isSales(), sParams);
		// With allowInvalid, an unknown barcode gets a line of its own, and later scans match it
		// by barcode.
		if (!line.isValid() && !allowInvalid) {
			return -1;
		}
		// A voucher always gets a new line, since each one may carry its own number.
		int row = consolidate && !isVoucher(line) ? findLine(line) : -1;
		if (row >= 0) {
			StyleLine existing = (StyleLine) model.data.elementAt(row);
			double before = existing.getQty();
			if (lineType == 2 || lineType == 3) {
				// as if keyed in the quantity column, so that the screen may refuse more than is required
				double shown = lineType == 3 ? before - existing.getQty(StyleLine.QTY_ORIG) : before;
				model.setValueAt(String.valueOf(shown + qty), row, lineType == 2 ? 5 : 6);
				// An unchanged quantity means a listener or setVal refused the edit; -2 tells the
				// caller that nothing was added.
				if (existing.getQty() == before) {
					return -2;
				}
			} else {
				// The other types add the units directly, with no listener veto.
				existing.setQty(before + qty);
				model.fireTableRowsUpdated(row, row);
			}
		} else {
			line.setQty(qty);
			row = addLine(line);
		}
		selectRow(row);
		return row;
	}

	/** Adds a quantity of a sku; with pconsolidate it goes on the sku's line if there is one. */
	public int addSku(long skuidx, double qty, boolean pallowNonStkd, boolean pconsolidate) {
		StyleLine line = new StyleLine(skuidx, qty, sParams);
		// A product with stock flag 0 (not stocked) is refused unless pallowNonStkd is set.
		if (!line.isValid() || (!pallowNonStkd && line.getStkFlag() == 0)) {
			return -1;
		}
		int row = pconsolidate ? findLine(line) : -1;
		if (row >= 0) {
			StyleLine existing = (StyleLine) model.data.elementAt(row);
			existing.setQty(existing.getQty() + qty);
			model.fireTableRowsUpdated(row, row);
			return row;
		}
		return addLine(line);
	}

	public int addStyleLine(StyleLine line) {
		return addLine(line);
	}

	private int addLine(StyleLine line) {
		model.data.add(line);
		int row = model.data.size() - 1;
		model.fireTableRowsInserted(row, row);
		return row;
	}

	/** The line of an order that was saved as the line vshidx, or null. */
	private StyleLine findOrderLine(long vshidx) {
		for (Object item : model.data) {
			// A vshidx of 0 or less never matches, so a style that names no saved line is added as
			// a new one.
			if (vshidx > 0 && item instanceof StyleLine && ((StyleLine) item).getPosVshidx() == vshidx) {
				return (StyleLine) item;
			}
		}
		return null;
	}

	/** The row of the line of the same sku (or, for unknown barcodes, of the same barcode), or -1. */
	private int findLine(StyleLine line) {
		for (int i = 0; i < model.data.size(); i++) {
			if (model.data.elementAt(i) instanceof StyleLine) {
				StyleLine other = (StyleLine) model.data.elementAt(i);
				// Known products match by sku and unknown barcodes match by barcode; a known line
				// never matches an unknown one.
				if (line.isValid() ? other.isValid() && other.getSkuidx() == line.getSkuidx()
						: !other.isValid() && line.getBarcode().equals(other.getBarcode())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Fills the table from a transaction. A saved transaction ("transaction") holds the quantities done and the
	 * required ones in descrip2; a document from head office (transfer, order, request) holds the quantities required.
	 */
	public boolean populate(Element root) {
		clear();
		boolean saved = root.getName().equals("transaction");
		// the lines of an order are what it holds already: its payments and pick-up write only what changes
		int trType = PosUtils.intVal(root.getAttributeValue("tr_type"));
		boolean custOrder = saved && TransTypes.isCustOrder(trType);
		// Laybys and special orders count as orders for the original quantity, but only customer
		// orders carry taken and packed quantities.
		boolean order = custOrder || saved && (TransTypes.isLayby(trType) || TransTypes.isSpecialOrder(trType));
		Vector<NoteType> noteTypes = new Vector<>();
		NoteType.readNoteTypes(noteTypes, NoteType.OBJ_RET_TRAND, 0, sParams);
		try {
			for (Object styles : root.getChildren("styles")) {
				for (Object child : ((Element) styles).getChildren()) {
					Element style = (Element) child;
					// A discount before any style element is skipped.
					if (style.getName().equals("discount") && !model.data.isEmpty()) {
						// a saved sale's discount of the line before it
						boolean loyalty = "true".equals(style.getAttributeValue("loyalty"));
						// A discount with neither loyalty nor promoidx counts as manual. isNew
						// false marks it as already saved.
						addDisc((StyleLine) model.data.lastElement(), PosUtils.longVal(style.getAttributeValue("reasonidx")),
								PosUtils.doubleValInternal(style.getTextTrim()), !loyalty && style.getAttribute("promoidx") == null, StyleLine.QTY_CURR, false,
								loyalty ? MultiLineDisc.MessageCode.LOYALTY : MultiLineDisc.MessageCode.NORMAL, StringUtils.nullToEmpty(style.getAttributeValue("descrip1")),
								PosUtils.longVal(style.getAttributeValue("promoidx")));
					}
					if (!style.getName().equals("style")) {
						continue;
					}
					double qty = PosUtils.doubleValInternal(style.getTextTrim());
					double taken = PosUtils.doubleValInternal(style.getAttributeValue("taken"));
					double packed = PosUtils.doubleValInternal(style.getAttributeValue("packed"));
					// a customer order's later visit adds what it changed (ordered, packed, taken) to the line that it names
					StyleLine changed = custOrder ? findOrderLine(PosUtils.longVal(style.getAttributeValue("orig_vshidx"))) : null;
					// For example, a line ordered 5 with 2 packed, named by a visit with quantity
					// 1 and packed 3, becomes 6 ordered and 5 packed.
					if (changed != null) {
						changed.setQty(changed.getQty() + qty);
						changed.setTakenQty(changed.getTakenQty() + taken);
						changed.setPackedQty(changed.getPackedQty() + packed);
						changed.initOrigQtys();
						continue;
					}
					// Without a skuidx, line_code is looked up as a barcode.
					StyleLine line = style.getAttribute("skuidx") != null
							? new StyleLine(style.getAttribute("skuidx").getLongValue(), qty, sParams)
							: new StyleLine(StringUtils.nullToEmpty(style.getAttributeValue("line_code")), true, sParams);
					if (saved) {
						line.setQty(qty);
						String required = style.getAttributeValue("descrip2");
						// descrip2 is taken as the required quantity only when it looks like a
						// number, such as "-2.5"; any other text gives 0.
						line.setReqQty(required != null && required.matches("-?[0-9.]+") ? PosUtils.doubleValInternal(required) : 0);
					} else {
						// A head office document: its quantity is what is required, and nothing
						// has been done yet.
						line.setReqQty(qty);
						line.setQty(0);
					}
					// Only orders remember the saved quantity as the original; other lines start
					// at 0.
					line.setOrigQty(order ? qty : 0);
					if (style.getAttribute("vshidx") != null) {
						line.setVshidx(style.getAttribute("vshidx").getLongValue());
					}
					if (custOrder) {
						line.setTakenQty(taken);
						line.setPackedQty(packed);
						line.initOrigQtys();
						// The saved line's id is what findOrderLine looks for when a later visit
						// names this line.
						line.setPosVshidx(line.getVshidx());
					}
					// Only a known product takes the saved price.
					if (line.isValid() && style.getAttribute("price") != null) {
						line.setPrice(PosUtils.doubleValInternal(style.getAttributeValue("price")));
					}
					for (Object note : style.getChildren("note")) {
						Note lineNote = Note.createNote((Element) note, noteTypes);
						if (lineNote != null) {
							lineNote.styleParent = line;
							line.getNotes().add(lineNote);
						}
					}
					// Added without an event; showSubRows fires one change once every line is in.
					model.data.add(line);
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
			clear();
			return false;
		}
		// Rebuilds the discount and note rows under their lines.
		showSubRows();
		selectFirstRow();
		return true;
	}

	public void clear() {
		if (isEditing()) {
			// Editing is cancelled rather than stopped, so the editor's value is not written into
			// a row that is about to go.
			getCellEditor().cancelCellEditing();
		}
		model.data.clear();
		model.fireTableDataChanged();
	}

	/** Removes a line; with prompt the user confirms it first, with refresh the table is redrawn. */
	public void delLine(int row, boolean prompt, boolean refresh) {
		if (row < 0 || row >= model.data.size()) {
			return;
		}
		if (prompt && DlgMessage.showMessage(frParent, StoreParams.res.getString("Delete_line"),
				StoreParams.res.getString("Delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		if (isEditing()) {
			getCellEditor().cancelCellEditing();
		}
		// A removed discount or note is also taken off its line's list, or showSubRows would bring
		// it back.
		Object item = model.data.remove(row);
		int last = row;
		if (item instanceof StyleLine) {
			// its discount and note rows go with it
			while (row < model.data.size() && !(model.data.elementAt(row) instanceof StyleLine)) {
				model.data.remove(row);
				last++;
			}
		} else if (item instanceof DiscLine) {
			((DiscLine) item).getStyleParent().removeDisc((DiscLine) item);
		} else if (item instanceof Note) {
			((Note) item).styleParent.getNotes().remove(item);
		}
		// Without refresh the caller must fire an event itself, as delLines(Vector, ...) does.
		if (refresh) {
			model.fireTableRowsDeleted(row, last);
		}
	}

	/** Removes the selected lines and returns them. */
	public Vector<Object> delLines() {
		Vector<Object> removed = new Vector<>();
		int[] rows = getSelectedRows();
		// Works from the last selected row back, so each deletion leaves the rows still to delete
		// in place; removed keeps the table order.
		for (int i = rows.length - 1; i >= 0; i--) {
			removed.add(0, model.data.elementAt(rows[i]));
			delLine(rows[i], false, true);
		}
		return removed;
	}

	public void delLines(Vector<Integer> rows, boolean prompt, boolean refresh) {
		// Works backwards so the earlier row numbers stay valid; with prompt, each row asks for
		// its own confirmation.
		for (int i = rows.size() - 1; i >= 0; i--) {
			delLine(rows.elementAt(i), prompt, false);
		}
		if (refresh) {
			model.fireTableDataChanged();
		}
	}

	public Object getItemAt(int row) {
		return model.getItemAt(row);
	}

	/** The product lines, without the discount and note rows that the sales screens show under them. */
	public Vector<StyleLine> getStyleLines() {
		Vector<StyleLine> lines = new Vector<>();
		for (Object item : model.data) {
			if (item instanceof StyleLine) {
				lines.add((StyleLine) item);
			}
		}
		return lines;
	}

	public String getBarcode(int row) {
		return model.data.elementAt(row) instanceof StyleLine ? ((StyleLine) model.data.elementAt(row)).getBarcode() : "";
	}

	/**
	 * Only product lines count; discount and note rows hold no quantity.
	 */
	private double sum(int qtyType, boolean invalidOnly) {
		double total = 0;
		for (Object item : model.data) {
			if (item instanceof StyleLine && (!invalidOnly || !((StyleLine) item).isValid())) {
				total += ((StyleLine) item).getQty(qtyType);
			}
		}
		return total;
	}

	public double getQty() {
		return sum(StyleLine.QTY_CURR, false);
	}

	public double getInvalidQty() {
		return sum(StyleLine.QTY_CURR, true);
	}

	public double getOrigQty() {
		return sum(StyleLine.QTY_ORIG, false);
	}

	public double getReqQty() {
		return sum(StyleLine.QTY_REQ, false);
	}

	public double getOrigQty(int row) {
		// The row must be a product line, or the cast fails.
		return ((StyleLine) model.data.elementAt(row)).getQty(StyleLine.QTY_ORIG);
	}

	public double getReqQty(int row) {
		return ((StyleLine) model.data.elementAt(row)).getQty(StyleLine.QTY_REQ);
	}

	public void setOrigQty(int row, double qty) {
		((StyleLine) model.data.elementAt(row)).setOrigQty(qty);
		model.fireTableRowsUpdated(row, row);
	}

	/**
	 * Every product line gets the same quantity.
	 */
	public void setOrigQtys(double qty) {
		for (Object item : model.data) {
			if (item instanceof StyleLine) {
				((StyleLine) item).setOrigQty(qty);
			}
		}
		model.fireTableDataChanged();
	}

	/** Writes the lines to the transaction just inserted: a receipt writes what this receipt adds to each line. */
	public void db_insertLines(int transType) throws SQLException {
		for (Object item : model.data) {
			if (item instanceof StyleLine) {
				StyleLine line = (StyleLine) item;
				// Restored in finally, so the table shows the full quantities again whether or not
				// the write succeeds.
				double qty = line.getQty(), packed = line.getPackedQty();
				// receipts, and the payments and pick-ups of an order, write what changed since the order was written
				boolean changeOnly = lineType == 3 || TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType)
						|| TransTypes.isCustOrder(transType);
				if (changeOnly) {
					line.setAdjustment();
				}
				// This is the quantity as it is written; a line with no change writes no
				// discounts.
				double written = line.getQty();
				try {
					line.db_insertline();
					// its discounts, on what the line writes
					if (written != 0) {
						for (DiscLine disc : line.getDiscLines()) {
							disc.db_insertline();
						}
					}
				} finally {
					line.setQty(qty);
					line.setPackedQty(packed);
				}
				// Notes are saved after the line, keyed by the line's vshidx.
				saveNotes(line);
			}
		}
	}

	/** Saves the line's new notes against the line just written, noting them in model.vDetailNotesSaved. */
	private void saveNotes(StyleLine line) throws SQLException {
		for (Note note : line.getNotes()) {
			// An nLogidx of 0 marks a note not saved yet; saved notes are not written again.
			if (note.nLogidx == 0) {
				note.noteType.setKeyIdx(line.getVshidx(), true);
				note.db_save();
				if (model.vDetailNotesSaved != null) {
					model.vDetailNotesSaved.add(note);
				}
			}
		}
	}

	/** Saves the lines counted in a stock take location (RET_STTH st_vshidx) in place of those saved before. */
	public void db_saveStkTake(long vhidx, long st_vshidx) throws SQLException {
		// Earlier counts of this location are deactivated, not deleted, before the current ones go
		// in. This method neither starts nor ends a transaction.
		try (PreparedStatement stmt = sParams.conn.prepareStatement("UPDATE RET_STTD SET \"ACTIVE\" = 0 WHERE VHIDX = ? AND ST_VSHIDX = ?")) {
			stmt.setLong(1, vhidx);
			stmt.setLong(2, st_vshidx);
			stmt.executeUpdate();
		}
		try (PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO RET_STTD(VSHIDX, VHIDX, ST_VSHIDX, \"ACTIVE\", SKUIDX, QTY, LINE_CODE, SEQUENCE_NUMBER) "
				+ "VALUES(?, ?, ?, 1, ?, ?, ?, ?)")) {
			for (int i = 0; i < model.data.size(); i++) {
				if (model.data.elementAt(i) instanceof StyleLine) {
					StyleLine line = (StyleLine) model.data.elementAt(i);
					long vshidx = sParams.nextVal("XRET_STTD");
					stmt.setLong(1, vshidx);
					stmt.setLong(2, vhidx);
					stmt.setLong(3, st_vshidx);
					if (line.isValid()) {
						stmt.setLong(4, line.getSkuidx());
					} else {
						// An unknown barcode is saved with a null SKUIDX and its barcode in
						// LINE_CODE.
						stmt.setNull(4, java.sql.Types.INTEGER);
					}
					stmt.setDouble(5, line.getQty());
					stmt.setString(6, line.getBarcode());
					// The sequence is the table row index.
					stmt.setInt(7, i);
					stmt.executeUpdate();
					// The line takes the id of the row just written.
					line.setVshidx(vshidx);
				}
			}
		}
	}

	/** Transfers in: shows or hides the column of this receipt's quantities. */
	public void showReceivedCols(boolean show) {
		showColumn(6, show);
	}

	/** Transfers in: shows or hides the column of the quantities received before. */
	public void showPrevReceivedCols(boolean show) {
		showColumn(5, show);
	}

	/** Transfers in: shows or hides the column of the quantities required. */
	public void showRequiredCols(boolean show) {
		showColumn(4, show);
	}

	/** Transfers out: shows or hides the column of the quantities that a transfer request asks for. */
	public void showTrOutReqCol(boolean show) {
		showColumn(4, show);
	}

	/**
	 * A hidden column keeps width 0 rather than being removed, so the column numbers stay valid.
	 */
	private void showColumn(int col, boolean show) {
		// A type with fewer columns ignores the call, such as column 6 on transfers out.
		if (col >= getColumnModel().getColumnCount()) {
			return;
		}
		TableColumn column = getColumnModel().getColumn(col);
		// The min width goes to 0 first, because setMaxWidth won't go below the min width.
		column.setMinWidth(0);
		column.setMaxWidth(show ? Integer.MAX_VALUE : 0);
		column.setPreferredWidth(show ? 80 : 0);
		// Set after the max, so a shown column can't be dragged narrower than 50.
		if (show) {
			column.setMinWidth(50);
		}
	}

	public void selectRow(int row) {
		if (row >= 0 && row < getRowCount()) {
			setRowSelectionInterval(row, row);
			scrollRectToVisible(getCellRect(row, 0, true));
		}
	}

	public void cellEdit(int row, int col) {
		editCellAt(row, col);
	}

	/** Shows the image of the selected line's style. */
	public void RefreshImage() {
		int row = getSelectedRow();
		if (row >= 0 && row < model.data.size() && model.data.elementAt(row) instanceof StyleLine) {
			StyleLine line = (StyleLine) model.data.elementAt(row);
			// The image key is the Style cell, which is column 1 on stock take because Barcode
			// comes first.
			frParent.ChangeImage(String.valueOf(line.getVal(lineType == 5 ? 1 : 0, lineType)), line.getSkuDescription());
		} else {
			frParent.ChangeImage(null, null);
		}
	}

	// The sales screens (line types 1, 10 and 12): each product line is followed by its discount and note rows.

	/** Holds back the table's events until endUpdate, for a batch of changes. */
	public void beginUpdate() {
		// Calls don't nest: one endUpdate ends any number of beginUpdate calls.
		updating = true;
	}

	/** Redraws the table after a batch of changes, keeping the rows selected during it. */
	public void endUpdate() {
		updating = false;
		if (frParent instanceof FrSales) {
			// Promotions are worked out once at the end of the batch, before the redraw.
			PromotionUtils.applyDiscounts(this, ((FrSales) frParent).generatePromoEngineExtraProperties(), frParent.getPromotionsEnabled());
		}
		// A full data change clears the selection, so the rows are selected again, skipping any
		// now past the end.
		int[] rows = getSelectedRows();
		model.fireTableDataChanged();
		for (int row : rows) {
			if (row < getRowCount()) {
				addRowSelectionInterval(row, row);
			}
		}
	}

	/** Shows and adds the notes of the selected line (the line above a selected discount or note row). */
	public void setNotes() {
		int row = getSelectedRow();
		if (row < 0) {
			return;
		}
		Object item = model.data.elementAt(row);
		StyleLine line = item instanceof DiscLine ? ((DiscLine) item).getStyleParent() : item instanceof Note ? ((Note) item).styleParent : (StyleLine) item;
		Vector<NoteType> types = new Vector<>();
		NoteType.readNoteTypes(types, NoteType.OBJ_RET_TRAND, 0, sParams);
		new DlgNotes(frParent, StoreParams.res.getString("Notes"), true, frParent.getUser(), line.getNotes(), types, !editable).setVisible(true);
		// Notes added in the dialog get their line, which delLine and saveNotes rely on.
		for (Note note : line.getNotes()) {
			note.styleParent = line;
		}
		showSubRows();
	}

	/** Puts each product line's discount and note rows back under it. */
	private void showSubRows() {
		// The rows are rebuilt from each line's own discount and note lists, so a sub row missing
		// from those lists disappears.
		Vector<StyleLine> lines = getStyleLines();
		model.data.clear();
		for (StyleLine line : lines) {
			model.data.add(line);
			model.data.addAll(line.getDiscLines());
			model.data.addAll(line.getNotes());
		}
		model.fireTableDataChanged();
	}

	public void setColumnName(int col, String name) {
		if (model.columnNames == null) {
			// Created on first use with null entries, which mean the localised name.
			model.columnNames = new String[model.getColumnCount()];
		}
		model.columnNames[col] = name;
		getColumnModel().getColumn(col).setHeaderValue(name);
		getTableHeader().repaint();
	}

	public void setPriceChangeAllowed(boolean allowed) {
		priceChangeAllowed = allowed;
	}

	public void setCanEditTax(boolean allowed) {
		canEditTax = allowed;
	}

	public void setPopulatingRecall(boolean recall) {
		populatingRecall = recall;
	}

	/** True while a held sale is being recalled. */
	public boolean isRecall() {
		return populatingRecall;
	}

	public void setReturnVoucherAmount(double amount) {
		returnVoucherAmount = amount;
	}

	public double getReturnVoucherAmount() {
		return returnVoucherAmount;
	}

	/** Adds a line of its own for the product of a barcode (vouchers are never merged); a credit note gift voucher
	 *  takes the next number of the store's credit note voucher range.
	 *  @return the row, -1 for an unknown barcode, -2 when the credit note voucher range gives no number */
	public int addEAN(String barcode, boolean pallowNonStkd, boolean pselect, boolean pcreditNote) {
		StyleLine line = new StyleLine(barcode, pallowNonStkd, sParams);
		if (!line.isValid()) {
			return -1;
		}
		if (pcreditNote) {
			// The number is taken before the line is added; -2 leaves the table unchanged.
			String gvNum = jpos.voucher.VoucherUtils.getNextVoucherNumber(jpos.voucher.VoucherUtils.getCreditNoteGiftVoucherType());
			if (StringUtils.isNullOrEmpty(gvNum)) {
				return -2;
			}
			line.setVoucher(gvNum, null, null, false, null);
		}
		int row = addLine(line);
		if (pselect) {
			selectRow(row);
		}
		return row;
	}

	/** Sets the reason of every line. */
	public void setReason(String rcidx) {
		for (StyleLine line : getStyleLines()) {
			// Each line's reason buffer is overwritten in place.
			line.reasonIdx.replace(0, line.reasonIdx.length(), rcidx);
		}
	}

	public double getQty(int row) {
		return model.data.elementAt(row) instanceof StyleLine ? ((StyleLine) model.data.elementAt(row)).getQty() : 0;
	}

	private double sumLines(java.util.function.ToDoubleFunction<StyleLine> value) {
		return getStyleLines().stream().mapToDouble(value).sum();
	}

	private boolean checkLines(java.util.function.Predicate<StyleLine> test) {
		return getStyleLines().stream().anyMatch(test);
	}

	/** What the customer owes: the lines' net amounts. */
	public double getDue() {
		// The nets are summed first and then rounded once to the store currency.
		return sParams.storeCurrency.round(sumLines(StyleLine::getNet));
	}

	/** What the customer owes for products that earn rewards: vouchers earn none. */
	public double getDueApplicableForRewardsAccrual() {
		return sParams.storeCurrency.round(sumLines(line -> isVoucher(line) ? 0 : line.getNet()));
	}

	public double getTax() {
		return sParams.storeCurrency.round(sumLines(StyleLine::getTax));
	}

	public double getDisc() {
		return sParams.storeCurrency.round(sumLines(StyleLine::getDisc));
	}

	public double getPickUpQty() {
		return sumLines(StyleLine::getPickUpQty);
	}

	public double getPackedQty() {
		return sumLines(StyleLine::getPackedQty);
	}

	public double getOutstandingQty() {
		return sumLines(StyleLine::getOutstandingQty);
	}

	public double getCustOrdPackedQty() {
		return sumLines(StyleLine::getOutstandingPackedQty);
	}

	public boolean isFullyPacked() {
		// True for an empty table.
		return !checkLines(line -> line.getPackedQty() < line.getQty());
	}

	public boolean hasNegQtys() {
		return checkLines(line -> line.getQty() < 0);
	}

	/** A sale with both products sold and products returned. */
	public boolean isExchange() {
		// Needs at least one negative and one positive line; zero-quantity lines count as neither.
		return hasNegQtys() && checkLines(line -> line.getQty() > 0);
	}

	/** The discount given by the discount reason rcidx (a loyalty programme, say). */
	public double getLoyaltyTotal(long rcidx) {
		double total = 0;
		for (StyleLine line : getStyleLines()) {
			for (DiscLine disc : line.getDiscLines()) {
				if (disc.getDiscParent().getRcidx() == rcidx) {
					total += disc.getNet();
				}
			}
		}
		return sParams.storeCurrency.round(total);
	}

	public Vector<jpos.rewards.Gift> getGifts() {
		Vector<jpos.rewards.Gift> gifts = new Vector<>();
		for (StyleLine line : getStyleLines()) {
			if (line.getGift() != null) {
				gifts.add(line.getGift());
			}
		}
		return gifts;
	}

	/** Whether a promotional voucher (coupon) discounts a line; a rewards gift's free line is no coupon. */
	public boolean isCouponUsed() {
		return checkLines(line -> line.getGift() == null && line.getDiscLines().stream().anyMatch(DiscLine::isPromVoucher));
	}

	/** A loyalty discount may go on only once. */
	public boolean canAddLoyaltyDisc(Reference loyaltyRef) {
		// loyaltyRef must not be null.
		return !checkLines(line -> line.getDiscLines().stream().anyMatch(disc -> disc.getDiscParent().getRcidx() == loyaltyRef.getIdx()));
	}

	/** Gives the line of a row a discount of discPer percent for the reason rcidx, shown under it named after the reason. */
	public boolean setDisc(long rcidx, double discPer, int row, boolean manual, boolean prompt, int qtyType, int seq,
			MultiLineDisc.MessageCode messageCode) {
		return setDisc(rcidx, discPer, row, manual, prompt, qtyType, seq, messageCode, 0, false, "");
	}

	/**
	 * Gives the line of a row a discount of discPer percent for the reason rcidx.
	 * @param manual a discount given by hand: it is worked out first, and a line takes only one
	 * @param prompt tell the user when the line already has a manual discount
	 * @param qtyType the line's quantity (StyleLine.QTY_*) the discount is worked out on, -1 for the current one
	 * @param seq the discount's number in a saved sale, 0 for a new discount
	 * @param promoidx the promotion that gives the discount, 0 for none; with attached, the line is tied to it (a saved line tied to one can't be changed)
	 * @param description the text of the discount row, empty for the reason's name
	 * @return false when the line can't take the discount
	 */
	public boolean setDisc(long rcidx, double discPer, int row, boolean manual, boolean prompt, int qtyType, int seq,
			MultiLineDisc.MessageCode messageCode, long promoidx, boolean attached, String description) {
		if (!(model.data.elementAt(row) instanceof StyleLine)) {
			return false;
		}
		StyleLine line = (StyleLine) model.data.elementAt(row);
		// A negative qtyType means the current quantity, and seq 0 marks the discount as new. The
		// message is the same whatever made the line refuse.
		if (!addDisc(line, rcidx, discPer, manual, qtyType < 0 ? StyleLine.QTY_CURR : qtyType, seq == 0, messageCode, description, promoidx)) {
			if (prompt) {
				DlgMessage.showMessage(frParent, StoreParams.res.getString("Line_has_manual_discount"), StoreParams.res.getString("Stop"), 0);
			}
			return false;
		}
		// The line is tied to the promotion only once the discount is accepted.
		if (attached) {
			line.setAttachedPromoIdx(promoidx);
		}
		showSubRows();
		return true;
	}

	private boolean addDisc(StyleLine line, long rcidx, double discPer, boolean manual, int qtyType, boolean isNew,
			MultiLineDisc.MessageCode messageCode, String description, long promoidx) {
		String text = StringUtils.isNullOrEmpty(description) ? new Reference(rcidx, true, sParams.conn).getName() : description;
		// discPer is a percentage: 15 is stored as 0.15.
		DiscLine disc = new DiscLine(new MultiLineDisc(rcidx, discPer / 100, manual, messageCode, text, promoidx), line);
		disc.setQtyType(qtyType);
		disc.setNew(isNew);
		return line.addDisc(disc);
	}

	/** Takes every discount off the lines (a reservation holds stock at full price). */
	public void removeDiscounts() {
		removeDiscs(disc -> true);
	}

	public void removeAllLoyalyDiscounts() {
		removeDiscs(DiscLine::isLoyalty);
	}

	public void removeDiscs(java.util.function.Predicate<DiscLine> test) {
		for (StyleLine line : getStyleLines()) {
			// Iterates over a copy so the removals don't disturb the loop.
			for (DiscLine disc : new Vector<>(line.getDiscLines())) {
				if (test.test(disc)) {
					line.removeDisc(disc);
				}
			}
		}
		showSubRows();
	}

	public void removeTax() {
		for (StyleLine line : getStyleLines()) {
			line.removeTax();
		}
		model.fireTableDataChanged();
	}

	/** Marks each line's quantity as taken from the shelf; false when a line is not a known product. */
	public boolean setStkAvailability() {
		for (StyleLine line : getStyleLines()) {
			if (!line.isValid()) {
				// Stops at the first unknown product; the lines before it are already marked.
				return false;
			}
			line.setQty(StyleLine.QTY_AVAIL, line.getQty());
		}
		return true;
	}

	/** The lines whose taxes are looked up: new lines and returns. */
	public Vector<StyleLine> getTaxLookupStyleLines() {
		Vector<StyleLine> lines = new Vector<>();
		for (StyleLine line : getStyleLines()) {
			if (line.requiresTaxLookup()) {
				lines.add(line);
			}
		}
		return lines;
	}

	public Vector<IActionDetailLogWriter> getRowsToLog() {
		return new Vector<>(getStyleLines());
	}

	/** Turns the line of a row into a return, served by the sales rep given (or the line's own).
	 *  @return false when the line cannot be returned */
	public boolean refund(int row, PosFrame frame, SalesRep salesRep) {
		if (!(model.data.elementAt(row) instanceof StyleLine)) {
			return false;
		}
		StyleLine line = (StyleLine) model.data.elementAt(row);
		if (line.getVshidx() > 0) {
			// a line of an earlier sale: what its returns took back already, and the return remembers the line
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT -SUM(QTY) FROM RET_TRAND WHERE ORIG_VSHIDX = ? AND \"ACTIVE\" = 1", line.getVshidx())) {
				line.setReturnedQuantity(sql.next() ? sql.getDouble(1) : 0);
			} catch (SQLException e) {
				PosUtils.logError(e);
			}
			line.setPosVshidx(line.getVshidx());
		}
		// For example, 5 sold with 3 returned before turns the line into -2.
		double returnable = line.getQty() - line.getReturnedQuantity();
		// Vouchers are never returned this way.
		if (returnable <= 0 || isVoucher(line)) {
			return false;
		}
		line.setQty(-returnable);
		line.setNew(true);
		if (salesRep != null) {
			line.setReturnOverrideSalesRep(salesRep);
		}
		model.fireTableRowsUpdated(row, row);
		return true;
	}

	/** A gift voucher line: a voucher product, or a line holding a voucher number. */
	private static boolean isVoucher(StyleLine line) {
		return jpos.voucher.VoucherUtils.isVoucher(line.getSkuidx()) || !StringUtils.isNullOrEmpty(line.getGvNum());
	}

	public boolean checkTableForGiftVouchers() {
		return checkLines(StyleTable::isVoucher);
	}

	/** Whether one of the rows is a gift voucher line. */
	public boolean checkTableForGiftVouchers(int[] rows) {
		for (int row : rows) {
			if (model.data.elementAt(row) instanceof StyleLine && isVoucher((StyleLine) model.data.elementAt(row))) {
				return true;
			}
		}
		return false;
	}

	/** Whether one of the rows is a return. */
	public boolean checkTableForReturns(int[] rows) {
		for (int row : rows) {
			if (getQty(row) < 0) {
				return true;
			}
		}
		return false;
	}

	/** 0 with no lines, 1 when all lines are special orders, 2 when none is, 3 when both kinds are there. */
	public int checkTableForSpecialOrder() {
		int result = 0;
		for (StyleLine line : getStyleLines()) {
			// For example, a special-order line and a stock line give 1 | 2 = 3.
			result |= (line.getGenPurchaseOrder() || line.getGenTransferOrder()) ? 1 : 2;
		}
		return result;
	}

	/** A special order may be changed only while none of its lines is saved. */
	public boolean canEditSpecialOrder() {
		// True with no lines.
		return !checkLines(line -> !line.isNew());
	}

	/** Tells the user of recalled products on the sale; true when there is one. */
	public boolean checkForRecalledProduct() {
		for (StyleLine line : getStyleLines()) {
			if (line.isRecallProd()) {
				DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("recalled_product"), line.getSkuCode()),
						StoreParams.res.getString("Stop"), 0);
				// Only the first recalled product is reported.
				return true;
			}
		}
		return false;
	}
}
