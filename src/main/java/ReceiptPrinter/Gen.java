/*
 * Static helpers for building printed dockets. They look up values in the database: system
 * parameters, reference code and payment type names, a docket's cost total, currency formats, a
 * location's address, and whether a transaction's payments need the till opened. They also split
 * delimited strings into fixed arrays and send the configured docket image to a printer port
 * through ImagePrinter. Each lookup puts the id straight into the SQL text and runs it through
 * SqlQuery in try-with-resources. It reads at most the first row, except the copy-count load,
 * which reads every row. On any exception it logs through PosUtils.logError and returns its
 * default. The per-docket copy counts are static fields that populateNumCopies fills once; code
 * reading them before that call sees 0.
 */
package ReceiptPrinter;

import java.sql.Connection;

import jpos.PosUtils;
import jpos.Settings;
import jpos.SqlQuery;

/**
 * Has no instance state; the copy-count fields and the loaded flag are shared by every caller in
 * the process.
 */
public class Gen {

    //docket types
    public enum DocketType {SALE, LAYBY, TRANSFER_IN, TRANSFER_OUT, STOCKTAKE, WITHDRAWAL, EXPENSE, CUSTRES, STORERES, GIFT_PURCHASE_DOCKET, TRANSFER_CHECKLIST, SPECIAL_ORDER, ACCOUNT_PAYMENT, PRINT_TEXT, CUST_ORDER, CUST_ORDER_PICKLIST, OPEN_TILL_DOCKET, STOCK_RECEIPT_UNEXPECTED}

    /**
     * Set at the start of populateNumCopies, before the query runs, so a failed or partial load is
     * never retried and unassigned counts stay 0.
     */
    private static boolean bNumCopiesLoaded = false;
    //number of copies to print per docket type
    protected static int SALES_COPIES = 0;
    /**
     * Each count field is filled from one CODE value in NUM_POS_DOCKETS, such as CREDIT_NOTES for
     * this one; a code with no row leaves its field at 0.
     */
    protected static int CREDIT_NOTES_COPIES = 0;
    protected static int LAYBYS_STORE_COPIES = 0;
    protected static int LAYBYS_CUST_COPIES = 0;
    protected static int TRANSFERS_IN_COPIES = 0;
    protected static int TRANSFERS_OUT_COPIES = 0;
    protected static int EOD_COPIES = 0;
    protected static int DEBTOR_SALES_COPIES = 0;
    protected static int RESERVATIONS_STORE_COPIES = 0;
    protected static int RESERVATIONS_CUST_COPIES = 0;
    protected static int SPECIAL_ORDERS_STORE_COPIES = 0;
    protected static int SPECIAL_ORDERS_CUST_COPIES = 0;
    protected static int CUST_ORDERS_STORE_COPIES = 0;
    protected static int CUST_ORDERS_CUST_COPIES = 0;
    protected static int RETURNS_STORE_COPIES = 0;
    protected static int RETURNS_CUST_COPIES = 0;
    protected static int CUST_ORD_COMPL_DISPATCH_SALES_COPIES = 0;
    protected static int CUST_ORD_COMPL_DISPATCH_STORE_COPIES = 0;
    protected static int CUST_ORD_COMPL_DISPATCH_CUST_COPIES = 0;
    protected static int CUST_ORD_COMPL_PICKUP_SALES_COPIES = 0;
    protected static int CUST_ORD_COMPL_PICKUP_STORE_COPIES = 0;
    protected static int CUST_ORD_COMPL_PICKUP_CUST_COPIES = 0;

    //----------------------------------------------------------------------------
    //Name: PrintImage
    //Description: Prints the docket image to the specified port.
    //Input: sPort returns printer output port ("/dev/tty2", "COM1", etc.)
    //      sImagePath the base path of the location of all images.
    //Returns: false if the image file could not be opened, otherwise true
    //----------------------------------------------------------------------------
    public static boolean PrintImage(String sPort, String sImagePath) {
        // No separator is added between the base path and the configured image name, so "/img" and
        // "logo.bmp" give "/imglogo.bmp"; sImagePath must carry its own trailing separator.
        ImagePrinter ip = new ImagePrinter(sPort, sImagePath + Settings.getDocketImage());
        // ImagePrinter returns false when the file cannot be opened, the image size cannot be
        // read, or writing to the port throws an IOException; other failures still return true.
        boolean bResult = ip.PrintImage();
        return bResult;
    }

    public static double RoundNumber(double d, int nPrec) {
        // Both arguments are passed unchanged to PosUtils.scale, so the rounding rule is whatever
        // that method applies.
        return PosUtils.scale(d, nPrec);
    }

    //--------------------------------------------------------------------------------
    //gets a system parameter
    //--------------------------------------------------------------------------------
    public static String GetSysParam(int nParIdx, Connection conn) {
        // Stays null when no SYSPARAM row has this index or the query fails, so callers get null,
        // not an empty string, in both cases.
        String sParStr = null;
        try {
            // If several rows share the index, only the first one returned is read;
            // try-with-resources closes the query even when reading throws.
            try (SqlQuery sql = new SqlQuery(conn, "SELECT PARSTR FROM SYSPARAM WHERE PARIDX = " + nParIdx)) {
                if (sql.next()) {
                    sParStr = sql.getString(1);
                }
            }
        } catch (Exception ex) {
            // The exception is logged and swallowed, so a database failure looks the same to the
            // caller as a missing parameter.
            PosUtils.logError(ex);
        }
        return sParStr;
    }

    //----------------------------------------------------------------
    //function to fill up an array with a defined symbol for amount of positions
    //----------------------------------------------------------------
    private static void arrayFill(String[] spArray, String spFill) {
        // Every slot receives the same String reference; an empty array is left unchanged.
        for (int nCnt = 0; nCnt < spArray.length; nCnt++) {
            spArray[nCnt] = spFill;
        }
    }

    //---------------------------------------------------------------------------------
    //split a string into an array
    //---------------------------------------------------------------------------------
    public static int stringTokenize(String strSource, String strDelim, String[] saToken) {
        // Fills saToken with the pieces of strSource between occurrences of strDelim and returns
        // how many were written. Empty pieces between adjacent delimiters are kept, but a trailing
        // delimiter adds no empty last piece, and text past the array's capacity is dropped.
        int nPrevTmp;
        int nTmp;
        int cnt = 0;

        // Clearing first means slots past the returned count read as "", never leftovers from an
        // earlier call; a null source returns 0 after this clear.
        arrayFill(saToken, "");
        if (strSource == null) {
            return 0;
        }
        // Starting one delimiter length before 0 makes nPrevTmp + strDelim.length() the start of
        // the current piece, including the first, where it is 0.
        nPrevTmp = 0 - strDelim.length();

        // Stops when no delimiter remains or the array is full. In the full case nTmp is still a
        // found index, so the remainder step below is skipped and the rest of the source is lost.
        for (nTmp = strSource.indexOf(strDelim); (nTmp > -1) && (nTmp < strSource.length()) && (saToken.length > cnt); nTmp = strSource.indexOf(strDelim, nPrevTmp + strDelim.length()), cnt++) {
            // A delimiter found exactly at the current start means two delimiters in a row, or one
            // at position 0, so an empty piece is stored.
            if (nTmp == (nPrevTmp + strDelim.length())) {
                saToken[cnt] = "";
            } else {
                saToken[cnt] = strSource.substring(nPrevTmp + strDelim.length(), nTmp);
            }
            nPrevTmp = nTmp;
        }

        //the remainder after the last delimiter, if there is still room for it
        if ((nTmp == -1) & ((nPrevTmp + strDelim.length()) < (strSource.length())) && (saToken.length > cnt)) {

            // Worked example: "a,,b" with "," gives "a" at 1, "" at 2 (2 equals start 2), then
            // remainder "b", returning 3. For "a,b," the start after the last comma is 4, not less
            // than length 4, so it returns 2. "" returns 0, and a source with no delimiter returns
            // 1 holding the whole string.
            saToken[cnt] = strSource.substring(nPrevTmp + strDelim.length());
            cnt++;
        }

        return cnt;
    }

    //-----------------------------------------------------------------------------------
    //gets a referal code name out of the table
    //-----------------------------------------------------------------------------------
    public static String getRefName(long nRcIdx, Connection conn) {
        String sName;

        // An index of 0 is taken as no reference code and returns "" without touching the
        // database.
        if (nRcIdx == 0) {
            return "";
        }

        // Returns "" rather than null when the row is missing, its NAME is null (through
        // NVLString) or the query fails.
        sName = "";
        try {
            try (SqlQuery sql = new SqlQuery(conn, "SELECT NAME FROM REFCODE WHERE RCIDX = " + nRcIdx)) {
                if (sql.next()) {

                    sName = NVLString(sql.getString(1), "");
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        return sName;
    }

    //-----------------------------------------------------------------------------------
    //returns the payment type name
    //-----------------------------------------------------------------------------------
    public static String getPayTypeName(String sRcIdx, Connection conn) {
        String sName;

        // Unlike getRefName, this returns null when no row matches or the query fails. sRcIdx is
        // inserted into the SQL as given, so it must be a numeric literal for the query to parse.
        sName = null;
        try {
            // The outer join keeps reference codes with no RET_PAY_TYPES row; COALESCE then
            // prefers ALT_CODE and falls back to REFCODE NAME when ALT_CODE is null or the row is
            // absent.
            try (SqlQuery sql = new SqlQuery(conn, "SELECT COALESCE(PT.ALT_CODE, R.NAME) FROM REFCODE R LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX WHERE R.RCIDX = " + sRcIdx)) {
                if (sql.next()) {
                    sName = sql.getString(1);
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        return sName;
    }

    //-----------------------------------------------------------------------------------
    //gets the total cost for the whole docket
    //-----------------------------------------------------------------------------------
    public static double getTotalCost(long nTrIdx, Connection conn) {
        double nTotal = 0.0;
        try {
            // Sums NET over active detail lines with LINE_TYPE 0 or 2 for the given VHIDX; returns
            // 0.0 when the query fails or returns no row.
            try (SqlQuery sql = new SqlQuery(conn, "SELECT SUM(D.NET) FROM RET_TRAND D WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE in (0,2) AND D.VHIDX = " + nTrIdx)) {
                if (sql.next()) {
                    nTotal = sql.getDouble(1);
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        return nTotal;
    }

    //--------------------------------------------------------------------------------
    //gets null value as empty string
    //--------------------------------------------------------------------------------
    public static String NullToEmpty(String value) {
        return NVLString(value, "");
    }

    //---------------------------------------------------------------------------
    //gets the value or changes it if null
    //---------------------------------------------------------------------------
    public static String NVLString(String sOrig, String sChangeTo) {
        if (sOrig == null) {
            return sChangeTo;
        }
        return sOrig;
    }

    //---------------------------------------------------------------------------
    //returns the currency format
    //---------------------------------------------------------------------------
    public static void getCurrencyFmt(Connection conn, StringBuffer sTot, StringBuffer sDet, StringBuffer sPrec) {
        try {
            // Values are appended, not assigned, so callers must pass empty buffers; nothing is
            // appended when no row matches or the query fails. COALESCE gives "" formats and
            // precision 0 for null columns, and the precision is read as a string.
            try (SqlQuery sql = new SqlQuery(conn, "SELECT COALESCE(A.POSTOTFMT, ''), COALESCE(A.POSDETFMT, ''), COALESCE(A.PRECN, 0) FROM AXCUR A, WHSE W, STOREPARAMS S WHERE W.CURRIDX = A.RCIDX AND W.STORENO = S.STORENO ")) {
                if (sql.next()) {
                    sTot.append(sql.getString(1));
                    sDet.append(sql.getString(2));
                    sPrec.append(sql.getString(3));
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    //---------------------------------------------------------------------------
    //returns the currency format
    //---------------------------------------------------------------------------
    public static void getCurrencyFmt(Connection conn, long widx, StringBuffer sTot, StringBuffer sDet, StringBuffer sPrec) {
        try {
            // Chooses the warehouse by WIDX instead of through the STOREPARAMS store number; as in
            // the other overload, only the first row is read.
            try (SqlQuery sql = new SqlQuery(conn, "SELECT COALESCE(A.POSTOTFMT, ''), COALESCE(A.POSDETFMT, ''), COALESCE(A.PRECN, 0) FROM AXCUR A, WHSE W, STOREPARAMS S WHERE W.CURRIDX = A.RCIDX AND W.WIDX = " + widx)) {
                if (sql.next()) {
                    sTot.append(sql.getString(1));
                    sDet.append(sql.getString(2));
                    sPrec.append(sql.getString(3));
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

    }

    //-----------------------------------------------------------------------------------
    // returns whether or not opening the till is required when operating this document
    //-----------------------------------------------------------------------------------
    public static boolean openTillRequired(Connection conn, long nVhIdx) {
        boolean bRet = false;
        try {
            // True as soon as any active payment line on the transaction uses a payment type with
            // OPEN_TILL = 1; false when there is none or the query fails.
            try (SqlQuery sql = new SqlQuery(conn, "SELECT 1 FROM RET_TRANP P, RET_PAY_TYPES T WHERE P.VHIDX = " + nVhIdx + " AND P.PAYMENT_TYPEIDX = T.RCIDX AND P.\"ACTIVE\" = 1 AND T.OPEN_TILL = 1")) {
                if (sql.next()) {
                    bRet = true;
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        return bRet;
    }

    //------------------------------------------------------------------------------------
    //gets the address for the store and assigns it to the array
    //------------------------------------------------------------------------------------
    public static void getAddress(Connection conn, long nLocnIdx, String[] sArray) {
        try {
            // sArray needs at least 8 slots, filled in column order: trade name, two address
            // lines, city, state, postcode, country, contact. With no row or on error it is left
            // as passed. A shorter array throws inside the loop after the earlier slots are
            // written, and the catch only logs it.
            try (SqlQuery sql = new SqlQuery(conn, "SELECT TRADENAME, ADRS1, ADRS2, CITY, STATE, POSTCODE, COUNTRY, CONTACT FROM LOCN WHERE LOCNIDX = " + nLocnIdx)) {
                if (sql.next()) {
                    sArray[0] = sql.getString(1);
                    sArray[1] = sql.getString(2);
                    sArray[2] = sql.getString(3);
                    sArray[3] = sql.getString(4);
                    sArray[4] = sql.getString(5);
                    sArray[5] = sql.getString(6);
                    sArray[6] = sql.getString(7);
                    sArray[7] = sql.getString(8);
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    //------------------------------------------------------------------------------------
    //loads the number of copies per docket type, only once
    //------------------------------------------------------------------------------------
    public static void populateNumCopies(Connection conn) {
        if (!bNumCopiesLoaded) {
            // Setting the flag before querying means a later call does nothing, even if this load
            // throws part way.
            bNumCopiesLoaded = true;
            String sCode = null;
            int nCopies = 0;
            try {
                // Codes matching none of the names are ignored, and a repeated code takes its last
                // row's value. A null CODE throws at equals, ending the load at that row with only
                // the fields already read set.
                try (SqlQuery sql = new SqlQuery(conn, "SELECT CODE, NUM FROM NUM_POS_DOCKETS")) {
                    while (sql.next()) {
                        sCode = sql.getString(1);
                        nCopies = sql.getInt(2);
                        if (sCode.equals("SALES")) {
                            SALES_COPIES = nCopies;
                        } else if (sCode.equals("CREDIT_NOTES")) {
                            CREDIT_NOTES_COPIES = nCopies;
                        } else if (sCode.equals("LAYBYS_STORE")) {
                            LAYBYS_STORE_COPIES = nCopies;
                        } else if (sCode.equals("LAYBYS_CUST")) {
                            LAYBYS_CUST_COPIES = nCopies;
                        } else if (sCode.equals("TRANSFERS_IN")) {
                            TRANSFERS_IN_COPIES = nCopies;
                        } else if (sCode.equals("TRANSFERS_OUT")) {
                            TRANSFERS_OUT_COPIES = nCopies;
                        } else if (sCode.equals("EOD")) {
                            EOD_COPIES = nCopies;
                        } else if (sCode.equals("DEBTOR_SALES")) {
                            DEBTOR_SALES_COPIES = nCopies;
                        } else if (sCode.equals("RESERVATIONS_STORE")) {
                            RESERVATIONS_STORE_COPIES = nCopies;
                        } else if (sCode.equals("RESERVATIONS_CUST")) {
                            RESERVATIONS_CUST_COPIES = nCopies;
                        } else if (sCode.equals("SPECIAL_ORDERS_STORE")) {
                            SPECIAL_ORDERS_STORE_COPIES = nCopies;
                        } else if (sCode.equals("SPECIAL_ORDERS_CUST")) {
                            SPECIAL_ORDERS_CUST_COPIES = nCopies;
                        } else if (sCode.equals("CUST_ORDERS_STORE")) {
                            CUST_ORDERS_STORE_COPIES = nCopies;
                        } else if (sCode.equals("CUST_ORDERS_CUST")) {
                            CUST_ORDERS_CUST_COPIES = nCopies;
                        } else if (sCode.equals("RETURNS_STORE")) {
                            RETURNS_STORE_COPIES = nCopies;
                        } else if (sCode.equals("RETURNS_CUST")) {
                            RETURNS_CUST_COPIES = nCopies;
                        } else if (sCode.equals("COMPLETE_STOREDESP_SALES")) {
                            // The COMPLETE_STOREDESP_ codes feed the DISPATCH fields and the
                            // COMPLETE_CUSTPICKUP_ codes feed the PICKUP fields, so field names do
                            // not match their codes.
                            CUST_ORD_COMPL_DISPATCH_SALES_COPIES = nCopies;
                        } else if (sCode.equals("COMPLETE_STOREDESP_STORE")) {
                            CUST_ORD_COMPL_DISPATCH_STORE_COPIES = nCopies;
                        } else if (sCode.equals("COMPLETE_STOREDESP_CUST")) {
                            CUST_ORD_COMPL_DISPATCH_CUST_COPIES = nCopies;
                        } else if (sCode.equals("COMPLETE_CUSTPICKUP_SALES")) {
                            CUST_ORD_COMPL_PICKUP_SALES_COPIES = nCopies;
                        } else if (sCode.equals("COMPLETE_CUSTPICKUP_STORE")) {
                            CUST_ORD_COMPL_PICKUP_STORE_COPIES = nCopies;
                        } else if (sCode.equals("COMPLETE_CUSTPICKUP_CUST")) {
                            CUST_ORD_COMPL_PICKUP_CUST_COPIES = nCopies;
                        }
                    }
                }
            } catch (Exception ex) {
                // Only logged; counts not yet assigned keep 0, and the flag stays set, so no
                // reload happens.
                PosUtils.logError(ex);
            }
        }
    }
}
