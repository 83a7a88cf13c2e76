package jpos;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**
 * A kit: a set of styles that a customer orders together, size by size. Retail kits are held in the
 * store's database; a debtor's wholesale kits come from head office.
 */
public class Kit
{
    public enum KitType
    {
        RETAIL, WHOLESALE
    }

    private FrSales frSales;
    private long idx;
    private String name;
    private KitType kitType;
    /**
     * Package-private and refilled by each load. Each entry stands for a style by its lowest SKU.
     */
    Vector<Style> styles = new Vector<>();

    public Kit(FrSales pfrSales, long pidx, String pname, KitType pkitType)
    {
        frSales = pfrSales;
        idx = pidx;
        name = pname;
        kitType = pkitType;
    }

    /** The kits of the customer of the given type. */
    public static Vector<Kit> loadKitList(FrSales frSales, long custidx, KitType kitType)
    {
        Vector<Kit> kits = new Vector<>();
        // KIT_TYPE stores kitType.ordinal(), so RETAIL must stay first and WHOLESALE second.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT KITIDX, NAME FROM KIT WHERE CUSTIDX = " + custidx
                + " AND KIT_TYPE = " + kitType.ordinal() + " ORDER BY NAME"))
        {
            while (sql.next())
            {
                kits.add(new Kit(frSales, sql.getLong(1), sql.getString(2), kitType));
            }
        }
        catch (SQLException e)
        {
            // On a database error, the kits read so far are returned.
            PosUtils.logError(e);
        }
        return kits;
    }

    public void loadFromDatabase()
    {
        // Cleared first so that reloading does not add the styles twice.
        styles.clear();
        // SEQ keeps the kit's own order of styles.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT STYLEIDX FROM KIT_STYLE WHERE KITIDX = " + idx + " ORDER BY SEQ"))
        {
            while (sql.next())
            {
                addStyle(sql.getLong(1));
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    /** Reads the kit's styles from head office; false if head office could not answer. */
    public boolean loadFromHeadOffice(long memidx)
    {
        styles.clear();
        Element root = SP.sParams.OnlineQueryProvider.getOnlineQuery("kit", idx + "," + memidx).getXML();
        // No answer or an error element leaves the kit with no styles, since the list was already
        // cleared.
        if (root == null || root.getChild("error") != null)
        {
            return false;
        }
        for (Object style : (List<?>) root.getChildren("style"))
        {
            addStyle(PosUtils.longVal(((Element) style).getAttributeValue("styleidx")));
        }
        return true;
    }

    private void addStyle(long styleidx)
    {
        // A style is represented by its lowest SKU index across all its colours.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT MIN(K.SKUIDX) FROM SKU K, CLR C WHERE K.CLRIDX = C.CLRIDX AND C.STYLEIDX = " + styleidx))
        {
            // MIN over no rows is NULL. Only a positive index is added, so a style without SKUs is
            // skipped.
            if (sql.next() && sql.getLong(1) > 0)
            {
                styles.add(new Style(sql.getLong(1), 0D, Style.STYLE, frSales.sParams));
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
    }

    @Override
    public String toString()
    {
        return name;
    }
}
