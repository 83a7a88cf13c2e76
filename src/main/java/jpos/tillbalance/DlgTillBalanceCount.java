/*
 * Lets the user count one tender of a till balance in a table. Cash rows come from the tender's
 * denominations and edit a private counts array. Other tenders edit a private list of amounts,
 * copied from the tender's data, with one extra blank row for a new entry while editable. Each
 * edit refreshes the table and the total. Only OK in an editable dialog writes the count back into
 * the TenDets and sets the StringBuffer flag to 1, so cancelling leaves the tender as it was.
 */
package jpos.tillbalance;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import jpos.PosDialog;
import jpos.PosDouble;
import jpos.PosFrame;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

/**
 * Counts one tender of a till balance: cash by the number of each note and coin, other tenders as the list of
 * amounts counted (a new amount goes in the last, empty row). OK puts the count in the TenDets.
 */
public class DlgTillBalanceCount extends PosDialog {

	/**
	 * The tender being counted; its data holds Denomination objects for cash and PosDouble amounts
	 * otherwise, and OK writes into it.
	 */
	private TenDets td;
	private boolean editable;
	/**
	 * Shared with the caller: set to 1 when an editable count is accepted, untouched otherwise.
	 */
	private StringBuffer sbOkPressed;
	private int[] counts;
	private Vector<Double> amounts = new Vector<>();
	private CountModel model = new CountModel();
	private PosTable tblCount;
	private LabelSubHeading lTotal = new LabelSubHeading();

	/** The rows of the count: denominations with their counts, or the amounts counted. */
	private class CountModel extends AbstractTableModel {

		@Override
		public int getRowCount() {
			// The blank row after the amounts exists only while editable: three amounts give four
			// rows then, and three when read-only.
			return td.payType.isCash ? counts.length : amounts.size() + (editable ? 1 : 0);
		}

		@Override
		public int getColumnCount() {
			return td.payType.isCash ? 3 : 1;
		}

		@Override
		public String getColumnName(int col) {
			if (!td.payType.isCash) {
				return SP.getRS("Amount");
			}
			return SP.getRS(col == 0 ? "Denomination" : col == 1 ? "Count" : "Amount");
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the count column of cash or the single amount column can be edited, and none
			// when read-only.
			return editable && col == (td.payType.isCash ? 1 : 0);
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (!td.payType.isCash) {
				return row < amounts.size() ? new PosDouble(amounts.elementAt(row)) : "";
			}
			Denomination denom = (Denomination) td.data.elementAt(row);
			switch (col) {
			case 0:
				return denom.name;
			case 1:
				return Integer.valueOf(counts[row]);
			default:
				// A row's amount is the denomination value times its count, for example 20.0 × 3 =
				// 60.0.
				return new PosDouble(denom.nValue * counts[row]);
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			double entered = PosUtils.doubleValFormatted(value.toString());
			if (td.payType.isCash) {
				// The entry is cut to a whole count and never goes below zero: 2.7 becomes 2, and
				// -1 becomes 0.
				counts[row] = Math.max(0, (int) entered);
			} else if (row < amounts.size()) {
				amounts.set(row, entered);
			} else if (entered != 0) {
				amounts.add(entered);
			}
			// Firing data changed rather than a cell update lets a new amount add its row and the
			// blank row move down.
			fireTableDataChanged();
			showTotal();
		}
	}

	public DlgTillBalanceCount(PosFrame frame, String title, boolean modal, String message, TenDets ptd, boolean peditable,
			boolean showVariance, StringBuffer psbOkPressed) {
		super(frame, title.isEmpty() ? ptd.payType.name : title, modal);
		td = ptd;
		editable = peditable;
		sbOkPressed = psbOkPressed;
		if (td.payType.isCash) {
			counts = new int[td.data.size()];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = ((Denomination) td.data.elementAt(i)).nCount;
			}
		} else {
			for (Object amount : td.data) {
				amounts.add(((PosDouble) amount).doubleValue());
			}
		}
		try {
			jbInit(message, showVariance);
			pack();
			PosUtils.centreWindow(this);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	private void jbInit(String message, boolean showVariance) {
		tblCount = new PosTable(this, model);
		tblCount.setSurrendersFocusOnKeystroke(true);
		for (int col = 0; col < model.getColumnCount(); col++) {
			boolean number = td.payType.isCash ? col > 0 : true;
			tblCount.getColumnModel().getColumn(col).setHeaderRenderer(number ? tblCount.headerRightRen : tblCount.headerLeftRen);
			tblCount.renderer.setColumnFormat(col, null, number ? SwingConstants.RIGHT : SwingConstants.LEFT);
			tblCount.getColumnModel().getColumn(col).setCellEditor(tblCount.currEd);
		}
		DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
		DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));
		bOK.addActionListener(e -> okDialog());
		bCancel.addActionListener(e -> cancelDialog());
		bCancel.setVisible(editable);

		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(new LabelNormal(message), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 0, 20), 0, 0));
		getContentPane().add(tblCount.getScrollPane(), new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 0, 20), 0, 0));
		getContentPane().add(lTotal, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20, 0, 20), 0, 0));
		if (showVariance) {
			getContentPane().add(new LabelNormal(SP.getRS("Expected") + " " + SP.sParams.storeCurrency.formatTotal(td.nExpected)),
					new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
							new Insets(5, 20, 0, 20), 0, 0));
		}
		getContentPane().add(bOK, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(15, 0, 15, 10), 0, 0));
		getContentPane().add(bCancel, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(15, 10, 15, 0), 0, 0));
		showTotal();
		if (model.getRowCount() > 0) {
			// Selection starts in the first row's editable column: column 1 (the count) for cash,
			// column 0 for other tenders.
			tblCount.changeSelection(0, model.getColumnCount() - (td.payType.isCash ? 2 : 1), false, false);
		}
	}

	private double getTotal() {
		double total = 0;
		if (td.payType.isCash) {
			for (int i = 0; i < counts.length; i++) {
				total += ((Denomination) td.data.elementAt(i)).nValue * counts[i];
			}
		} else {
			for (double amount : amounts) {
				total += amount;
			}
		}
		// Rounded by the store currency; both the total label and nCounted come from here.
		return SP.sParams.storeCurrency.round(total);
	}

	private void showTotal() {
		lTotal.setText(StoreParams.totalText + " " + SP.sParams.storeCurrency.formatTotal(getTotal()));
	}

	@Override
	public void okDialog() {
		// An open cell editor is stopped first so that a value still being typed is taken into the
		// count.
		if (tblCount.isEditing()) {
			tblCount.getCellEditor().stopCellEditing();
		}
		if (editable) {
			if (td.payType.isCash) {
				for (int i = 0; i < counts.length; i++) {
					((Denomination) td.data.elementAt(i)).nCount = counts[i];
				}
			} else {
				// Amounts are written anew, leaving out any zeros entered into existing rows.
				td.data.clear();
				for (double amount : amounts) {
					if (amount != 0) {
						td.data.add(new PosDouble(amount));
					}
				}
			}
			td.nCounted = getTotal();
			sbOkPressed.replace(0, sbOkPressed.length(), "1");
		}
		dispose();
	}

	@Override
	public void cancelDialog() {
		dispose();
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
