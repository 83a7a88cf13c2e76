/*
 * loadWarehouse reads one row for the warehouse index given at construction and copies every
 * column into a map under its lower-case label, so getString takes names such as "storeno",
 * "tradename" or "city". Call loadWarehouse before getString. Each load clears the map first, so a
 * warehouse with no row leaves the map empty.
 */
package ReceiptPrinter;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.SqlQuery;

//----------------------------------------------------------------------------
//Another warehouse's store number and the trade name and address of its
//location, by the names that StoreDetails uses.
//----------------------------------------------------------------------------
public class Warehouse {

    private long nWidx;
    private Map<String, String> values = new HashMap<>();

    public Warehouse(long nWidx) {
        this.nWidx = nWidx;
    }

    public void loadWarehouse(Connection conn) {
        values.clear();
        // The inner join to REFCODE gives no row when the warehouse has no REFCODE entry; the left
        // join to LOCN keeps the store number when the location is missing.
        try (SqlQuery sql = new SqlQuery(conn,
                "SELECT W.STORENO AS \"storeno\", R.LINKIDX AS \"locnidx\", L.TRADENAME AS \"tradename\", "
                + "L.ADRS1 AS \"adrs1\", L.ADRS2 AS \"adrs2\", L.CITY AS \"city\", L.STATE AS \"state\", "
                + "L.POSTCODE AS \"postcode\" "
                + "FROM WHSE W JOIN REFCODE R ON R.RCIDX = W.WIDX LEFT JOIN LOCN L ON L.LOCNIDX = R.LINKIDX "
                + "WHERE W.WIDX = ?", nWidx)) {
            if (sql.next()) {
                ResultSetMetaData rsmd = sql.getMetaData();
                for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                    values.put(rsmd.getColumnLabel(col), sql.getString(col));
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    //the value of the name, null when not known
    public String getString(String sName) {
        return values.get(sName);
    }
}
