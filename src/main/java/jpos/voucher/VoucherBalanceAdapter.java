package jpos.voucher;

import java.awt.Window;

import javax.swing.JOptionPane;

import jpos.SP;

/**
 * The gift voucher balance enquiry: finds the voucher and, for a gateway card, asks for its PIN and its balance.
 */
public class VoucherBalanceAdapter extends VoucherLoadAdapter {

	private Window parent;

	public VoucherBalanceAdapter(Window parent) {
		this.parent = parent;
	}

	@Override
	public boolean processNumber(String number) {
		// Unlike the payment lookup, this enquiry shows the not-found message itself.
		if (!super.processNumber(number)) {
			JOptionPane.showMessageDialog(parent, SP.getRS("voucher_not_found"));
			return false;
		}
		if (gatewayVoucher != null) {
			String pin = JOptionPane.showInputDialog(parent, SP.getRS("voucher_enter_pin"));
			// PIN entry cancelled: the card is dropped so that getGatewayVoucher gives null.
			if (pin == null) {
				gatewayVoucher = null;
				return false;
			}
			try {
				// The card is replaced by the one the gateway returns with its balance. A decline
				// clears it and shows the gateway's own message.
				gatewayVoucher = gatewayVoucher.getGateway().getBalance(gatewayVoucher.getNumber(), pin.trim());
			} catch (VoucherGatewayException e) {
				gatewayVoucher = null;
				JOptionPane.showMessageDialog(parent, e.getMessage());
				return false;
			}
		}
		return true;
	}
}
