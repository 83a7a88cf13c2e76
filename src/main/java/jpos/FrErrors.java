/*
 * Captures everything printed to System.out and System.err by redirecting both into an inner
 * FilterOutputStream whose writes are timestamped and appended to a log file. Within an hourly
 * quota, the same text is also stored in database tables. In ScreenAndFile mode the window is
 * brought up as well. The constructor opens its own connection, builds the UI, redirects the
 * streams, installs a default uncaught-exception handler and writes a start-up header. Pending
 * database text lives in the static sbEmailText buffer, which is guarded by synchronizing on it
 * and is polled by shutdown. dispose closes the stream chain and only the connection this class
 * opened.
 */
package jpos;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import jpos.ui.TouchTextArea;

public class FrErrors extends JFrame 
{
  /**
   * The quota starts at nTimePlusHour 0, so the first database timestamp read always opens a fresh
   * one-hour window with 20 logs available.
   */
  private final int LOGS_PER_HOUR = 20;
  private long  nTimePlusHour = 0;
  private int nLogsRemaining = LOGS_PER_HOUR;
  private String fileName;
  private ErrorHandler.ErrorLogging errorLogging;
  private Connection con;
  private Connection originalConnection;
  private String tillnum = "";
  /**
   * Zero means the warehouse index has not been found yet; it is looked up lazily and the lookup
   * repeats while no row is returned.
   */
  private long widx = 0;
  /**
   * Static, so it is shared by every instance; it holds text awaiting the database insert and is
   * emptied after each insert attempt.
   */
  protected static StringBuffer sbEmailText = new StringBuffer(); 

  private PosDateFormatter dateFormatter = new PosDateFormatter(null);

  private TextArea aTextArea = new TextArea();
  private ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
  /**
   * The two array write overrides in FilteredStream do not forward to byteArrayStream; they hand
   * the text to dumpError instead.
   */
  private FilteredStream filteredStream = new FilteredStream(byteArrayStream);
  private PrintStream aPrintStream = new PrintStream(filteredStream);

  private JPanel jPanel1 = new JPanel();
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
  private JPanel panelTop = new JPanel();
  private JPanel panelBottom = new JPanel();
  private GridBagLayout gridBagLayout2 = new GridBagLayout();
  private GridBagLayout gridBagLayout3 = new GridBagLayout();
  private GridBagLayout gridBagLayout4 = new GridBagLayout();
  private TouchTextArea jTextArea1 = new TouchTextArea();
  
  /**
   * Polls once a second for up to 20 seconds until sbEmailText is empty; it returns at once if the
   * buffer is already empty, and an interruption only cuts short the current one-second wait.
   */
  public static void shutdown() 
  {
    for(int i=0; i<20; i++) 
    {
      if(sbEmailText.length()==0) 
      {
        break;
      }
      try
      {
        Thread.sleep(1000);
      }
      catch(InterruptedException e)
      {}        
    }
  }

  public void logToFileOnly(String text) 
  {
    filteredStream.logToFileOnly(text);
  }
    
  public FrErrors(Connection con, ErrorHandler.ErrorLogging errorLogging, String fileName, int closeOperation)
  {
    // If createNewConnection throws, logging falls back to the caller's connection; dispose
    // compares the two to decide whether to close con.
    originalConnection = con;
    try 
    {
      this.con = StoreParams.createNewConnection();
    }
    catch(Exception e1) 
    {
      this.con = originalConnection;
    }
    
    this.fileName = fileName;
    this.errorLogging = errorLogging;

    try
    {
      jbInit();
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }
    
    try 
    {
      // The host name is stored as MACHINE_NAME in POS_ERRORS; it stays empty if the lookup fails.
      tillnum = InetAddress.getLocalHost().getHostName();
    } 
    catch(Exception e) 
    {
    }
    
    // From here on, any print to System.out or System.err reaches FilteredStream.dumpError.
    System.setOut(aPrintStream);
    System.setErr(aPrintStream);
    
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
    {
      public void uncaughtException(Thread t, Throwable ex) 
      {
        // Prints to the already-redirected System.out, so uncaught exceptions are logged through
        // the same file and database path as other output.
        System.out.print(MessageFormat.format("Uncaught exception in thread {0}\r\nException data: {1}", t.getName(), PosUtils.getStackTrace(ex)));
      }
    });

    if(errorLogging == ErrorHandler.ErrorLogging.ScreenAndFile)
    {
      setDefaultCloseOperation(closeOperation);
      Toolkit tk = Toolkit.getDefaultToolkit();
      List<Image> list = new ArrayList<Image>();
      Image i0 = tk.getImage("images/ap21_pos_16x16.png");
      Image i1 = tk.getImage("images/ap21_pos_32x32.png");
      list.add(i0);
      list.add(i1);
      this.setIconImages(list);
    }

    try 
    {
      dateFormatter.setTimestamp(new Timestamp(new Date().getTime()));      

      //Append a header to the log file.
      StringBuffer header = new StringBuffer();
      // padRight("_", 80) gives one underscore plus 79 spaces, and replacing spaces yields a line
      // of 80 underscores.
      header.append(FrErrors.padRight("_", 80).replace(' ', '_')+"\r\n\r\n");
      header.append(String.format("Application started on %s running on machine %s for store '%s'.\r\n", dateFormatter.toString(), InetAddress.getLocalHost().getHostName().toUpperCase(), Settings.getStoreNo()));
      header.append(FrErrors.padRight("_", 80).replace(' ', '_')+"\r\n");
      // Written straight to the file, so the header skips the database and never shows the window.
      filteredStream.writeToLogFile(header.toString());
    } 
    catch (Exception e) 
    {
    }
  }
  
  /**
   * Left-justifies s to width n, for example padRight("ab", 4) gives "ab  "; a longer s is
   * returned untruncated.
   */
  public static String padRight(String s, int n) 
  {
    return String.format("%1$-"+n+"s", s);  
  }

  class FilteredStream extends FilterOutputStream
  {
    public FilteredStream(OutputStream aStream)
    {
      super(aStream);
    }

    public void write(byte b[]) throws IOException
    {
      // Decoded with the platform default charset; each chunk is logged as its own entry with its
      // own timestamp.
      dumpError(new String(b));
    }

    public void write(byte b[], int off, int len) throws IOException
    {
      dumpError(new String(b, off, len));
    }

    /**
     * Forces FileOnly so the window is neither shown nor given its first line; the text can still
     * reach the database if the quota allows. Exceptions are swallowed.
     */
    public void logToFileOnly(String text) 
    {
      if(text == null || text.length() == 0)
      {
        return;
      }

      synchronized(sbEmailText)
      {
        try 
        {
          dumpError(text, ErrorHandler.ErrorLogging.FileOnly);
        } 
        catch (Exception e) 
        {
        }
      }
    }
    
    private void dumpError(String aString) throws IOException 
    {
      dumpError(aString, errorLogging);
    }
    
    private void dumpError(String aString, ErrorHandler.ErrorLogging loggingStyle) throws IOException 
    {
      // Whitespace-only chunks, such as a lone line break, are dropped before any timestamp or
      // database work.
      if(aString == null || aString.trim().length() == 0) 
      {
        return;
      }
      
      String sFirstLine = null;
      long nTime = 0;
      
      if(loggingStyle == ErrorHandler.ErrorLogging.ScreenAndFile)
      {
        sFirstLine = SP.getRS("unexpected_error");
      }
      
      try
      {
        // The database clock drives both the entry timestamp and the quota window. If no row comes
        // back, the formatter keeps its previous timestamp and the window is not reset.
        try(SqlQuery sql = new SqlQuery(con, "SELECT CURRENT_TIMESTAMP FROM DUAL")) 
        {
          if(sql.next()) 
          {
            dateFormatter.setTimestamp(sql.getTimestamp(1));
            nTime = dateFormatter.getTimestamp().getTime();
            
            // Reset the hourly database log allowance once the hour has passed
            if(nTimePlusHour < nTime) 
            {
              // For example, nTime 1,000,000 ms sets nTimePlusHour to 4,600,000; the count refills
              // only once a later timestamp passes that value.
              nTimePlusHour = nTime + (3600 * 1000);
              nLogsRemaining = LOGS_PER_HOUR;
            }
          }

          if(nLogsRemaining > 0)
          {
            synchronized(sbEmailText)
            {
              // Caps the stored text at 3900 characters, so a 5000-character message is cut to
              // 3900. The buffer is cleared even when logErrorInDB fails, so that text is dropped
              // from the database.
              if(sbEmailText.length() < 3900)
              {
                sbEmailText.append(aString);
                if(sbEmailText.length() > 3900)
                {
                  sbEmailText.setLength(3900);
                }
              }
              if(sbEmailText.length() > 0) 
              {
                try 
                {
                  logErrorInDB();
                } 
                catch(Exception ex) 
                {
                }
                sbEmailText.setLength(0);  
              }
            }
          }
        }
      }
      catch(SQLException e)
      {
        // On a database error the local clock is used instead; the entry still goes to the file.
        dateFormatter.setTimestamp(new Timestamp(new Date().getTime()));
      }
      catch(Exception e)
      {
      }
      
      // Each entry starts with a timestamp line, falling back to Date.toString when the formatter
      // yields an empty string.
      aString = (dateFormatter.toString().equals("") ? new Date().toString() : dateFormatter.toString()) + "\r\n" + aString;

      if(loggingStyle == ErrorHandler.ErrorLogging.ScreenAndFile)
      {
        if(sFirstLine != null)
        {
          jTextArea1.setText(sFirstLine);
        }

        // Shown and raised only when hidden, so later errors just update the message of an open
        // window.
        if(!isVisible()) 
        {
          setAlwaysOnTop(true);
          setVisible(true);
          toFront();
        }
      }
      
      writeToLogFile(aString);
    }
    
    /**
     * Opens the file in append mode on each call. It ensures the text ends with CRLF and then adds
     * one more, leaving a blank line after every entry.
     */
    public void writeToLogFile(String aString) throws IOException
    {
      try(FileWriter aWriter = new FileWriter(fileName, true))
      {
        if(!aString.endsWith("\r\n"))
        {
          aString = aString+"\r\n";
        }
        aWriter.write(aString+"\r\n");
      }
    }
  }

  /**
   * Runs with the sbEmailText lock held, called from dumpError. It takes a negated XBLOBTEXT
   * sequence value as the blob key and an XPOS_ERRORS value as the error index, which stays 0 if
   * no row is returned. It then inserts BLOBTEXT and POS_ERRORS, plus YPOS_ERRORS only when widx
   * is known. The quota drops only after all inserts succeed; if the first sequence query returns
   * no row, nothing is written.
   */
  private void logErrorInDB() throws Exception
  {
    long blobidx;

    try(SqlQuery sqlMain = new SqlQuery(con, "SELECT "+PosUtils.nextValSyntax("XBLOBTEXT")+" FROM DUAL"))
    {
      if(sqlMain.next())
      {
        // For example, a sequence value of 57 becomes blob key -57.
        blobidx = sqlMain.getLong(1) * -1;
        if(widx == 0)
        {
          try(SqlQuery sql = new SqlQuery(con, "SELECT W.WIDX FROM STOREPARAMS S, WHSE W WHERE W.STORENO = S.STORENO"))
          {
            if(sql.next())
            {
              widx = sql.getLong(1);
            }
          }
        }

        if(nLogsRemaining == 1)
        {
          // Added when the last allowed log of the hour is being stored. It comes after the 3900
          // cut, so the stored text can slightly exceed that length.
          sbEmailText.append("\r\nMAXIMUM LOGS PER HOUR REACHED\r\n");
        }
        long erridx = 0;
        
        try(SqlQuery sql = new SqlQuery(con, "SELECT "+PosUtils.nextValSyntax("XPOS_ERRORS")+" FROM DUAL"))
        {
          if(sql.next())
          {
            erridx = sql.getLong(1);
          }
        }
        
        try(Statement stmt = con.createStatement();)
        {
          stmt.executeUpdate("INSERT INTO BLOBTEXT(BLOBIDX, BLOBTEXT) VALUES("+blobidx+","+PosUtils.StringToSqlString(sbEmailText.toString())+")");
          stmt.executeUpdate("INSERT INTO POS_ERRORS(IDX, WIDX, MACHINE_NAME, ERRDATE, BLOBIDX, VERSION)VALUES("+erridx+", "+widx+", "+PosUtils.StringToSqlString(tillnum)+", CURRENT_TIMESTAMP, "+blobidx+", "+PosUtils.StringToSqlString(StoreParams.VERSION)+")");
          if(widx != 0)
          {
            stmt.executeUpdate("INSERT INTO YPOS_ERRORS(YIDX, IDX) VALUES("+PosUtils.nextValSyntax("XYPOS_ERRORS")+", "+erridx+")");
          }
          nLogsRemaining--;
        }
      }
    }
  }

  /**
   * Lays out a top panel holding a read-only TouchTextArea for the first-line message and a hidden
   * bottom panel holding the AWT TextArea. The window is then centred and excluded from
   * application-modal blocking, so it stays usable while modal dialogs are open.
   */
  private void jbInit() throws Exception
  {
    dateFormatter.setFormat(1, 1, 2);

    setTitle(SP.getRS("Error_Console"));

    jPanel1.setLayout(gridBagLayout1);
    panelBottom.setLayout(gridBagLayout2);
    panelTop.setLayout(gridBagLayout3);
    getContentPane().setLayout(gridBagLayout4);
    
    panelTop.setMinimumSize(new Dimension(500, 100));
    panelTop.setPreferredSize(new Dimension(500, 100));
    panelBottom.setMinimumSize(new Dimension(500, 200));
    panelBottom.setPreferredSize(new Dimension(500, 200));

    jTextArea1.setEditable(false);
    jTextArea1.setFocusable(false);
    jTextArea1.setBackground(UIManager.getColor("Panel.background"));

    getContentPane().add(jPanel1,      new GridBagConstraints(0, 0,   0,   0, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(panelTop,              new GridBagConstraints(0, 0,   1,   1, 1.0, 1.0, GridBagConstraints.NORTH,  GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    panelTop.add(jTextArea1,           new GridBagConstraints(0, 0,   1,   1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(panelBottom,           new GridBagConstraints(0, 1,   1, 300, 1.0, 2.0, GridBagConstraints.SOUTH,  GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    panelBottom.add(aTextArea,         new GridBagConstraints(0, 0,   1,   1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    panelBottom.setVisible(false);
    pack();

    PosUtils.centreWindow(this);
    
    setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
  }

  @Override
  public void dispose() 
  {
    aPrintStream.flush();
    aPrintStream.close();
    try 
    {
      filteredStream.close();
      byteArrayStream.close();
    } 
    catch (IOException e) 
    {
    }

    // The caller's connection is left open; only the separately created one is closed.
    if(originalConnection != con)
    {
      try 
      {
        con.close();
      } 
      catch (SQLException e) 
      {
      }
    }
    
    setVisible(false);
    super.dispose();
  }
}
