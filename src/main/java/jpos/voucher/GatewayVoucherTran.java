package jpos.voucher;

import bass.eftpos.ETran;
import jpos.SP;

/**
 * The payment transaction of a gateway voucher redemption: the card, its PIN and the gateway's transaction id.
 */
public class GatewayVoucherTran extends ETran {

	private String voucherNumber;
	private String pin;
	/**
	 * Null until setTransactionId; the constructor never sets it.
	 */
	private String transactionId;

	public GatewayVoucherTran(String voucherNumber, String pin, double amount, String reference) {
		// The voucher number goes to ETran as well as being kept here; the amount is in the store
		// currency.
		super(reference, false, amount, 0, SP.sParams.storeCurrency.getCode(), voucherNumber);
		this.voucherNumber = voucherNumber;
		this.pin = pin;
	}

	public String getVoucherNumber() {
		return voucherNumber;
	}

	public String getPin() {
		return pin;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
