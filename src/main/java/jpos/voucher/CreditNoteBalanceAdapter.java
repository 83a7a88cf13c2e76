package jpos.voucher;

import java.awt.Window;

import javax.swing.JOptionPane;

import jpos.SP;

/**
 * The credit note enquiry: finds the credit note, telling the user when there is none.
 */
public class CreditNoteBalanceAdapter extends CreditNoteLoadAdapter {

	private Window parent;

	public CreditNoteBalanceAdapter(Window parent) {
		this.parent = parent;
	}

	@Override
	public boolean processNumber(String number) {
		// Shows the message only when nothing is found; the caller still gets false.
		if (!super.processNumber(number)) {
			JOptionPane.showMessageDialog(parent, SP.getRS("voucher_not_found"));
			return false;
		}
		return true;
	}
}
