/*
 * Decides whether this till may trade or run a start-of-day or end-of-day balance, and looks up
 * the balance type of a stored transaction. The enum maps the integer stored in TILL_BALANCE_TYPE
 * to a display string and a frame number. getLastTillBalance reads the newest start- or end-of-day
 * row for this till, and the three can* methods compare it with END_OF_DAY, but only while
 * ENFORCE_START_OF_DAY_TILL_BALANCE is on. Both database lookups fall back to TILL_BALANCE when no
 * row is found or the query fails.
 */
package jpos.tillbalance;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.SystemSettings;

public class TillBalanceUtils {

    public enum TillBalanceType {
        TILL_BALANCE(0, SP.getRS("Till_Balance"), 6),
        START_OF_DAY(1, SP.getRS("Till_Balance_Start_Of_Day"), 14),
        END_OF_DAY(2, SP.getRS("Till_Balance_End_Of_Day"), 15);

        private int databaseValue;
        private String displayValue;
        private int frameType;

        TillBalanceType(int intValue, String displayValue, int frameType) {
            databaseValue = intValue;
            this.displayValue = displayValue;
            this.frameType = frameType;
        }

        public int getDatabaseValue() {
            return databaseValue;
        }

        public String getDisplayValue() {
            return displayValue;
        }
        
        public int getFrameType() {
            return frameType;
        }

        /**
         * Scans values() in turn, so an unknown code such as 7 returns TILL_BALANCE rather than
         * null, and callers always get a type.
         */
        public static TillBalanceType getTillBalanceTypeFromDatabaseValue(int databaseValue) {
            for (TillBalanceType t : TillBalanceType.values()) {
                if (t.getDatabaseValue() == databaseValue) {
                    return t;
                }
            }
            return TILL_BALANCE;
        }
    }

    /**
     * Returns false only when enforcement is on and the latest start/end record is END_OF_DAY, so
     * after closing the till a new start of day is needed before trading.
     */
    public static boolean canTrade() {
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE)) {
            TillBalanceType lastTillBalance = getLastTillBalance();
            if (lastTillBalance == TillBalanceType.END_OF_DAY) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same rule as canTrade, which stops two end-of-day balances in a row.
     */
    public static boolean canDoEndOfDay() {
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE)) {
            TillBalanceType lastTillBalance = getLastTillBalance();
            if (lastTillBalance == TillBalanceType.END_OF_DAY) {
                return false;
            }
        }

        return true;
    }

    /**
     * Works the other way round: with enforcement on, start of day is allowed only right after an
     * end of day. A till with no start/end rows gets TILL_BALANCE back, which is not END_OF_DAY,
     * so it is refused too.
     */
    public static boolean canDoStartOfDay() {
        if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE)) {
            TillBalanceType lastTillBalance = getLastTillBalance();
            if (lastTillBalance != TillBalanceType.END_OF_DAY) {
                return false;
            }
        }

        return true;
    }

    public static TillBalanceType getLastTillBalance() {
        // The IN list holds codes 1 and 2, so plain till balances never count. ORDER BY VHIDX DESC
        // makes the first row the most recent one for this till number.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT TILL_BALANCE_TYPE FROM RET_TRANH WHERE \"ACTIVE\" = 1 AND TR_TYPE = 564 AND TILL_BALANCE_TYPE IN (" + TillBalanceType.START_OF_DAY.getDatabaseValue() + "," + TillBalanceType.END_OF_DAY.getDatabaseValue() + ") AND TILL_NUMBER = " + PosUtils.StringToSqlString(SP.sParams.tillnum) + " ORDER BY VHIDX DESC")) {
            if (sql.next()) {
                return TillBalanceType.getTillBalanceTypeFromDatabaseValue(sql.getInt(1));
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        // Reached both when no row matches and after a query error has been logged.
        return TillBalanceType.TILL_BALANCE;
    }

    public static TillBalanceType getTillBalanceType(String docketNumber) {
        // For example "ABC123" becomes "123". Values of three characters or fewer, and null, are
        // passed on unchanged.
        if (docketNumber != null && docketNumber.length() > 3) {
            // strip off the 3-character prefix
            docketNumber = docketNumber.substring(3);
        }
        // The docket number and store index are bound as parameters, so the match is limited to
        // the current store.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT TILL_BALANCE_TYPE FROM RET_TRANH WHERE \"ACTIVE\" = 1 AND TR_TYPE = 564 AND DOCKET_NUMBER = ? AND WIDX = ?", docketNumber, Long.valueOf(SP.sParams.getStoreIdx()))) {
            if (sql.next()) {
                return TillBalanceType.getTillBalanceTypeFromDatabaseValue(sql.getInt(1));
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        return TillBalanceType.TILL_BALANCE;
    }

}
