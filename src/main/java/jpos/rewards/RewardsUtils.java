/*
 * Decides whether Retail Rewards is active through a REFCODE lookup, caching the answer across
 * calls until reset clears it.
 */
package jpos.rewards;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/** Which rewards scheme the till uses. */
public class RewardsUtils {

    public static final long RETAIL_REWARDS_RCIDX = 787L;
    public static final long GIFT_DISCOUNT_RCIDX = 786L;

    private static Boolean usingRetailRewards = null;

    public static synchronized boolean usingAp21RetailRewards() {
        if (usingRetailRewards == null) {
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT RCIDX FROM REFCODE WHERE RGIDX = 366 AND RCIDX = "
                    + RETAIL_REWARDS_RCIDX + " AND \"ACTIVE\" = 1")) {
                // True when the active REFCODE row exists; the cache is filled only when the query
                // succeeds.
                usingRetailRewards = sql.next();
            } catch (Exception e) {
                PosUtils.logError(e);
                // A failed lookup returns false without caching anything, so the next call tries
                // again.
                return false;
            }
        }
        return usingRetailRewards;
    }

    public static boolean usingCapillaryRewards() {
        return SP.sParams.bUsingCapillaryRewards;
    }

    public static synchronized void reset() {
        usingRetailRewards = null;
    }
}
