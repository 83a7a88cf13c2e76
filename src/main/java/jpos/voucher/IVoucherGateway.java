package jpos.voucher;

/**
 * An outside service that issues, loads, checks and redeems gift vouchers.
 * Each request is logged against the RET_TRANH (vhidx) and line (vshidx) it belongs to.
 */
public interface IVoucherGateway {

	/**
	 * The requests throw VoucherGatewayException on failure; the cancel and finalise methods
	 * declare no checked exception.
	 */
	GatewayVoucher loadVoucher(long vhidx, long vshidx, String cardNumber, double amount, String reference) throws VoucherGatewayException;

	GatewayVoucher orderVoucher(long vhidx, long vshidx, String recipientName, String recipientSurname, String recipientEmail, String message, double amount, String reference, double quantity) throws VoucherGatewayException;

	/**
	 * The same as the overload above, with isRefund also passed to the gateway.
	 */
	GatewayVoucher orderVoucher(long vhidx, long vshidx, String recipientName, String recipientSurname, String recipientEmail, String message, double amount, String reference, double quantity, boolean isRefund) throws VoucherGatewayException;

	/**
	 * Takes no vhidx or vshidx, so a balance check is not logged against a transaction.
	 */
	GatewayVoucher getBalance(String cardNumber, String pin) throws VoucherGatewayException;

	/**
	 * A redemption the transaction does not keep must be undone through cancelRedemption.
	 */
	GatewayVoucher redeemVoucher(long vhidx, long vshidx, String cardNumber, String pin, double amount, String reference) throws VoucherGatewayException;

	/** Undoes a redemption that the transaction did not keep */
	void cancelRedemption(long vhidx, long vshidx, GatewayVoucher voucher);

	/** Undoes the loads of a cancelled transaction */
	void cancelAllLoadRequests(long vhidx);

	/** Undoes the orders of a cancelled transaction */
	void cancelNewOrderRequests(long vhidx);

	/** Settles the requests of a completed transaction */
	void finaliseTransaction(long vhidx);

	double getMinValue();

	double getMaxValue();

	boolean hasDigitalVouchers();

	void close();
}
