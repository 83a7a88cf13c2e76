/*
 * A modal dialog that looks up a voucher or credit note number through the adapter it was given
 * and prints what is found into a read-only text area. Pressing Enter in the field or clicking OK
 * runs enquire, which passes the trimmed number to the adapter. The adapter then holds the voucher
 * that enquire reads back, and Cancel only hides the dialog.
 */
package jpos.voucher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.text.DateFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import jpos.SP;
import jpos.StoreParams;

/**
 * Asks for a voucher or credit note number and shows what the adapter finds for it: the balance enquiries of the menu.
 */
public class DlgVoucherIssue extends JDialog {

	private VoucherAdapter adapter;
	private JTextField tfNumber = new JTextField(20);
	private JTextArea taDetails = new JTextArea(6, 30);

	public DlgVoucherIssue(Window parent, String title, VoucherAdapter adapter) {
		super(parent, title, ModalityType.APPLICATION_MODAL);
		this.adapter = adapter;

		JButton bOK = new JButton(StoreParams.res.getString("OK"));
		JButton bCancel = new JButton(StoreParams.res.getString("Cancel"));
		bOK.addActionListener(e -> enquire());
		tfNumber.addActionListener(e -> enquire());
		// Hides without disposing, so the caller still owns the dialog.
		bCancel.addActionListener(e -> setVisible(false));
		taDetails.setEditable(false);

		JPanel pNumber = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pNumber.add(new JLabel(SP.getRS("voucher_number")));
		pNumber.add(tfNumber);
		JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pButtons.add(bOK);
		pButtons.add(bCancel);

		getContentPane().add(pNumber, BorderLayout.NORTH);
		getContentPane().add(taDetails, BorderLayout.CENTER);
		getContentPane().add(pButtons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(bOK);
		pack();
		setLocationRelativeTo(parent);
	}

	private void enquire() {
		taDetails.setText("");
		// An empty entry never reaches the adapter. A failed lookup leaves the area blank and
		// returns focus to the field; some adapters, such as CreditNoteBalanceAdapter, show their
		// own message.
		if (tfNumber.getText().trim().isEmpty() || !adapter.processNumber(tfNumber.getText().trim())) {
			tfNumber.requestFocus();
			return;
		}
		// The gateway voucher takes precedence over the voucher found in the store's own table.
		Voucher voucher = adapter.getGatewayVoucher() != null ? adapter.getGatewayVoucher() : adapter.getVoucher();
		StringBuilder details = new StringBuilder();
		if (voucher.getVoucherType() != null) {
			details.append(voucher.getVoucherType().getName()).append('\n');
		}
		details.append(SP.getRS("voucher_number")).append(' ').append(voucher.getDisplayNumber()).append('\n');
		// The balance is the original amount less the used amount, so a 50 voucher with 20 used
		// shows 30 in the store's currency format.
		details.append(SP.getRS("voucher_receipt_balance")).append(' ').append(SP.sParams.currFormat.format(voucher.getAvailableAmount())).append('\n');
		if (voucher.getExpiryDate() != null) {
			// The expiry line appears only when a date is set, in the default locale's date style.
			details.append(SP.getRS("voucher_receipt_expiry_date")).append(' ').append(DateFormat.getDateInstance().format(voucher.getExpiryDate())).append('\n');
		}
		if (voucher instanceof GatewayVoucher) {
			details.append(SP.getRS("voucher_status")).append(' ').append(((GatewayVoucher) voucher).getCardStatus()).append('\n');
		}
		taDetails.setText(details.toString());
		// Selects the number so that the next one typed replaces it.
		tfNumber.selectAll();
	}
}
