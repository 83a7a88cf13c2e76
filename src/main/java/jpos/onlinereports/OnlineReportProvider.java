package jpos.onlinereports;

import jpos.StoreParams;
import jpos.onlinequeries.OnlineQueryProvider;

/** Runs a report at head office through ToServ (action "onlinereport", data "report@parameters"). */
public class OnlineReportProvider
{
  public static final String ACTION = "onlinereport";

  private StoreParams sParams;

  public OnlineReportProvider(StoreParams sParams)
  {
    this.sParams = sParams;
  }

  /** The report's text as head office returns it, or null when head office cannot be reached. */
  public String executeAndReturnReport(String reportName, String parameters)
  {
    StringBuffer report = new StringBuffer();
    // A 0 from postToServlet means head office could not be reached.
    if (sParams.iconn.postToServlet(ACTION, reportName + "@" + parameters, OnlineQueryProvider.SERVLET,
        sParams.conn, report, false, false) == 0)
      return null;
    // Errors are not parsed here; whatever head office answers comes back as the report text.
    return report.toString();
  }
}
