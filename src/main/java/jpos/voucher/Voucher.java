package jpos.voucher;

import java.sql.Date;

import jpos.StringUtils;

/**
 * A gift voucher or credit note: its number, type, amounts and expiry.
 * GVCNIDX is -1 while the voucher has no GVCN_MAINT row.
 */
public class Voucher {

	/**
	 * -1 until setGvcnidx; a new voucher has no GVCN_MAINT row.
	 */
	private long gvcnidx = -1;
	private String number;
	/**
	 * Read only by getDisplayNumber.
	 */
	private String externalNumber;
	private VoucherType voucherType;
	private double originalAmount;
	private double usedAmount;
	/**
	 * Null means the voucher does not expire.
	 */
	private Date expiryDate;

	public Voucher(String number) {
		this.number = number;
	}

	public long getGvcnidx() {
		return gvcnidx;
	}

	public void setGvcnidx(long gvcnidx) {
		this.gvcnidx = gvcnidx;
	}

	public String getNumber() {
		return number;
	}

	public void setExternalNumber(String externalNumber) {
		this.externalNumber = externalNumber;
	}

	/** @return the number printed on the voucher: the external number where there is one */
	public String getDisplayNumber() {
		// A null or empty external number falls back to the number.
		return StringUtils.isNullOrEmpty(externalNumber) ? number : externalNumber;
	}

	public VoucherType getVoucherType() {
		return voucherType;
	}

	public void setVoucherType(VoucherType voucherType) {
		this.voucherType = voucherType;
	}

	public double getOriginalAmount() {
		return originalAmount;
	}

	public void setOriginalAmount(double originalAmount) {
		this.originalAmount = originalAmount;
	}

	public double getUsedAmount() {
		return usedAmount;
	}

	public void setUsedAmount(double usedAmount) {
		this.usedAmount = usedAmount;
	}

	public double getAvailableAmount() {
		// For example, 50.00 original less 20.00 used gives 30.00; the double difference is not
		// rounded and is not held at zero or above.
		return originalAmount - usedAmount;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
}
