/*
 * Keeps a cache of promotion names read from the PROMOTION table and puts promotion and loyalty
 * discounts on the lines of a sale. getPromoName fills the cache on first use. resetDiscountEngine
 * and checkPromotionVersion empty it, so the next lookup reads the table again. All three are
 * synchronized on the class so they never interleave on the shared cache, while applyDiscounts
 * uses no cached state and works only on the table and property map it is given.
 */
package jpos.Promotions;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import jpos.DiscLine;
import jpos.MultiLineDisc;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StyleLine;
import jpos.StyleTable;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The store's promotions, read from the PROMOTION table and kept until the sale is reset or the
 * promotions change.
 */
public class PromotionUtils
{
    /**
     * Null means not loaded yet; getPromoName fills it and the two clearing methods set it back to
     * null.
     */
    private static Map<Long, String> promoNames = null;
    /**
     * Starts at -1, which a count plus a maximum index can never equal, so the first
     * checkPromotionVersion always clears the cache.
     */
    private static long promoVersion = -1;

    public static synchronized String getPromoName(long promoidx, Connection conn)
    {
        if (promoNames == null)
        {
            promoNames = new HashMap<>();
            // If this query fails, the map stays empty or partly filled and is not read again
            // until the cache is cleared, so missing names come back as "".
            try (SqlQuery sql = new SqlQuery(conn, "SELECT PROMOIDX, NAME FROM PROMOTION"))
            {
                while (sql.next())
                {
                    promoNames.put(sql.getLong(1), sql.getString(2));
                }
            }
            catch (SQLException e)
            {
                PosUtils.logError(e);
            }
        }
        String name = promoNames.get(promoidx);
        // An index with no PROMOTION row gives an empty name, never null.
        return name == null ? "" : name;
    }

    /**
     * The discount engine: takes the discounts that it gave off the sale's lines, then gives those of the sale's extra
     * properties (FrSales.generatePromoEngineExtraProperties) again: the coupon's promotion at the promotion's discount
     * while promotions are enabled, and each manual loyalty amount (a redemption) as a discount under its loyalty
     * reference, shared over the lines sold by their value.
     */
    public static void applyDiscounts(StyleTable table, Map<String, String> properties, boolean promotionsEnabled)
    {
        // Drops the discounts that an earlier run of the engine added, so running it again does
        // not stack them; manual and already saved discounts stay.
        table.removeDiscs(disc -> disc.isNew() && !disc.isManualDiscount());
        Vector<StyleLine> lines = new Vector<>();
        for (StyleLine line : table.getStyleLines())
        {
            // Only lines being sold count: returns (quantity 0 or less) and gift lines are neither
            // discounted nor used in the loyalty shares.
            if (line.getQty() > 0 && line.getGift() == null)
            {
                lines.add(line);
            }
        }
        String promoidx = properties.get("coupon_promo_id");
        if (promotionsEnabled && promoidx != null)
        {
            // With DISCOUNT_PER > 0 in the query, a promotion with no percentage finds no row and
            // adds nothing; every matching row discounts every counted line.
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NAME, DISCOUNT_PER FROM PROMOTION WHERE PROMOIDX = ? AND DISCOUNT_PER > 0", PosUtils.longVal(promoidx)))
            {
                while (sql.next())
                {
                    for (StyleLine line : lines)
                    {
                        table.setDisc(MultiLineDisc.PROMOTION, sql.getDouble(2), table.model.getData().indexOf(line), false, false, -1, 0, MultiLineDisc.MessageCode.PROMOTION, PosUtils.longVal(promoidx), false, sql.getString(1));
                    }
                }
            }
            catch (SQLException e)
            {
                PosUtils.logError(e);
            }
        }
        try
        {
            // A missing or malformed XML property throws here and is only logged, so the coupon
            // discounts set above remain.
            Element amounts = new SAXBuilder().build(new StringReader(properties.get("manual_loyalty_amounts"))).getRootElement();
            for (Element loyalty : (List<Element>) amounts.getChildren("loyalty"))
            {
                double total = 0;
                for (StyleLine line : lines)
                {
                    total += line.getNetBeforeLoyalty(StyleLine.QTY_CURR);
                }
                // The redemption is capped at the lines' value, so it can never discount more than
                // the sale is worth.
                double left = Math.min(PosUtils.doubleValInternal(loyalty.getAttributeValue("amount")), total);
                for (StyleLine line : lines)
                {
                    double base = line.getNetBeforeLoyalty(StyleLine.QTY_CURR);
                    // Each line takes its share of what is left in proportion to the value still
                    // unshared, and the last line takes the whole remainder so rounding loses
                    // nothing; e.g. 30 over lines of 50 and 100 gives rnd(30*50/150)=10, then the
                    // last line gets 30-10=20.
                    double share = line == lines.lastElement() ? left : SP.sParams.rnd(left * base / total);
                    if (share > 0 && base > 0)
                    {
                        // The share becomes a percentage of the line, e.g. 10 off 50 is 20%, and
                        // the loyalty reference index is used as the discount type.
                        table.setDisc(PosUtils.longVal(loyalty.getAttributeValue("rcidx")), share / base * 100, table.model.getData().indexOf(line), false, false, -1, 0, MultiLineDisc.MessageCode.LOYALTY, 0, false, "");
                    }
                    left -= share;
                    total -= base;
                }
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    public static synchronized void resetDiscountEngine()
    {
        promoNames = null;
    }

    // re-read the promotions when head office has sent new ones
    public static synchronized void checkPromotionVersion()
    {
        // The version is the row count plus the highest index, e.g. 3 rows up to 12 give 15;
        // adding row 13 gives 17, so the cache is cleared.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COUNT(*) + COALESCE(MAX(PROMOIDX), 0) FROM PROMOTION"))
        {
            if (sql.next() && sql.getLong(1) != promoVersion)
            {
                promoVersion = sql.getLong(1);
                promoNames = null;
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }
}
