package jpos.pay;

import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * Gateway payments of a sale not yet saved (PAYMENT_GATEWAY_FLAG): kept until the sale completes, and reversed at
 * the gateway when the till restarts with them still there.
 */
public class PaymentGatewayFlags {
    public static final String AFTERPAY = "AFTERPAY";
    public static final String ZIP = "ZIP";

    /** A flagged payment */
    public static class Flag {
        public long vhidx;
        public long vshidx;
        public String stan;
        public double amount;
        public boolean refund;
    }

    /**
     * The flag is tagged with this till, so get finds it only from the same till. Refund is stored
     * as 1 or 0.
     */
    public static void add(String gateway, long vhidx, long vshidx, String stan, double amount, boolean refund) {
        update("INSERT INTO PAYMENT_GATEWAY_FLAG(GATEWAY, VHIDX, VSHIDX, STAN, AMOUNT, IS_REFUND, TILL_NUMBER, CRDT) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", gateway, vhidx, vshidx, stan, amount, refund ? 1 : 0,
                SP.sParams.tillnum);
    }

    public static void remove(String gateway, long vhidx) {
        update("DELETE FROM PAYMENT_GATEWAY_FLAG WHERE GATEWAY = ? AND VHIDX = ?", gateway, vhidx);
    }

    public static void removeByStan(String gateway, String stan) {
        update("DELETE FROM PAYMENT_GATEWAY_FLAG WHERE GATEWAY = ? AND STAN = ?", gateway, stan);
    }

    /** After a reversal at the gateway: the payment's RET_TRANP line is made inactive and its flag removed */
    public static void reversed(String gateway, long vshidx, String stan, boolean ok, StringBuilder message) {
        // When the reversal failed, the RET_TRANP line and the flag are both left as they are.
        if (!ok) {
            PosUtils.logError(gateway + " reversal of " + stan + " failed: " + message);
            return;
        }
        update("UPDATE RET_TRANP SET \"ACTIVE\" = 0 WHERE VSHIDX = ?", vshidx);
        removeByStan(gateway, stan);
    }

    /**
     * Errors are only logged, so callers of add, remove and reversed never learn that a write
     * failed.
     */
    private static void update(String sql, Object... params) {
        try {
            SqlQuery.executeUpdate(SP.sParams.conn, sql, params);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /** The flagged payments of a gateway on this till */
    public static Vector<Flag> get(String gateway) {
        // Empty when the table has no flags for this gateway and till, or when the query fails.
        Vector<Flag> flags = new Vector<>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT VHIDX, VSHIDX, STAN, AMOUNT, IS_REFUND FROM PAYMENT_GATEWAY_FLAG "
                + "WHERE GATEWAY = ? AND TILL_NUMBER = ?", gateway, SP.sParams.tillnum)) {
            while (sql.next()) {
                Flag flag = new Flag();
                flag.vhidx = sql.getLong(1);
                flag.vshidx = sql.getLong(2);
                flag.stan = sql.getString(3);
                flag.amount = sql.getDouble(4);
                flag.refund = sql.getInt(5) == 1;
                flags.add(flag);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return flags;
    }
}
