package jpos;

/** Null-safe string helpers. */
public class StringUtils
{
  public static boolean isNullOrEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  public static String nullToEmpty(String s)
  {
    return s == null ? "" : s;
  }

  public static String nullToValue(String s, String value)
  {
    return s == null ? value : s;
  }

  public static String nullOrEmptyToValue(String s, String value)
  {
    return isNullOrEmpty(s) ? value : s;
  }

  /** The string cut to at most the given length. */
  public static String truncate(String s, int length)
  {
    // Null stays null, and a string of at most length characters comes back unchanged:
    // truncate("abcdef", 4) is "abcd".
    return s == null || s.length() <= length ? s : s.substring(0, length);
  }
}
