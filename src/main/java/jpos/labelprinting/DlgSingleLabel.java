/*
 * A modal dialog that prints display labels for one barcode at a time. print looks up the
 * barcode's sku, builds its label with the price at the current time through PrinterLabelFactory,
 * and writes the label. On success it sets the next step to SINGLE and closes, so the caller of
 * getNextDialogType opens a fresh dialog for the next product. Done, or closing the window, leaves
 * the next step at NONE.
 */
package jpos.labelprinting;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.Timestamp;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * Prints display labels of one product: the user scans or types its barcode and the number of labels. After a
 * print the next step is another product; Done ends label printing.
 */
class DlgSingleLabel extends JDialog implements ILabelDialog {

	private JTextField tfBarcode = new JTextField(20);
	/**
	 * Starts at 1 label and allows 1 to 999 in steps of 1.
	 */
	private JSpinner spQty = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
	private LabelDialogType nextDialogType = LabelDialogType.NONE;

	DlgSingleLabel(PosFrame frame) {
		super(frame, SP.getRS("Label_Printing"), true);
		JPanel paFields = new JPanel(new GridLayout(2, 2, 5, 5));
		paFields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		paFields.add(new JLabel(SP.getRS("Product")));
		paFields.add(tfBarcode);
		paFields.add(new JLabel(SP.getRS("Qty")));
		paFields.add(spQty);
		JButton bPrint = new JButton(SP.getRS("OK"));
		bPrint.addActionListener(e -> print());
		// Pressing Enter in the barcode field prints, just as OK does.
		tfBarcode.addActionListener(e -> print());
		JButton bDone = new JButton(SP.getRS("Done"));
		bDone.addActionListener(e -> dispose());
		JPanel paButtons = new JPanel();
		paButtons.add(bPrint);
		paButtons.add(bDone);
		getContentPane().add(paFields, BorderLayout.CENTER);
		getContentPane().add(paButtons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(frame);
	}

	private void print() {
		// A skuidx of 0 means no match, so an unknown barcode and a failed lookup both show the
		// invalid barcode message.
		long skuidx = 0;
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT SKUIDX FROM BARCODE WHERE CODE = ?", tfBarcode.getText().trim())) {
			if (sql.next())
				skuidx = sql.getLong(1);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		if (skuidx == 0) {
			JOptionPane.showMessageDialog(this, SP.getRS("BarcodeInvalid"), SP.getRS("Label_Printing"), JOptionPane.ERROR_MESSAGE);
			// Selecting the text lets the next scan or typing replace the rejected barcode.
			tfBarcode.selectAll();
			return;
		}
		SkuLabel label = PrinterLabelFactory.createSkuLabel(skuidx, new Timestamp(System.currentTimeMillis()));
		// The spinner model was built with int values, so it holds Integer objects and the cast
		// matches.
		label.setPrintQuantity((Integer) spQty.getValue());
		// If the label cannot be written, the dialog stays open with its barcode and quantity, so
		// printing can be tried again.
		if (!label.writeLabelToFile()) {
			JOptionPane.showMessageDialog(this, SP.getRS("Label_Print_After_Receipt_Error", spQty.getValue()),
					SP.getRS("Label_Printing"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		nextDialogType = LabelDialogType.SINGLE;
		dispose();
	}

	@Override
	public void showDialog() {
		setVisible(true);
	}

	@Override
	public LabelDialogType getNextDialogType() {
		return nextDialogType;
	}
}
