package jpos.voucher;

import java.sql.SQLException;
import java.time.LocalDate;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * Finds the voucher or credit note for a number that was entered or stored;
 * each subclass knows which kind and what to do when there is none.
 */
public abstract class VoucherAdapter {

	/** GVCN_MAINT."TYPE" of gift vouchers */
	public static final int TYPE_GIFT_VOUCHER = 0;
	/** GVCN_MAINT."TYPE" of credit notes */
	public static final int TYPE_CREDIT_NOTE = 1;

	/**
	 * Set only by processNumber. VoucherLoadAdapter clears both first and then sets at most one of
	 * them.
	 */
	protected Voucher voucher;
	protected GatewayVoucher gatewayVoucher;

	/**
	 * Looks up the number, setting the voucher (or gateway voucher) of this adapter.
	 * @return true if a voucher was found
	 */
	public abstract boolean processNumber(String number);

	public Voucher getVoucher() {
		return voucher;
	}

	public GatewayVoucher getGatewayVoucher() {
		return gatewayVoucher;
	}

	/** @return why the voucher found can't pay (none, expired or nothing left), or null when it can */
	public String getRefusal() {
		// With no store voucher, a gateway card passes. Nothing here checks its balance, which the
		// gateway holds.
		if (voucher == null) {
			return gatewayVoucher == null ? SP.getRS("voucher_not_found") : null;
		}
		if (voucher.getGvcnidx() == -1) {
			// never issued: only a pre-printed voucher whose value is written off as it is used is taken at its face value
			VoucherType type = voucher.getVoucherType();
			return type != null && type.getBalanceRules() == VoucherType.BalanceRules.WRITE_OFF
					&& type.getIssueType() == VoucherType.IssueType.PRE_PRINTED
					? null : SP.getRS("voucher_not_found");
		}
		// Compared by date only, so a voucher is still taken on its expiry day. A voucher with no
		// expiry date never expires.
		if (voucher.getExpiryDate() != null && voucher.getExpiryDate().toLocalDate().isBefore(LocalDate.now())) {
			return SP.getRS("Expired_card");
		}
		// A zero or negative amount left refuses the voucher.
		return voucher.getAvailableAmount() > 0 ? null : SP.getRS("voucher_insufficient_funds");
	}

	/** @return the active GVCN_MAINT voucher of the type with the number, or null */
	protected static Voucher findVoucher(int type, String number) {
		// With more than one active row for the number, the newest (highest GVCNIDX) is taken. A
		// database error is logged and gives null, the same as not found.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT GVCNIDX, EXTERNAL_NUM, AMT, USED_AMT, EXPIRY_DATE FROM GVCN_MAINT "
				+ "WHERE \"TYPE\" = ? AND \"ACTIVE\" = 1 AND NUM = ? ORDER BY GVCNIDX DESC", type, number)) {
			if (sql.next()) {
				Voucher found = new Voucher(number);
				found.setGvcnidx(sql.getLong(1));
				found.setExternalNumber(sql.getString(2));
				found.setOriginalAmount(sql.getDouble(3));
				found.setUsedAmount(sql.getDouble(4));
				found.setExpiryDate(sql.getDate("EXPIRY_DATE"));
				return found;
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
		return null;
	}
}
