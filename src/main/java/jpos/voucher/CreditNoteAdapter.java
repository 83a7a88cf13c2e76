package jpos.voucher;

/**
 * Finds the store's credit note (GVCN_MAINT type 1) of a number.
 */
public abstract class CreditNoteAdapter extends VoucherAdapter {

	@Override
	public boolean processNumber(String number) {
		gatewayVoucher = null;
		voucher = findVoucher(TYPE_CREDIT_NOTE, VoucherUtils.cleanVoucherNumber(number));
		return voucher != null;
	}
}
