package jpos.basscom;

import jpos.PosUtils;

/** General helpers of the basscom library. */
public class AXGen
{
  /**
   * Delegates so basscom code logs stack traces in the POS's format.
   */
  public static String getStackTrace(Throwable t)
  {
    return PosUtils.getStackTrace(t);
  }
}
