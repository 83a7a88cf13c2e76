package jpos;

/**
 * A discount applied across one or more lines of a sale: a manual discount, a promotion or a
 * promotional voucher (the discount reason's REFCODE index says which).
 */
public class MultiLineDisc
{
    public enum MessageCode
    {
        NORMAL, LOYALTY, PROMOTION
    }

    /**
     * REFCODE indexes of discount reasons, compared with rcidx.
     */
    public static final long PROM_VOUCHER = 786L;
    public static final long PROMOTION = 720L;

    private long rcidx;
    private double currDiscPer;
    private boolean manual;
    private MessageCode messageCode;
    private String description;
    private long promoidx;

    public MultiLineDisc(long prcidx, double pdiscPer, boolean pmanual, MessageCode pmessageCode, String pdescription, long ppromoidx)
    {
        rcidx = prcidx;
        currDiscPer = pdiscPer;
        manual = pmanual;
        messageCode = pmessageCode;
        description = pdescription;
        promoidx = ppromoidx;
    }

    public long getRcidx()
    {
        return rcidx;
    }

    // the discount as a fraction of the amount it applies to
    public double getCurrDiscPer()
    {
        return currDiscPer;
    }

    public boolean isManual()
    {
        return manual;
    }

    public boolean isPromotion()
    {
        // Anything not manual, not a promotional voucher and not loyalty counts as a promotion,
        // whether or not rcidx is PROMOTION.
        return !manual && rcidx != PROM_VOUCHER && messageCode != MessageCode.LOYALTY;
    }

    public boolean isPromVoucher()
    {
        // Decided by the reason alone, whether the discount is manual or not.
        return rcidx == PROM_VOUCHER;
    }

    public MessageCode getMessageCode()
    {
        return messageCode;
    }

    public String getDescription()
    {
        return description;
    }

    /** The promotion that gives the discount, 0 for none. */
    public long getPromoidx()
    {
        return promoidx;
    }
}
