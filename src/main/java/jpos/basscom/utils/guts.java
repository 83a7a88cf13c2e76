package jpos.basscom.utils;

/** String helpers of the basscom library. */
public class guts
{
  /** The string with every occurrence of find replaced. */
  public static String strReplace(String s, String find, String replacement)
  {
    // A null replacement removes every occurrence of find.
    return s.replace(find, replacement == null ? "" : replacement);
  }

  /** The string padded on the right with the pad text, to the given length. */
  public static String rpad(String s, String pad, int length)
  {
    StringBuilder text = new StringBuilder(s == null ? "" : s);
    while (text.length() < length)
      text.append(pad);
    // Cuts to exactly length, so a longer input is truncated and a pad longer than one character
    // cannot overshoot.
    return text.substring(0, length);
  }
}
