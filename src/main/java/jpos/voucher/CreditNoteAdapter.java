package jpos.voucher;

/**
 * Finds the store's credit note (GVCN_MAINT type 1) of a number.
 */
public abstract class CreditNoteAdapter extends VoucherAdapter {

	@Override
	public boolean processNumber(String number) {
		// Cleared so that an earlier gateway result is not taken for this number.
		gatewayVoucher = null;
		// a credit note is printed and scanned with a leading C before its number
		String num = VoucherUtils.cleanVoucherNumber(number);
		// The prefix match ignores case, so C123 and c123 both look up 123.
		voucher = findVoucher(TYPE_CREDIT_NOTE, num.toUpperCase().startsWith("C") ? num.substring(1) : num);
		return voucher != null;
	}
}
