package jpos.basscom.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import jpos.PosUtils;
import jpos.SP;

/**
 * Due dates from period terms (layby payments, trading terms): a period type D, W, M or Y; a count of days,
 * weeks or months; the day of the week (1 = Sunday) or of the month to fall on (-1 for none); and whether
 * counting starts at the end of the current week or month (next type 1) rather than at the given date (0).
 */
public class PeriodCalc
{
  public static GregorianCalendar getNextDate(String dwmy, int day, int week, int month, int nextType,
      GregorianCalendar from)
  {
    // Works on a copy, so from is never changed.
    GregorianCalendar cal = (GregorianCalendar)from.clone();
    if ("D".equalsIgnoreCase(dwmy))
      cal.add(Calendar.DAY_OF_MONTH, Math.max(day, 0));
    else if ("W".equalsIgnoreCase(dwmy))
    {
      if (nextType == 1)
        cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK));
      cal.add(Calendar.WEEK_OF_YEAR, Math.max(week, 0));
      if (day >= 1 && day <= 7)
      {
        // Moves forward up to 6 days, or not at all if already on that day. From a Wednesday, 1
        // week and day 2 give the Monday after the next Wednesday.
        while (cal.get(Calendar.DAY_OF_WEEK) != day)
          cal.add(Calendar.DAY_OF_MONTH, 1);
      }
    }
    else if ("M".equalsIgnoreCase(dwmy) || "Y".equalsIgnoreCase(dwmy))
    {
      if (nextType == 1)
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
      if ("Y".equalsIgnoreCase(dwmy))
      {
        cal.add(Calendar.YEAR, 1);
        if (month >= 1)
        {
          int dom = cal.get(Calendar.DAY_OF_MONTH);
          // Day 1 is set before the month so a long day can't roll over. E.g. 31 Mar 2025 with
          // month 2 gives 28 Feb 2025; without it, setting February on day 31 would land in March.
          cal.set(Calendar.DAY_OF_MONTH, 1);
          cal.set(Calendar.MONTH, month - 1);
          cal.set(Calendar.DAY_OF_MONTH, Math.min(dom, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
      }
      else
        cal.add(Calendar.MONTH, Math.max(month, 0));
      if (day >= 1)
        cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }
    return cal;
  }

  /** The terms in words, e.g. "2 months, on day 20". */
  public static String getPeriodDesc(String dwmy, int day, int week, int month, int nextType)
  {
    if (dwmy == null || dwmy.isEmpty())
      return "";
    // Each type has its own text, e.g. "Period_M", filled in with day, week and month.
    String desc = SP.getRS("Period_" + dwmy.toUpperCase(), day, week, month);
    if (nextType == 1)
      desc += " " + SP.getRS("Period_from_end");
    return desc;
  }

  /** The terms in words, from their text form dwmy@day@week@month@nextType. */
  public static String getPeriodDesc(String terms)
  {
    if (terms == null)
      return "";
    StringTokenizer toks = new StringTokenizer(terms, "@");
    String dwmy = toks.hasMoreTokens() ? toks.nextToken() : "";
    // Missing values default to -1 for day, week and month and to 0 for nextType. E.g.
    // "M@20@-1@2@0" is 2 months, on day 20.
    int[] vals = {-1, -1, -1, 0};
    for (int i = 0; i < vals.length && toks.hasMoreTokens(); i++)
      vals[i] = PosUtils.intVal(toks.nextToken());
    return getPeriodDesc(dwmy, vals[0], vals[1], vals[2], vals[3]);
  }
}
