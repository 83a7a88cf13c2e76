/*
 * Shows a dialog for one sku with a quantity to adjust by and notes, and on OK writes a stock
 * adjustment transaction. The constructor builds, centres and shows the dialog, and callers read
 * getResult once it has closed. okDialog refuses a zero quantity. saveAdjustment writes the
 * header, copies references, inserts the line and marks the header complete between
 * PosUtils.startTrans and endTrans. Any exception goes to PosUtils.releaseTrans, is logged, and
 * leaves the dialog open with result false.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.sql.Statement;

import jpos.basscom.utils.Utils;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/** Adjusts the own store's stock on hand of one sku: the adjustment is saved as a stock adjustment transaction. */
public class StockAdjustmentDlg extends PosDialog {

	/** The transaction type of a stock adjustment. */
	public static final int STOCK_ADJUSTMENT = 253;

	private long skuidx;
	private boolean result = false;
	private StyleLine style;
	private DecimalField tfQty = new DecimalField(StoreParams.qtyFormat, 4, TouchTextField.FontSize.LARGE);
	private MLengthTextArea tpNotes = new MLengthTextArea(250);
	private DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
	private DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));

	public StockAdjustmentDlg(PosFrame frame, long pskuidx) {
		super(frame, StoreParams.res.getString("Stock_Adjustment"), true);
		skuidx = pskuidx;
		// Built with quantity 0 only to show the sku's description; the saved line is a new
		// StyleLine made in saveAdjustment.
		style = new StyleLine(skuidx, 0, frame.sParams);
		try {
			jbInit();
			pack();
			PosUtils.centreWindow(this);
			setVisible(true);
		} catch (Exception ex) {
			// Errors while building or showing the dialog are only logged, so the caller gets a
			// dialog whose result stays false.
			PosUtils.logError(ex);
		}
	}

	private void jbInit() {
		getContentPane().setLayout(new GridBagLayout());
		bOK.addActionListener(e -> okDialog());
		bCancel.addActionListener(e -> cancelDialog());
		addRow(0, new LabelNormal(StoreParams.res.getString("Product")), new LabelNormal(style.getFullSkuDescription()));
		addRow(1, new LabelNormal(StoreParams.res.getString("Adjust_by")), tfQty);
		addRow(2, new LabelNormal(StoreParams.res.getString("Notes")), tpNotes);
		addRow(3, bOK, bCancel);
	}

	private void addRow(int row, java.awt.Component left, java.awt.Component right) {
		// The left cell keeps its own size, while the right cell has weight 1.0 and fills
		// horizontally, so it takes any extra width.
		getContentPane().add(left, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 20, 0, 10), 0, 0));
		getContentPane().add(right, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 20), 0, 0));
	}

	/** True when an adjustment was saved. */
	public boolean getResult() {
		return result;
	}

	@Override
	public void okDialog() {
		if (tfQty.getDouble() == 0) {
			DlgMessage.showMessage(frParent, StoreParams.res.getString("enter_qty"), getTitle(), 0);
			return;
		}
		result = saveAdjustment(tfQty.getDouble());
		// The dialog closes only on a successful save, so after a failure the entries stay for
		// another try.
		if (result) {
			dispose();
		}
	}

	@Override
	public void cancelDialog() {
		result = false;
		dispose();
	}

	@Override
	public boolean myKeyPressed(KeyEvent e) {
		return false;
	}

	private boolean saveAdjustment(double qty) {
		StoreParams sp = frParent.sParams;
		User user = frParent.getUser();
		try {
			PosUtils.startTrans(sp.conn);
			// The sequence value becomes the header key and is reused for the references, the
			// completion update and yTabInsert.
			long vhidx = sp.nextVal("XRET_TRANH");
			try (Statement stmt = sp.conn.createStatement()) {
				// The header is inserted with COMPLETE 0 and set to 1 only after its references
				// and line are written. The user's peridx fills both SREPIDX and TRANSSREPIDX, and
				// the memidx fills both member columns.
				stmt.executeUpdate("INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRAND, TILL_NUMBER, NOTES1, "
						+ "SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, COMPLETE, SALE_DATE) VALUES("
						+ vhidx + ", " + STOCK_ADJUSTMENT + ", 1, " + sp.getStoreIdx() + ", CURRENT_TIMESTAMP, "
						+ PosUtils.StringToSqlString(sp.tillnum) + ", " + PosUtils.StringToSqlString(tpNotes.getText()) + ", "
						+ user.getPeridx() + ", " + user.getMemidx() + ", " + user.getPeridx() + ", " + user.getMemidx()
						+ ", 0, TRUNC_DATE(CURRENT_TIMESTAMP))");
				// Copies references from the store's WHSE row onto the new RET_TRANH row.
				Utils.CopyLikeReferences(sp.conn, 18L, "WHSE", "WIDX", sp.getStoreIdx(), 23L, "RET_TRANH", "VHIDX", vhidx);
				new StyleLine(skuidx, qty, sp).db_insertline();
				stmt.executeUpdate("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = " + vhidx);
			}
			// Runs before endTrans, so it falls inside the same database transaction as the
			// inserts.
			sp.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
			PosUtils.endTrans(sp.conn);
			return true;
		} catch (Exception e) {
			PosUtils.releaseTrans(sp.conn);
			PosUtils.logError(e);
			return false;
		}
	}
}
