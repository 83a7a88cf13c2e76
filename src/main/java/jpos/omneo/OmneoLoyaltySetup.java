/*
 * Reads one OMNEO_LOYALTY_SETUP row, picked by the number in the OMNEO_LOYALTY_SETUP system
 * setting, once in the constructor, and serves its URLs, API token, person-screen flag and loyalty
 * card type through getters. Each new instance runs the query again. When no row matches or the
 * query fails, the strings stay "", the flag false and the rcidx 0, so isUsingLoyaltyApi answers
 * false for every rcidx.
 */
package jpos.omneo;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.SystemSettings;

/** The Omneo loyalty setup chosen by the OMNEO_LOYALTY_SETUP system setting (OMNEO_LOYALTY_SETUP table). */
public class OmneoLoyaltySetup {
    private String personScreenUrl = "";
    private String loyaltyRedemptionScreenUrl = "";
    private String loyaltyApiUrl = "";
    private String apiToken = "";
    private boolean usingPersonScreen;
    private long loyaltyRcidx;

    public OmneoLoyaltySetup() {
        long setupIdx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.OMNEO_LOYALTY_SETUP);
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT PERSON_SCREEN_URL, REDEMPTION_SCREEN_URL, LOYALTY_API_URL, API_TOKEN,"
                + " USE_PERSON_SCREEN, LOYALTY_RCIDX FROM OMNEO_LOYALTY_SETUP WHERE SETUPIDX = " + setupIdx)) {
            if (sql.next()) {
                personScreenUrl = StringUtils.nullToEmpty(sql.getString(1));
                loyaltyRedemptionScreenUrl = StringUtils.nullToEmpty(sql.getString(2));
                loyaltyApiUrl = StringUtils.nullToEmpty(sql.getString(3));
                apiToken = StringUtils.nullToEmpty(sql.getString(4));
                // The person screen counts as in use only when USE_PERSON_SCREEN is exactly 1.
                usingPersonScreen = sql.getInt(5) == 1;
                loyaltyRcidx = sql.getLong(6);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public String getPersonScreenUrl() {
        return personScreenUrl;
    }

    public String getLoyaltyRedemptionScreenUrl() {
        return loyaltyRedemptionScreenUrl;
    }

    public String getLoyaltyApiUrl() {
        return loyaltyApiUrl;
    }

    public String getApiToken() {
        return apiToken;
    }

    public boolean isUsingOmneoPersonScreen() {
        return usingPersonScreen;
    }

    public long getLoyaltyRcidx() {
        return loyaltyRcidx;
    }

    /**
     * True only when a loyalty card type is set up (above 0), the given rcidx is that type and an
     * API URL exists; with loyaltyRcidx 12 and a URL, 12 gives true and 13 gives false.
     */
    public boolean isUsingLoyaltyApi(long rcidx) {
        return loyaltyRcidx > 0 && rcidx == loyaltyRcidx && !loyaltyApiUrl.isEmpty();
    }
}
