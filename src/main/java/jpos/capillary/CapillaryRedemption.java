package jpos.capillary;

/** What the Capillary redemption screen hands back for a redemption. */
public class CapillaryRedemption {
    /**
     * Gson fills these from the JSON keys of the same names.
     */
    public boolean isRedeemable;
    public double maxAmountCanBeRedeemed;
    public double pointsToBeRedeemed;
    public double currentPointsBalance;
    public String couponCode;
}
