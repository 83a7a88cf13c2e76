/*
 * Reads one row of CAPILLARY_LOYALTY_SETUP at construction, the one whose SETUPIDX equals the
 * number held in the CAPILLARY_LOYALTY_SETUP system setting; every getter returns what was read
 * then. A missing row or a failed query is logged at most and leaves the defaults: empty strings,
 * false and 0. Each new instance runs the query again, so changes to the row are only seen by
 * instances created afterwards.
 */
package jpos.capillary;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.SystemSettings;

/** The Capillary loyalty setup chosen by the CAPILLARY_LOYALTY_SETUP system setting (CAPILLARY_LOYALTY_SETUP table). */
public class CapillaryLoyaltySetup {
    private String personScreenUrl = "";
    private String redemptionScreenUrl = "";
    private String loyaltyApiUrl = "";
    private String username = "";
    private String password = "";
    private boolean usingMicrositeScreen;
    private long loyaltyRcidx;

    public CapillaryLoyaltySetup() {
        long setupIdx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.CAPILLARY_LOYALTY_SETUP);
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT PERSON_SCREEN_URL, REDEMPTION_SCREEN_URL, LOYALTY_API_URL, USERNAME, PASSWORD,"
                + " USE_MICROSITE_SCREEN, LOYALTY_RCIDX FROM CAPILLARY_LOYALTY_SETUP WHERE SETUPIDX = " + setupIdx)) {
            if (sql.next()) {
                // Null columns become empty strings, so callers never get null URLs or
                // credentials.
                personScreenUrl = StringUtils.nullToEmpty(sql.getString(1));
                redemptionScreenUrl = StringUtils.nullToEmpty(sql.getString(2));
                loyaltyApiUrl = StringUtils.nullToEmpty(sql.getString(3));
                username = StringUtils.nullToEmpty(sql.getString(4));
                password = StringUtils.nullToEmpty(sql.getString(5));
                // Only the value 1 turns the microsite screen on; 0 and any other number leave it
                // off.
                usingMicrositeScreen = sql.getInt(6) == 1;
                // Used by CapillaryUtils as the card type when looking up a person's Capillary
                // card number.
                loyaltyRcidx = sql.getLong(7);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public String getPersonScreenUrl() {
        return personScreenUrl;
    }

    public String getRedemptionScreenUrl() {
        return redemptionScreenUrl;
    }

    public String getLoyaltyApiUrl() {
        return loyaltyApiUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUsingCapillaryMicrositeScreen() {
        return usingMicrositeScreen;
    }

    public long getLoyaltyRcidx() {
        return loyaltyRcidx;
    }
}
