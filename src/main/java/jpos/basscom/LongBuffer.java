package jpos.basscom;

/** A long that a method fills in; 0 while it is not set. */
public class LongBuffer extends NumberBuffer<Long>
{
  public long longValue()
  {
    // An unset value reads as 0; use isNull to tell it from a set 0.
    return value == null ? 0 : value;
  }
}
