package jpos.coupons;

import jpos.SP;

/**
 * The error codes head office gives when a coupon cannot be redeemed, with their messages.
 */
public enum RedemptionFailureReason {
    /**
     * The constant names are the error codes, so renaming one changes which code it matches.
     */
    NOT_FOUND("Coupons_NotFound"),
    NOT_STARTED("Coupons_NotStarted"),
    EXPIRED("Coupons_Expired"),
    ALREADY_REDEEMED("Coupons_AlreadyRedeemed"),
    NOT_ASSIGNED_TO_PERSON("Coupons_NotAssignedToPerson"),
    NOT_VALID_IN_STORE("Coupons_NotValidInStore"),
    PENDING_REDEMPTION("Coupons_PendingRedemption");

    private final String resourceKey;

    RedemptionFailureReason(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    /**
     * @return the message of the error code, or the unknown error message for a code not listed
     */
    public static String getErrorMessage(String errorCode) {
        // Matching ignores case, so "expired" and "EXPIRED" give the same message; null never
        // matches.
        for (RedemptionFailureReason reason : values()) {
            if (reason.name().equalsIgnoreCase(errorCode)) {
                return SP.getRS(reason.resourceKey);
            }
        }
        return SP.getRS("Coupons_UnknownError");
    }
}
