package jpos.voucher;

import java.sql.Date;
import java.util.Calendar;

import jpos.SP;

/**
 * A new credit note with the given number, expiring after the months of the credit note setup.
 */
public class CreditNoteIssueAdapter extends CreditNoteAdapter {

	@Override
	public boolean processNumber(String number) {
		gatewayVoucher = null;
		voucher = new Voucher(number);
		// With zero or fewer months the credit note has no expiry date.
		if (SP.sParams.nCreditNoteExpiryMonths > 0) {
			Calendar expiry = Calendar.getInstance();
			// Adds calendar months, so 31 January plus one month gives the last day of February.
			expiry.add(Calendar.MONTH, SP.sParams.nCreditNoteExpiryMonths);
			voucher.setExpiryDate(new Date(expiry.getTimeInMillis()));
		}
		// Always true; the number is not checked here.
		return true;
	}
}
