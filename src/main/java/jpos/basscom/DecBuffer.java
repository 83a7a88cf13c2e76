package jpos.basscom;

/** A decimal that a method fills in; 0 while it is not set. */
public class DecBuffer extends NumberBuffer<Double>
{
  public double doubleValue()
  {
    // An unset value reads as 0; use isNull to tell it from a set 0.
    return value == null ? 0 : value;
  }
}
