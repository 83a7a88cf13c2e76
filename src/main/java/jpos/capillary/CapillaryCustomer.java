/*
 * Holds one customer as Gson reads it from JSON, with the key names given by the annotations.
 * redemptionPoints is transient, so Gson neither reads it from nor writes it to JSON; only callers
 * set it.
 */
package jpos.capillary;

import com.google.gson.annotations.SerializedName;

/** A Capillary loyalty customer, as the Capillary screens hand it over. */
public class CapillaryCustomer {
    @SerializedName("firstname")
    private String firstName;
    @SerializedName("lastname")
    private String lastName;
    /**
     * mobile and email have no annotation, so their field names are their JSON keys.
     */
    private String mobile;
    private String email;
    @SerializedName("external_id")
    private String externalId;
    /**
     * A missing loyalty_points key leaves the balance at 0.
     */
    @SerializedName("loyalty_points")
    private double pointsBalance;
    /** The points redeemed on the sale. */
    private transient double redemptionPoints;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public double getPointsBalance() {
        return pointsBalance;
    }

    public void setPointsBalance(double pointsBalance) {
        this.pointsBalance = pointsBalance;
    }

    public double getRedemptionPoints() {
        return redemptionPoints;
    }

    public void setRedemptionPoints(double redemptionPoints) {
        this.redemptionPoints = redemptionPoints;
    }
}
