package jpos;

/**
 * A discount line shown under the style line it applies to.
 */
public class DiscLine
{
    private MultiLineDisc discParent;
    private StyleLine styleParent;
    private boolean isNew = true;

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
