package jpos.omneo;

import jpos.person.PersonUtils;

/** Links Omneo members to Ap21 persons through the persons' Omneo loyalty cards. */
public class OmneoUtils {

    public static String getCardNumberFromDatabase(long peridx) {
        // Builds a new setup each call, so the card type is read from the database every time.
        return PersonUtils.getCardNumber(peridx, new OmneoLoyaltySetup().getLoyaltyRcidx());
    }

    public static long getPeridxFromDatabase(String cardNumber) {
        // A negative result from the lookup is returned as 0.
        return Math.max(0L, PersonUtils.getPeridxByCardNumber(cardNumber));
    }
}
