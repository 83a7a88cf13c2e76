package jpos;

import java.sql.Timestamp;

import org.jdom.Element;

/** Reads the attributes of the XML that head office and XMLLocal return. */
public class XMLUtils
{
  /** The attribute's value, or "" when the element or the attribute is missing. */
  public static String getValue(Element element, String name)
  {
    // An attribute that is present but empty also gives "", so hasValue treats empty and missing
    // alike.
    if (element == null || element.getAttribute(name) == null)
      return "";
    return element.getAttributeValue(name);
  }

  public static boolean hasValue(Element element, String name)
  {
    return !getValue(element, name).isEmpty();
  }

  public static long getLongValue(Element element, String name)
  {
    return PosUtils.longVal(getValue(element, name));
  }

  public static boolean getBooleanValue(Element element, String name)
  {
    return PosUtils.booleanVal(getValue(element, name));
  }

  /** The attribute's date in the internal form (yyyy-MM-dd with an optional time), or null. */
  public static Timestamp getDate(Element element, String name)
  {
    // Gives null for a missing or empty attribute.
    if (!hasValue(element, name))
      return null;
    PosDateFormatter formatter = new PosDateFormatter(null);
    formatter.setTimestampInternal(getValue(element, name));
    return formatter.getTimestamp();
  }
}
