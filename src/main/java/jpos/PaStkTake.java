/*
 * Provides the stock-take screen: a sortable table of count locations on top, the style lines
 * scanned into the selected location below, and a one-row totals table. Selecting a location
 * checks in the database that the transaction is neither voided nor completed and that no other
 * till has locked the location. It then saves the previously selected location, locks the new one
 * for this till and reloads its style lines. Barcodes are resolved through style, colour and size
 * searches down to a default barcode, which is added to the style table; style changes flow back
 * into the location row's count columns. The shared fields contextRow and populating tie these
 * steps together, and db_save always writes the location at contextRow.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

import jpos.basscom.utils.Utils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class PaStkTake extends JPanel
{
	//************************************************************************************
	protected class StkLocnTable extends PosTable
	{
		/**
		 * Typed handle to the same model given to the superclass, so the model's own methods can
		 * be called directly; callers pass view rows and the table converts them, because the auto
		 * row sorter can reorder rows.
		 */
		StkLocnModel	model;
		int				lastSelectedModelRow		= -1;							// stores the model row last selected, and the ST_VSHIDX of that row
		long			lastSelectedVshidx			= -1;

		/**
		 * Cell editor for the sales rep column, filled once in the constructor; the model's
		 * insertLine methods also search its items to reuse the User whose member index matches.
		 */
		JComboBox<User>	sRep						= new JComboBox<User>()
													{
																// A Tab press inside the open combo is passed on to
																// tabPressed after normal key handling, so Tab can
																// still leave the editor.
																public void processKeyEvent(KeyEvent e)
																{
																	super.processKeyEvent(e);
																	if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_TAB)
																		tabPressed(e);
																}
													};

		/**
		 * Alt+D anywhere in the location table jumps to the style lines; super runs first so the
		 * table's own key handling is kept.
		 */
		public void processKeyEvent(KeyEvent e)
		{
			super.processKeyEvent(e);
			if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_D && e.isAltDown())
			{
				gotoStyles();
			}
		}

		/**
		 * Wires the editors, renderers, widths and the selection listener that drives location
		 * loading and locking.
		 */
		private StkLocnTable(PosFrame pfrParent, StkLocnModel pmodel)
		{
			super(pfrParent, pmodel);
			// The shared string editor gets the same Alt+D shortcut, so it also works while a cell
			// is being edited.
			stringField.addKeyListener(new KeyAdapter()
			{
											public void keyPressed(KeyEvent e)
											{
												if (e.getKeyCode() == KeyEvent.VK_D && e.isAltDown())
												{
													gotoStyles();
												}
												// limits the max length of inputted characters
												Document stringFieldDoc = stringField.getDocument();
												// Columns 1 and 7 are LOCATION and NOTES, limited to
												// 50 and 250 characters. A new filter is set on
												// every key press, so the limit follows whichever of
												// those columns is being edited.
												if (getSelectedColumn() == 1 || getSelectedColumn() == 7)
												{
													int maxLength;
													if (getSelectedColumn() == 1)
														maxLength = 50;
													else
														maxLength = 250;
													if (stringFieldDoc instanceof AbstractDocument)
													{
														AbstractDocument doc = (AbstractDocument) stringFieldDoc;
														doc.setDocumentFilter(new DocumentSizeFilter(maxLength));

													}
												}
											}

			});
			model = pmodel;
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// Sorting changes the order of view rows, so every table method here converts between
			// view and model rows.
			setAutoCreateRowSorter(true);
			// Any open edit is committed before the rows move, and the selected row is scrolled
			// back into view later, once the sorter has laid the rows out again.
			getRowSorter().addRowSorterListener(new RowSorterListener()
			{

				@Override
				public void sorterChanged(RowSorterEvent e)
				{
					stopEditing();
					SwingUtilities.invokeLater(new Runnable()
					{
								public void run()
								{
									tblLocns.scrollRectToVisible(tblLocns.getCellRect(getSelectedRow(), 1, true));
								}
					});

				}
			});

			try
			{
				// Only active members joined to a person row are offered. On a SQL error the error
				// is logged and the combo keeps whatever users were read before the failure.
				SqlQuery sql = new SqlQuery(sParams.conn, "SELECT M.MEMIDX, P.PERIDX, M.MEMNAME, P.FIRSTNAME, P.SURNAME FROM MEMBER M, PERSON P WHERE M.MEMIDX = P.MEMIDX AND M.\"ACTIVE\" = 1");
				try
				{
					while (sql.next())
					{
						sRep.addItem(new User(sql.getLong(1), sql.getLong(2), sql.getString(3), sql.getString(4), sql.getString(5), null, sParams));
					}
				}
				finally
				{
					if (sql != null)
						sql.close();
				}
			}
			catch (SQLException e)
			{
				PosUtils.logError(e);
			}
			// Only LOCATION, SREP and NOTES are editable in the model; DUMMY gets the string
			// editor as well, but isCellEditable never allows it.
			columnModel.getColumn(StkLocnModel.SREP).setCellEditor(new DefaultCellEditor(sRep));
			columnModel.getColumn(StkLocnModel.DUMMY).setCellEditor(stringEd);
			columnModel.getColumn(StkLocnModel.LOCATION).setCellEditor(stringEd);
			columnModel.getColumn(StkLocnModel.NOTES).setCellEditor(stringEd);

			// Numeric and date headers are centred to match their centred cell values; all other
			// headers are left aligned.
			for (int i = 0; i < columnModel.getColumnCount(); i++)
			{
				if (i == StkLocnModel.QTY || i == StkLocnModel.INVALIDQTY || i == StkLocnModel.DATE)
					columnModel.getColumn(i).setHeaderRenderer(headerCenterRen);
				else
					columnModel.getColumn(i).setHeaderRenderer(headerLeftRen);
			}

			renderer.setColumnFormat(StkLocnModel.DATE, null, SwingConstants.CENTER);
			renderer.setColumnFormat(StkLocnModel.QTY, StoreParams.qtyFormat, SwingConstants.CENTER);
			renderer.setColumnFormat(StkLocnModel.INVALIDQTY, StoreParams.qtyFormat, SwingConstants.CENTER);

			// DUMMY is pinned to 10 pixels wide; it is a narrow blank column that always shows an
			// empty string.
			columnModel.getColumn(StkLocnModel.DUMMY).setMinWidth(10);
			columnModel.getColumn(StkLocnModel.DUMMY).setMaxWidth(10);
			columnModel.getColumn(StkLocnModel.LOCATION).setMinWidth(80);
			columnModel.getColumn(StkLocnModel.TILL_NUMBER).setMinWidth(80);
			columnModel.getColumn(StkLocnModel.DATE).setMinWidth(105);
			columnModel.getColumn(StkLocnModel.SREP).setMinWidth(80);
			columnModel.getColumn(StkLocnModel.QTY).setMinWidth(60);
			columnModel.getColumn(StkLocnModel.INVALIDQTY).setMinWidth(60);
			columnModel.getColumn(StkLocnModel.NOTES).setMinWidth(150);
			columnModel.getColumn(StkLocnModel.NOTES).setPreferredWidth(300);

			// Runs each time the selected location changes. It validates the transaction and
			// location in the database, then either reverts the selection or saves the old
			// location and loads the new one.
			getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{

				public void valueChanged(ListSelectionEvent e)
				{
					// Adjusting events are skipped. The (model row, vshidx) pair identifies the
					// selected record, so the same view row pointing at another record after a
					// sort, or a row whose vshidx was just assigned by a save, counts as a new
					// selection.
					if (!e.getValueIsAdjusting())
					{
						// a locn has been selected
						if (getSelectedRow() < 0)
						{
							// With nothing selected both markers go to -1 and the rest still runs,
							// so an empty selection clears the style lines.
							lastSelectedModelRow = -1;
							lastSelectedVshidx = -1;
						}
						else if (!(lastSelectedModelRow == convertRowIndexToModel(getSelectedRow())
								&& lastSelectedVshidx == getLocnDataIdx(getSelectedRow())))
						{
							lastSelectedModelRow = convertRowIndexToModel(getSelectedRow());
							lastSelectedVshidx = getLocnDataIdx(getSelectedRow());
						}
						else
							return; // the selection hasn't actually changed

						// The frame shows the wait cursor during the queries; the old cursor is
						// restored at the end whatever branch is taken.
						Cursor curs = frParent.getCursor();
						frParent.setCursor(StoreParams.waitCursor);
						// The event's first and last indices span the old and new rows, and the
						// end that is not the new selection is the previous row. Example: moving
						// from view row 2 to row 5 gives first 2 and last 5 with 5 selected, so
						// contextRow becomes 2. When both ends equal the selection there is no
						// previous row, and contextRow becomes -1.
						contextRow = e.getFirstIndex() == getSelectedRow() ? e.getLastIndex() : e.getFirstIndex();
						// contextRow is set to the row that was last selected
						if (contextRow == getSelectedRow())
							contextRow = -1;
						try
						{
							// Reads the transaction's ACTIVE and COMPLETE flags and the location's
							// NOTES3, which holds the till that locked the location. An unsaved
							// row has vshidx -1, finds no record and goes on to the last branch.
							SqlQuery sql = new SqlQuery(sParams.conn, "SELECT H.\"ACTIVE\", H.COMPLETE, RH.NOTES3 FROM RET_STTH RH, RET_TRANH H WHERE RH.VHIDX = H.VHIDX AND RH.VSHIDX = " + getLocnDataIdx(getSelectedRow()));
							try
							{
								// foundLocn guards the three checks, because a missing header row
								// must not be read.
								boolean foundLocn = sql.next();
								if (foundLocn && sql.getInt(1) == 0)
								{
									// voided stock take
									DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("voided_stktake"), new Object[]
									{ "\n" }), StoreParams.res.getString("Stop"), 0);
									// A voided stock take ends the session, so nothing further is
									// loaded.
									frParent.paHead.logoff(true);
								}
								else if (foundLocn && sql.getInt(2) > 0 && !((FrStkTake) frParent).oldTrans)
								{
									// completed stock take
									DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("completed_stktake"), new Object[]
									{ "\n" }), StoreParams.res.getString("Stop"), 0);
									// A completed stock take ends the session too, unless the
									// frame is showing an old transaction.
									frParent.paHead.logoff(true);
								}
								else if (foundLocn && sql.getString(3) != null && !sql.getString(3).equals(sParams.tillnum))
								{
									// location locked by another till
									DlgMessage.showMessage(frParent,
											MessageFormat
													.format(StoreParams.res.getString("Till_Number_locn_locked"), new Object[]
													{ sql.getString(3), "\n", "\n", "\n" }),
											StoreParams.res.getString("Stop"), 2);
									// The markers are set to the previous row before it is
									// reselected, so the listener call that reselection fires sees
									// no change and returns at once. Without a valid previous row
									// the selection is simply cleared.
									if (contextRow >= 0 && contextRow < getRowCount())
									{
										lastSelectedModelRow = convertRowIndexToModel(contextRow);
										lastSelectedVshidx = getLocnDataIdx(contextRow);
										setRowSelectionInterval(contextRow, contextRow);
									}
									else
										clearSelection();
								}
								else
								{
									((FrStkTake) frParent).removeLocks();
									// After the frame drops this till's other locks, NOTES3 is set
									// to this till's number, which the check above reads to lock
									// out other tills.
									Statement stmt = sParams.getStmt();
									try
									{
										stmt.executeUpdate("UPDATE RET_STTH SET NOTES3 = " + PosUtils.StringToSqlString(sParams.tillnum) + " WHERE VSHIDX = " + getLocnDataIdx(getSelectedRow()));
									}
									finally
									{
										if (stmt != null)
											stmt.close();
									}

									// populating stops updateTots from writing style totals into a
									// location row while the previous location is saved and the
									// style table is cleared and refilled. save() runs while
									// contextRow still holds the previous row, so that row's
									// styles are stored under it.
									populating = true;
									if (contextRow >= 0 && contextRow < getRowCount())
										((FrStkTake) frParent).save();

									// Clearing fires style table changes; populating keeps those
									// from zeroing the counts of the new row.
									tblStyles.clear();
									if (getSelectedRow() > -1)
										popStyles(frParent.vhidx, getLocnDataIdx(getSelectedRow()));
									populating = false;
									// With the new location's styles loaded, their totals are
									// copied into its count columns.
									updateTots();
								}
							}
							finally
							{
								if (sql != null)
									sql.close();
							}
						}
						catch (SQLException ex)
						{
							PosUtils.logError(ex);
						}
						// From here on, saves and barcode scans go to the newly selected location.
						contextRow = getSelectedRow();
						frParent.setCursor(curs);

					}
				}
			});
		}

		/**
		 * A location with any invalid quantity above zero shows that cell in red; every other
		 * cell, and any negative view row, uses the default colour.
		 */
		public Color getDisplayForegroundAt(Object value, int viewRow, int column)
		{
			if (viewRow >= 0)
			{
				if (column == StkLocnModel.INVALIDQTY)
					if (PosUtils.doubleValFormatted(value.toString()) > 0)
						return Colours.RED;
				return renderer.defaultColour;
			}
			else
				return renderer.defaultColour;
		}

		/**
		 * Both insertLine forms append to the model and return the new row's view index, which
		 * depends on the current sort.
		 */
		private int insertLine()
		{
			return convertRowIndexToView(model.insertLine());
		}

		private int insertLine(String plocn, String tillNum, long pmemidx, PosDateFormatter pdateFormatter, double qty, double invalidQty, String pnotes, long pvshidx)
		{
			return convertRowIndexToView(model.insertLine(plocn, tillNum, pmemidx, pdateFormatter, qty, invalidQty, pnotes, pvshidx));
		}

		/**
		 * Takes a view row and converts it before the model deletes the record.
		 */
		private void db_delLocn(int viewRow, long vhidx) throws SQLException
		{
			model.db_delete(convertRowIndexToModel(viewRow), vhidx);
		}

		/**
		 * Returns the vshidx of the row, or -1 when the view row is out of range; -1 is also the
		 * value of an unsaved row.
		 */
		private long getLocnDataIdx(int viewRow)
		{
			if (viewRow >= 0 && viewRow < this.getRowCount())
			{
				return model.getLocnDataIdx(convertRowIndexToModel(viewRow));
			}
			return -1;
		}

		/**
		 * Saves the location at the view row and returns its vshidx, which is newly assigned when
		 * the row had not been stored yet.
		 */
		private long db_save(long vhidx, double stylecnt, int viewRow) throws SQLException
		{
			return model.db_save(vhidx, stylecnt, convertRowIndexToModel(viewRow));
		}

		/**
		 * The markers are reset as well, so the first selection after a repopulate is never taken
		 * as unchanged.
		 */
		protected void clear()
		{
			model.clear();
			lastSelectedModelRow = -1;
			lastSelectedVshidx = -1;
		}

		public void setEditable(boolean ed)
		{
			model.setEditable(ed);
		}
	}

	//*************************************************************************************

	public class StkLocnModel extends AbstractTableModel
	{
		/**
		 * Column indices. ST_VSHIDX is 8, while getColumnCount returns 8 (columns 0 to 7), so that
		 * value is readable through getValueAt but never shown.
		 */
		static final int			DUMMY		= 0;
		static final int			LOCATION	= 1;
		static final int			TILL_NUMBER	= 2;
		static final int			DATE		= 3;
		static final int			SREP		= 4;
		static final int			QTY			= 5;
		static final int			INVALIDQTY	= 6;
		static final int			NOTES		= 7;
		static final int			ST_VSHIDX	= 8;
		/**
		 * One Location per row, in the order rows were inserted; populate adds them in
		 * SEQUENCE_NUMBER order.
		 */
		Vector<Location>			data		= new Vector<Location>();
		String[]					colnames	=
		{
														"",
														StoreParams.res
																.getString("Location"),
														StoreParams.res
																.getString("Till_Number"),
														StoreParams.res
																.getString("Date_Time"),
														StoreParams.res
																.getString("Sales_Rep"),
														StoreParams.res
																.getString("Count"),
														StoreParams.res
																.getString("Invalid"),
														StoreParams.res
																.getString("Notes") };

		/**
		 * Set through setEditable; when false, no cell can be edited whatever the login state.
		 */
		boolean						editable	= true;

		public int getRowCount()
		{
			return data.size();
		}

		public int getColumnCount()
		{
			return colnames.length;
		}

		/**
		 * Quantities are wrapped in a new PosDouble on each call, to match getColumnClass.
		 */
		public Object getValueAt(int modelRow, int col)
		{
			Location line = data.elementAt(modelRow);

			switch (col)
			{
			case DUMMY:
				return "";
			case LOCATION:
				return line.location;
			case TILL_NUMBER:
				return line.tillNumber;
			case DATE:
				return line.dateFormatter;
			case SREP:
				return line.salesRep;
			case QTY:
				return new PosDouble(line.qty);
			case INVALIDQTY:
				return new PosDouble(line.invalidQty);
			case NOTES:
				return line.notes;
			// Returned as a string, since column 8 is outside the displayed range.
			case ST_VSHIDX:
				return String.valueOf(line.st_vshidx);
			}
			return "";
		}

		/**
		 * Writes only LOCATION, SREP, QTY, INVALIDQTY and NOTES. Values must already have the
		 * column's type, since they are cast directly. A real change enables Save; an equal value
		 * leaves the button alone.
		 */
		public void setValueAt(Object val, int modelRow, int col)
		{
			// Out-of-range rows are ignored with no event; for any row in range an update event
			// fires even when nothing changed.
			if (data.size() > modelRow && modelRow >= 0)
			{
				Location line = data.elementAt(modelRow);

				switch (col)
				{
				case LOCATION:
					if (!line.location.equals((String) val))
					{
						setButtons(true);
						line.location = (String) val;
					}
					break;
				case SREP:
					if (!line.salesRep.equals((User) val))
					{
						setButtons(true);
						line.salesRep = (User) val;
					}
					break;
				case QTY:
					if (line.qty != ((PosDouble) val).doubleValue())
					{
						line.qty = ((PosDouble) val).doubleValue();
						setButtons(true);
					}
					break;
				case INVALIDQTY:
					if (line.invalidQty != ((PosDouble) val).doubleValue())
					{
						line.invalidQty = ((PosDouble) val).doubleValue();
						setButtons(true);
					}
					break;
				case NOTES:
					if (!line.notes.equals((String) val))
					{
						setButtons(true);
						line.notes = (String) val;
					}
					break;
				}
				this.fireTableCellUpdated(modelRow, col);
			}
		}

		/**
		 * Column classes select the date, user and quantity renderers and editors; every other
		 * column is a String.
		 */
		@SuppressWarnings("rawtypes")
		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
			case DATE:
				return PosDateFormatter.class;
			case SREP:
				return User.class;
			case QTY:
				return PosDouble.class;
			case INVALIDQTY:
				return PosDouble.class;
			}
			return String.class;
		}

		public String getColumnName(int col)
		{
			return colnames[col];
		}

		/**
		 * Counts are never typed in: QTY and INVALIDQTY change only through updateTots.
		 */
		public boolean isCellEditable(int modelRow, int col)
		{
			return editable && frParent.isLoggedIn(false) && (col == LOCATION || col == SREP || col == NOTES);
		}

		/**
		 * Builds a blank row for this till, stamped with the current time and given the logged-in
		 * user as sales rep; st_vshidx -1 marks it unsaved until db_save inserts it.
		 */
		private int insertLine()
		{
			Location newline = new Location();
			newline.dummy = "";
			newline.location = "";
			newline.tillNumber = sParams.tillnum;
			newline.dateFormatter.setTimestamp(new Timestamp(new Date().getTime()));
			// The rep is taken from the combo when a member index matches. If the loop reaches the
			// last item without a match, a new User is built from the member index.
			for (int i = 0; i < tblLocns.sRep.getItemCount(); i++)
			{
				if (tblLocns.sRep.getItemAt(i).getMemidx() == frParent.getUser().getMemidx())
				{
					newline.salesRep = tblLocns.sRep.getItemAt(i);
					break;
				}
				else if (i == tblLocns.sRep.getItemCount() - 1)
					newline.salesRep = new User(frParent.getUser().getMemidx(), sParams);
			}

			newline.qty = 0;
			newline.invalidQty = 0;
			newline.notes = "";
			newline.st_vshidx = -1;
			data.add(newline);
			this.fireTableRowsInserted(data.size() - 1, data.size() - 1);
			return (data.size() - 1);
		}

		/**
		 * Builds a row from stored values. The sales rep is resolved from the member index the
		 * same way as for a new row, and pvshidx ties the row to its database record.
		 */
		private int insertLine(String pLocn, String tillNum, long pMemidx, PosDateFormatter pdateFormatter, double qty, double invalidQty, String pnotes, long pvshidx)
		{
			Location newline = new Location();
			newline.dummy = "";
			newline.location = pLocn;
			newline.tillNumber = tillNum;
			newline.dateFormatter = pdateFormatter;
			for (int i = 0; i < tblLocns.sRep.getItemCount(); i++)
			{
				if (tblLocns.sRep.getItemAt(i).getMemidx() == pMemidx)
				{
					newline.salesRep = tblLocns.sRep.getItemAt(i);
					break;
				}
				else if (i == tblLocns.sRep.getItemCount() - 1)
					newline.salesRep = new User(pMemidx, sParams);
			}

			newline.qty = qty;
			newline.invalidQty = invalidQty;
			newline.notes = pnotes;
			newline.st_vshidx = pvshidx;
			data.add(newline);
			this.fireTableRowsInserted(data.size() - 1, data.size() - 1);
			return (data.size() - 1);
		}

		/**
		 * -1 for rows out of range, as for unsaved rows.
		 */
		private long getLocnDataIdx(int modelRow)
		{
			return (modelRow >= 0 && modelRow < data.size()) ? data.elementAt(modelRow).st_vshidx : -1;
		}

		private void clear()
		{
			data.clear();
			this.fireTableDataChanged();
		}

		/**
		 * Stores the row's header and its totals record; the new vshidx is also written into the
		 * row, so later saves take the update path.
		 */
		private long db_save(long vhidx, double stylecnt, int modelRow) throws SQLException
		{
			Location rowdata = data.elementAt(modelRow);
			// A saved row updates its header (location, notes, rep person index) and the totals
			// record's count and last-update fields.
			if (rowdata.st_vshidx != -1) // update
			{
				Statement stmt = sParams.conn.createStatement();
				try
				{

					stmt.executeUpdate("UPDATE RET_STTH SET DATE_LAST_UPDATE = current_timestamp, " + "LOCATION = " + PosUtils.StringToSqlString(rowdata.location) + ", "
							+ "NOTES1 = " + PosUtils.StringToSqlString(rowdata.notes) + ", " + "SREPIDX = " + rowdata.salesRep.getPeridx() + " " + "WHERE VSHIDX = " + rowdata.st_vshidx
							+ " AND VHIDX = " + vhidx);
					stmt.executeUpdate("UPDATE RET_STTT SET DATE_LAST_UPDATE = current_timestamp, MEMIDX_LAST_UPDATE = " + frParent.getUser().getMemidx() + ", "
							+ "\"COUNT\" = " + stylecnt + " " + "WHERE ST_VSHIDX = " + rowdata.st_vshidx + " AND VHIDX = " + vhidx);
				}
				finally
				{
					if (stmt != null)
						stmt.close();
				}
			}
			else
				// insert
			{
				// The new key comes from the XRET_STTH sequence. If no value above zero is
				// returned, nothing is inserted and the row stays at -1.
				long vshidx = 0;
				SqlQuery sql = new SqlQuery(sParams.conn, "SELECT " + sParams.nextVal("XRET_STTH") + " FROM DUAL");
				try
				{
					if (sql.next())
						vshidx = sql.getLong(1);
				}
				finally
				{
					if (sql != null)
						sql.close();
				}
				if (vshidx > 0)
				{
					rowdata.st_vshidx = vshidx;
					Statement stmt = sParams.conn.createStatement();
					try
					{
						// The header's SEQUENCE_NUMBER is one past the highest in the transaction,
						// and COALESCE makes the first header 0: headers numbered 0, 1, 2 give 3.
						// NOTES2 records the creating till, which the Own Till filter in populate
						// matches.
						stmt.executeUpdate("" + "INSERT INTO RET_STTH(VHIDX, VSHIDX, \"ACTIVE\", "
								+ "DATE_LAST_UPDATE, LOCATION,   NOTES1, " + "NOTES2, SEQUENCE_NUMBER, SREPIDX, TRAND) "
								+ "SELECT " + vhidx + ", " + vshidx + ", 1, "
								+ "current_timestamp, " + PosUtils.StringToSqlString(rowdata.location) + ",  "
								+ PosUtils.StringToSqlString(rowdata.notes) + ", " + PosUtils.StringToSqlString(sParams.tillnum) + ", "
								+ "COALESCE(MAX(SEQUENCE_NUMBER), -1)+1," + rowdata.salesRep.getPeridx() + ", '"
								+ rowdata.dateFormatter.getTimestamp().toString() + "' " + "FROM "
								+ "RET_STTH WHERE VHIDX = " + vhidx);

						// The totals record gets its own key from XRET_STTT, its own sequence
						// number computed the same way, and points back at the header through
						// ST_VSHIDX.
						stmt.executeUpdate("" + "INSERT INTO RET_STTT(VHIDX, VSHIDX, \"ACTIVE\", "
								+ "DATE_LAST_UPDATE, MEMIDX_LAST_UPDATE,   \"COUNT\", " + "SEQUENCE_NUMBER, ST_VSHIDX, TRAND) "
								+ "SELECT " + vhidx + ", " + sParams.nextVal("XRET_STTT") + ", 1, "
								+ "current_timestamp, " + frParent.getUser().getMemidx() + ",  "
								+ stylecnt + ", COALESCE(MAX(SEQUENCE_NUMBER), -1)+1," + vshidx + ", '"
								+ rowdata.dateFormatter.getTimestamp().toString() + "' " + "FROM "
								+ "RET_STTT WHERE VHIDX = " + vhidx);

						// A newly inserted location starts locked to this till.
						stmt.executeUpdate("UPDATE RET_STTH SET NOTES3 = " + PosUtils.StringToSqlString(sParams.tillnum) + " WHERE VSHIDX = " + vshidx);
					}
					finally
					{
						if (stmt != null)
							stmt.close();
					}
				}
			}
			// Returns the existing key, the new one, or -1 when no key could be obtained.
			return rowdata.st_vshidx;
		}

		/**
		 * Marks the location inactive in the detail, totals and header tables rather than removing
		 * the records. The model row is removed only after all three updates succeed, so a SQL
		 * error leaves it in place.
		 */
		private void db_delete(int modelRow, long vhidx) throws SQLException
		{
			Statement stmt = sParams.conn.createStatement();
			try
			{
				stmt.executeUpdate("UPDATE RET_STTD SET \"ACTIVE\" = 0 WHERE VHIDX = " + vhidx + " AND ST_VSHIDX = " + data.elementAt(modelRow).st_vshidx);
				stmt.executeUpdate("UPDATE RET_STTT SET \"ACTIVE\" = 0 WHERE VHIDX = " + vhidx + " AND ST_VSHIDX = " + data.elementAt(modelRow).st_vshidx);
				stmt.executeUpdate("UPDATE RET_STTH SET \"ACTIVE\" = 0 WHERE VHIDX = " + vhidx + " AND VSHIDX = " + data.elementAt(modelRow).st_vshidx);
			}
			finally
			{
				if (stmt != null)
					stmt.close();
			}
			data.remove(modelRow);
			this.fireTableRowsDeleted(modelRow, modelRow);
		}

		/**
		 * Used by the frame to switch the whole table between read-only and editable.
		 */
		protected void setEditable(boolean ed)
		{
			editable = ed;
		}
	}

	//*********************************************************************************

	public class Location // struct
	{
		/**
		 * One location row as held in the model. Fields start empty or zero so the equality checks
		 * in setValueAt never meet a null on a new row.
		 */
		String				dummy			= "";
		String				location		= "";
		String				tillNumber		= "";
		PosDateFormatter	dateFormatter	= new PosDateFormatter(null);
		User				salesRep;
		double				qty				= 0;
		double				invalidQty		= 0;
		String				notes			= "";
		/**
		 * -1 means not yet stored; db_save checks it to choose between insert and update.
		 */
		long				st_vshidx		= -1;

		protected Location()
		{
			try
			{
				// Failure to set the display format is ignored, and the formatter keeps its
				// default format.
				dateFormatter.setFormat(3, 2);
			}
			catch (Exception e)
			{
			}
		}
	}

	//************************************************************************************

	SizeSearchField tfSize = new SizeSearchField()
							{

											// After a size is chosen, getidx() is used as a SKU
											// index to find that SKU's default barcode. The
											// barcode is placed in the barcode field and queued
											// for insertion; when none is found the value is
											// empty, and insertStyleLine adds nothing.
											public void actionValidate()
											{
												super.actionValidate();
												String apn = "";

												try
												{
													SqlQuery sql = new SqlQuery(sParams.conn,
															"SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = "
																	+ getidx());

													try
													{
														if (sql.next())
														{
															apn = sql.getString(1);
														}
													}
													finally
													{
														if (sql != null)
															sql.close();
													}
												}
												catch (SQLException e)
												{
													PosUtils.logError(e);
												}
												tfBarcode.clear();
												tfBarcode.setText(apn);
												insertStyleLineLater(apn);
											}
			};

	/**
	 * Colour picker, shown only by the barcode field when a style has several colours; after a
	 * choice it narrows the style to one SKU or hands over to the size picker.
	 */
	ClrSearchField tfClr = new ClrSearchField()
						{

										public void actionValidate()
										{
											super.actionValidate();
											try
											{
												SqlQuery sql = new SqlQuery(sParams.conn,
														"SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = "
																+ getidx());
												try
												{
													// No SKU with a default barcode in the colour means
													// nothing is added.
													if (sql.next())
													{
														String apn = sql.getString(2);
														// A second SKU means the size must be picked, so the
														// size search opens for this colour; a single SKU is
														// inserted straight away.
														if (sql.next())
														{
															tfSize.search(getidx(), tfBarcode.getText(), getText());
														}
														else
														{
															tfBarcode.clear();
															tfBarcode.setText(apn);
															insertStyleLineLater(apn);
														}
													}
												}
												finally
												{
													if (sql != null)
														sql.close();
												}
											}
											catch (Exception e)
											{
												PosUtils.logError(e);
											}
										}
						};

	/**
	 * Main entry field. Enter runs tfBarcode_actionPerformed, which adds the typed barcode
	 * directly; the search button runs the style search below.
	 */
	BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE)
								{

												// search marks that a search was started here, so
												// actionValidate acts only on the result of that
												// search.
												public void actionSearch()
												{
													search = true;
													// The invalid-barcode marker left by a failed scan
													// is removed, so it is not searched for.
													if (getText().equals(StoreParams.invalidBarcode))
														setText("");
													super.actionSearch();
													requestFocus();
													selectAll();
												}

												// getidx() is treated as a style index. One colour
												// with one SKU inserts its default barcode; several
												// colours open the colour picker, and one colour
												// with several SKUs opens the size picker.
												public void actionValidate()
												{
													// The flag is cleared at once, so one search
													// produces at most one validation.
													if (!search)
														return;
													search = false;
													if (!getText().equals(StoreParams.invalidBarcode))
													{
														super.actionValidate();
														try
														{
															SqlQuery sqlClr = new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX = " + getidx());
															try
															{
																if (sqlClr.next())
																{
																	long clridx = sqlClr.getLong(1);
																	String clrname = sqlClr.getString(2);
																	if (sqlClr.next())
																	{
																		tfClr.search(getidx(), getText());
																	}
																	else
																	{

																		SqlQuery sqlBarcode = new SqlQuery(sParams.conn,
																				"SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = "
																						+ clridx);
																		try
																		{
																			if (sqlBarcode.next())
																			{
																				String apn = sqlBarcode.getString(2);
																				if (sqlBarcode.next())
																				{
																					tfSize.search(clridx, getText(), clrname);
																				}
																				else
																				{
																					tfBarcode.clear();
																					setText(apn);
																					insertStyleLineLater(apn);
																				}
																			}
																		}
																		finally
																		{
																			if (sqlBarcode != null)
																				sqlBarcode.close();
																		}

																	}

																}
																// The field is cleared whatever the lookup found.
																// insertStyleLineLater already holds the barcode
																// string, so clearing here does not affect the
																// queued insert.
																tfBarcode.clear();
															}
															finally
															{
																if (sqlClr != null)
																	sqlClr.close();
															}

														}
														catch (Exception e)
														{
															PosUtils.logError(e);
														}
													}
												}
								};
	SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);

	/**
	 * Set by the barcode field's actionSearch and cleared by its actionValidate.
	 */
	private boolean	search				= false;
	StyleTable tblStyles;
	private TotalsTable	tblTotals;

	GridBagLayout		gridBagLayout		= new GridBagLayout();
	PosScrollPane		scrollLocns			= new PosScrollPane();
	StkLocnTable tblLocns;
	DialogButton		bImport				= new DialogButton(StoreParams.res
																	.getString("Import_from_file"));
	DialogButton		bInsert				= new DialogButton(StoreParams.res
																	.getString("Insert_a_new_stock"));
	DialogButton		bDelete				= new DialogButton(StoreParams.res
																	.getString("Delete_a_stock"));
	DialogButton bOwnTill;
	DialogButton bAllTills;
	/**
	 * Also the view row db_save writes. While it is -1, insertStyleLine refuses scans and asks for
	 * a location.
	 */
	int					contextRow			= -1;																						//	the row of the last selected stock take line

	/**
	 * Starts true, so style changes during construction and before the first selection never touch
	 * location rows. Only the selection listener sets it false.
	 */
	boolean				populating			= true;

	LabelSubHeading		lFeedBack			= new LabelSubHeading();

	LabelSubHeading		lTot				= new LabelSubHeading();

	Border						border;
	LabelSubHeading		lWhichTill = new LabelSubHeading();

	/**
	 * Kept for the life of the panel and passed to each import dialog.
	 */
	StringBuffer		sbFilePath			= new StringBuffer();

	PosFrame	frParent;
	StoreParams			sParams;

	// *******************************************************************************************

	public PaStkTake(PosFrame pfrParent)
	{
		// Buttons are created in the constructor, because their label text is read from the
		// resource bundle.
		bOwnTill = new DialogButton(StoreParams.res.getString("Own_Till"));
		bAllTills = new DialogButton(StoreParams.res.getString("All_Tills"));
		frParent = pfrParent;
		sParams = frParent.sParams;
		// A failure while building the panel is logged and the constructor still returns.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Builds the tables and wires the listeners. It lays out the components on a GridBagLayout and
	 * sets the focus order.
	 */
	private void jbInit() throws Exception
	{
		// The location table's constructor loads the sales reps from the database straight away.
		tblLocns = new StkLocnTable(frParent, new StkLocnModel());
		tblStyles = new StyleTable(frParent, null);
		// Every change to the style lines updates the selected location's counts, unless
		// populating is set.
		tblStyles.addTableModelListener(new TableModelListener()
		{

			@Override
			public void tableChanged(TableModelEvent e)
			{
				updateTots();

			}
		});
		// Lines whose barcode is not recognised stay in the table; populate sums them as the
		// invalid count (details with no SKUIDX).
		tblStyles.setAllowInvalid(true);
		// A single totals row: the label in column 0 and the style table's total quantity in
		// column 5; every other cell is blank.
		TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel())
		{
			public Object getValueAt(int row, int col)
			{
				if (row != 0)
					return "";
				switch (col)
				{
				// the total row's label
				case 0:
					return StoreParams.totalText;
				// the total qty
				case 5:
					return new PosDouble(tblStyles.getQty());
				}
				// any other columns left blank
				return "";
			}
		};

		tblTotals = new TotalsTable(frParent, tblStyles, totalsTableModel);
		this.setLayout(gridBagLayout);
		tfBarcode.addFocusListener(new FocusAdapter()
		{
						public void focusGained(FocusEvent e)
						{
							tfBarcode_focusGained(e);
						}
		});
		tfBarcode.addActionListener(new ActionListener()
		{
						public void actionPerformed(ActionEvent e)
						{
							tfBarcode_actionPerformed(e);
						}
		});
		bInsert.setText(StoreParams.res.getString("Insert_F5"));
		bInsert.addActionListener(new ActionListener()
		{
						public void actionPerformed(ActionEvent e)
						{
							bInsert_actionPerformed(e);
						}
		});

		bImport.setText(StoreParams.res.getString("Alt_I_Import"));
		bImport.addActionListener(new ActionListener()
		{
						public void actionPerformed(ActionEvent e)
						{
							bImport_actionPerformed(e);
						}
		});
		bDelete.setText(StoreParams.res.getString("Delete_F6"));
		bDelete.addActionListener(new ActionListener()
		{
						public void actionPerformed(ActionEvent e)
						{
							bDelete_actionPerformed(e);
						}
		});

		lTot.setHorizontalAlignment(SwingConstants.RIGHT);
		lTot.setText(StoreParams.res.getString("Total") + " ");

		// Focus reaches the location table through the traversal policy rather than by clicking
		// into it.
		scrollLocns.setRequestFocusEnabled(false);
		tblLocns.setRequestFocusEnabled(false);
		bOwnTill.setText(StoreParams.res.getString("F4_Own_Till"));
		// Shows only this till's locations. A valid current location is saved first; with none
		// selected, the frame is asked for the current transaction when vhidx is not yet set. The
		// table is then cleared and reloaded with the NOTES2 filter.
		bOwnTill.addActionListener(new java.awt.event.ActionListener()
		{
						public void actionPerformed(ActionEvent e)
						{
							bOwnTill.setSelected(true);
							bAllTills.setSelected(false);
							if (contextRow >= 0 && contextRow < tblLocns.getRowCount())
								((FrStkTake) frParent).save();
							else if (frParent.vhidx <= 0)
								((FrStkTake) frParent).getCurrentVhidx();
							clear();
							populate(frParent.vhidx);
						}
		});
		bAllTills.setText(StoreParams.res.getString("F7_All_Tills"));

		// Same steps as Own Till but with no till filter; validateTrans clicks it so that every
		// location is checked.
		bAllTills.addActionListener(new java.awt.event.ActionListener()
		{
						public void actionPerformed(ActionEvent e)
						{
							bAllTills.setSelected(true);
							bOwnTill.setSelected(false);
							if (contextRow >= 0 && contextRow < tblLocns.getRowCount())
								((FrStkTake) frParent).save();
							else if (frParent.vhidx <= 0)
								((FrStkTake) frParent).getCurrentVhidx();
							clear();
							populate(frParent.vhidx);
						}
		});
		border = BorderFactory.createLineBorder(Colours.GREY, 1);
		lWhichTill.setBorder(border);
		lWhichTill.setMaximumSize(new Dimension(120, 40));
		lWhichTill.setMinimumSize(new Dimension(120, 40));
		lWhichTill.setPreferredSize(new Dimension(120, 40));
		lWhichTill.setHorizontalAlignment(JLabel.CENTER);

		// Row 1 holds the search panel, feedback label and till label. Rows 2 to 6 hold the
		// location table across columns 0 to 2, with the buttons down column 3. Row 7 holds the
		// styles, row 8 the totals. The hidden colour and size fields share cell (1,3).
		this.add(
				tblStyles.getScrollPane(),
				new GridBagConstraints(0, 7, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 5, 0, 5), 0, 0));
		this.add(tblTotals.getScrollPane(), new GridBagConstraints(0, 8, 4, 1, 1.0, 0.0, GridBagConstraints.SOUTH,
				GridBagConstraints.BOTH, new Insets(0, 5, 10, 5), 0, 0));
		this.add(barcodeSearchPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		this.add(lWhichTill, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
		this.add(
				scrollLocns,
				new GridBagConstraints(0, 2, 3, 5, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 5), 0, 0));
		this.add(bImport, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 0, 5, 5), 0, 0));
		this.add(bInsert, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		this.add(bDelete, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 5), 0, 0));
		this.add(bOwnTill, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		this.add(bAllTills, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		this.add(tfClr, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
		this.add(tfSize, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
		this.add(lFeedBack, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
		this.add(lTot, new GridBagConstraints(1, 8, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 95), 0, 0));

		// The search fields start hidden and appear only while their search is open.
		tfClr.setVisible(false);
		tfSize.setVisible(false);

		scrollLocns.getViewport().add(tblLocns, null);

		lWhichTill.setText("");

		setFocusCycleRoot(true);

		// Components in the order given to the panel's traversal policy; the barcode field appears
		// both first and fourth.
		Vector<Component> v = new Vector<>(); // vector of components for FocusTraversalPolicy

		v.add(tfBarcode);
		v.add(tblLocns);
		v.add(tblStyles);
		v.add(tfBarcode);
		v.add(frParent.paHead.signInButton);

		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		this.setFocusTraversalPolicy(ftp);

	}

	/**
	 * Lets the search field's current event finish before the line is added and the field text is
	 * reset.
	 */
	private void insertStyleLineLater(final String barcode)
	{
		// insert the line later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable()
		{
							public void run()
							{
								insertStyleLine(barcode);
							}
		});
	}

	/**
	 * Adds the barcode to the selected location's style lines. It returns true when the add was
	 * attempted, even if the barcode was then marked invalid, and false for an empty or invalid
	 * barcode, a NumberFormatException, or no location.
	 */
	private boolean insertStyleLine(String barcode)
	{
		if (contextRow != -1)
		{
			if (!barcode.equals("") && !barcode.equals(StoreParams.invalidBarcode))
			{
				try
				{
					// The stock-take consolidation setting decides whether a repeat scan is merged
					// into an existing line. A result of -1 puts the invalid marker in the field;
					// otherwise the field is emptied for the next scan.
					if (tblStyles.addEAN(barcode, SystemSettings.getInstance().getBoolean(
							SystemSettings.SystemSetting.CONSOLIDATE_STOCK_TAKE_LINES), true) == -1)
						tfBarcode.setText(StoreParams.invalidBarcode);
					else
						tfBarcode.setText("");
					return true;
				}
				catch (NumberFormatException n)
				{
					return false;
				}
			}
			return false;
		}
		else
		{
			// With no location the message differs: an empty table asks for one to be inserted,
			// otherwise for one to be selected.
			if (tblLocns.getRowCount() == 0)
				DlgMessage.showMessage(frParent, StoreParams.res.getString("insert_Locn"), StoreParams.res
						.getString("Insert_a_new_stock"), 1);
			else
				DlgMessage.showMessage(frParent, StoreParams.res.getString("select_Locn2"), StoreParams.res
						.getString("select_a_locn"), 1);
			tfBarcode.setText("");
			return false;
		}
	}

	/**
	 * Focus and selection stay on the field only after a successful add, ready for the next scan.
	 */
	void tfBarcode_actionPerformed(ActionEvent e)
	{
		if (insertStyleLine(tfBarcode.getText()))
		{
			tfBarcode.requestFocus();
			tfBarcode.selectAll();
		}
	}

	/**
	 * Copies the style table's total and invalid quantities into the selected location row through
	 * setValueAt, which enables Save when they change. It does nothing while populating or when no
	 * valid row is selected.
	 */
	private void updateTots()
	{
		if (!populating && tblLocns.getSelectedRow() >= 0 && tblLocns.getSelectedRow() < tblLocns.getRowCount()
				&& tblLocns.getRowCount() > 0)
		{
			tblLocns.setValueAt(new PosDouble(tblStyles.getQty()), tblLocns.getSelectedRow(), StkLocnModel.QTY);
			tblLocns.setValueAt(new PosDouble(tblStyles.getInvalidQty()), tblLocns.getSelectedRow(),
					StkLocnModel.INVALIDQTY);
		}
	}

	/**
	 * The first selected index is kept so that, after deletion, selectStyleRow reselects the same
	 * position, clamped to the remaining rows.
	 */
	public void delStylelines()
	{
		int[] rows = tblStyles.getSelectedRows();
		int nFirstRow = -1;
		Vector<Integer> rowList = new Vector<>();
		for (int i = 0; i < rows.length; i++)
		{
			rowList.add(new Integer(rows[i]));
			if (i == 0)
				nFirstRow = rows[i];
		}
		tblStyles.delLines(rowList, false, true);
		selectStyleRow(nFirstRow);
	}

	/**
	 * contextRow goes to -1 so a following save or scan cannot target a row that no longer exists.
	 */
	public void clear()
	{
		tblLocns.clear();
		tblLocns.model.data.clear();
		tblStyles.clear();
		contextRow = -1;
		lFeedBack.setText("");
	}

	/**
	 * Save on the footer is enabled while changes are unsaved and disabled after a save or delete.
	 */
	private void setButtons(boolean state)
	{
		((PaTransferFoot) frParent.paFoot).bSave.setEnabled(state);
	}

	/**
	 * Requires a login and the frame's stock-take check. The new row becomes contextRow and is
	 * selected; that selection runs the location listener, which saves the previous location and
	 * loads the new, empty one.
	 */
	void bInsert_actionPerformed(ActionEvent e)
	{
		if (frParent.isLoggedIn(true))
		{
			if (((FrStkTake) frParent).checkStkTake())
			{
				contextRow = tblLocns.insertLine();
				stopEditing();
				// Starting and at once cancelling an edit leaves the location cell selected
				// without an open editor.
				tblLocns.cellEdit(contextRow, StkLocnModel.LOCATION);
				tblLocns.changeSelection(contextRow, StkLocnModel.LOCATION, false, false);
				tblLocns.getCellEditor(contextRow, StkLocnModel.LOCATION).cancelCellEditing();
				tblLocns.scrollRectToVisible(tblLocns.getCellRect(contextRow, StkLocnModel.LOCATION, true));
				tblLocns.requestFocus();

				setButtons(true);
			}
		}

	}

	/**
	 * Deletes the selected location after confirmation. Pending edits are committed and saved
	 * first, then the row is marked inactive and the selection moves to the same position, clamped
	 * to the remaining rows.
	 */
	void bDelete_actionPerformed(ActionEvent e)
	{
		if (frParent.isLoggedIn(true))
		{
			int nRow = tblLocns.getSelectedRow();
			if (nRow >= 0)
			{
				if (((FrStkTake) frParent).checkStkTake())
				{
					// Any answer other than the first button cancels the delete.
					if (DlgMessage.showMessage(frParent, StoreParams.res.getString("del_locn_confirm"), StoreParams.res
							.getString("del_locn"), 0, 2) != 0)
						return;

					stopEditing();
					((FrStkTake) frParent).save();
					try
					{
						tblLocns.db_delLocn(tblLocns.getSelectedRow(), frParent.vhidx);
						setButtons(false);
						selectLocnLine(nRow);
					}
					catch (SQLException Sqle)
					{
						PosUtils.logError(Sqle);
					}
				}
			}
			else
				DlgMessage.showMessage(frParent, StoreParams.res.getString("select_location_Delete"), StoreParams.res
						.getString("Stop"), 0);
			frParent.setFocus();
		}
	}

	/**
	 * Each imported line has the form barcode[,repeats[,location]]. For example "X,3,Shelf" adds X
	 * three times to the location named Shelf, creating it if needed. With no location the current
	 * selection is used, and a missing selection stops the import.
	 */
	void bImport_actionPerformed(ActionEvent e)
	{
		if (frParent.isLoggedIn(true))
		{
			Vector<String> vTokens = new Vector<String>();
			String sAPN = "";
			String sLocation = "";
			int nTokens = 0;
			int nRepeats = 0;

			Vector<String> vAPNs = new Vector<String>();
			DlgImportAPNs.showDialog(frParent, StoreParams.res.getString("Import_from_file"), vAPNs, sbFilePath);
			for (int i = 0; i < vAPNs.size(); i++)
			{
				sAPN = vAPNs.elementAt(i).trim();
				if (sAPN.length() > 0)
				{
					// An empty or missing repeats field counts as 1.
					nTokens = Utils.stringTokenize(sAPN, ",", vTokens);
					if (nTokens >= 2 && vTokens.elementAt(1).trim().length() > 0)
						nRepeats = PosUtils.intVal(vTokens.elementAt(1).trim());
					else
						nRepeats = 1;
					if (nTokens >= 3 && vTokens.elementAt(2).trim().length() > 0)
					{
						sLocation = vTokens.elementAt(2).trim();
						boolean bFound = false;
						// Location names are matched exactly, and the first match is selected.
						for (int modelRow = 0; modelRow < tblLocns.model.data.size(); modelRow++)
						{
							Location rowdata = tblLocns.model.data.elementAt(modelRow);
							if (rowdata.location.equals(sLocation))
							{
								selectLocnLine(tblLocns.convertRowIndexToView(modelRow));
								bFound = true;
								break;
							}
						}
						if (!bFound)
						{
							int nLocns = tblLocns.getRowCount();
							bInsert.doClick();
							// If Insert did not add a row (login or stock-take check failed), the
							// rest of the import is dropped.
							if (tblLocns.getRowCount() == nLocns)
								return;
							Location rowdata = tblLocns.model.data
									.elementAt(tblLocns.convertRowIndexToModel(tblLocns.getSelectedRow()));
							rowdata.location = sLocation;
						}
					}
					else
					{
						if (tblLocns.getSelectedRow() == -1)
						{
							DlgMessage.showMessage(frParent, StoreParams.res.getString("select_location_Import"),
									StoreParams.res.getString("Stop"), 0);
							return;
						}
					}
					// The barcode and repeats are passed together as "barcode,n" and added at
					// once, not through the event queue, so lines keep file order.
					tblStyles.selectRow(0);
					String apn = vTokens.elementAt(0).trim() + "," + nRepeats;
					tfBarcode.clear();
					tfBarcode.setText(apn);
					insertStyleLine(apn);
				}
			}
			frParent.setFocus();
		}
	}

	/**
	 * Loads the active locations of transaction vhidx, filtered to this till when Own Till is
	 * selected, then selects the first one, which loads its style lines.
	 */
	protected void populate(long vhidx)
	{
		((FrStkTake) frParent).revalidateBarcodes();
		try
		{
			if (bOwnTill.isSelected())
				lWhichTill.setText(StoreParams.res.getString("Own_Till"));
			else
				lWhichTill.setText(StoreParams.res.getString("All_Tills"));
			// NOTES2 holds the till that created each location.
			String tillWhere = bOwnTill.isSelected() ? " AND STH.NOTES2 = " + PosUtils.StringToSqlString(sParams.tillnum)
					+ " " : "";
			// The left join keeps locations with no active details. Column 7 sums all detail
			// quantities and column 8 only those with no SKUIDX, giving the invalid count; when a
			// location has no details both sums are SQL NULL, which getDouble reads as 0.
			SqlQuery sql = new SqlQuery(sParams.conn,
					"SELECT COALESCE(STH.LOCATION, ''), STH.TRAND,  COALESCE(STH.NOTES1, ''), P.MEMIDX, STH.VSHIDX, STH.NOTES2, SUM(STD.QTY), SUM(CASE WHEN STD.SKUIDX IS NULL THEN STD.QTY ELSE 0 END) "
							+ "FROM PERSON P, RET_STTH STH LEFT JOIN RET_STTD STD ON STH.VSHIDX = STD.ST_VSHIDX "
							+ "AND STD.\"ACTIVE\" = 1 WHERE STH.VHIDX = "
							+ vhidx
							+ " AND STH.\"ACTIVE\" = 1 AND P.PERIDX = STH.SREPIDX " + tillWhere
							+ "GROUP BY STH.LOCATION, STH.TRAND, STH.NOTES1, P.MEMIDX, STH.VSHIDX, STH.SEQUENCE_NUMBER, STH.NOTES2 ORDER BY STH.SEQUENCE_NUMBER");
			try
			{
				while (sql.next())
				{
					// Each row gets its own formatter holding the stored timestamp.
					PosDateFormatter dateFormatter = new PosDateFormatter(sql.getTimestamp(2));
					try
					{
						dateFormatter.setFormat(3, 2);
					}
					catch (Exception e)
					{
					}
					tblLocns.insertLine(sql.getString(1), sql.getString(6), sql.getLong(4), dateFormatter,
							sql.getDouble(7), sql.getDouble(8), sql.getString(3), sql.getLong(5));

				}
			}
			finally
			{
				if (sql != null)
					sql.close();
			}

			// Selecting the first row fires the location listener, which locks the location and
			// loads its styles.
			selectFirstLocn();
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Rebuilds the style lines of location st_vshidx in sequence order and selects the first one.
	 */
	private void popStyles(long vhidx, long st_vshidx)
	{
		try
		{
			SqlQuery sql = new SqlQuery(
					sParams.conn,
					"SELECT STD.SKUIDX, STD.QTY, STD.VSHIDX, STD.LINE_CODE FROM RET_STTD STD LEFT JOIN SKU K ON STD.SKUIDX = K.SKUIDX "
							+ "WHERE STD.\"ACTIVE\" = 1 AND STD.VHIDX = " + vhidx + " AND STD.ST_VSHIDX = "
							+ st_vshidx + " ORDER BY STD.SEQUENCE_NUMBER");
			try
			{
				while (sql.next())
				{
					// Detail lines with zero quantity are skipped.
					if (sql.getDouble(2) != 0)
					{
						// Each line is rebuilt from its stored line code, and the detail record's
						// key is kept so that a later save can find it.
						StyleLine style = new StyleLine(
								StringUtils.nullToEmpty(sql.getString(4)),
								false, sParams);
						style.setVshidx(sql.getLong(3));
						style.setPosVshidx(sql.getLong(3));
						style.setQty(sql.getDouble(2));
						tblStyles.addStyleLine(style);
					}
				}
				selectFirstStyle();
			}
			finally
			{
				if (sql != null)
					sql.close();
			}
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Walks backwards because each delete removes a row; going forwards would skip rows as indices
	 * shift.
	 */
	protected void del_stkLines(long vhidx) throws SQLException
	{
		for (int i = tblLocns.getRowCount() - 1; i >= 0; i--)
			tblLocns.db_delLocn(i, vhidx);

	}

	/**
	 * Header first, then its style lines under the returned key. It uses contextRow as the target,
	 * which is why the selection listener saves before updating contextRow.
	 */
	protected void db_save(long vhidx) throws SQLException
	{
		if (tblLocns.getRowCount() > 0)
		{
			long st_vhidx = tblLocns.db_save(vhidx, tblStyles.getQty(), contextRow);
			tblStyles.db_saveStkTake(vhidx, st_vhidx);
			setButtons(false);
		}
	}

	void tfBarcode_focusGained(FocusEvent e)
	{
		tfBarcode.selectAll();
		frParent.setStatusMsg(StatusBar.status_EANSearch);
	}

	/**
	 * Switches to All Tills first, so every location in the transaction is loaded and checked.
	 */
	public boolean validateTrans()
	{
		bAllTills.doClick();
		// The first location with a non-zero invalid count is selected, and the check fails after
		// the message.
		for (int modelRow = 0; modelRow < tblLocns.model.data.size(); modelRow++)
		{
			if (tblLocns.model.data.elementAt(modelRow).invalidQty != 0)
			{
				tblLocns.setColumnSelectionInterval(StkLocnModel.DATE, StkLocnModel.DATE);
				tblLocns.setRowSelectionInterval(tblLocns.convertRowIndexToView(modelRow), tblLocns
						.convertRowIndexToView(modelRow));
				Object[] objs =
				{ "\n" };
				DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("Invalid_APNS"), objs),
						StoreParams.res.getString("INVALID_APN"), 0);
				return false;
			}
		}

		// A stock take with no locations cannot pass.
		if (tblLocns.getRowCount() == 0)
		{
			Object[] objs =
			{ "\n" };
			DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("no_locns"), objs),
					StoreParams.res.getString("Empty_Stock_Take"), 0);
			return false;
		}

		return true;
	}

	/**
	 * Expects a selected location row and prints the report for its stored key.
	 */
	public void printLocnReport(Receipt receipt)
	{
		// get the vshidx of the locn
		long vshidx = tblLocns.model.data.elementAt(tblLocns.convertRowIndexToModel(tblLocns.getSelectedRow())).st_vshidx;
		receipt.PrintStkTakeLocn(vshidx);
	}

	/**
	 * Commits any open edit in both tables, so the models hold the typed values before a save or a
	 * move.
	 */
	protected void stopEditing()
	{
		if (tblStyles.isEditing())
			tblStyles.getCellEditor().stopCellEditing();
		if (tblLocns.isEditing())
			tblLocns.getCellEditor().stopCellEditing();
	}

	protected void selectFirstLocn()
	{
		selectLocnLine(0);
	}

	/**
	 * Clamps the row to the table: with 5 rows, 7 becomes 4 and -2 becomes 0. The open-then-cancel
	 * edit selects the location cell without leaving an editor open, and the first style row is
	 * also selected.
	 */
	protected void selectLocnLine(int viewRow)
	{
		if (tblLocns.getRowCount() > 0)
		{
			// keep the row within the table's bounds
			if (viewRow >= tblLocns.getRowCount())
				viewRow = tblLocns.getRowCount() - 1;
			else
			{
				if (viewRow < 0)
					viewRow = 0;
			}
			tblLocns.cellEdit(viewRow, StkLocnModel.LOCATION);
			tblLocns.changeSelection(viewRow, StkLocnModel.LOCATION, false, false);
			tblLocns.getCellEditor(viewRow, StkLocnModel.LOCATION).cancelCellEditing();
		}
		// The style selection is made even when the location table is empty.
		if (tblStyles.getRowCount() > 0)
			tblStyles.setRowSelectionInterval(0, 0);

	}

	protected void selectFirstStyle()
	{
		selectStyleRow(0);
	}

	/**
	 * Clamps nRow as selectLocnLine does, then selects the first editable cell in that row; a row
	 * with no editable cell is left unselected.
	 */
	protected void selectStyleRow(int nRow)
	{
		if (tblStyles.getRowCount() > 0)
		{
			// keep the row within the table's bounds
			if (nRow >= tblStyles.getRowCount())
				nRow = tblStyles.getRowCount() - 1;
			else
			{
				if (nRow < 0)
					nRow = 0;
			}
			for (int col = 0; col < tblStyles.getColumnCount(); col++)
				if (tblStyles.getModel().isCellEditable(nRow, col))
				{
					tblStyles.cellEdit(nRow, col);
					tblStyles.changeSelection(nRow, col, false, false);
					tblStyles.getCellEditor(nRow, col).cancelCellEditing();
					return;
				}

		}
	}

	/**
	 * Used by Alt+D. The location edit is committed first, the selection moves to the narrow first
	 * column, and focus goes to the first style line.
	 */
	protected void gotoStyles()
	{
		if (tblLocns.isEditing())
			tblLocns.getCellEditor().stopCellEditing();
		tblLocns.setColumnSelectionInterval(0, 0);
		selectFirstStyle();
		tblStyles.requestFocus();
	}
}
