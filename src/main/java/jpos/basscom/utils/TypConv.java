package jpos.basscom.utils;

import java.nio.charset.StandardCharsets;

import jpos.PosUtils;

/** Type conversions of the basscom library; values that do not convert give 0 or false. */
public class TypConv
{
  public static int toInt(String s)
  {
    return PosUtils.intVal(s);
  }

  public static long toLong(String s)
  {
    return PosUtils.longVal(s);
  }

  public static boolean toBoolean(String s)
  {
    return PosUtils.booleanVal(s);
  }

  /**
   * Decodes the bytes as UTF-8; a null array gives null, not an empty string.
   */
  public static String toString(byte[] bytes)
  {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }
}
