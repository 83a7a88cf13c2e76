/*
 * Loads store and location details once, when the class initialises, and returns them by column
 * label through getString. The first query joins REFCODE, WHSE and STOREPARAMS and fills slots 0
 * to 9 of three parallel arrays (label, value, type name). Its seventh column then picks the LOCN
 * row for the second query, which fills slots 10 to 16. Only the first row of each result is read.
 * Any exception is logged and stops loading, so the slots it did not reach stay null.
 */
package ReceiptPrinter;

import java.sql.ResultSetMetaData;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

public class StoreDetails {

    /**
     * The three arrays share one index: slot i holds the label, value and SQL type name of the
     * same column.
     */
    private static String[] saColName;
    private static String[] saColVal;
    private static String[] saColType;

    /**
     * These counts must match the number of columns each query selects, because metadata is read
     * for exactly this many columns.
     */
    private static int nWhseCols = 10;
    private static int nLocnCount = 7;

    static {
        // Stays 0 when the first query returns no row, so the location query then asks for LOCNIDX
        // = 0.
        long locnidx = 0;
        try {
            saColName = new String[nWhseCols + nLocnCount];
            saColVal = new String[nWhseCols + nLocnCount];
            saColType = new String[nWhseCols + nLocnCount];
            // Get the store details.
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                    "SELECT "
                    + "S.IMAGEPATH as \"imagepath\", "
                    + "S.PRINTERPORT  as \"printerport\", "
                    + "R.CODE as \"storecode\", "
                    + "R.NAME as \"storename\", "
                    + "W.STORENO as \"storeno\", "
                    + " S.PRINTERFONT  as \"printerfont\", "
                    + "R.LINKIDX  as \"linkidx\", "
                    + "COALESCE(S.PRINTER_TIMEOUT,0) as \"timeout\", "
                    + "COALESCE(W.EXT_TAX,0) as \"ext_tax\", "
                    + "COALESCE(S.AVATAX_LOOKUP,0) as \"tax_lookup\" "
                    + "FROM "
                    + "REFCODE R, "
                    + "WHSE W, "
                    + "STOREPARAMS S "
                    + "WHERE R.RGIDX = 7 "
                    + "AND W.STORENO = S.STORENO "
                    + "AND R.RCIDX = W.WIDX "
            )) {
                ResultSetMetaData rsmd = sql.getMetaData();
                for (int index = 0; index < nWhseCols; index++) {
                    saColName[index] = rsmd.getColumnLabel(index + 1);
                    saColType[index] = rsmd.getColumnTypeName(index + 1);
                }
                if (sql.next()) {
                    // Column 7 is "linkidx", the REFCODE link that selects the LOCN row.
                    locnidx = sql.getLong(7);
                    for (int col = 1; col <= nWhseCols; col++) {
                        saColVal[col - 1] = sql.getString(col);
                    }
                }
            }
            // Get the company/location details for the location
            // that matches the REFCODE.LINKIDX to LOCN.LOCNIDX

            try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                    "SELECT " +
                    "L.TRADENAME as \"tradename\", " +
                    "L.ADRS1 as \"adrs1\", " +
                    "L.ADRS2 as \"adrs2\", " +
                    "L.CITY as \"city\", " +
                    "L.STATE as \"state\", " +
                    "L.POSTCODE as \"postcode\", " +
                    "L.ABN as \"abn\" " +
                    "FROM LOCN L " +
                    "WHERE L.LOCNIDX = " + locnidx
            )) {
                ResultSetMetaData rsmd = sql.getMetaData();
                for (int index = 0; index < nLocnCount; index++) {
                    // Location columns are shifted past the warehouse slots, so "tradename" lands
                    // in slot 10 and "abn" in slot 16.
                    saColName[index + nWhseCols] = rsmd.getColumnLabel(index + 1);
                    saColType[index + nWhseCols] = rsmd.getColumnTypeName(index + 1);
                }
                if (sql.next()) {
                    for (int col = 1; col <= nLocnCount; col++) {
                        saColVal[col + nWhseCols - 1] = sql.getString(col);
                    }
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }

    }

    /**
     * Linear, case-sensitive search on the label as reported by the metadata, returning the value
     * of the first match. For example, "storename" finds slot 3. Returns null for an unknown
     * label, and also when the value was never loaded or was SQL NULL.
     */
    public static String getString(String sVarName) {

        int nIndex = -1;

        for (int i = 0; i < nWhseCols + nLocnCount; i++) {
            if (saColName[i] != null) {
                if (saColName[i].equals(sVarName)) {
                    nIndex = i;
                    break;
                }
            }
        }
        if (nIndex > -1) {
            return (saColVal[nIndex]);
        }
        return (null);
    }

}
