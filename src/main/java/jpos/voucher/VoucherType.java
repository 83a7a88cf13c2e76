package jpos.voucher;

import java.sql.SQLException;

import jpos.SP;
import jpos.SqlQuery;

/**
 * A gift voucher type (REFCODE group 368), read from the GIFT_VOUCHER_RANGE row of a voucher number.
 */
public class VoucherType {

	/** What happens to the value a voucher has left after a payment */
	public enum BalanceRules {
		GIVE_CHANGE, RETAIN_VALUE, WRITE_OFF
	}

	/** How vouchers of the type come into being */
	public enum IssueType {
		PRE_PRINTED, ISSUE_WITH_SALE, PROMO
	}

	private long rcidx;
	private String name;
	/**
	 * These defaults stay when no range row matches the gvridx; rcidx then stays 0 and the name
	 * reads as empty.
	 */
	private BalanceRules balanceRules = BalanceRules.GIVE_CHANGE;
	private IssueType issueType = IssueType.PRE_PRINTED;

	public VoucherType(long gvridx) throws SQLException {
		// COALESCE reads a null column as 0, i.e. GIVE_CHANGE and PRE_PRINTED.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT G.RCIDX, R.NAME, COALESCE(G.BALANCE_RULES, 0), COALESCE(G.ISSUE_TYPE, 0) "
				+ "FROM GIFT_VOUCHER_RANGE G JOIN REFCODE R ON R.RCIDX = G.RCIDX WHERE G.GVRIDX = ?", gvridx)) {
			if (sql.next()) {
				rcidx = sql.getLong(1);
				name = sql.getString(2);
				// The columns hold ordinals, e.g. 1 is RETAIN_VALUE. Reordering or inserting
				// constants changes what stored rows mean.
				balanceRules = BalanceRules.values()[sql.getInt(3)];
				issueType = IssueType.values()[sql.getInt(4)];
			}
		}
	}

	public long getRcidx() {
		return rcidx;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public BalanceRules getBalanceRules() {
		return balanceRules;
	}

	public String getBalanceRulesText() {
		// E.g. WRITE_OFF reads the resource voucher_balance_write_off.
		return SP.getRS("voucher_balance_" + balanceRules.name().toLowerCase());
	}

	public IssueType getIssueType() {
		return issueType;
	}

	public boolean isIssueWithSale() {
		return issueType == IssueType.ISSUE_WITH_SALE;
	}

	@Override
	public String toString() {
		return getName();
	}
}
