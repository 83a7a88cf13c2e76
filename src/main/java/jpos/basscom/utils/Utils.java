/*
 * Static helpers for JDBC access, SQL text building, string and array handling, and per-warehouse
 * row security filters. queryStmt and execStmt wrap plain Statements and report failure through a
 * boolean plus a caller-supplied Vector, and most database helpers here go through them. getMax
 * supplies new key values, and the BLOB helpers treat a key of 0 as failure. GetWhseSecWhereSQL
 * and GetWhseRGSecWhereSQL read a warehouse's workgroup list and the DEFSEC/REFSEC tables and
 * return a WHERE fragment: empty when nothing is restricted, or "1 = 0" on error. Statements and
 * result sets are released in finally blocks through closeStatement and closeResultSet, which
 * swallow errors so a close failure never hides the first exception.
 */
package jpos.basscom.utils;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import jpos.basscom.AXGen;

public class Utils {
  /**
   * Loaded when the class initializes; if the bundle cannot be found, ResourceBundle throws and
   * the class fails to initialize.
   */
  static ResourceBundle res = ResourceBundle.getBundle("TransJavaCommon");
  /**
   * Access bit flags combined by getSecX; each is a distinct bit, so AC_All (0xF) is all four
   * together.
   */
  public static final int AC_R = 0x000001;
  public static final int AC_A = 0x000002;
  public static final int AC_E = 0x000004;
  public static final int AC_D = 0x000008;
  public static final int AC_All = 0x00000F;

  /**
   * TBLIDX values that identify the object type in REFTBL queries and in the workgroup mappings
   * below.
   */
  public static final int REFOBJ_PERSON     = 12;
  public static final int REFOBJ_WHSE       = 18;
  public static final int REFOBJ_RETAIL     = 23;
  public static final int REFOBJ_SUPPLIER   = 10;

  /**
   * Workgroup type codes passed to the security builders; getColumnForWorkgroupType maps each to a
   * WHSE column.
   */
  public static final int RETAIL_CUSTOMER_WORKGRPS = 0;
  public static final int RETAIL_TRANSACTION_WORKGRPS = 1;
  public static final int STOCK_ENQUIRY_WORKGRPS = 2;
  public static final int TRANSFER_OUT_WORKGRPS = 3;
  public static final int STOCK_RECEIPT_WORKGRPS = 4;
  public static final int TRANSFER_REQUEST_WORKGRPS = 5;
  public static final int SUPPLIER_WORKGRPS = 6;

  /**
   * Values for the pDatabase argument of GetWhseSecWhereSQL; only FIREBIRD changes the generated
   * SQL.
   */
  public static final int ORACLE = 0;
  public static final int FIREBIRD = 1;

  // Interleaves the schema name with subs to build the schema password
  public static String getPassword(String schema) {
    // The schema name is matched case-insensitively here; this schema gets a fixed value instead
    // of the interleaving below.
    if (schema.equalsIgnoreCase("BASS")) return "CHANGE_ME";
    StringBuffer password = new StringBuffer(subs.length() + schema.length());
    // Takes one character from each string in turn until both run out, so with schema AB and a
    // four-letter subs s the result is A s[0] B s[1] s[2] s[3]; the buffer is sized to the exact
    // total length.
    for (int i = 0; i < schema.length() | i < subs.length(); i++) {
      if (i < schema.length())
        password.append(schema.charAt(i));
      if (i < subs.length())
        password.append(subs.charAt(i));
    }

    return password.toString();
  }
  /**
   * The second string interleaved by getPassword.
   */
  static final String subs = "SALT";

  // -------------------------------------
  // Function: StrToDBX() quotes a string for SQL
  // -------------------------------------
  public static String StrToDBX(String sCode) {
    // Both null and empty input give the unquoted SQL keyword NULL, so an empty string is stored
    // as a database null.
    if (sCode == null) {
      return "NULL";
    }

    String slOutStr = new String();
    int nlLen = sCode.length();

    if (nlLen == 0) {
      return "NULL";
    }

    // Copies the text up to each single quote, doubles that quote, and continues with the rest.
    // For O'Neil: nlLen=6, nlPos=1, out "O", then "''" is appended, nlLen=4 and sCode="Neil"; no
    // quote is found, so out becomes O''Neil and the result is 'O''Neil'.
    while (nlLen > 0) {
      int nlPos = sCode.indexOf('\'');
      if (nlPos < 0) nlPos = nlLen;
      slOutStr = slOutStr + sCode.substring(0,nlPos);
      nlLen -= nlPos;
      if (nlLen == 0) {
        break;
      }
      slOutStr = slOutStr + "''";
      nlLen--;
      sCode = sCode.substring(sCode.length() - nlLen);
    }

    return '\'' + slOutStr + '\'';
  }

  /**
   * Produces a fixed 20-character uppercase hex string from at most the first 10 characters of
   * pwd. Each character is shifted by a position-dependent offset, and absent positions get a
   * fixed filler. A null pwd throws NullPointerException, because only IndexOutOfBoundsException
   * is caught.
   */
  public static String encrypt(String pwd) {
    final int LENGTH = 10;
    // must be a permutation of 0..9
    final int[] key = {0,1,2,3,4,5,6,7,8,9};

    int[] copy = new int[LENGTH];
    String retval = new String();

    // convert password
    for (int i = 0 ; i < LENGTH ; i++ ) {
      try {
        // Characters are taken from the end of the 10-slot window, so pwd.charAt(9) feeds slot 0.
        // For a one-character password "A" (65), only i=9 reads it: 65+40-9 = 96.
        copy[key[i]] = pwd.charAt(LENGTH-1 - i)+40 - i;

      }
      catch (IndexOutOfBoundsException e) {
        // Positions past the end of a short password get 72 - i, so an empty password yields ten
        // filler values.
        copy[key[i]] = 72 - i;
      }
    }

    // do conversion to hex
    for (int i = 0 ; i < LENGTH ; i++ ) {
      // Only the low 8 bits of each value are written, as two hex digits; for example, 96 becomes
      // "60". The output is therefore always 20 characters long.
      String hex1 = Integer.toHexString((copy[i] & 0xF0)/16);
      String hex2 = Integer.toHexString((copy[i] & 0x0F));
      retval = retval + hex1 + hex2;
    }

    return retval.toUpperCase();
  }

  /**************************************************************
      Function:     queryStmt()
      Description:  This function is used to query the database
    This function take a select statement and will return all
    the rows selected in a vector.
  *************************************************************/
  public static boolean
  queryStmt(Connection connpDB, String spSQL, int npCols,
        Vector<Vector<String>> vResult) {

    // The caller's vector is reused as output: one inner Vector of npCols strings per row.
    if (!vResult.isEmpty()) vResult.clear();

    Statement stmt = null;
    try {
      stmt = connpDB.createStatement ();
      ResultSet result = null;
      try {
        /* Execute the query and get the result set */
        result = stmt.executeQuery(spSQL);
        // Process all of the results
        while (result.next())
        {
          Vector<String>  vRowData = new Vector<String>();
          for (int nCnt = 1; nCnt <= npCols; nCnt++) {
            String sResult;
            if (result.getClass().equals("java.lang.String")) {
              sResult = TypConv.toString(result.getBytes(nCnt));
            } else
              sResult = result.getString(nCnt);
            // A SQL NULL in any column becomes an empty string, so callers cannot tell NULL from
            // empty text.
            if (sResult == null)
              vRowData.addElement("");
            else
              vRowData.addElement(sResult);
          }
          vResult.addElement(vRowData);
        }
      } finally {
        closeResultSet(result);
      }
    } catch (Exception e) {
      // On failure the vector holds a single row containing the exception message, so callers must
      // check the return value before treating the contents as data.
      logError(e);
      vResult.clear();
      // TODO loop through the stack trace and build a string
      // TODO localization is an issue
      Vector<String> vData = new Vector<String>();
      vData.addElement(e.getMessage());
      vResult.addElement(vData);
      return false;
    } finally {
      closeStatement(stmt);
    }
    return true;
  }  /* End of queryStmt() */

  /**************************************************************
      Function:     execStmt()
      Description:  This function is used to execute a sql
        statement which is passed to it. If it executes
        successfully then it returns true else false.
  *************************************************************/
  public static boolean execStmt(Connection connpDB, String spSQL,
    Vector<String> vError) {
    if (!vError.isEmpty()) vError.clear();
    // Slot 0 stays null on success and holds the exception message on failure.
    vError.setSize(1);
    /* Statement object used to execute the statement */
    Statement stmt = null;

    /* Try to execute the statement and return the results */
    try {
      stmt = connpDB.createStatement();
      stmt.executeUpdate(spSQL);
      // Commits everything pending on the connection, not just this statement, so execStmt also
      // ends any work the caller started on it.
      connpDB.commit();

      return true;
    }
    catch (Exception ex) {
      vError.setElementAt(ex.getMessage(), 0);
      return false;
    } finally {
      closeStatement(stmt);
    }
  } /* End of execStmt() */

  /**************************************************************
      Function:     getBLOBText()
      Description:  This function is used to get the requested text
  *************************************************************/
  public static String getBLOBText(Connection connDB, long nBlobidx) {
// Returns an empty string both when no row matches and when the query fails.
String sTmp = "";
Vector<Vector<String>> vTmp = new Vector<Vector<String>>();

    String sSql = "SELECT BLOBTEXT FROM BLOBTEXT WHERE BLOBIDX = " + nBlobidx;
    if (queryStmt(connDB, sSql, 1, vTmp)) {
      if (vTmp.size() > 0)
        sTmp = vTmp.elementAt(0).elementAt(0);
    }

    return sTmp;
  }

  /**************************************************************
      Function:     insertBLOBText()
      Description:  This function is used to insert text into a
    BLOB col.
  *************************************************************/
  public static long insertBLOBText(Connection connDB, long nType,
        long nKey, String sBLOB) {
    long nBlobidx = 0;
    nBlobidx = getMax(connDB, "BLOBTEXT", "BLOBIDX");
    // getMax returns 0 when it cannot produce a key, so 0 is this method's failure value too.
    if (nBlobidx == 0) return 0;

    PreparedStatement stmt = null;
    try
    {
      stmt = connDB.prepareStatement(
        "INSERT INTO BLOBTEXT ( BLOBIDX, BLOBTYPE, KEYIDX, BLOBTEXT" +
        " )VALUES ("+nBlobidx+", "+nType+", "+nKey+",?)");
      StringReader reader = new StringReader(sBLOB);
      // The text is streamed as a character parameter rather than spliced into the SQL, so its
      // quotes and length need no escaping.
      stmt.setCharacterStream(1, reader, sBLOB.length());
      // Success requires execute() to report an update count rather than a result set, and exactly
      // one inserted row; in every other case 0 is returned. Nothing is committed here, unlike
      // execStmt.
      if (!stmt.execute() && stmt.getUpdateCount() == 1)
        return nBlobidx;
    }
    catch (SQLException e)
    {
      logError (e);
    } finally {
      closeStatement(stmt);
    }

    return 0;
  }

  /**************************************************************
      Function:     updateBLOBText()
      Description:  This function is used to update the BLOB text
  *************************************************************/
  public static boolean updateBLOBText(Connection connDB, long nBLOB, String sBLOB) {
    PreparedStatement stmt = null;
    try {
      stmt = connDB.prepareStatement("UPDATE BLOBTEXT SET BLOBTEXT = ? WHERE BLOBIDX = ?");
      StringReader reader = new StringReader(sBLOB);
      stmt.setCharacterStream(1, reader, sBLOB.length());
      stmt.setLong(2, nBLOB);
      // True only when exactly one row had that BLOBIDX; a missing row gives false without any
      // error being logged.
      if (!stmt.execute() && stmt.getUpdateCount() == 1)
        return true;
    } catch (SQLException e) {
        logError (e);
    } finally {
      closeStatement(stmt);
    }
    return false;
  }

  /**************************************************************
      Function:     deleteBLOBText()
      Description:  This function is used to delete text from a
    BLOB col.
  *************************************************************/
  public static boolean deleteBLOBText(Connection connDB, long nBLOB) {
    Vector<String> vTmp = new Vector<String>();
    // Goes through execStmt, so a successful delete is committed at once.
    return execStmt(connDB, "DELETE BLOBTEXT WHERE BLOBIDX = " + nBLOB, vTmp);
  }

  /**************************************************************
      Function:     getBLOB()
      Description:  This function is used to get the requested BLOB
  *************************************************************/
  public static byte[] getBLOB(Connection connpDB, long nBlobidx) {
// This buffer is what comes back when no row matches; a matching row replaces it with the column
// bytes, which are null for a SQL NULL.
byte[] byteArr = new byte[4096];

    String sSQL = "SELECT BLOBDATA FROM BLOBTBL WHERE BLOBIDX = " + nBlobidx;

    Statement stmt = null;

    /* Try to execute the statement and return the results */
    try{
      stmt = connpDB.createStatement ();
      ResultSet result = null;
      try { 
        result = stmt.executeQuery(sSQL);

        if(result.next())
        {
          byteArr = result.getBytes (1);
        }
      } finally {
        closeResultSet(result);
      }
    } catch (SQLException e) {
        // SQL errors give null, unlike the no-row case above.
        return null;
    } finally {
      closeStatement(stmt);
    }

    return byteArr;
  }

  /**************************************************************
      Function:     insertBLOB()
      Description:  This function is used to insert text into a
    BLOB col.
  *************************************************************/
  public static long insertBLOB(Connection connDB, long nType,
        long nKey, double nPos, int nFlag, String sDescrip, String sBLOB) {
    long nBlobidx = 0;
    Vector<String> vTmp = new Vector<String>();
    // The key comes from the sequence or MAX fallback in getMax, and the text is quoted with
    // StrToDBX and wrapped in RAWTOHEX inside the SQL. An empty or null sBLOB therefore becomes
    // RAWTOHEX(NULL).
    nBlobidx = getMax(connDB, "BLOBTBL", "BLOBIDX");
    if (nBlobidx == 0) return 0;

    // Insert the blob
    if (!execStmt(connDB, "INSERT INTO BLOBTBL ( BLOBDATA, BLOBIDX, BLOBTYPE, "+
               "KEYIDX, POS, FLAG, DESCRIP ) VALUES ( RAWTOHEX("+StrToDBX(sBLOB)+"), "+nBlobidx+", "+nType+", " +
               nKey+ ", "+nPos+", "+nFlag+", "+StrToDBX(sDescrip)+" ) ", vTmp)) {
      return 0;
    }

    return nBlobidx;
  }

  /**************************************************************
      Function:     updateBLOB()
      Description:  This function is used to update the BLOB
  *************************************************************/
  public static boolean updateBLOB(Connection connDB, long nBLOB, String sBLOB) {
    Vector<String> vTmp = new Vector<String>();
    // Builds the same RAWTOHEX(quoted text) expression as insertBLOB; the result comes from
    // execStmt, which commits on success.
    return execStmt(connDB, "UPDATE BLOBTBL SET BLOBDATA = RAWTOHEX(" +
               StrToDBX(sBLOB) + ") WHERE BLOBIDX = "+nBLOB, vTmp);
  }

  /**************************************************************
      Function:     deleteBLOB()
      Description:  This function is used to delete text from a
    BLOB col.
  *************************************************************/
  public static boolean deleteBLOB(Connection connDB, long nBLOB) {
    Vector<String> vTmp = new Vector<String>();
    // Runs through execStmt, so the delete is committed when it succeeds.
    return execStmt(connDB, "DELETE BLOBTBL WHERE BLOBIDX = " + nBLOB, vTmp);
  }

  /**
   * Splits on every occurrence of strDelim and keeps empty tokens between adjacent delimiters, but
   * drops an empty token after a trailing delimiter. For example, "a,,b," with "," gives a, "", b
   * and returns 3. An empty source gives no tokens.
   */
  public static int stringTokenize(String strSource, String strDelim,
                       Vector<String> vecToken)
  {
    int cnt=0;
      vecToken.clear();
    if(strSource==null)
    {
      return 0;
    }

    int nPrevTmp = 0-strDelim.length();
    int nTmp = strSource.indexOf(strDelim);
    while(nTmp > -1 && nTmp < strSource.length())
    {
      // nPrevTmp starts one delimiter length before 0, so nPrevTmp + delimiter length is always
      // the start of the current token; if it equals nTmp, the token is empty.
      if (nTmp == (nPrevTmp+strDelim.length()))
         vecToken.addElement ("");
      else
         vecToken.addElement (strSource.substring(nPrevTmp+strDelim.length(), nTmp));
      nPrevTmp = nTmp;
      nTmp = strSource.indexOf(strDelim, nPrevTmp+strDelim.length());
      ++cnt;
    }
    // Adds the text after the last delimiter only when that text is non-empty, which is why a
    // trailing delimiter adds nothing.
    if(nTmp==-1 & nPrevTmp+strDelim.length() < strSource.length())
    {
      vecToken.addElement(strSource.substring(nPrevTmp+strDelim.length()));
      ++cnt;
    }
    return cnt;
  }

  /**
   * Unlike stringTokenize, this always adds the piece after the last delimiter, even if it is
   * empty. "a,,b," gives a, "", b, "" and returns 4, and "a" gives one token. A null or empty
   * source gives 0.
   */
  public static int stringTTokenize(String strSource, String strDelim,
                       Vector<String> vecToken) {
    int nCnt = 0;
    vecToken.clear();

    if((strSource == null) || (strSource.equals("")))
    {
      return 0;
    }

    int nDelPosn = strSource.indexOf(strDelim);
    int nPrevDelPosn = -(strDelim.length());
    while (nDelPosn > -1) {
      vecToken.addElement(strSource.substring(nPrevDelPosn + (strDelim.length()), nDelPosn));
      nPrevDelPosn = nDelPosn;
      nDelPosn = strSource.indexOf(strDelim, nPrevDelPosn + strDelim.length());
      nCnt++;
    }
    // Runs even when no delimiter was found, so a source without delimiters becomes a single token
    // equal to the whole string.
    vecToken.addElement(strSource.substring(nPrevDelPosn + strDelim.length()));
    nCnt++;
    return nCnt;
  }

  /**
   * Same splitting rules as the Vector overload, but it writes into the caller's array. The array
   * must be long enough for every token, or ArrayIndexOutOfBoundsException is thrown; unused slots
   * are left as "".
   */
  public static int stringTokenize(String strSource, String strDelim,
                       String[] saToken)
  {
    int cnt=0;
    // Clears every slot first, so entries from an earlier call never remain past the new count.
    arrayFill(saToken, "");
    if(strSource==null)
    {
      return 0;
    }

    int nPrevTmp = 0-strDelim.length();
    int nTmp = strSource.indexOf(strDelim);
    while(nTmp > -1 && nTmp < strSource.length())
    {
      if (nTmp == (nPrevTmp+strDelim.length()))
         saToken[cnt] = "";
      else
         saToken[cnt] = strSource.substring(nPrevTmp+strDelim.length(), nTmp);
      nPrevTmp = nTmp;
      nTmp = strSource.indexOf(strDelim, nPrevTmp+strDelim.length());
      ++cnt;
    }

    // The same trailing-token rule as the Vector version: text after the last delimiter is kept
    // only if it is non-empty.
    if(nTmp==-1 & nPrevTmp+strDelim.length() < strSource.length())
    {
      saToken[cnt] = strSource.substring(nPrevTmp+strDelim.length());
      ++cnt;
    }
    return cnt;
  }

  /**
   * These three follow String.substring, so a length beyond the string's bounds throws
   * StringIndexOutOfBoundsException.
   */
  public static String stringLeft(String spSource, int npLength) {
    return spSource.substring(0, npLength);
  }

  public static String stringMid(String spSource, int npStart, int npLength) {
    return spSource.substring(npStart, npStart + npLength);
  }

  public static String stringRight(String spSource, int npLength) {
    return spSource.substring(spSource.length() - npLength);
  }

  //Replace any part of a sSource string with another using
  //sReplaceF and sReplaceT
  public static String stringReplace(String sSource, String sReplaceF, String sReplaceT) {
    // Replaces matches left to right, never rescanning inserted text. For example, "aaa" with "aa"
    // replaced by "b": the first match gives "b", "a" is left over, and the result is "ba".
    String sTmp = "";
    String sTmp2 = sSource;

    int nTmp = sTmp2.indexOf(sReplaceF);
    while (nTmp > -1) {
      sTmp = sTmp + sTmp2.substring(0, nTmp) + sReplaceT;
      sTmp2 = sTmp2.substring(nTmp + sReplaceF.length());
      nTmp = sTmp2.indexOf(sReplaceF);
    }
    sTmp = sTmp + sTmp2;

    return sTmp;
  }

  /**
   * With bBreakWord, a newline is inserted after every nNumOfChars characters, wherever it falls.
   * Without it, the line runs on until at least nNumOfChars characters are out and a space is
   * reached. That whole run of spaces is then replaced by one newline: "ab cd" at width 2 becomes
   * "ab\ncd".
   */
  public static String stringWrap(String sSource, int nNumOfChars,
                  boolean bBreakWord) {
    String sTmp = "";
    int nCnt = 0;
    int nChars = 0;

    while (nCnt < sSource.length()) {
      if (bBreakWord) {
        if (nChars == nNumOfChars) {
          sTmp += '\n';
          nChars = 0;
        }
      } else {
        // Spaces that have not reached the width are copied as ordinary characters; only a space
        // at or past the width starts a new line.
        if ((nChars >= nNumOfChars) && (sSource.charAt(nCnt) == ' ')) {
          sTmp += '\n';
          nChars = 0;
          while (nCnt < sSource.length() && sSource.charAt(nCnt) == ' ') nCnt++;
          // Spaces at the very end are consumed after the newline, so "ab  " at width 2 becomes
          // "ab\n".
          if (nCnt >= sSource.length()) break;
        }
      }
      sTmp += sSource.charAt(nCnt);
      nCnt++;
      nChars++;
    }

    return sTmp;
  }

  /**
   * Vector.indexOf compares with equals and also matches a null spFind against a null element; it
   * returns the first match or -1.
   */
  public static int arrayFind(String[] spArray, String spFind) {
    Vector<String> vTmp = new Vector<String>();
    for (int nCnt = 0; nCnt < spArray.length; nCnt++) {
      vTmp.addElement(spArray[nCnt]);
    }

    return vTmp.indexOf(spFind);
  }

  /**
   * Returns the first index holding npFind, or -1; the long and char overloads below work the same
   * way.
   */
  public static int arrayFind(int[] npArray, int npFind) {
    for (int nCnt = 0; nCnt < npArray.length; nCnt++) {
      if (npArray[nCnt] == npFind)
         return nCnt;
    }
    return -1;
  }

  public static int arrayFind(long[] npArray, long npFind) {
    for (int nCnt = 0; nCnt < npArray.length; nCnt++) {
      if (npArray[nCnt] == npFind)
         return nCnt;
    }
    return -1;
  }

  public static int arrayFind(char[] cpArray, char cpFind) {
    for (int nCnt = 0; nCnt < cpArray.length; nCnt++) {
      if (cpArray[nCnt] == cpFind)
         return nCnt;
    }
    return -1;
  }

  /**
   * Overwrites every element in place; the int, long and float overloads below work the same way.
   */
  public static void arrayFill(String[] spArray, String spFill) {
    for (int nCnt = 0; nCnt < spArray.length; nCnt++)
      spArray[nCnt] = spFill;
  }

  public static void arrayFill(int[] npArray, int npFill) {
    for (int nCnt = 0; nCnt < npArray.length; nCnt++)
      npArray[nCnt] = npFill;
  }

  public static void arrayFill(long[] npArray, long npFill) {
    for (int nCnt = 0; nCnt < npArray.length; nCnt++)
      npArray[nCnt] = npFill;
  }

  public static void arrayFill(float[] npArray, float npFill) {
    for (int nCnt = 0; nCnt < npArray.length; nCnt++)
      npArray[nCnt] = npFill;
  }

  /**
   * Integer.valueOf accepts an optional sign and rejects null, blanks, decimals and values outside
   * the int range, so all of these give false.
   */
  public static boolean isValidInteger(String sInt) {
    try {
      Integer.valueOf(sInt);
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  /**
   * A new DecimalFormat is built on each call with the default locale; an invalid pattern throws
   * IllegalArgumentException.
   */
  public static String formatNumber(double num, String fmt) {
    DecimalFormat df = new DecimalFormat(fmt);
    return df.format(num);
  }

  public static String formatNumber(float num, String fmt) {
    DecimalFormat df = new DecimalFormat(fmt);
    return df.format(num);
  }

  /**
   * The pieces are pasted in verbatim, so string literals must already be quoted by the caller,
   * for example with StrToDBX.
   */
  public static String toDecodeStr(String sBase, String sCompare, String sValue,
                   String sDefValue) {

//  sBase      = Column, Func., Variable or Constant used for base comparison
//  sCompare   = Value to Compare sBase against
//  sValue     = Returned value if sCompare equals sBase
//  sDefValue  = Default Return Value if sCompare not equal sBase

    return "DECODE(" + sBase + ", " + sCompare + ", " + sValue + ", " + sDefValue + ")";
  }

  /**
   * Zero is treated as "no value" and written as the SQL keyword NULL; any other value is written
   * as its decimal text.
   */
  public static String longToDBX(long val) {
    String sTmp = "NULL";

    if (val != 0)
      sTmp = val + "";

    return sTmp;
  }

  /**
   * parLnkidx and parStr are one-element out parameters, reset to 0 and "" first so they hold
   * defaults when false is returned. COALESCE turns a null link index into 0.
   */
  public static boolean getSysParam(Connection connDB, long parIdx, long[] parLnkidx, String[] parStr){
    parLnkidx[0] = 0;
    parStr[0] = "";

    String sSql = "SELECT COALESCE(PARLNKIDX,0), PARSTR FROM SYSPARAM WHERE PARIDX = " + parIdx;

    Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
    if (queryStmt(connDB, sSql, 2, vTmp)) {
      if (vTmp.size() > 0) {
        parLnkidx[0] = TypConv.toLong(vTmp.elementAt(0).elementAt(0));
        parStr[0] = vTmp.elementAt(0).elementAt(1);
        return true;
      }
    }

    return false;
  }

  // ------------------------------------------------------------------------
  //  Function: Returns the access flags of a member for a security item
  // ------------------------------------------------------------------------
  public static int getSecX(Connection connDB, long memID, long secID) {
// The result is 0, meaning no access, both when the query fails and when the member has no
// matching group rights.
int retVal = 0;

    // Sums each right across all groups the member belongs to that have this security item. NVL
    // turns the no-match case into 0, so one row always comes back.
    String sSql = "SELECT NVL(SUM(S.READ),0), NVL(SUM(S.WRITE),0), NVL(SUM(S.EDIT),0), NVL(SUM(S.DEL),0)"+
      " FROM   GRPMEM M, GRPSEC S WHERE  M.MEMIDX = " + memID + " AND M.GRPIDX = S.GRPIDX" +
      " AND S.SECIDX = " + secID;

    Vector<Vector<String>> vTmp = new Vector<Vector<String>>();
    if (queryStmt(connDB, sSql, 4, vTmp)) {
      if (vTmp.size() > 0) {
        // Any non-zero sum grants that right. For example, sums 2,0,1,0 give AC_R + AC_E = 5.
        // Because the flags are distinct bits, adding them works the same as OR.
        if (!vTmp.elementAt(0).elementAt(0).equals("0")) retVal += AC_R;
        if (!vTmp.elementAt(0).elementAt(1).equals("0")) retVal += AC_A;
        if (!vTmp.elementAt(0).elementAt(2).equals("0")) retVal += AC_E;
        if (!vTmp.elementAt(0).elementAt(3).equals("0")) retVal += AC_D;
      }
    }
    return retVal;
  }
  // ------------------------------------------
  // Function: Used by all the inserts
  // Uses a sequence to generate the index
  // ------------------------------------------
  public static long getMax(Connection connDB, String sTblName, String sTblCol) {
// Tries the sequence named X followed by the table name first. 0 is returned only when the
// sequence and the MAX query both fail, or yield nothing usable.
long nMax = 0;

    Vector<Vector<String>> vTmp = new Vector<Vector<String>>();

    // Use the sequence
    if (queryStmt(connDB, "SELECT X" + sTblName + ".NEXTVAL FROM DUAL", 1, vTmp)) {
      if (vTmp.size() > 0)
        nMax = TypConv.toLong(vTmp.elementAt(0).elementAt(0));
    }

    // Fall back to MAX + 1 if the sequence fails or is 0
    if (nMax == 0 && queryStmt(connDB, "SELECT MAX(" + sTblCol + ") FROM " + sTblName, 1, vTmp)) {
      // When MAX returns 41, nMax ends as 42; the increment is skipped entirely when this query
      // fails, so the method returns 0.
      if (vTmp.size() > 0)
        nMax = TypConv.toLong(vTmp.elementAt(0).elementAt(0));
      nMax++;
    }

    return nMax;
  }

  /**************************************************************
      Function:     removeInvalidChars()
      Description:  This function is used to strip out illegal
        chars. A valid char is defined as being within the
    printable range[space to ~].
  *************************************************************/
  static public String removeInvalidChars(String sIn) {
    // Works on a copy in a buffer so characters can be deleted in place; any exception empties the
    // result.
    StringBuffer sOut = new StringBuffer();
    try {
      sOut.append(sIn);
      int nLength = sOut.length();

      for (int i=0; i<nLength; i++) {
        if (sOut.charAt(i) < (char)0x20 ||
            sOut.charAt(i) > (char)0x7e) {
          sOut.deleteCharAt(i);
          nLength = sOut.length();
          // After a deletion the next character has shifted into position i, so the index is
          // stepped back to test that same position again.
          i--;
        }
      }
    } catch (Exception e) {
      logError(e);
      sOut.setLength(0);
    }

    return sOut.toString();
  }

  /**
   * The pad string is appended after the source text, so padLeft("7", "0", 3) gives "700". Longer
   * input is cut to nLength, null becomes "", and a null or empty pad leaves the text unchanged.
   */
  static public String padLeft(String sSource, String sPad, int nLength) {
    int len;
    if (sSource == null) sSource = "";
    len = sSource.length();

    if (len > nLength) {
      sSource = sSource.substring(0,nLength);
    } else if ((sPad == null) || (sPad.equals(""))) {
      // do nothing
    } else {
      // Appends the whole sPad once per missing character, so a multi-character pad makes the
      // result longer than nLength.
      for (int count=len; count<nLength; count++)
         sSource = sSource + sPad;
    }

    return sSource;
  }

  /**
   * The pad is placed before the source text, so padRight("7", "0", 3) gives "007". Truncation and
   * the null rules are the same as in padLeft.
   */
  static public String padRight(String sSource, String sPad, int nLength) {
    int len;
    String paddedStr="";
    if (sSource == null) sSource = "";
    len = sSource.length();

    if (len > nLength) {
      paddedStr = sSource.substring(0,nLength);
    } else if ((sPad == null) || (sPad.equals(""))) {
      paddedStr = sSource;
    } else {
      // The pad is repeated once per missing character, as in padLeft.
      for (int count=len; count<nLength; count++)
         paddedStr = paddedStr + sPad;
      paddedStr = paddedStr + sSource;
    }

    return paddedStr;
  }

  /**
   * Writes the text returned by AXGen.getStackTrace for e to standard output, without adding a
   * newline.
   */
  static public void logError(Throwable e) {
    System.out.print(AXGen.getStackTrace(e));
  }

  /**
   * Writes the message to standard output followed by a newline.
   */
  static public void logError(String s) {
    System.out.println(s);
  }

  public static String GetWhseSecWhereSQL(Connection con,
                      long pWidx, int pWorkgroupType, String pSecAlias, int pDatabase) {

    // Builds a WHERE fragment, prefixed with pSecAlias, that limits rows to what the warehouse's
    // workgroups may see. An empty string means no restriction, and "1 = 0" (matches nothing) is
    // returned on any uncaught error.
    boolean bCurrencyByCompany = false;
    long    nRgidx = 0;
    String  sColName = "";
    String  sSecSQL = "";
    // The workgroup type picks the REFTBL object type. The supplier type maps to a column that is
    // the literal NULL, so it never yields a workgroup list and only the currency rule can apply
    // to it.
    int refTblidx = getRefObjectForWorkgroupType(pWorkgroupType);
    if ((refTblidx != 12) && (refTblidx != 18) && (refTblidx != 23) && (refTblidx !=10)) {
      return "";
    }
    String sWorkGrps = null;
    String sCol = getColumnForWorkgroupType(pWorkgroupType);
    String sCurrency = null;
    Statement stmt=null;
    try {
    stmt = con.createStatement();
    ResultSet rWhse=null;
    try {
      // Reads the warehouse's workgroup list and the EXTEND value of the reference code one level
      // above the warehouse's own code, which is used below as the currency.
      rWhse = stmt.executeQuery("Select " + sCol + ", RZ.\"EXTEND\"  from WHSE W, REFCODE RW, REFCODE RZ " +
                "where W.WIDX = " + pWidx + " and RW.RCIDX =  W.WIDX " +
                "and RZ.RCIDX = RW.RPCIDX");
      if (rWhse.next()) {
         sWorkGrps = rWhse.getString(1);
         sCurrency = rWhse.getString(2);
      }
    } finally {
      closeResultSet(rWhse);
    }
    // Test SysParam
    ResultSet rSec = null;
    try {
      // The currency is kept as stored only when system parameter 626 has a row with PARSTR 'Yes'.
      rSec = stmt.executeQuery("Select 1 from SYSPARAM where PARIDX = 626 and PARSTR = 'Yes'");
      bCurrencyByCompany = rSec.next();
    } finally {
      closeResultSet(rSec);
    }

    // Without that setting, any currency other than 15 is narrowed to 0 before it is used in SQL.
    if (!bCurrencyByCompany) {
      if (sCurrency != null) {
         // 15 denotes all currencies; any other currency is treated as 0
         if (!sCurrency.equalsIgnoreCase("15"))
          sCurrency = "0";
      }
    }

    if (sCurrency != null)
      {
          if (refTblidx == 23)
             if (sCurrency == "15")
              sSecSQL = pSecAlias + ".WIDX not in " +
              "(Select RW.WIDX  from WHSE RW where RW.CURRIDX != '" + sCurrency + "')";
      }
    // Security check for REFOBJ_SUPPLIER
    try {
      // This block has its own catch, so a failure here is logged and the clause carries on
      // without the supplier currency condition instead of becoming "1 = 0".
      if (sCurrency != null)
        {
          if (refTblidx == 10)
          {
            String sSelect = null;
            if (pDatabase == FIREBIRD)
            { 
              sSelect = "Select cast('REF' || T.RG_ORD as varchar(25)), T.RGIDX from REFTBL T, REFGRP G " +
                 "where G.RGIDX = T.RGIDX and G.RGIDX = 22 and T.TBLIDX = " + refTblidx +
                 " union  select cast(T.COLNAME as varchar(25)), T.RGIDX " +
                 "from REFTBLINT T, REFGRP G where G.RGIDX = T.RGIDX and G.RGIDX = 22 and T.TBLIDX = " + refTblidx;
            } else {
              sSelect = "Select 'REF' || T.RG_ORD, T.RGIDX from REFTBL T, REFGRP G " +
                 "where G.RGIDX = T.RGIDX and G.RGIDX = 22 and T.TBLIDX = " + refTblidx +
                 " union select T.COLNAME, T.RGIDX " +
                 "from REFTBLINT T, REFGRP G where G.RGIDX = T.RGIDX and G.RGIDX = 22 and T.TBLIDX = " + refTblidx;
            }
            ResultSet rSelect = null;
            try {
              rSelect = stmt.executeQuery(sSelect);
              if (rSelect.next()) {
                  String sColumName = rSelect.getString(1);
                  sSecSQL = pSecAlias + "." + sColumName + " in (Select C.COMPIDX from COMPANY C where C.AXCURIDX = " + sCurrency + ")";
              }
            } finally {
              closeResultSet(rSelect);
            }
          }
        }
      } catch (Exception e){
        logError(e);
      }

     // The warehouse's workgroup list is pasted into IN (...) as it is, so it must already be
     // valid SQL, such as a comma-separated list of group ids.
     if ((sWorkGrps != null) && (sWorkGrps.length() > 0)) {
        String sSelect1 = null;
        if (pDatabase == FIREBIRD)
        {
          sSelect1 = "SELECT CAST('REF' || t.rg_ord AS VARCHAR(25)), T.RGIDX FROM REFTBL T, REFGRP G " +
                           "WHERE G.RGIDX = T.RGIDX AND G.SECENABLE = 1 AND T.TBLIDX = " + refTblidx +
                           " UNION SELECT CAST(T.COLNAME AS VARCHAR(25)), T.RGIDX FROM REFTBLINT T, REFGRP G " +
                           "WHERE G.RGIDX = T.RGIDX AND G.SECENABLE = 1 AND T.TBLIDX = " + refTblidx;
        } else {
          sSelect1 = "SELECT 'REF' || t.rg_ord, T.RGIDX FROM REFTBL T, REFGRP G WHERE G.RGIDX = T.RGIDX AND G.SECENABLE = 1 AND T.TBLIDX = " + refTblidx +
                           " UNION SELECT T.COLNAME, T.RGIDX FROM REFTBLINT T, REFGRP G " +
                           "WHERE G.RGIDX = T.RGIDX AND G.SECENABLE = 1 AND T.TBLIDX = " + refTblidx;
        }
        ResultSet rAllGrp = null;
        try {
          // A DEFSEC row with RGIDX_FLAG = -1 for any of the groups grants access to every
          // reference group, so no reference conditions are added.
          rAllGrp = stmt.executeQuery("SELECT 1 FROM DEFSEC  WHERE GRPIDX IN (" + sWorkGrps + ") AND RGIDX_FLAG = -1");
          if (!rAllGrp.next()) {
            Statement stmtSelect1 = null;
            try {
              // Separate statements are used because running another query on a Statement closes
              // its open ResultSet, and rSelect1 must stay open while the per-column checks run.
              stmtSelect1 = con.createStatement();
              ResultSet rSelect1 = null;
              try {
                rSelect1 = stmtSelect1.executeQuery(sSelect1);
                while (rSelect1.next()) {
                    sColName = rSelect1.getString(1);
                    nRgidx = rSelect1.getLong(2);
                    Statement stmtCheck1 = null;
                    try {
                      stmtCheck1 = con.createStatement();
                      ResultSet rCheck1 = null;
                      try {
                        rCheck1 = stmtCheck1.executeQuery("SELECT 1 FROM DEFSEC WHERE GRPIDX IN (" +
                                  sWorkGrps + ") AND RGIDX_FLAG = " + nRgidx + " AND RCIDX_FLAG = -1");
                        // A DEFSEC row with RCIDX_FLAG = -1 grants every code in this reference
                        // group, so the column is left unrestricted; otherwise one condition is
                        // added and joined to any earlier ones with AND.
                        if (!rCheck1.next()) {
                          if (sSecSQL.length() > 0)
                            sSecSQL += " AND ";
                          Statement stmtCheck2 = null;
                          try {
                            stmtCheck2 = con.createStatement();
                            ResultSet rCheck2 = null;
                            try {
                              rCheck2 = stmt.executeQuery("SELECT 1 FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps + ") AND RGIDX = " + nRgidx +
                                      " AND RCIDX IS NULL ");
                              // When a REFSEC row with a null RCIDX exists, rows whose column is
                              // empty are allowed too. For alias T, column REF3, groups 5,6 and
                              // group 7, the result is T.REF3 IS NULL OR T.REF3 IN (the codes
                              // REFSEC lists for groups 5,6 under RGIDX 7).
                              if (rCheck2.next()) {
                                sSecSQL += " (" + pSecAlias + "." + sColName + " IS NULL ";
                                sSecSQL += "OR " + pSecAlias + "." + sColName + " IN( " +
                                                 "SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps +
                                                 ") AND RGIDX = " + nRgidx + " AND RCIDX IS NOT NULL)) ";
                              } else {
                                sSecSQL += " ( " +
                                 pSecAlias + "." + sColName +
                                  " IN(SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX IN (" +
                                  sWorkGrps + ")  AND RGIDX = " + nRgidx + " AND RCIDX IS NOT NULL ) ) ";
                              }
                            } finally {
                              closeResultSet(rCheck2);
                            }
                          } finally {
                            closeStatement(stmtCheck2);
                          }
                        }
                      } finally {
                        closeResultSet(rCheck1);
                      }
                    } finally {
                      closeStatement(stmtCheck1);
                    }
                }
              } finally {
                closeResultSet(rSelect1);
              }
            } finally {
              closeStatement(stmtSelect1);
            }
          }
        } finally {
          closeResultSet(rAllGrp);
        }
      }
    }
    catch (Exception e) {
      logError(e);
      // Any failure fails closed: "1 = 0" makes the caller's query return no rows.
      sSecSQL = "1 = 0";
    } finally {
      closeStatement(stmt);
    }
    return sSecSQL;
  }



  // Get the reference for the Whse Object
   public static Long getWhseReference(Statement stmt, long widx, long rgidx) {
     // Finds the REF column that holds reference group rgidx for warehouses, then reads that
     // column for warehouse widx. It returns null when there is no mapping, no warehouse row, or
     // an SQL error; the caller's Statement is used and is not closed here.
     try{
        ResultSet reftbl = stmt.executeQuery(
                "select 'ref' || rg_ord from reftbl where tblidx = " + REFOBJ_WHSE + " and rgidx = " + rgidx);
        try {
            if(reftbl.next()) {
              String refCol = reftbl.getString(1);
              // Running this on the same Statement closes the reftbl result set, which is safe
              // only because refCol was read from it first.
              ResultSet refResult = stmt.executeQuery("select " + refCol + " from whse where widx = " + widx);
              try {
            	  if( refResult.next() ) {
            		  // getLong gives 0 for a SQL NULL, so an empty reference comes back as 0, not
            		  // null.
            		  return Long.valueOf(refResult.getLong(1));
            	  }
              } finally {
                  if( refResult != null )
                	  refResult.close();
              }
            }
        } finally {
          if( reftbl != null )
            reftbl.close();
        }
     }catch(SQLException e){ logError(e); }

     return null;
   }

  //----------------------------------------------------------
  //  Function: GetWhseRGSecWhereSQL()
  //  Description: Get the where statement for security
  //----------------------------------------------------------
   public static String GetWhseRGSecWhereSQL(Statement stmt,
                      long pWidx, long pRgIdx, int pWorkgroupType, String pSecAlias) {

     // Builds the same kind of clause as GetWhseSecWhereSQL, but for one given reference group and
     // always on pSecAlias.RCIDX. It runs every query on the caller's Statement, reading each
     // result before the next query replaces it.
     long    nRgidx = 0;
     String  sSecSQL = "";
     int refTblidx = getRefObjectForWorkgroupType(pWorkgroupType);
     // The supplier object type is excluded here, so the supplier workgroup type always yields "".
     if ((refTblidx != 12) && (refTblidx != 18)&& (refTblidx != 23)) {
       return "";
  }

  String sWorkGrps = null;
  String sCol = getColumnForWorkgroupType(pWorkgroupType);

   try {
     ResultSet rWhse = null;
     try {
        // No workgroup list, or an empty one, means no restriction and the method returns "".
        rWhse = stmt.executeQuery("SELECT " + sCol + " FROM WHSE W WHERE W.WIDX = " + pWidx);
        if(rWhse.next())
          sWorkGrps = rWhse.getString(1);
      } finally {
        closeResultSet(rWhse);
      }

      if ((sWorkGrps != null) && (sWorkGrps.length() > 0)) {
          ResultSet rSecEnabled = null;
          try {
            // Only a reference group with SECENABLE = 1 produces a condition; otherwise the result
            // stays "".
            rSecEnabled = stmt.executeQuery("SELECT 1 FROM REFGRP WHERE SECENABLE = 1 AND RGIDX = " + pRgIdx);
            if (rSecEnabled.next()) {
                 ResultSet rAllGrp = null;
                 try {
                  rAllGrp = stmt.executeQuery("SELECT 1 FROM DEFSEC WHERE GRPIDX IN (" + sWorkGrps +
                                          ") AND RGIDX_FLAG = -1");
                  // Access to all reference groups (RGIDX_FLAG = -1) also means no condition is
                  // added.
                  if (!rAllGrp.next()) {
                      nRgidx = pRgIdx;
                      ResultSet rCheck1 = null;
                      try {
                        rCheck1 = stmt.executeQuery("SELECT 1 FROM DEFSEC WHERE GRPIDX IN (" +
                                              sWorkGrps + ") AND RGIDX_FLAG = " + nRgidx + " AND RCIDX_FLAG = -1");
                          // Access to all codes in this group (RCIDX_FLAG = -1) skips the
                          // condition; otherwise the REFSEC codes limit RCIDX, and null RCIDX is
                          // allowed when REFSEC has a row with a null code.
                          if (!rCheck1.next()) {
                              if (sSecSQL.length() > 0)
                                sSecSQL += " AND ";
                              ResultSet rCheck2 = null;
                              try {
                                rCheck2 = stmt.executeQuery("SELECT 1 FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps + ") AND RGIDX = " + nRgidx +
                                                     " AND RCIDX IS NULL ");
                                  if (rCheck2.next()) {
                                      sSecSQL += " (" + pSecAlias + ".RCIDX IS NULL ";
                                      sSecSQL += "OR " + pSecAlias + ".RCIDX IN( " +
                                                     "SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX IN (" + sWorkGrps +
                                                     ") AND RGIDX = " + nRgidx + " AND RCIDX IS NOT NULL)) ";
                                  } else {
                                      sSecSQL += " ( " +
                                        pSecAlias + ".RCIDX IN( SELECT DISTINCT(RCIDX) FROM REFSEC WHERE GRPIDX IN (" +
                                        sWorkGrps + ")  AND RGIDX = " + nRgidx + " AND RCIDX IS NOT NULL ) ) ";
                                  }
                                } finally {
                                  closeResultSet(rCheck2);
                                }
                          }
                        } finally {
                          closeResultSet(rCheck1);
                        }
                  }
               } finally {
                 closeResultSet(rAllGrp);
               }
            }
          } finally {
            closeResultSet(rSecEnabled);
          }
      }
    } catch(Exception e) {
      logError(e);
      // Errors fail closed with "1 = 0", matching no rows.
      sSecSQL = "1 = 0";
    }

    return sSecSQL;
  }

  //----------------------------------------------------------
  //  Function: getColumnForWorkgroupType()
  //  Description: Get the column for the workgroup enum type
  //----------------------------------------------------------
  private static String getColumnForWorkgroupType(int workgroupType) {
       // Unknown type codes fall back to the stock enquiry column, which matches the warehouse
       // object chosen for them in getRefObjectForWorkgroupType.
       switch (workgroupType) {
          case RETAIL_CUSTOMER_WORKGRPS : return "W.CUST_WORKGRPS";
          case RETAIL_TRANSACTION_WORKGRPS : return "W.TRANS_WORKGRPS";
          case STOCK_ENQUIRY_WORKGRPS : return "W.STOCK_WORKGRPS";
          case TRANSFER_OUT_WORKGRPS : return "W.STOCK_TRANS_WORKGRPS";
          case STOCK_RECEIPT_WORKGRPS : return "W.STOCK_RECEIPT_WORKGRPS";
          case TRANSFER_REQUEST_WORKGRPS : return "W.TRANS_REQUEST_WORKGRPS";
    // Selecting the literal NULL makes the workgroup list null, so the workgroup conditions are
    // skipped for suppliers.
    case SUPPLIER_WORKGRPS : return "NULL";
          default : return "W.STOCK_WORKGRPS";
       }
  }

  //----------------------------------------------------------
  //  Function: getRefObjectForWorkgroupType()
  //  Description: Get the refobject for the workgroup enum type
  //----------------------------------------------------------
  private static int getRefObjectForWorkgroupType(int workgroupType) {
       // Every type other than customer, retail transaction and supplier is treated as the
       // warehouse object.
       switch (workgroupType) {
          case RETAIL_CUSTOMER_WORKGRPS : return REFOBJ_PERSON;
          case RETAIL_TRANSACTION_WORKGRPS : return REFOBJ_RETAIL;
          case SUPPLIER_WORKGRPS : return REFOBJ_SUPPLIER;
          default : return REFOBJ_WHSE;
       }
  }

  //----------------------------------------------------------
  //  Function: getWorkgroupTypeForRefObject()
  //  Description: Get the Workgroup enum type for a refobject
  //----------------------------------------------------------
  public static int getWorkgroupTypeForRefObject(int refTblidx)  {
       // Inverse of getRefObjectForWorkgroupType; the warehouse object maps back only to stock
       // enquiry, and any other value gives -1.
       switch (refTblidx) {
          case REFOBJ_PERSON : return RETAIL_CUSTOMER_WORKGRPS;
          case REFOBJ_RETAIL : return RETAIL_TRANSACTION_WORKGRPS;
    case REFOBJ_SUPPLIER : return SUPPLIER_WORKGRPS;
          case REFOBJ_WHSE : return STOCK_ENQUIRY_WORKGRPS;
          default : return -1;
       }
  }

  //-------------------------------------------------
  //  Function: CopyLikeReferences()
  //  Description: Col1 is the new (l/h) column,
  //         Col2 is the old one (r/h)
  //-------------------------------------------------
  public static void CopyLikeReferences(Connection con,
               long nFromTblIdx, String sFromTbl, String sFromPrimaryKey, long nFromIdx,
                 long nToTblIdx, String sToTbl, String sToPrimaryKey, long nToIdx) {

  // Pairs each REF column of the target table with the REF column of the source table that shares
  // the same reference group. Each pair is one row: the target column name first, then the source
  // column name.
  String sLinked = "SELECT '" + sToTbl + ".REF' || R_TO.RG_ORD, '" + sFromTbl + ".REF' || R_FROM.RG_ORD " +
                     "FROM REFTBL R_TO, REFTBL R_FROM " +
                     "WHERE R_TO.TBLIDX = " + nToTblIdx + " AND R_FROM.TBLIDX = " + nFromTblIdx + " " +
                     "AND R_TO.RGIDX = R_FROM.RGIDX AND R_TO.RGIDX IS NOT NULL ";
  String sToColName = "";
  String sFromColName = "";
  String sUpdateStmt = "";
  boolean bFound = false;

  Statement stmt = null;
  ResultSet result = null;
  try {
   stmt = con.createStatement();
   try {
    result = stmt.executeQuery(sLinked);
    while (result.next()) {
       sToColName = result.getString(1);
       sFromColName = result.getString(2);
       if (!bFound) {
         // Each target column is set from the source row through COALESCE, so a null in the source
         // keeps the target's current value. All pairs are combined into one UPDATE.
         sUpdateStmt = sToColName + " = (SELECT COALESCE(" + sFromColName + ", " + sToColName + ") " +
                           "FROM " + sFromTbl + " WHERE " + sFromTbl + "." + sFromPrimaryKey + " = " + nFromIdx + ")";
         bFound = true;
       } else {
         sUpdateStmt += ", " + sToColName + " = (SELECT COALESCE(" + sFromColName + ", " + sToColName + ") " +
                           "FROM " + sFromTbl + " WHERE " + sFromTbl + "." + sFromPrimaryKey + " = " + nFromIdx + ")";
       }
     }
   } finally {
     closeResultSet(result);
   }
   // With no shared reference groups, nothing is updated. The update is not committed here, and
   // errors are only logged.
   if (bFound) {
     sUpdateStmt = "UPDATE " + sToTbl + " SET " + sUpdateStmt + " WHERE " + sToTbl + "." + sToPrimaryKey + " = " + nToIdx;
     stmt.executeUpdate(sUpdateStmt);
   }
 }
 catch (Exception e) {
   logError(e);
 } finally {
   closeStatement(stmt);
 }
}

  /**
   * Returns true when the path already exists; otherwise it returns what mkdirs reports, which
   * also creates any missing parent directories.
   */
  public static boolean createDirectory (String directoryName) {
    File dir = new File(directoryName);

    if (dir.exists() )
      return true;

    return dir.mkdirs();
  }

  
  /**
   * Null-safe and never throws, so it can run in finally blocks without replacing the exception
   * already in flight.
   */
  public static void closeStatement(Statement stmt) {
    if (stmt != null) {
      try {
        // Warnings are cleared on the shared connection, not just on this statement, before it is
        // closed.
        stmt.getConnection().clearWarnings();
        stmt.close();
      } catch (Exception e) {
        // do nothing
      }
    }
  }

  /**
   * Closes the ResultSet specified.
   * 
   * @param resultSet the ResultSet to close.
   */
  public static void closeResultSet(ResultSet resultSet) {
    // Null-safe; close errors are ignored so cleanup never throws.
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (Exception e) {
        // do nothing
      }
    }
  }

}
