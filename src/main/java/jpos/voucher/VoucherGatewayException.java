package jpos.voucher;

import jpos.SP;

/**
 * An error from a voucher gateway, with its message taken from the resources.
 */
public class VoucherGatewayException extends Exception {

	/** The declines that have a message of their own */
	public enum Type {
		INVALID_PIN, INVALID_NUMBER, INSUFFICIENT_FUNDS
	}

	public VoucherGatewayException(Type type) {
		// The resource key comes from the type name, e.g. INVALID_PIN reads voucher_invalid_pin.
		super(SP.getRS("voucher_" + type.name().toLowerCase()));
	}

	public VoucherGatewayException(String resourceKey, Object... args) {
		super(SP.getRS(resourceKey, args));
	}

	@Override
	public String toString() {
		// Only the message, without the class name.
		return getMessage();
	}
}
