package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;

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
        // A manual promotion voucher fails this test and is worked out on the promotion or loyalty
        // base below.
        if (isManualDiscount() && !isPromVoucher())
            base = styleParent.getGross(qtyType);
        else if (isPromotion())
            base = styleParent.getNetBeforePromotion(qtyType, discParent);
        else
            base = styleParent.getNetBeforeLoyalty(qtyType);
        // getCurrDiscPer is a fraction (it is stored ×100 as DISCOUNT_PER). For example, 0.1 on a
        // base of 50.00 takes off 5.00.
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

    /** Writes the discount's row under its line, just written, in the transaction being written: line type 7 for loyalty,
     *  else 6. The row names its line (FROM_VSHIDX) and holds no quantity of its own: readers take the line's. */
    public void db_insertline() throws SQLException
    {
        StoreParams sParams = SP.sParams;
        // currVal gives this connection's last XRET_TRANH value. The header must already have been
        // given its index, or the row lands under another transaction.
        long vhidx = sParams.currVal("XRET_TRANH");
        try (PreparedStatement stmt = sParams.conn.prepareStatement("INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", SKUIDX, QTY, DESCRIP1, "
                + "NET, DISCOUNT_PER, DISCOUNT_REASIDX, LINE_TYPE, TAXPER, FROM_VSHIDX, PROMOIDX, SEQUENCE_NUMBER) "
                + "SELECT ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULLIF(?, 0), COALESCE(MAX(SEQUENCE_NUMBER), -1) + 1 FROM RET_TRAND WHERE VHIDX = ?"))
        {
            stmt.setLong(1, sParams.nextVal("XRET_TRAND"));
            stmt.setLong(2, vhidx);
            stmt.setLong(3, styleParent.getSkuidx());
            stmt.setDouble(4, 0);
            // the docket prints it before the reason: the kind of discount, the name of a promotion voucher or gift (786)
            stmt.setString(5, discParent.getRcidx() == MultiLineDisc.PROM_VOUCHER ? discParent.getDescription() : SP.getRS(isLoyalty() ? "Loyalty" : "Discount1"));
            // NET is stored negative, so summing NET over a transaction's rows gives the amount
            // after discounts.
            stmt.setDouble(6, -getNet());
            stmt.setDouble(7, discParent.getCurrDiscPer() * 100);
            stmt.setLong(8, discParent.getRcidx());
            stmt.setInt(9, isLoyalty() ? 7 : 6);
            stmt.setDouble(10, styleParent.getTaxPer());
            stmt.setLong(11, styleParent.getVshidx());
            stmt.setLong(12, discParent.getPromoidx());
            stmt.setLong(13, vhidx);
            stmt.executeUpdate();
        }
        // Set only once the insert has gone through. If it throws, the line stays new.
        isNew = false;
    }

    @Override
    public String toString()
    {
        return discParent.getDescription();
    }
}
