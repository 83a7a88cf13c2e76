package jpos;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import jpos.logging.RollingLog;
import jpos.person.Country;

/** Conversions, SQL text, transactions and logging used across the till. */
public class PosUtils
{
  public static final String MAJOR_VERSION = "1";
  public static final String MINOR_VERSION = "0";
  public static final String PATCH_VERSION = "";

  /** The program version as MAJOR.MINOR, followed by the patch when asked for. */
  public static String getAp21VersionNumber(boolean withPatch)
  {
    return MAJOR_VERSION + "." + MINOR_VERSION + (withPatch ? PATCH_VERSION : "");
  }

  /** The database password of the given user, from the dbhost bundle (db.password). */
  public static String getPassword(String user)
  {
    try
    {
      // A missing bundle or key gives an empty password.
      return ResourceBundle.getBundle("dbhost").getString("db.password");
    }
    catch (MissingResourceException e)
    {
      return "";
    }
  }

  /** Firebird's syntax for the next value of a generator, to put in a SELECT or VALUES list. */
  public static String nextValSyntax(String generator)
  {
    // Each evaluation advances the generator by 1 and gives the new value.
    return "GEN_ID(" + generator + ", 1)";
  }

  public static String StringToSqlString(String s)
  {
    if (s == null)
      return "NULL";
    // Quotes are doubled, so it's becomes 'it''s'. Null becomes the unquoted NULL.
    return "'" + s.replace("'", "''") + "'";
  }

  public static int intVal(String s)
  {
    // The long is cast, so values beyond the int range wrap.
    return (int)longVal(s);
  }

  /** The value (text or number) as a long, 0 when it is not a number. */
  public static long longVal(Object value)
  {
    // Null becomes the text null, which gives 0. Decimal text goes through the double parse and is
    // truncated: 12.9 gives 12, and -12.9 gives -12.
    String s = String.valueOf(value);
    try
    {
      return Long.parseLong(s.trim());
    }
    catch (Exception e)
    {
      return (long)doubleValInternal(s);
    }
  }

  /** Parses a number written in the internal form (1234.56). */
  public static double doubleValInternal(String s)
  {
    try
    {
      // Accepts only the dot decimal form. Null or other text gives 0.
      return Double.parseDouble(s.trim());
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /** Parses a number written in the local form (1,234.56). */
  public static double doubleValFormatted(String s)
  {
    if (s == null)
      return 0;
    // Parses as much as reads as a number in the default locale, so 12.5abc gives 12.5. Text that
    // doesn't start with a number gives 0.
    Number n = NumberFormat.getInstance().parse(s.trim(), new ParsePosition(0));
    return n == null ? 0 : n.doubleValue();
  }

  public static boolean booleanVal(String s)
  {
    if (s == null)
      return false;
    s = s.trim();
    // Accepts 1, true, yes or y, in any case and with surrounding spaces; anything else is false.
    return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y");
  }

  public static boolean booleanVal(int n)
  {
    return n != 0;
  }

  public static double scale(double value, int places)
  {
    // Rounds the double's decimal text rather than its binary value, so 2.675 gives 2.68 at 2
    // places.
    return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
  }

  public static String padZeroes(long n, int length)
  {
    // Pads with zeros to the given length, so (42, 5) gives 00042. Longer numbers are not cut.
    return String.format("%0" + length + "d", n);
  }

  /** Upper-cases the letters that start a loyalty card number. */
  public static String loyaltyCardNoPrefixToUpperCase(String cardNo)
  {
    if (cardNo == null)
      return null;
    int i = 0;
    // Stops at the first digit, so ab12c gives AB12c.
    while (i < cardNo.length() && !Character.isDigit(cardNo.charAt(i)))
      i++;
    return cardNo.substring(0, i).toUpperCase() + cardNo.substring(i);
  }

  public static Country getCountryOfOrigin()
  {
    return Settings.getCountry();
  }

  /** True when the barcode belongs to a product (a row of BARCODE). */
  public static boolean isProductBarcode(String barcode)
  {
    // A database error is logged and treated as not found.
    try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM BARCODE WHERE CODE = ?", barcode))
    {
      return sql.next();
    }
    catch (SQLException e)
    {
      logError(e);
    }
    return false;
  }

  /** The default barcode of the sku that the barcode belongs to, or "" when it has none. */
  public static String getDefaultBarcode(String barcode)
  {
    // Only the first matching row counts, and a null code gives "".
    return firstString("SELECT DB.CODE FROM DEFAULT_BARCODE DB, BARCODE B WHERE DB.SKUIDX = B.SKUIDX AND B.CODE = ?", barcode);
  }

  public static String getDefaultBarcode(long skuidx)
  {
    return firstString("SELECT CODE FROM DEFAULT_BARCODE WHERE SKUIDX = ?", skuidx);
  }

  private static String firstString(String select, Object param)
  {
    try (SqlQuery sql = new SqlQuery(SP.sParams.conn, select, param))
    {
      if (sql.next())
        return StringUtils.nullToEmpty(sql.getString(1));
    }
    catch (SQLException e)
    {
      logError(e);
    }
    return "";
  }

  /** The rows of a table that match the where clause, as text (for debugging logs). */
  public static String getDatabaseRecordAsText(Connection conn, String table, String where)
  {
    return rowsAsText(conn, table, "*", where);
  }

  /** The values of one column of the rows that match the where clause, as text. */
  public static String getDatabaseColumnAsText(Connection conn, String table, String column, String where)
  {
    return rowsAsText(conn, table, column, where);
  }

  private static String rowsAsText(Connection conn, String table, String columns, String where)
  {
    StringBuilder text = new StringBuilder(table + ":");
    // Errors are added to the returned text instead of being thrown.
    try (SqlQuery sql = new SqlQuery(conn, "SELECT " + columns + " FROM " + table + " WHERE " + where))
    {
      ResultSetMetaData meta = sql.getMetaData();
      while (sql.next())
      {
        text.append("\n");
        // Each row is on its own line as NAME=value; pairs.
        for (int i = 1; i <= meta.getColumnCount(); i++)
          text.append(meta.getColumnName(i)).append("=").append(sql.getString(i)).append("; ");
      }
    }
    catch (SQLException e)
    {
      text.append(" ").append(e.getMessage());
    }
    return text.toString();
  }

  public static void startTrans(Connection conn) throws SQLException
  {
    // Turning off auto-commit starts the transaction. endTrans or releaseTrans must follow to turn
    // it back on.
    conn.setAutoCommit(false);
  }

  public static void endTrans(Connection conn) throws SQLException
  {
    // If commit throws, auto-commit stays off until releaseTrans rolls back and restores it.
    conn.commit();
    conn.setAutoCommit(true);
  }

  /** Rolls back the open transaction, if one is open. */
  public static void releaseTrans(Connection conn)
  {
    try
    {
      // Rolls back only when a transaction is open, then always restores auto-commit. Errors are
      // logged, not thrown, so it can go in a finally block.
      if (!conn.getAutoCommit())
        conn.rollback();
      conn.setAutoCommit(true);
    }
    catch (SQLException e)
    {
      logError(e);
    }
  }

  public static void closeStatement(Statement stmt)
  {
    try
    {
      if (stmt != null)
        stmt.close();
    }
    catch (SQLException e)
    {
      logError(e);
    }
  }

  public static void closeResultSet(ResultSet rs)
  {
    try
    {
      if (rs != null)
        rs.close();
    }
    catch (SQLException e)
    {
      logError(e);
    }
  }

  public static void centreWindow(Window window)
  {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Clamped at 0, so a window larger than the screen keeps its top-left corner on screen.
    window.setLocation(Math.max(0, (screen.width - window.getWidth()) / 2),
        Math.max(0, (screen.height - window.getHeight()) / 2));
  }

  public static void createDirectory(String path)
  {
    // Creates missing parent directories too.
    new File(path).mkdirs();
  }

  public static String getStackTrace(Throwable t)
  {
    StringWriter text = new StringWriter();
    t.printStackTrace(new PrintWriter(text));
    return text.toString();
  }

  /** Writes the error to the error stream, which the ErrorHandler sends to the log file and the database. */
  public static void logError(Throwable t)
  {
    // Uses print, not println, because the stack trace already ends with a line break.
    System.err.print(getStackTrace(t));
  }

  public static void logError(String message)
  {
    System.err.println(message);
  }

  public static void logActivity(String activity)
  {
    RollingLog.log(RollingLog.LogType.ACTIVITY, Level.INFO, activity);
  }

  /** Records a user's action on a transaction in USER_ACTION_LOG, with the details that each writer adds. */
  public static void logUserAction(String action, int transType, long vhidx, long memidx, long clientidx,
      Vector<? extends IActionDetailLogWriter> details)
  {
    try
    {
      // The key is taken first so the detail writers can refer to the log row.
      long logidx = SP.sParams.nextVal("XUSER_ACTION_LOG");
      // The log date is the database's current time.
      SqlQuery.executeUpdate(SP.sParams.conn,
          "INSERT INTO USER_ACTION_LOG (LOGIDX, ACTION, TR_TYPE, VHIDX, MEMIDX, CLIENTIDX, WIDX, TILL_NUMBER, LOG_DATE) " +
          "VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
          logidx, action, transType, vhidx, memidx, clientidx, SP.sParams.getStoreIdx(), SP.sParams.tillnum);
      if (details != null)
      {
        // Each writer adds its rows under logidx. An SQL error stops the remaining writers and is
        // only logged; rows already written stay.
        for (IActionDetailLogWriter detail : details)
          detail.writeActionDetailLog(logidx);
      }
    }
    catch (SQLException e)
    {
      logError(e);
    }
  }
}
