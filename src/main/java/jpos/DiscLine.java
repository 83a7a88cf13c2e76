package jpos;

/**
 * A discount line shown under the style line it applies to.
 */
public class DiscLine
{
    private MultiLineDisc discParent;
    private StyleLine styleParent;
    private boolean isNew = true;
    private int qtyType = StyleLine.QTY_CURR;

    public DiscLine(MultiLineDisc pdiscParent, StyleLine pstyleParent)
    {
        discParent = pdiscParent;
        styleParent = pstyleParent;
    }

    public MultiLineDisc getDiscParent()
    {
        return discParent;
    }

    public StyleLine getStyleParent()
    {
        return styleParent;
    }

    /** The quantity of the line (StyleLine.QTY_*) the discount is worked out on. */
    public void setQtyType(int pqtyType)
    {
        qtyType = pqtyType;
    }

    /** The amount taken off the line: a manual discount works on the gross, a promotion on what is left after
     *  the manual discount and the promotions before it, a loyalty discount or voucher on what all those leave. */
    public double getNet()
    {
        double base;
        if (isManualDiscount() && !isPromVoucher())
            base = styleParent.getGross(qtyType);
        else if (isPromotion())
            base = styleParent.getNetBeforePromotion(qtyType, discParent);
        else
            base = styleParent.getNetBeforeLoyalty(qtyType);
        return SP.sParams.rnd(discParent.getCurrDiscPer() * base);
    }

    public boolean isLoyalty()
    {
        return discParent.getMessageCode() == MultiLineDisc.MessageCode.LOYALTY;
    }

    public boolean isManualDiscount()
    {
        return discParent.isManual();
    }

    public boolean isPromVoucher()
    {
        return discParent.isPromVoucher();
    }

    public boolean isPromotion()
    {
        return discParent.isPromotion();
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setNew(boolean pisNew)
    {
        isNew = pisNew;
    }

    @Override
    public String toString()
    {
        return discParent.getDescription();
    }
}
