/*
 * Turns Capillary JSON into the result and redemption classes through one shared Gson instance,
 * logging the raw payload first when the setting asks for it. Parse failures are logged and give
 * null, so callers must check for null. Card numbers and person indexes are mapped using the card
 * type of the current loyalty setup.
 */
package jpos.capillary;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.logging.Level;

import jpos.PosUtils;
import jpos.Settings;
import jpos.logging.RollingLog;
import jpos.person.PersonUtils;

/** Reads what the Capillary screens hand over and links Capillary customers to Ap21 persons by their Capillary card. */
public class CapillaryUtils {

    private static final Gson GSON = new Gson();

    public static String getMd5Password(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading
            // zeros, so a digest starting with a small byte still gives all 32 hex digits. A null
            // password throws inside the try and so also gives the empty string.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            PosUtils.logError(e);
            return "";
        }
    }

    public static String getCardNumberFromDatabase(long peridx) {
        // Each call builds a new setup and so queries CAPILLARY_LOYALTY_SETUP again.
        return PersonUtils.getCardNumber(peridx, new CapillaryLoyaltySetup().getLoyaltyRcidx());
    }

    public static long getPeridxFromDatabase(String externalId) {
        return PersonUtils.getPeridxByCardNumber(externalId);
    }

    public static CapillaryResult loadCapillaryResult(String json) {
        return fromJson(json, CapillaryResult.class);
    }

    public static CapillaryRedemption loadCapillaryRedemptionData(String json) {
        return fromJson(json, CapillaryRedemption.class);
    }

    public static CapillaryCustomer getCapillaryCustomer(CapillaryResult result) {
        // Only the first customer in the list is used; an empty list gives null.
        return result.response.customers.customer.isEmpty() ? null : result.response.customers.customer.get(0);
    }

    private static <T> T fromJson(String json, Class<T> type) {
        if (Settings.isLogCapillaryPayloads()) {
            RollingLog.log(RollingLog.LogType.CAPILLARY, Level.INFO, "Capillary payload: " + json);
        }
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            PosUtils.logError(e);
            return null;
        }
    }
}
