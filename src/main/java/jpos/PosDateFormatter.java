package jpos;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A timestamp shown in the local date/time form or in the internal form (yyyy-MM-dd HH:mm:ss). */
public class PosDateFormatter
{
  public static final int DATE = 0;
  public static final int TIME = 1;
  public static final int DATE_TIME = 2;

  private Timestamp timestamp;
  /**
   * The one-argument constructor keeps these defaults: SHORT styles, date and time.
   */
  private int dateStyle = DateFormat.SHORT;
  private int timeStyle = DateFormat.SHORT;
  private int type = DATE_TIME;

  public PosDateFormatter(Timestamp timestamp)
  {
    this.timestamp = timestamp;
  }

  /** @param type DATE (0), TIME (1) or DATE_TIME (2); the styles are those of DateFormat */
  public PosDateFormatter(Timestamp timestamp, int dateStyle, int timeStyle, int type)
  {
    this.timestamp = timestamp;
    setFormat(dateStyle, timeStyle, type);
  }

  public void setFormat(int style, int type)
  {
    setFormat(style, style, type);
  }

  public void setFormat(int dateStyle, int timeStyle, int type)
  {
    this.dateStyle = dateStyle;
    this.timeStyle = timeStyle;
    this.type = type;
  }

  private DateFormat getFormat()
  {
    if (type == DATE)
      return DateFormat.getDateInstance(dateStyle);
    if (type == TIME)
      return DateFormat.getTimeInstance(timeStyle);
    return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
  }

  public void setTimestamp(Timestamp timestamp)
  {
    this.timestamp = timestamp;
  }

  /** Reads a date written in the local form. */
  public void setTimestamp(String text)
  {
    try
    {
      // Null or blank text clears the timestamp. A parse error becomes an
      // IllegalArgumentException, which PosDateField.isValidDate relies on. DateFormat.parse may
      // stop before the end of the text, so trailing characters after a valid date are ignored.
      timestamp = StringUtils.isNullOrEmpty(text) ? null : new Timestamp(getFormat().parse(text.trim()).getTime());
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /** Reads a date written in the internal form: yyyy-MM-dd, optionally followed by HH:mm:ss. */
  public void setTimestampInternal(String text)
  {
    if (StringUtils.isNullOrEmpty(text))
      timestamp = null;
    else if (text.indexOf(':') > 0)
      timestamp = Timestamp.valueOf(text.trim().replace('T', ' '));
    else
      timestamp = new Timestamp(java.sql.Date.valueOf(text.trim()).getTime());
  }

  public Timestamp getTimestamp()
  {
    return timestamp;
  }

  public long getTime()
  {
    // Throws NullPointerException when no timestamp is set.
    return timestamp.getTime();
  }

  @Override
  public String toString()
  {
    return timestamp == null ? "" : getFormat().format(timestamp);
  }

  public String toStringInternal()
  {
    if (timestamp == null)
      return "";
    // DATE gives the date alone; TIME and DATE_TIME both give the full date and time.
    return new SimpleDateFormat(type == DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(timestamp);
  }

  /** Sets the time of the date to midnight, in place. */
  public static void truncateTime(Date date)
  {
    if (date == null)
      return;
    // Uses the default time zone, so the result is local midnight.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    date.setTime(cal.getTimeInMillis());
  }
}
