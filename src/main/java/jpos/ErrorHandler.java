package jpos;

import java.sql.Connection;

import javax.swing.WindowConstants;

/** Sends the errors written to the error stream to the log file, the database and the error screen. */
public class ErrorHandler
{
  /** Where errors go: the screen as well as the file and database, only the file and database, or nowhere. */
  public enum ErrorLogging
  {
    ScreenAndFile, FileOnly, NoLogging
  }

  public static FrErrors frErrors;

  public static void initialiseErrorHandler(Connection conn, String fileName, ErrorLogging errorLogging)
  {
    // HIDE_ON_CLOSE keeps the error screen alive after the user closes it, so later errors can
    // show it again.
    frErrors = new FrErrors(conn, errorLogging, fileName, WindowConstants.HIDE_ON_CLOSE);
  }

  public static void dispose()
  {
    if (frErrors != null)
    {
      // The shared shutdown runs before dispose; clearing frErrors makes a second call do nothing
      // and allows initialising again.
      FrErrors.shutdown();
      frErrors.dispose();
      frErrors = null;
    }
  }
}
