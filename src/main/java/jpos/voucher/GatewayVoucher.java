/*
 * A voucher that adds what a gateway reports: its transaction id, auth code, receipt and serial
 * numbers, PIN, quantity, issue date, a deferred flag and a card status that starts as UNKNOWN.
 * Apart from the constructor and copyFrom, its members are plain getters and setters. copyFrom
 * copies every gateway field, the amounts and the expiry from another instance, and leaves the
 * number, gateway, GVCNIDX, type and external number as they were.
 */
package jpos.voucher;

import java.sql.Timestamp;

/**
 * A voucher held by an outside gateway, with the details the gateway returned for the last request on it.
 */
public class GatewayVoucher extends Voucher {

	/** The state of the card in the gateway */
	public enum Status {
		NOT_ISSUED, ACTIVE, EXPIRED, SUSPENDED, CANCELLED, UNKNOWN
	}

	/**
	 * Set only by the constructor, with no setter, so each instance stays tied to one gateway.
	 */
	private IVoucherGateway gateway;
	private String gatewayTransactionId;
	private String authCode;
	private String receiptNumber;
	private String reference;
	private String serialNumber;
	private String settlementDate;
	private String pin;
	private Integer quantityOrdered;
	private Timestamp issueDate;
	private boolean deferred;
	/**
	 * Stays UNKNOWN until setCardStatus or copyFrom changes it, and DlgVoucherIssue prints this
	 * value as the status.
	 */
	private Status cardStatus = Status.UNKNOWN;

	public GatewayVoucher(IVoucherGateway gateway, String number) {
		super(number);
		this.gateway = gateway;
	}

	/** Takes the results of a request on the same card from another instance */
	public void copyFrom(GatewayVoucher voucher) {
		gatewayTransactionId = voucher.gatewayTransactionId;
		authCode = voucher.authCode;
		receiptNumber = voucher.receiptNumber;
		reference = voucher.reference;
		serialNumber = voucher.serialNumber;
		settlementDate = voucher.settlementDate;
		pin = voucher.pin;
		quantityOrdered = voucher.quantityOrdered;
		issueDate = voucher.issueDate;
		deferred = voucher.deferred;
		cardStatus = voucher.cardStatus;
		// The amounts go through Voucher's setters because its fields are private. The available
		// amount follows from them, so 100 original and 40 used gives 60.
		setOriginalAmount(voucher.getOriginalAmount());
		setUsedAmount(voucher.getUsedAmount());
		setExpiryDate(voucher.getExpiryDate());
	}

	public IVoucherGateway getGateway() {
		return gateway;
	}

	public String getGatewayTransactionId() {
		return gatewayTransactionId;
	}

	public void setGatewayTransactionId(String gatewayTransactionId) {
		this.gatewayTransactionId = gatewayTransactionId;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSettlementDate() {
		return settlementDate;
	}

	public void setSettlementDate(String settlementDate) {
		this.settlementDate = settlementDate;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public Integer getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(Integer quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	/**
	 * Returns the value stored by setIssueDate.
	 */
	public Timestamp getIssuedDate() {
		return issueDate;
	}

	public void setIssueDate(Timestamp issueDate) {
		this.issueDate = issueDate;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	public Status getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(Status cardStatus) {
		this.cardStatus = cardStatus;
	}
}
