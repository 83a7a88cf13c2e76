/*
 * Loads a currency's code, denominations, display patterns and precision from REFCODE joined to
 * AXCUR when it is built, then rounds and formats amounts with them. If the query finds no row or
 * fails, the fields keep their defaults of empty strings and a precision of 2. A DecimalFormat is
 * built anew on each call from the stored pattern. When that pattern is empty, a grouping pattern
 * with precision decimals is used instead.
 */
package jpos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;

/** A currency (a REFCODE row with its AXCUR formats and precision). */
public class Currency
{
  private String idx;
  private String code = "";
  private String denominations = "";
  private String totalFormat = "";
  private String detailFormat = "";
  private int precision = 2;

  public Currency(Connection conn, String idx)
  {
    this.idx = idx;
    // The LEFT JOIN keeps a currency that has no AXCUR row; the COALESCEs then give empty
    // patterns, which generateFormat replaces.
    try (SqlQuery sql = new SqlQuery(conn,
        "SELECT R.CODE, COALESCE(R.\"EXTEND\", ''), COALESCE(A.POSTOTFMT, ''), COALESCE(A.POSDETFMT, ''), A.PRECN " +
        "FROM REFCODE R LEFT JOIN AXCUR A ON A.RCIDX = R.RCIDX WHERE R.RCIDX = ?", PosUtils.longVal(idx)))
    {
      if (sql.next())
      {
        code = sql.getString(1);
        denominations = sql.getString(2);
        totalFormat = sql.getString(3);
        detailFormat = sql.getString(4);
        // The value is checked as a string first, so a null PRECN leaves precision at its default
        // of 2.
        if (sql.getString(5) != null)
          precision = sql.getInt(5);
      }
    }
    catch (SQLException e)
    {
      PosUtils.logError(e);
    }
  }

  public String getIdx()
  {
    return idx;
  }

  public String getCode()
  {
    return code;
  }

  /** The RCIDXs (group 371) of the notes and coins, comma separated, from the currency's EXTEND. */
  public String getDenominations()
  {
    return denominations;
  }

  public DecimalFormat generateDetailFormat()
  {
    return generateFormat(detailFormat);
  }

  public DecimalFormat generateTotalFormat()
  {
    return generateFormat(totalFormat);
  }

  private DecimalFormat generateFormat(String pattern)
  {
    // For example, precision 2 gives "#,##0.00" and precision 0 gives "#,##0".
    if (pattern.isEmpty())
      pattern = precision > 0 ? "#,##0." + "0".repeat(precision) : "#,##0";
    return new DecimalFormat(pattern);
  }

  public double round(double val)
  {
    return BigDecimal.valueOf(val).setScale(precision, RoundingMode.HALF_UP).doubleValue();
  }

  public double roundEven(double val)
  {
    return BigDecimal.valueOf(val).setScale(precision, RoundingMode.HALF_EVEN).doubleValue();
  }

  /** Rounds half-even an amount read back from a saved transaction, after dropping its float noise. */
  public double roundEvenRecall(double val)
  {
    return roundEven(PosUtils.scale(val, StoreParams.qtyPrecision));
  }

  public String formatDetail(double val)
  {
    // Rounds half-up first, so 2.345 at precision 2 becomes 2.35 before the detail pattern formats
    // it.
    return formatDetailNoScale(round(val));
  }

  public String formatDetailNoScale(double val)
  {
    return generateDetailFormat().format(val);
  }

  public String formatTotal(double val)
  {
    return generateTotalFormat().format(round(val));
  }

  /** The amount with the currency's symbol in front. */
  public String prependSymbol(String amount)
  {
    try
    {
      // getInstance throws IllegalArgumentException when the code is not a known ISO 4217 currency
      // code, and the amount is then returned without a symbol.
      return java.util.Currency.getInstance(code).getSymbol() + amount;
    }
    catch (IllegalArgumentException e)
    {
      return amount;
    }
  }
}
