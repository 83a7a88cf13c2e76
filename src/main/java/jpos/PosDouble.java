package jpos;

import java.text.DecimalFormat;

/** A double for tables and messages, shown with at most the given number of decimals. */
public class PosDouble extends Number implements Comparable<PosDouble>
{
  private static final long serialVersionUID = 1L;

  private final double value;
  private final int decimals;

  public PosDouble(double value)
  {
    // Defaults to the store's quantity precision.
    this(value, StoreParams.qtyPrecision);
  }

  public PosDouble(double value, int decimals)
  {
    this.value = value;
    this.decimals = decimals;
  }

  /** Reads a number in the internal form (1234.56). */
  public PosDouble(String value)
  {
    // Text that isn't a number gives 0.
    this(PosUtils.doubleValInternal(value));
  }

  /** The value as text, with at most the given number of decimals. */
  public static String valueOf(double value, int decimals)
  {
    return new PosDouble(value, decimals).toString();
  }

  @Override
  public double doubleValue()
  {
    return value;
  }

  @Override
  public float floatValue()
  {
    return (float)value;
  }

  @Override
  public int intValue()
  {
    return (int)value;
  }

  @Override
  public long longValue()
  {
    return (long)value;
  }

  @Override
  public int compareTo(PosDouble other)
  {
    return Double.compare(value, other.value);
  }

  @Override
  public boolean equals(Object other)
  {
    // Equality and ordering use the value only; the number of decimals is ignored.
    return other instanceof PosDouble && ((PosDouble)other).value == value;
  }

  @Override
  public int hashCode()
  {
    return Double.hashCode(value);
  }

  @Override
  public String toString()
  {
    // Trailing zeros are dropped and thousands are grouped, in the default locale's symbols. With
    // 2 decimals, 1234.5 shows as 1,234.5. With 0 decimals, 2.5 shows as 2, since DecimalFormat
    // rounds half-even.
    return new DecimalFormat(decimals > 0 ? "#,##0." + "#".repeat(decimals) : "#,##0").format(value);
  }
}
