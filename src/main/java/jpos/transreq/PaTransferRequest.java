/*
 * Swing panel where items are entered onto a transfer request from another store. Scanning a
 * barcode adds a line through StyleTable.addEAN. A search goes from style to colour to size, and
 * opens the colour or size picker only when more than one choice exists; otherwise it takes the
 * single default barcode and inserts it. The list of source stores is loaded once when the panel
 * is built and backs the store getters. Every change to the lines table calls
 * FrTransferRequest.setButtons, so the parent frame must be that class.
 */
package jpos.transreq;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.PosDouble;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StatusBar;
import jpos.StoreParams;
import jpos.StyleTable;
import jpos.TotalsTable;
import jpos.TotalsTableModel;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class PaTransferRequest extends JPanel {

	/**
	 * Size picker: once a size is chosen, the default barcode of its SKU is looked up and
	 * inserted. If there is no barcode row, an empty string is passed, and insertStyleLine ignores
	 * it.
	 */
	private SizeSearchField tfSize = new SizeSearchField() {
		@Override
		public void actionValidate() {
			super.actionValidate();

			String barcode = "";
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.SKUIDX = " + getidx())) {
				if (sql.next()) {
					barcode = sql.getString(1);
				}
			} catch (Exception e) {
				PosUtils.logError(e);
			}

			tfBarcode.clear();
			tfBarcode.setText(barcode);
			insertStyleLineLater(barcode);
		}
	};
	/**
	 * Colour picker: if the chosen colour has exactly one SKU with a default barcode, that barcode
	 * is inserted directly; if it has more, the size picker opens for this colour.
	 */
	private ClrSearchField tfClr = new ClrSearchField() {
		@Override
		public void actionValidate() {
			super.actionValidate();

			try (SqlQuery sqlSku = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + getidx())) {
				if (sqlSku.next()) {
					String apn = sqlSku.getString(2);
					// A second row means the colour comes in several sizes.
					if (sqlSku.next()) {
						tfSize.search(getidx(), tfBarcode.getText(), getText());
					} else {
						tfBarcode.clear();
						tfBarcode.setText(apn);
						insertStyleLineLater(apn);
					}
				}
			} catch (Exception e) {
				PosUtils.logError(e);
			}
		}
	};
	/**
	 * Barcode field: actionSearch sets the search flag, and actionValidate acts only after a
	 * search started here.
	 */
	protected BarcodeSearchField tfBarcode = new BarcodeSearchField(TouchTextField.FontSize.LARGE) {
		@Override
		public void actionSearch() {
			// The search runs only if isLoggedIn(true) passes.
			if (frParent.isLoggedIn(true)) {
				search = true;
				// Clears any feedback message left in the field so that the message is not used as
				// the search text.
				if (getText().equals(StoreParams.invalidBarcode) || getText().equals(StoreParams.noTrans) || getText().equals(StoreParams.invalidTrans)) {
					setText("");
				}
				super.actionSearch();
				requestFocus();
				selectAll();
			}
		}

		@Override
		public void actionValidate() {
			// A validation with no search before it is ignored. Resetting the flag means each
			// search leads to at most one validation.
			if (!search) {
				return;
			}

			search = false;

			if (getText().equals(StoreParams.invalidBarcode) || getText().equals(StoreParams.noTrans) || getText().equals(StoreParams.invalidTrans)) {
				return;
			}

			super.actionValidate();

			// Here getidx() is the style index. One colour goes straight on to its SKUs; more than
			// one opens the colour picker.
			try (SqlQuery sqlClr = new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX = " + getidx())) {
				if (sqlClr.next()) {
					long clridx = sqlClr.getLong(1);
					String clrname = sqlClr.getString(2);

					if (sqlClr.next()) {
						tfClr.search(getidx(), getText());
					} else {
						// Applies the same one-versus-many rule at SKU level: one SKU inserts its
						// barcode, several open the size picker.
						try (SqlQuery sqlSku = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM DEFAULT_BARCODE DB, SKU K WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = " + clridx)) {
							if (sqlSku.next()) {
								String apn = sqlSku.getString(2);
								if (sqlSku.next()) {
									tfSize.search(clridx, getText(), clrname);
								} else {
									tfBarcode.clear();
									setText(apn);
									insertStyleLineLater(apn);
								}
							}
						}
					}
				}
				tfBarcode.clear();
			} catch (Exception e) {
				PosUtils.logError(e);
			}
		}
	};
	private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
	/**
	 * Shared between actionSearch and actionValidate of tfBarcode.
	 */
	private boolean search = false;
	protected StyleTable tblStyles;
	private TotalsTable tblTotals;
	protected LabelSubHeading lFrom = new LabelSubHeading();
	protected HintTextField tfWhse = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE);
	private SearchPanel whseSearchPanel = new SearchPanel(tfWhse);
	/**
	 * Filled once in jbInit and never reloaded, so getSelectedStore only recognises stores that
	 * were present when the panel was built.
	 */
	private Vector<Reference> stores = new Vector<Reference>();
	private GridBagLayout gridBagLayout = new GridBagLayout();
	protected LabelSubHeading lFeedBack = new LabelSubHeading();
	protected LabelSubHeading lFeedBack2 = new LabelSubHeading();
	private PosFrame frParent;
	private StoreParams sParams;

	/**
	 * Errors in jbInit are logged rather than thrown, so construction still finishes even if
	 * layout or loading stopped part way.
	 */
	public PaTransferRequest(PosFrame pfrParent) {
		frParent = pfrParent;
		sParams = frParent.sParams;

		try {
			jbInit();
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit()
			throws Exception {
		// Loads active warehouses not of type 'V', leaving out this store and any closed before
		// now, plus the security filter. Each Reference holds name, code and index.
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME FROM REFCODE R, WHSE W WHERE R.RCIDX = W.WIDX AND W.\"TYPE\" <> 'V' AND R.\"ACTIVE\" = 1 AND R.RCIDX <> " + sParams.getStoreIdx() + "  AND (W.DATE_CLOSE IS NULL OR W.DATE_CLOSE >= CURRENT_TIMESTAMP) " + sParams.sWhseRefSecWhereWHSETransRequests + " ORDER BY R.CODE")) {
			while (sql.next()) {
				stores.add(new Reference(sql.getString(3), sql.getString(2), sql.getLong(1)));
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}

		// Store Codes Cache creation
		tfWhse.setCache(sParams.cacher, 985L, "3798,3797", "", "R.RCIDX <> " + sParams.getStoreIdx() + "  AND (W.DATE_CLOSE IS NULL OR W.DATE_CLOSE >= CURRENT_TIMESTAMP) " + sParams.sWhseRefSecWhereWHSETransRequests);
		tfWhse.setSearchKey(KeyEvent.VK_F12);
		tfWhse.searchWithEnter(true);
		tfWhse.setShowSearchForOneResult(true);

		tblStyles = new StyleTable(frParent, null);
		tblStyles.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				update();
			}
		});
		// Only row 0 has content: the total label in column 0 and the summed quantity in column 4.
		// Every other cell is blank.
		TotalsTableModel totalsTableModel = new TotalsTableModel(tblStyles.getModel()) {
			@Override
			public Object getValueAt(int row, int col) {
				if (row != 0) {
					return "";
				}
				switch (col) {
				case 0:
					return StoreParams.totalText;
				case 4:
					return new PosDouble(tblStyles.getQty());
				default:
					return "";
				}
			}
		};

		tblTotals = new TotalsTable(frParent, tblStyles, totalsTableModel);

		this.setLayout(gridBagLayout);
		tfBarcode.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				tfBarcode_focusGained(e);
			}
		});
		tfBarcode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tfBarcode_actionPerformed(e);
			}
		});
		lFrom.setText(StoreParams.res.getString("From"));
		tfWhse.setFieldWidth(200);
		lFeedBack.setText(StoreParams.res.getString("Transfer_Request"));
		this.add(barcodeSearchPanel, new GridBagConstraints(0, 1, 2, 2, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 10, 0), 0, 0));
		this.add(lFeedBack2, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 220, 0, 0), 0, 0));
		this.add(lFrom, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 10, 10), 0, 0));
		this.add(whseSearchPanel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 10, 10), 0, 0));
		this.add(tblStyles.getScrollPane(), new GridBagConstraints(0, 3, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
		this.add(tblTotals.getScrollPane(), new GridBagConstraints(0, 4, 5, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
		// The colour and size pickers share one grid cell and start hidden.
		this.add(tfClr, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		this.add(tfSize, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		tfClr.setVisible(false);
		tfSize.setVisible(false);

		this.setFocusCycleRoot(true);
		// Focus moves from barcode to store, then to the table, back to barcode, and then to the
		// parent's sign-in button.
		Vector<Component> v = new Vector<Component>();
		v.add(tfBarcode);
		v.add(tfWhse);
		v.add(tblStyles);
		v.add(tfBarcode);
		v.add(frParent.paHead.signInButton);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		this.setFocusTraversalPolicy(ftp);

	}

	/**
	 * invokeLater postpones the insert until the current event, such as a picker's validation, has
	 * finished.
	 */
	private void insertStyleLineLater(final String barcode) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				insertStyleLine(barcode);
			}
		});
	}

	/**
	 * Returns false for an empty string, the invalid-barcode message or a NumberFormatException.
	 * It returns true even when addEAN gives -1, in which case the field shows the invalid-barcode
	 * message selected so the next scan replaces it.
	 */
	protected boolean insertStyleLine(final String barcode) {
		if (!barcode.equals("") && !barcode.equals(StoreParams.invalidBarcode)) {
			try {
				if (tblStyles.addEAN(barcode) == -1) {
					tfBarcode.setText(StoreParams.invalidBarcode);
					tfBarcode.selectAll();
				} else {
					tfBarcode.setText("");
				}
			} catch (NumberFormatException n) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * The wait cursor is shown for the whole insert, and focus returns to the field only when
	 * insertStyleLine returns true.
	 */
	protected void tfBarcode_actionPerformed(ActionEvent e) {
		frParent.setCursor(StoreParams.waitCursor);
		if (insertStyleLine(tfBarcode.getText())) {
			tfBarcode.requestFocus();
			tfBarcode.selectAll();
		}
		frParent.setCursor(StoreParams.normalCursor);
	}

	/**
	 * Deletes from the last selected row to the first so that earlier deletions don't shift rows
	 * still waiting. For example, rows [2,5] are removed as 5 and then 2.
	 */
	protected void delLines() {
		int[] rows = tblStyles.getSelectedRows();
		for (int i = rows.length - 1; i >= 0; i--) {
			tblStyles.delLine(rows[i], false, true);
		}
	}

	/**
	 * The cast fails unless the parent frame is a FrTransferRequest.
	 */
	protected void update() {
		((FrTransferRequest) frParent).setButtons();
	}

	protected void db_populateQty(String num, String vhidx) {

	}

	private void tfBarcode_focusGained(FocusEvent e) {
		tfBarcode.selectAll();
		frParent.setStatusMsg(StatusBar.status_EANTransferRequest);
	}

	/**
	 * Adds a quantity of 1.0 of the SKU. A result of -1 means no row was added, so nothing is
	 * refreshed.
	 */
	public void addSku(Long skuidx) {
		int row = tblStyles.addSku(skuidx, 1.0, false, true);
		if (row > -1) {
			tblStyles.model.fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * Returns null when no store is selected (index 0 or below) or when the selected index is not
	 * in the loaded list.
	 */
	public Reference getSelectedStore() {
		if (tfWhse.getidx() <= 0) {
			return null;
		}
		for (int i = 0; i < stores.size(); i++) {
			if (stores.elementAt(i).getIdx() == tfWhse.getidx()) {
				return stores.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Passing null clears the store field.
	 */
	public void setSelectedStore(Reference store) {
		if (store != null) {
			tfWhse.setAll(store.getIdx(), store.getCode(), store.getName());
		} else {
			tfWhse.clear();
		}
	}

	/**
	 * Returns the panel's own vector, so changes made by the caller also affect getSelectedStore.
	 */
	public Vector<Reference> getStores() {
		return stores;
	}
}
