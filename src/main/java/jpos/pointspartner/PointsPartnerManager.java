/*
 * Holds the sale's points partner and membership number as two independent fields. Setting the
 * partner builds a fresh PointsPartner that wraps a Reference for that REFCODE index, and the
 * PointsPartner getters read through that Reference.
 */
package jpos.pointspartner;

import jpos.Reference;

/** The points partner (a REFCODE) and membership number the customer earns partner points with on the sale. */
public class PointsPartnerManager {

    public static class PointsPartner {
        private final Reference reference;

        public PointsPartner(long rcidx) {
            reference = new Reference(rcidx);
        }

        public long getPartnerIdx() {
            return reference.getIdx();
        }

        public String getName() {
            return reference.getName();
        }
    }

    private PointsPartner currentPartner;
    private String membershipNumber;

    public PointsPartner getCurrentPartner() {
        return currentPartner;
    }

    public void setCurrentPartner(long rcidx) {
        // An index of zero or below clears the partner, so getCurrentPartner then returns null.
        currentPartner = rcidx > 0 ? new PointsPartner(rcidx) : null;
    }

    public String getMembershipNumber() {
        return membershipNumber;
    }

    public void setMembershipNumber(String membershipNumber) {
        this.membershipNumber = membershipNumber;
    }
}
