package jpos.Promotions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * The store's promotions, read from the PROMOTION table and kept until the sale is reset or the
 * promotions change.
 */
public class PromotionUtils
{
    private static Map<Long, String> promoNames = null;
    private static long promoVersion = -1;

    public static synchronized String getPromoName(long promoidx, Connection conn)
    {
        if (promoNames == null)
        {
            promoNames = new HashMap<>();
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
        return name == null ? "" : name;
    }

    public static synchronized void resetDiscountEngine()
    {
        promoNames = null;
    }

    // re-read the promotions when head office has sent new ones
    public static synchronized void checkPromotionVersion()
    {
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
