package jpos.voucher;

/**
 * The gift voucher of a number: the store's own (found by its number range and in GVCN_MAINT),
 * or else a card of the voucher gateway when one is in use.
 */
public class VoucherLoadAdapter extends VoucherAdapter {

	@Override
	public boolean processNumber(String number) {
		// Both are cleared first, so a failed lookup keeps nothing from the previous number.
		voucher = null;
		gatewayVoucher = null;
		String num = VoucherUtils.cleanVoucherNumber(number);
		// A number that maps to an internal one is looked up by the internal number.
		String internalNum = VoucherUtils.getInternalNum(num);
		if (internalNum != null) {
			num = internalNum;
		}

		VoucherType type = VoucherUtils.getVoucherType(num);
		// A number inside a voucher range is a store voucher even with no GVCN_MAINT row;
		// getRefusal decides whether it can pay.
		if (type != null) {
			voucher = findVoucher(TYPE_GIFT_VOUCHER, num);
			if (voucher == null) {
				voucher = new Voucher(num);
			}
			voucher.setVoucherType(type);
		} else if (VoucherGatewayManager.isGatewayInUse() && VoucherGatewayManager.isGatewayReady()) {
			// Any number outside the ranges is taken as a gateway card, unchecked until the
			// gateway is asked.
			gatewayVoucher = new GatewayVoucher(VoucherGatewayManager.getInstance().getGateway(), num);
		}
		return voucher != null || gatewayVoucher != null;
	}
}
