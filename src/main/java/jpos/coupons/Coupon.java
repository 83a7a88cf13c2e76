/*
 * Immutable value holding one coupon's id, code and name, its campaign and promotion indexes, and
 * an optional expiry date.
 */
package jpos.coupons;

import java.util.Date;

/**
 * A coupon from head office: its code and name, its campaign and the promotion it applies.
 */
public class Coupon {
    private long id;
    private String code;
    private String name;
    private long campaignId;
    private long promoIdx;
    private Date validTo;

    /**
     * Without a date, validTo is null and getValidTo returns null.
     */
    public Coupon(long id, String code, String name, long campaignId, long promoIdx) {
        this(id, code, name, campaignId, promoIdx, null);
    }

    /**
     * The Date is stored as given, not copied, and getValidTo returns the same object, so changing
     * it elsewhere changes this coupon.
     */
    public Coupon(long id, String code, String name, long campaignId, long promoIdx, Date validTo) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.campaignId = campaignId;
        this.promoIdx = promoIdx;
        this.validTo = validTo;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public long getPromoIdx() {
        return promoIdx;
    }

    public Date getValidTo() {
        return validTo;
    }
}
