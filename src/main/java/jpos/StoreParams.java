/*
 * Loads the till's store configuration at startup and serves it to the rest of the POS. A static
 * block settles the Firebird connection settings, taking overrides from an optional dbhost bundle.
 * The validating constructor opens three connections (main, docket printing and sequence
 * numbering), then reads store rows, system settings, layby and special order rules and security
 * where-fragments before building the providers that receive this instance. Afterwards, instance
 * methods hand out sequence numbers with retries, work out fees and due dates from the parsed
 * layby strings, fetch XML online or locally, and lazily build payment gateway objects. Those
 * gateway objects only work after getPaymentGatewayConfigs has filled the shared config map, and
 * the static print helpers reach the instance through SP.sParams.
 */
package jpos;

import ReceiptPrinter.Gen;
import ReceiptPrinter.IOErrorHandler;
import ReceiptPrinter.ThreadReceipt;

import bass.eftpos.EFTPOS;
import bass.eftpos.EFTPOSListener;
import bass.eftpos.EFTPOSSettingsPersister;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jpos.UareU.UareUFingerprintProvider;
import jpos.basscom.AXGen;
import jpos.basscom.cache.Cacher;
import jpos.basscom.components.ToServ;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.utils.PeriodCalc;
import jpos.basscom.utils.Utils;
import jpos.cachesearches.CacheSearchProvider;
import jpos.display.device.PosSaleDisplayDevice;
import jpos.logging.RollingLog;
import jpos.menu.PosMenuItem;
import jpos.onlinequeries.OnlineQueryProvider;
import jpos.onlinereports.OnlineReportProvider;
import jpos.pay.PayUtils;
import jpos.pay.PaymentGatewayConfig;
import jpos.pay.PrinterProvider;
import jpos.pay.braintree.Braintree;
import jpos.pay.eftpos.EftposUtils;
import jpos.pay.openpay.Openpay;
import jpos.pay.paypal.Paypal;
import jpos.pay.zip.ZipPay;
import jpos.ui.Fonts;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class StoreParams
{
  /**
   * Cache for the database character set found by getDatabaseEncoding. Empty means not yet looked
   * up. The lookup sets it to "NONE" before querying, so a failed query leaves "NONE" and is not
   * repeated in this JVM.
   */
  private static String defaultDatabaseEncoding = "";

  /**
   * Compared with the database version in the constructor and with the server's version attribute
   * in getXML; a mismatch only raises a warning or a yes/no prompt.
   */
  public static String VERSION = PosUtils.getAp21VersionNumber(true);

  /**
   * Upper limits for quantities, unit prices and totals; nothing in this class applies them.
   */
  public static final double MAX_QTY   = 9999999d;
  public static final double MAX_PRICE = 999999999d;
  public static final double MAX_TOTAL_AMOUNT = 99999999999d;

  /** Active trains are negative */
  public static final int ACTIVE_TRAIN = -1;

  /**
   * Positive counterpart of ACTIVE_TRAIN.
   */
  public static final int ACTIVE_NORMAL = 1;
  /**
   * Loaded once at class initialisation for the default locale. The message constants below are
   * read from it at the same time, so each of their keys must exist or class initialisation fails.
   */
  public static ResourceBundle res = ResourceBundle.getBundle("translate", Locale.getDefault());

  public static final String DISC_MSG =
    StoreParams.res.getString("Discount");
  public static final String LOYALTY_MSG =
    StoreParams.res.getString("Loyalty_Discount");
  public static final String PROMO_MSG =
    StoreParams.res.getString("Promotion");
  public static final String COUPON_MSG =
    StoreParams.res.getString("Coupon");
  public static final String refundmsg =
    StoreParams.res.getString("Refund_Exchange");
  public static final String refundreasmsg =
    StoreParams.res.getString("Return_Reason");
  public static final String invalidBarcode =
    StoreParams.res.getString("invalid");
  public static final String invalidTrans =
    StoreParams.res.getString("Invalid_Trans_");
  public static final String cartonContentInvalid =
    StoreParams.res.getString("cartonContentInvalid");
  public static final String totalText =
    StoreParams.res.getString("Total");
  public static final String noTrans =
    StoreParams.res.getString("No_Trans_entered");
  public static final String invalidWith =
    StoreParams.res.getString("Invalid_Withdrawal_");

  public static final long perCaheidx = 321;
  /** From statement to get Sales Reps */
  public static final String perTables = "";

  /** where statement to get Sales Reps */
  public static final String perWhere = "(P.RETAIL_CUST = 1 OR P.RETAIL_REP = 1) AND P.\"ACTIVE\"=1";

  /**
   * Every active store row read in the constructor. getStore(long) and getStore(String) search it
   * linearly.
   */
  private Vector<Store> stores = new Vector<Store>();
  /**
   * Active reference codes of group 202, loaded once in the constructor as name, code and id.
   */
  public Vector<Reference> carriers = new Vector<Reference>();
  /**
   * Last value nextVal obtained for each generator name, keyed by the name exactly as passed.
   * currVal reads from here, so it only works after nextVal was called with the same name on this
   * instance.
   */
  public Hashtable<String,Long> hGenerators = new Hashtable<String,Long>();
  /**
   * Result of the latest getXML call. The online variant resets it to null first and can leave an
   * error element here even when it returns false.
   */
  public Element root;

  /**
   * Cursor shown on the frame while getXML waits for the server. The validating constructor sets
   * it; it stays null with the no-argument constructor.
   */
  protected Cursor commsCursor;

  public final static Cursor waitCursor =
    Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
  public final static Cursor normalCursor =
    Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  /**
   * Report menu items, filled by getReports during construction.
   */
  protected Vector<PosMenuItem> menuReports = new Vector<PosMenuItem>();

  private StatusListener statusListener = new StatusListener();
  private OrderCountListener orderCountListener = new OrderCountListener();
  /**
   * Gateway configs keyed by type, filled by getPaymentGatewayConfigs. The flag below becomes true
   * only after a server reply was parsed, and the gateway getters refuse to build anything until
   * then.
   */
  private Map<PaymentGatewayConfig.PaymentGatewayType, PaymentGatewayConfig> allPaymentGatewayConfigs = new HashMap<>();
  private boolean allPaymentGatewaysPopulated = false;

  /**
   * Gateway objects are built lazily and cached. Each stays null until its getter succeeds, so
   * every call while it is null tries again.
   */
  private ZipPay zipPay;
  private Braintree braintree;
  private Paypal paypal;
  private Openpay openpay;
  private PaymentGatewayConfig afterpay;

  /**
   * Built at the end of the validating constructor and left null by the no-argument one.
   * FingerprintProvider is only created when fingerprint login is enabled.
   */
  public OnlineQueryProvider OnlineQueryProvider = null;
  public OnlineReportProvider OnlineReportProvider = null;
  public CacheSearchProvider CacheSearchProvider = null;
  public PrinterProvider PrinterProvider = null;
  public UareUFingerprintProvider FingerprintProvider = null;

  private static String dbHost;
  static String dbFile;
  private static String dbPort;
  private static String dbUser;
  private static String dbPassword;
  /**
   * Assembled in the static block from host, port and file. With the defaults it reads
   * "jdbc:firebirdsql:till1/3050:" followed by the database file path.
   */
  static final String DBURL;
  static final String DBDriver = "org.firebirdsql.jdbc.FBDriver";

  /**
   * Each dbhost key overrides its default on its own, so a bundle that only has db.host still
   * keeps the default file, port and user. A missing bundle keeps all four defaults.
   */
  static
  {
    dbHost = "till1";
    dbFile = "C:/Program Files/Apparel 21/Apparel 21 POS/pos.fdb";
    dbPort = "3050";
    dbUser = "BASSPOS";
    // values from the optional dbhost bundle override the defaults above
    try
    {
      ResourceBundle dbhost = ResourceBundle.getBundle("dbhost");
      try
      {
        dbHost = dbhost.getString("db.host");
      }
      catch (MissingResourceException e)
      {
        // keep the default
      }
      try
      {
        dbFile = dbhost.getString("db.file");
      }
      catch (MissingResourceException e)
      {
        // keep the default
      }
      try
      {
        dbPort = dbhost.getString("db.port");
      }
      catch (MissingResourceException e)
      {
        // keep the default
      }
      try
      {
        dbUser = dbhost.getString("db.user");
      }
      catch (MissingResourceException e)
      {
        // keep the default
      }
    }
    catch (MissingResourceException e)
    {
      // no dbhost bundle, keep the defaults
    }
    // Runs after db.user is settled so the password matches the user that createNewConnection
    // actually logs in with.
    dbPassword = PosUtils.getPassword(dbUser);
    DBURL = "jdbc:firebirdsql:" + dbHost + "/" + dbPort + ":" + dbFile;
  }

  /**
   * After construction this always ends with "/", so runHelp can append a relative page name
   * directly.
   */
  String HOfficeURL;
  public String imagepath;
  String productImagePath;
  String slideShowPath;
  private String logpath;
  private String labelPrintingPath;
  private Boolean escapeLabelPrintStrings;
  public String printerPort;
  String importpath;
  /**
   * Poll interval read from STOREPARAMS in the constructor.
   */
  double pollInterval = 0;
  String sDatabaseVersion;
  /**
   * Printer wait in seconds. The print helpers join for this many seconds times 1000 ms; a value
   * of 0 makes Thread.join wait until the print thread ends.
   */
  int nPrinterTimeout;
  /**
   * The store whose WIDX matches the STOREPARAMS/WHSE row. The validating constructor exits the
   * process when none matches, so getStoreIdx can rely on it afterwards.
   */
  Store store;

  /**
   *This is a public method to allow the calling of the doOnFingerPrintScanned method 
   *when a new fingerprint event is triggered from another place.
   *The doOnFingerPrintScanned(String key) method exists in the FingerprintProvider class.
   */
  public static void onFingerPrintScanned(String key)
  {
    // Forwards to the provider on the shared instance; it works only when fingerprint login was
    // enabled while that instance was built, because the provider is null otherwise.
    SP.sParams.FingerprintProvider.doOnFingerPrintScanned(key);
  }

  /**
   * Turns line-break entities into CRLF. "&#13;&#10;" is first collapsed to "&#10;" so the pair
   * does not become two breaks; for example "A&#13;&#10;B&#10;C" becomes "A\r\nB\r\nC".
   * customerReceipt is passed as false so the listener actually prints. The listener catches its
   * own print errors, so this returns true once the hand-off succeeds.
   */
  public static Boolean printReceipt(String receipt, Boolean signatureRequired)
  {
    try
    {
      receipt = receipt.replace("&#13;&#10;", "&#10;").replace("&#10;", "\r\n");
      SP.sParams.eftposListener.printReceipt(false, signatureRequired, receipt);
      return true;
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return false;
  }

  /** Print user defined xml report
   * @param report - report in xml format
   * @return true if report was printed
   */
  public static Boolean printReport(String report)
  {
    try
    {
      // Each entity is replaced on its own, so "&#13;&#10;" becomes "\r\n". A trailing newline is
      // added when it is missing, for example "Line1&#10;Line2" becomes "Line1\nLine2\n".
      report = report.replace("&#10;", "\n").replace("&#13;", "\r");
      if (!report.endsWith("\n"))
        report += "\n";
      IOErrorHandler errorHandler = new IOErrorHandler();
      // The report prints on a daemon thread over the docket connection. join gives up after
      // nPrinterTimeout seconds and does not say whether the thread finished, so true is returned
      // on a timeout as well.
      ThreadReceipt r = new ThreadReceipt(SP.sParams.docketConnection, 0, 0, false, errorHandler);
      r.setParams(Gen.DocketType.PRINT_TEXT, null, 0, report, false, null);
      r.setDaemon(true);
      r.start();

      try
      {
        r.join(SP.sParams.nPrinterTimeout * 1000);
        return true;
      }
      catch (InterruptedException e)
      {
        PosUtils.logError(e);
      }
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
 
    return false;
  }
 
  /**
   * Callbacks given to the EFTPOS driver in initEFTPOS. Every receipt is stored in eftposReceipt
   * before the customer/merchant check, but only receipts with customerReceipt false are printed
   * here.
   */
  public EFTPOSListener eftposListener = new EFTPOSListener()
  {
    @Override
    public void printReceipt(boolean customerReceipt, boolean signatureRequired, String receipt)
    {
      eftposReceipt = receipt;
      if(!customerReceipt)
      {
        try
        {
          // The signature block is added after eftposReceipt was set, so the stored copy never
          // contains it.
          if (signatureRequired)
            receipt += "\n\nSIGNATURE:\n\n\n----------------------------";

          // Printing follows the same pattern as printReport: a daemon ThreadReceipt on the docket
          // connection, waited for at most nPrinterTimeout seconds.
          IOErrorHandler errorHandler = new IOErrorHandler();
          ThreadReceipt r = new ThreadReceipt(docketConnection, 0, 0, false, errorHandler);
          r.setParams(Gen.DocketType.PRINT_TEXT, null, 0, receipt, false, null);
          r.setDaemon(true);
          r.start();

          try
          {
            r.join(nPrinterTimeout * 1000);
          }
          catch (InterruptedException e)
          {
            PosUtils.logError(e);
          }
        }
        catch (Exception e)
        {
          PosUtils.logError(e);
        }
      }
    }

    /** translate a string key to the language
     * the app is set to use.
     * @param key
     * @param parameters
     * @return translated String
     */
    public String translate(String key, Object... parameters)
    {
      // Returns the translated text for the key and parameters. When the key has no translation,
      // the key itself is returned, followed by the parameters in Arrays.toString form, for
      // example "Amount[12.50]".
      try
      {
        return SP.getRS(key, parameters);
      }
      catch (MissingResourceException e)
      {
        // no translation: fall back to the key, with any parameters appended
        if (parameters != null && parameters.length > 0)
          return key + Arrays.toString(parameters);
        else
          return key;
      }
    }
  };

  /**
   * Persister for the EFTPOS driver's own settings. Each call opens a short-lived connection of
   * its own, separate from conn, and try-with-resources closes it. loadSettings returns "" on any
   * failure and saveSettings only logs.
   */
  EFTPOSSettingsPersister eftposSettingsPersister = new EFTPOSSettingsPersister()
  {
    public void saveSettings(String settings)
    {
      try
      {
        try (Connection localConnection = StoreParams.createNewConnection())
        {
          GeneralTillSettings.saveSettings(GeneralTillSettings.SettingsType.EFTPOS, settings, localConnection);
        }
      }
      catch (Exception e)
      {
        PosUtils.logError(e);
      }
    }

    public String loadSettings()
    {
      try
      {
        try (Connection localConnection = StoreParams.createNewConnection())
        {
          return GeneralTillSettings.loadSettings(GeneralTillSettings.SettingsType.EFTPOS, localConnection);
        }
      }
      catch (Exception e)
      {
        PosUtils.logError(e);
      }
      return "";
    }
  };
  /**
   * Customer id and ACN of the matched store row, set in the constructor. getStoreACN turns a null
   * ACN into "".
   */
  private long storeCustidx = 0L;
  private String storeACN   = "";
  /**
   * Local host name, set in the validating constructor. It is the row key for TILL_SEQUENCE.
   */
  public String tillnum;
  public ToServ iconn;
  public Cacher cacher;
  /**
   * Main connection, used for setup queries, ToServ, Cacher and most lookups;
   * getNextTransactionNum refuses to run when it is not valid.
   */
  public Connection conn;
  /**
   * Used only for sequence-number updates. resetSequenceConnection replaces it after failures, so
   * other code must not hold on to it.
   */
  private Connection sequenceConnection;
  /**
   * Connection given to receipt print threads, so printing does not use the main connection.
   */
  private Connection docketConnection;
  /**
   * Built from the store currency once the matching store row is found.
   */
  public DecimalFormat currFormat;
  public DecimalFormat currTotFormat; // used in tot prices
  /**
   * Up to four decimals with grouping, for example 1234.5 prints as "1,234.5"; qtyPrecision
   * matches those four digits.
   */
  public final static DecimalFormat qtyFormat = new DecimalFormat("#,##0.####");  // used to format quantity
  public final static int qtyPrecision = 4;
  public final static DecimalFormat extendedTaxFormat = new DecimalFormat("#,##0.####");  // used to format tax exporting
  public final static int extendedTaxPrecision = 4;
  /**
   * Built on first use by getEmailValidator from the email validation setting.
   */
  private EmailValidator emailValidator = null;

  public String sRetailReferencesToDisplay = "";

  /**
   * Tender type id lists from RET_STORE_SETUP; getRetStoreSetup exits the process when the sale
   * list is missing.
   */
  public String saleTypeIdxs = "";
  public String refundTypeIdxs = "";

  /**
   * Layby money rules filled by setLBDetails. A Per flag means the matching amount is a percentage
   * of the amount due rather than a flat sum; lbMinDeposAll comes from the text after a comma in
   * the deposit field.
   */
  private double  lbCancFee             = 0;
  private boolean lbCancFeePer          = false;
  private double  lbAdminFee            = 0;
  private boolean lbAdminFeePer         = false;
  private double  lbMinDepos            = 0;
  private boolean lbMinDeposAll         = false;
  private boolean lbMinDeposPer         = false;
  private double  lbMinSale             = 0;

  /**
   * Special order rules filled by setSpecOrdDetails, with the same flat-or-percentage meaning as
   * the layby fields.
   */
  private double  specOrdMinDepos       = 0;
  private boolean specOrdMinDeposPer    = false;
  private double  specOrdCancFee        = 0;
  private boolean specOrdCancFeePer     = false;
  private double  specOrdAdminFee       = 0;
  private boolean specOrdAdminFeePer    = false;

  /**
   * Two date rules parsed by setDateCalc: index 0 drives getLDueDate and index 1 drives
   * getPDueDate. An empty field gives -1, or null for the dwmy entry.
   */
  private String[] lb_dwmy = new String[2];
  private int[] lb_day     = new int[2];
  private int[] lb_week    = new int[2];
  private int[] lb_month   = new int[2];
  private int[] lb_next_type = new int[2];
  /**
   * The date-calculation part of the layby setup string, kept by setLBDetails and returned by
   * getLBDateCalc.
   */
  private String   LBdateCalc    = "";

  /**
   * SKU ids taken from fixed positions of the DEFAULT_SKUS setting in the constructor; a missing
   * position leaves 0.
   */
  public long lbCancFeeSku = 0;
  public long specOrdAdminFeeSku   = 0;
  public long specOrdCancFeeSku    = 0;
  public long lbAdminFeeSku        = 0;
  private long creditCardFeeSku    = 0;
  long variance_sku = 0;

  /**
   * First "@" field of the credit note and gift voucher setup; stays 0 when that setting is empty.
   */
  public int nCreditNoteExpiryMonths = 0;

  public boolean bUsingLaybys = false;
  public boolean bUsingSpecialOrders = false;
  long specialOrderRgidx = 0;
  String specialOrdersRef = "";
  public Vector<String> gvSkus = new Vector<String>();
  public Vector<String> defaultSkus = new Vector<String>();

  public Currency storeCurrency;

  public boolean bUsingDebtorSale = false;

  public boolean bUsingCustOrders = false;

  public boolean bUsingSOHInCustOrders = false;

  public boolean bUsingSOHInStockReceipts = false;

  public boolean bReceiptPerCarton = false;

  boolean kitOrderEntry = false;

  public double EODFloat = 0;
  public boolean EODFixed = false;
  boolean last_line_status = false;
  boolean payRefs = false;
  public BJTextField tfHistStore = new BJTextField();
  public BJTextField tfHistAll = new BJTextField();
  /**
   * Holds one of the PFP_ values below, read from the PROMPT_FOR_CUST_ENTRY_SCREEN setting.
   */
  public long promptForPerson = 0;
  public static final long PFP_NO = 0;
  public static final long PFP_END_OF_SALE = 1;
  public static final long PFP_START_OF_SALE = 2;
  private boolean promptForPriceOverrideReason = false;
  /**
   * BLOBTEXT read when the TRAINING_USERS setting is non-zero; otherwise it stays "".
   */
  String trainUsers = "";
  /**
   * Turned off when no driver is named, when the driver fails to open, or when opening throws, so
   * initEFTPOS is skipped afterwards.
   */
  public boolean integratedEFT = false;
  String eftposDriver = "";
  public EFTPOS eftpos;
  public boolean isEFTPOSLoggedIn = false;
  public boolean bUsingFingerprintLogin = false;
  private boolean bFingerprintChecked = false;
  public boolean bLargeFontForTotals = false;
  public boolean bDoingNewSave = false;
  public boolean bAccuralAccounting = false;
  public Vector<String> vMailOrderCustidxs = new Vector<String>();
  /**
   * Security where-fragments from Utils.GetWhseSecWhereSQL. A non-empty value is given a leading "
   * AND " so callers can append it directly to a WHERE clause.
   */
  public String sWhseRefSecWherePERSON = "";
  public String sWhseRefSecWhereRETAIL = "";
  public String sWhseRefSecWhereWHSEStkEnq = "";
  public String sWhseRefSecWhereWHSEStkTransOut = "";
  public String sWhseRefSecWhereWHSEStkReceipts = "";
  public String sWhseRefSecWhereWHSETransRequests = "";
  public String sRefSecWhereSUPPLIER = "";
  public String sValidLoyaltyIdxs = "";
  public String sExcludeDefSkusWhere = "";
  public boolean bEnforceFormatting = false;
  public long nMaxSalesReps = 12;
  /**
   * Static cache filled on the first call to getArmsLengthWhere and reused by every instance after
   * that.
   */
  private static String sArmsLengthWhere = "";
  public String eftposReceipt;
  public boolean bUsingExtendedTax = false;
  public boolean bCanRemoveTax = true;
  public boolean bUsingTaxLookup = false;
  public long nPlanningPeriodLevel = 0;
  public String sStockEnqSetup = "";
  public String sPromptForEmailReceipt = "";
  public boolean bUsingBudgets = false;
  public boolean misMatchVersion = false;
  public boolean useDisplayDevice = false;
  public String displayDeviceName = "";
  public PosSaleDisplayDevice displayDevice = null;
  public boolean bHidePrivateCheckBox = false;
  public int bDefaultPrivateOn;
  public boolean bShipFromCurrentStore = false;
  public boolean allowPartialPacking = false;
  public String gatewayIdx = "";
  public boolean bPurgePromoCache = false;
  public boolean bUsingCapillaryRewards = false;

  /**
   * Opens the three connections and nothing else; store, currency, providers and cursor stay
   * unset. Any connection failure shows a message and ends the process.
   */
  public StoreParams()
  {
    try
    {
      conn          = createNewConnection();
      docketConnection = createNewConnection();
      sequenceConnection = createNewConnection();
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(null, MessageFormat.format(res.getString("Could_not_connect_to"),
          new Object[] {"\n", ex.getMessage()}),
          res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      PosUtils.logError(ex);
      System.exit(0);
    }
  }

  /**
   * Full startup. The steps run in this order because later ones need earlier results:
   * connections, head office error check, setup row, store list, tender setup, reference lists,
   * settings, security fragments and providers. Any exception is shown, logged and rethrown.
   */
  public StoreParams(boolean validate) throws Exception
  {
    try
    {
      // the till name is the local host name
      try
      {
        // A failure only shows and logs the error, leaving tillnum null.
        tillnum = InetAddress.getLocalHost().getHostName(); 
      }
      catch(Exception e)
      {
        JOptionPane.showMessageDialog(null, PosUtils.getStackTrace(e), "Error",
          JOptionPane.ERROR_MESSAGE);
        PosUtils.logError(e);
      }
      
      try
      {
        conn          = createNewConnection();
        docketConnection = createNewConnection();
        sequenceConnection = createNewConnection();
      }
      catch (Exception ex)
      {
        JOptionPane.showMessageDialog(null, MessageFormat.format(res.getString("Could_not_connect_to"),
            new Object[] {"\n", ex.getMessage()}),
            res.getString("Error"), JOptionPane.ERROR_MESSAGE);
        PosUtils.logError(ex);
        System.exit(0);
      }
      long widx = 0;
      boolean exit = false;
      
      // stop if head office has flagged a blocking error
      try (SqlQuery sql = new SqlQuery(conn, "SELECT HO_ERROR FROM STOREPARAMS WHERE HO_ERROR in (1,2,3)"))
      {
        if(sql.next())
        {
          HeadOfficeError hoError = HeadOfficeError.getErrorType(sql.getInt(1));
          if(hoError.equals(HeadOfficeError.None) || hoError.equals(HeadOfficeError.PosVersionGreaterThanHeadOffice))
            ;
          else
          {
            JOptionPane.showMessageDialog(null, hoError.getErrorMsg());
            exit = true;
          }
        }
      }
      if(exit)
        System.exit(0);
      
      // Columns are read by position below, so the SELECT order must not change. Column 17 joins
      // MAJOR and MINOR with a dot and appends PATCH, for example 7, 2 and '03' give "7.203". Only
      // the first row is used.
      try (SqlQuery sql = new SqlQuery(conn,
          "SELECT W.WIDX, S.HEADOFFICEIPSEC, S.IMAGEPATH, S.PRINTERPORT, S.POLL_INTERVAL, " + 
          "S.DIALUPSCRIPT, S.IMPORTPATH, S.FONT, S.FONTSIZE, W.FLOATAMT, W.FLOATFIXED, " +
          "S.LOOKUP_PRICE, S.LOOKANDFEEL, INTEGRATED_EFT, EFTPOS_DRIVER, S.LOGPATH, " + 
          "COALESCE(MAJOR, 0) || '.' || COALESCE(MINOR, 0) || COALESCE(PATCH, ''), " +
          "S.PRINTER_TIMEOUT, S.FINGERPRINT, S.LARGE_FONT, COALESCE(W.EXT_TAX, 0), 0, " + 
          "S.LABEL_PRINTING_PATH, S.LABEL_PRINTING_TEMPLATE,  COALESCE(S.LABEL_PRINT_ESCAPE_STRINGS, 1), " +
          "COALESCE(S.LINE_DISPLAY_DEVICE, 0) AS LINE_DISPLAY_DEVICE, " + 
          "COALESCE(S.LINE_DISPLAY_DEVICE_NAME, '') AS LINE_DISPLAY_DEVICE_NAME, " + 
          "COALESCE(S.AVATAX_LOOKUP, 0), COALESCE(W.CAN_REMOVE_TAX, 0), SSA.hideprivacycheckbox, SSA.DEFAULT_PRIVACY_ON, " +
          "SSA.ALLOW_SHIP_FROM_STORE, SSA.ALLOW_PARTIAL_PACKING " + 
          "FROM STOREPARAMS S, WHSE W LEFT JOIN STORE_SETUP_ATTRIBUTES SSA ON w.widx = ssa.widx WHERE W.STORENO = S.STORENO");)
      {
        if(!sql.next())
        {
          // With no setup row, only the validating call exits; otherwise startup goes on with widx
          // 0.
          if(validate)
          {
            Object[] objs = new Object[] { "\n"};
            JOptionPane.showMessageDialog(null, MessageFormat.format(res.getString("You_have_not_set_up"), objs ));
            exit = true;
          }
        }
        else
        {
          widx = sql.getLong(1);
          HOfficeURL = sql.getString(2);
          if (HOfficeURL == null || HOfficeURL.length() == 0)
          {
            // The outer catch shows and logs this and rethrows it, so the constructor fails.
            throw new Exception("Head Office URL is not defined");
          }
          // make sure the head office address ends with a slash
          if(!HOfficeURL.substring(HOfficeURL.length()-1).equals("/"))
          {
            HOfficeURL += "/";
          }
          // Null or empty paths fall back to relative folders such as "images/". The product image
          // and slideshow paths below depend on the trailing "/" that formatDirectoryName adds.
          imagepath = formatDirectoryName(sql.getString(3), "images");
          productImagePath = imagepath + "ProductImages/";
          slideShowPath = imagepath + "SlideShow/";
          logpath = formatDirectoryName(sql.getString(16), "logs");
          // Uses the printer-aware formatter, so a UNC share name is kept without an added slash.
          labelPrintingPath = formatDirectoryOrPrinterName(sql.getString(23), "labels");
          escapeLabelPrintStrings = sql.getBoolean(25);
          printerPort = sql.getString(4);
          // Falls back to "lpt1" when no printer port is stored.
          if (printerPort == null || printerPort.length() == 0)
            printerPort = "lpt1";

          pollInterval = sql.getDouble(5);
          importpath = formatDirectoryName(sql.getString(7), "import");

          EODFloat = sql.getDouble(10);
          EODFixed   = (sql.getInt(11) == 1);
          // Integrated EFT needs both the flag and a driver class name; clearing it here means
          // Class.forName later only runs when a name exists.
          integratedEFT = PosUtils.booleanVal(sql.getInt(14));
          eftposDriver = bass.eftpos.StringUtils.nullToEmpty(sql.getString(15));
          if (eftposDriver.isEmpty())
            integratedEFT = false;

          // These two are read by column label, taken from the AS aliases in the query.
          useDisplayDevice = sql.getBoolean("LINE_DISPLAY_DEVICE");
          displayDeviceName = sql.getString("LINE_DISPLAY_DEVICE_NAME");

          sDatabaseVersion = sql.getString(17);
          nPrinterTimeout = sql.getInt(18);
          bFingerprintChecked = sql.getBoolean(19);
          bLargeFontForTotals = sql.getBoolean(20);
          bUsingExtendedTax = PosUtils.booleanVal(sql.getInt(21));
          bUsingTaxLookup = PosUtils.booleanVal(sql.getInt(28));
          bCanRemoveTax = PosUtils.booleanVal(sql.getInt(29));
          bHidePrivateCheckBox = PosUtils.booleanVal(sql.getInt(30));
          bDefaultPrivateOn = sql.getInt(31);
          bShipFromCurrentStore = PosUtils.booleanVal(sql.getInt(32));
          allowPartialPacking = PosUtils.booleanVal(sql.getInt(33));
          // A version mismatch only warns; startup continues.
          if (!VERSION.equals(sDatabaseVersion))
          {
            JOptionPane.showMessageDialog(null, res.getString("version_conflict") + ":\n" +
                res.getString("program_version") + ": " + VERSION + "\n" +
                res.getString("database_version") + ": " + sDatabaseVersion, res.getString("Warning"),
                JOptionPane.WARNING_MESSAGE);
          }
          // A LOOKANDFEEL value of 1 selects the Windows look and feel; failure to set it is shown
          // and logged, not fatal.
          if (sql.getInt(13) == 1)
          {
            try
            {
              UIManager.setLookAndFeel(new WindowsLookAndFeel());
            }
            catch (Exception e)
            {
              JOptionPane.showMessageDialog(null, AXGen.getStackTrace(e), "Error",
                  JOptionPane.ERROR_MESSAGE);
              PosUtils.logError(e);
            }
          }
          String fontName    = sql.getString(8);
          if(fontName != null && fontName.length() > 0)
            Fonts.changeFontName(fontName);
        }
      }
      if(exit)
        System.exit(0);
      
      // get all stores wihin company
      try (SqlQuery sql =
          new SqlQuery(conn,
          "SELECT W.STORENO, W.WIDX, R.CODE, R.NAME, R.LINKIDX, W.CURRIDX, W.CUSTIDX, L.ACN, L.TRADENAME FROM " +
          "WHSE W JOIN REFCODE R ON R.RCIDX = W.WIDX LEFT JOIN LOCN L ON R.LINKIDX = L.LOCNIDX " +
          "WHERE R.RGIDX = 7 AND R.\"ACTIVE\" = 1 ORDER BY R.CODE");)
      {
        // Each active store is added to the list. The row whose WIDX matches the setup row also
        // sets the current store, its currency, formats, customer id and ACN.
        while(sql.next())
        {
          Store newStore = new Store(sql.getString("NAME"), sql.getString("CODE"),
              sql.getString("STORENO"), sql.getLong("WIDX"), sql.getString("TRADENAME"),
              sql.getLong("LINKIDX"));
          if(widx == newStore.getWidx())
          {
            store = newStore;
            storeCurrency = new Currency(conn, sql.getString("CURRIDX"));
            currFormat = storeCurrency.generateDetailFormat();
            currTotFormat = storeCurrency.generateTotalFormat();

            storeCustidx = sql.getLong("CUSTIDX");
            storeACN = sql.getString("ACN");
          }
          stores.add(newStore);
        }
      }
      // Without a matching store the process ends, so every later step can call getStoreIdx
      // safely.
      if(store == null)
      {
        Object[] objs = new Object[] { "\n"};
        JOptionPane.showMessageDialog(null,
          MessageFormat.format(res.getString("You_have_not_set_up"), objs),
          res.getString("No_Store_data"), JOptionPane.ERROR_MESSAGE);
        System.exit(0);
      }

      // Must run after the store is known; it ends the process when tender setup is missing.
      getRetStoreSetup();

      try (SqlQuery sql = new SqlQuery(conn,
          "SELECT RCIDX, CODE, NAME FROM REFCODE WHERE RGIDX = 202 AND \"ACTIVE\" = 1");)
      {
        while(sql.next())
        {
          carriers.add(new Reference(sql.getString(3), sql.getString(2), sql.getLong(1)));
        }
      }

      // Builds a comma list of group 366 ids other than 787, for example rows 5 and 9 give "5,9".
      // It falls back to "0" so an IN (...) clause built from it stays valid.
      sValidLoyaltyIdxs = "";
      try (SqlQuery sql = new SqlQuery(conn,
          "SELECT RCIDX FROM REFCODE WHERE RGIDX = 366 AND RCIDX <> 787 AND \"ACTIVE\" = 1"); )
      {
        while(sql.next())
        {
          if(sValidLoyaltyIdxs.length() > 0)
            sValidLoyaltyIdxs += "," + sql.getString(1);
          else
            sValidLoyaltyIdxs = sql.getString(1);
        }
      }

      if(sValidLoyaltyIdxs.length() == 0)
        sValidLoyaltyIdxs = "0";

      // Both wrap the main connection and are created after the store is resolved.
      iconn         = new ToServ(conn);
      cacher         = new Cacher(1, conn);

      // load the comms cursor from the image path, falling back to the wait cursor
      ImageIcon cursorIcon = new ImageIcon(imagepath + "comcursor.png");
      // ImageIcon reports -1 for width or height when the image could not be loaded; in that case
      // the standard wait cursor is used.
      if(cursorIcon.getIconHeight() == -1 || cursorIcon.getIconWidth() == -1)
        commsCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR); // use std cursor
      else
        commsCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(),
            new Point(0,0), "Comms cursor");

      // Needs the store, because the insight item checks this store's WHSE_API entry.
      getReports();

      nMaxSalesReps = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.MAX_SALES_REPS_IN_LIST);

      sRetailReferencesToDisplay = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.REFERENCES_TO_PROMPT_FOR);
      bEnforceFormatting = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_FORMATTING_IN_PERSON_MAINT);

      // default to 0 when no references are set
      if(sRetailReferencesToDisplay == null || sRetailReferencesToDisplay.length() == 0)
        sRetailReferencesToDisplay = "0";

      specialOrderRgidx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.MADE_TO_MEASURE);
      // Special orders start as enabled when the setting has a group; the REFCODE check further
      // down turns them off again when no active setup row exists.
      if(specialOrderRgidx > 0)
      {
        bUsingSpecialOrders = true;
        specialOrdersRef = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.MADE_TO_MEASURE);
      }

      bUsingBudgets =  SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.BUDGETS);
      // Fingerprint login needs both the sign-in setting and the STOREPARAMS flag read into
      // bFingerprintChecked.
      bUsingFingerprintLogin = (SignInSettings.getInstance().isFingerprintEnabled() && bFingerprintChecked);
      promptForPerson = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.PROMPT_FOR_CUST_ENTRY_SCREEN);
      // Extended tax needs both the WHSE flag from the setup query and the system setting.
      bUsingExtendedTax = bUsingExtendedTax &&
          SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.USE_EXTENDED_TAX);
      bAccuralAccounting = SystemSettings.getInstance().getBoolean(
          SystemSettings.SystemSetting.LB_SO_POSTING_METHOD);
      nPlanningPeriodLevel = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.RETAIL_PLANNING_PERIODS);
      sStockEnqSetup = SystemSettings.getInstance().getText(
          SystemSettings.SystemSetting.STOCK_ENQUIRY_SETUP);
      sPromptForEmailReceipt = SystemSettings.getInstance().
          getText(SystemSettings.SystemSetting.PROMPT_FOR_DIGITAL_RECEIPT);
      promptForPriceOverrideReason = SystemSettings.getInstance().getBoolean(
          SystemSettings.SystemSetting.PROMPT_FOR_PRICE_OVERRIDE_REASON);
      bUsingSOHInCustOrders = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.SHOW_SOH_IN_CUST_ORDERS);
      bUsingSOHInStockReceipts = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.SHOW_SOH_IN_STOCK_RECEIPTS);
      bReceiptPerCarton = SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.RECEIPT_PER_CARTON);
      Vector<String> vCreditNote = new Vector<String>();
      // The setup text is "@" separated; only its first field is used, as months, so "12@..."
      // gives 12.
      int toksCreditNote = Utils.stringTokenize(SystemSettings.getInstance().getText(SystemSettings.SystemSetting.CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP), "@", vCreditNote);

      if(toksCreditNote > 0)
        nCreditNoteExpiryMonths = PosUtils.intVal(vCreditNote.elementAt(0));

      String sMailOrderCustomers = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.MAIL_ORDER_SETUP);
      if (sMailOrderCustomers != null && sMailOrderCustomers.length() > 0)
      {
        Vector<String> vTemp = new Vector<String>();
        
        Utils.stringTokenize(sMailOrderCustomers, "@", vTemp);
        
        // the customer idxs are in the 4th field
        if (vTemp.size() >= 4 
            && vTemp.elementAt(3) != null 
            && vTemp.elementAt(3).length() > 0)
        {
          Utils.stringTokenize(vTemp.elementAt(3), ",", vMailOrderCustidxs);
        }
      }
      // get default skus

      Vector<String> vDefSkus = new Vector<String>();
      // Positions in DEFAULT_SKUS: 0 layby cancel fee, 1 variance, 2 a comma list stored in
      // gvSkus, 3 layby admin fee, 4 special order cancel fee, 5 special order admin fee, 8 credit
      // card fee. Positions 6 and 7 only reach defaultSkus.
      Utils.stringTokenize(SystemSettings.getInstance().getText(SystemSettings.SystemSetting.DEFAULT_SKUS),
          "@", vDefSkus);

      if(vDefSkus.size() > 0)
        lbCancFeeSku = PosUtils.longVal(vDefSkus.elementAt(0));

      if(vDefSkus.size() > 1)
        variance_sku = PosUtils.longVal(vDefSkus.elementAt(1));

      if(vDefSkus.size() > 2)
        Utils.stringTokenize(vDefSkus.elementAt(2), ",", gvSkus);

      if(vDefSkus.size() > 3)
        lbAdminFeeSku = PosUtils.longVal(vDefSkus.elementAt(3));
      if(vDefSkus.size() > 4)
        specOrdCancFeeSku = PosUtils.longVal(vDefSkus.elementAt(4));
      if(vDefSkus.size() > 5)
        specOrdAdminFeeSku = PosUtils.longVal(vDefSkus.elementAt(5));
      if(vDefSkus.size() > 8)
        this.creditCardFeeSku = PosUtils.longVal(vDefSkus.elementAt(8));

      // Collects positions 0 to 8 except the list at 2, then the list entries. For example
      // "11@12@21,22@13" gives defaultSkus 11, 12, 13, 21, 22.
      for(int i = 0 ; i <= 8; i++)
      {
        if(i != 2 && vDefSkus.size() > i)
          defaultSkus.add(vDefSkus.elementAt(i));
      }
      defaultSkus.addAll(gvSkus);

      // get where of non-normal skus eg layby / spec ordersetc
      try (SqlQuery sql =
          new SqlQuery(conn,
          "SELECT S.STYLEIDX FROM STYLE S, CLR C, SKU K " +
          "WHERE S.STYLEIDX = C.STYLEIDX AND C.CLRIDX = K.CLRIDX AND " +
          "K.SKUIDX IN(" + lbCancFeeSku + "," + variance_sku + "," + lbAdminFeeSku + "," + 
          specOrdCancFeeSku + "," + specOrdAdminFeeSku + ") "); )
      {
        while(sql.next())
        {
          if(sExcludeDefSkusWhere.length() == 0)
            sExcludeDefSkusWhere = sql.getString(1);
          else
            sExcludeDefSkusWhere += "," + sql.getString(1);
        }
      }

      // Turned into a NOT IN filter only when styles were found, so callers can append it
      // unconditionally.
      if(sExcludeDefSkusWhere.length() > 0)
        sExcludeDefSkusWhere = " AND S.STYLEIDX NOT IN (" + sExcludeDefSkusWhere + ") ";

      // The setting value is used as a BLOBTEXT id, and trainUsers gets that blob's text.
      if(SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.TRAINING_USERS) != 0)
      {
        try (SqlQuery sql =
            new SqlQuery(conn,
            "SELECT BLOBTEXT FROM BLOBTEXT WHERE BLOBIDX = " +
            SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.TRAINING_USERS));)
        {
          if(sql.next())
            trainUsers = sql.getString(1);
        }
      }
      
      try (SqlQuery sql =
          new SqlQuery(conn,
          "SELECT \"EXTEND\" FROM REFCODE WHERE RGIDX = 379 AND \"ACTIVE\" = 1");)
      {
        // Only the first active layby setup row is parsed. A second row raises a warning but is
        // ignored, and bUsingLaybys is set only when a row exists.
        if(sql.next())
        {
          setLBDetails(sql.getString(1));
          bUsingLaybys = true;
          if(sql.next())
          {
            Object[] objs = new Object[] { "\n", "\n"};
            JOptionPane.showMessageDialog(null, MessageFormat.format(res.getString("to_many_layby"), objs), res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
          }
        }
      }

      try (SqlQuery sql =
          new SqlQuery(conn,
          "SELECT \"EXTEND\" FROM REFCODE WHERE RGIDX = 405 AND \"ACTIVE\" = 1");)
      {
        // A missing special order setup row disables special orders even when MADE_TO_MEASURE
        // enabled them above.
        if(sql.next())
        {
          setSpecOrdDetails(sql.getString(1));
          if(sql.next())
          {
            Object[] objs = new Object[] { "\n", "\n"};
            JOptionPane.showMessageDialog(null, MessageFormat.format(res.getString("too_many_specOrd"), objs), res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
          }
        }
        else
          bUsingSpecialOrders = false;
      }
      // Each feature number switches on one option; anything not turned on here keeps its false
      // default.
      if (Security.isFeatureOn(conn, 11112L))
        bUsingDebtorSale = true;
      if (Security.isFeatureOn(conn, 11133L))
        kitOrderEntry = true;
      if(Security.isFeatureOn(conn, 11156L))
        bUsingCustOrders = true;

      String sExtraWhere = "";
      if (sRetailReferencesToDisplay != null && sRetailReferencesToDisplay.length() > 0)
        sExtraWhere = " AND RGIDX IN(" +  sRetailReferencesToDisplay + ") ";

      // payRefs is true when at least one REFTBL row matches the allowed groups.
      try (SqlQuery sql = new SqlQuery(conn, "SELECT COUNT(*) FROM REFTBL WHERE TBLIDX = 23 " + sExtraWhere);)
      {
        if (sql.next())
        {
          payRefs = (sql.getInt(1) > 0);
        }
      }

      tfHistStore.setVisible(false);
      // Both history fields start hidden, show newest first and hide the computed key columns from
      // search; the store variant also hides the code column.
      tfHistStore.hideSearchCols(new String[]{"'L' || W.STORENO || H.TRANS_NUMBER", "RW.CODE || CHR(32)"});
      tfHistStore.setSearchOrderBy("DESC");
      tfHistStore.setTitleExt("- " + res.getString("Hist_for") + " " + getStore(getStoreIdx()).getName());

      tfHistAll.setVisible(false);
      tfHistAll.hideSearchCols(new String[]{"'L' || W.STORENO || H.TRANS_NUMBER"});
      tfHistAll.setSearchOrderBy("DESC");
      tfHistAll.setTitleExt("- " + res.getString("Hist_for") + " " + res.getString("All_Stores"));
      // The driver class is loaded reflectively and needs a no-argument constructor and the EFTPOS
      // type. Any failure reaches the outer catch and aborts construction.
      if (integratedEFT)
      {
        eftpos = (EFTPOS)Class.forName(eftposDriver).newInstance();
      }

      // The integer argument picks the security area. Each non-empty result gets a leading " AND
      // "; the supplier fragment also turns null into "" and uses a lowercase "and".
      sWhseRefSecWherePERSON = Utils.GetWhseSecWhereSQL(conn, getStoreIdx(), 0, "P", 1);
      if (sWhseRefSecWherePERSON != null && sWhseRefSecWherePERSON.length() > 0)
        sWhseRefSecWherePERSON = " AND " + sWhseRefSecWherePERSON;

      sWhseRefSecWhereRETAIL = Utils.GetWhseSecWhereSQL(conn, getStoreIdx(), 1, "H", 1);
      if (sWhseRefSecWhereRETAIL != null && sWhseRefSecWhereRETAIL.length() > 0)
        sWhseRefSecWhereRETAIL = " AND " + sWhseRefSecWhereRETAIL;

      sWhseRefSecWhereWHSEStkEnq = Utils.GetWhseSecWhereSQL(conn, getStoreIdx(), 2, "W", 1);
      if (sWhseRefSecWhereWHSEStkEnq != null && sWhseRefSecWhereWHSEStkEnq.length() > 0)
        sWhseRefSecWhereWHSEStkEnq = " AND " + sWhseRefSecWhereWHSEStkEnq;

      sWhseRefSecWhereWHSEStkTransOut = Utils.GetWhseSecWhereSQL(conn, getStoreIdx(), 3, "W", 1);
      if (sWhseRefSecWhereWHSEStkTransOut != null && sWhseRefSecWhereWHSEStkTransOut.length() > 0)
        sWhseRefSecWhereWHSEStkTransOut = " AND " + sWhseRefSecWhereWHSEStkTransOut;

      sWhseRefSecWhereWHSETransRequests = Utils.GetWhseSecWhereSQL(conn, getStoreIdx(), 5, "W", 1);
      if (sWhseRefSecWhereWHSETransRequests != null && sWhseRefSecWhereWHSETransRequests.length() > 0)
        sWhseRefSecWhereWHSETransRequests = " AND " + sWhseRefSecWhereWHSETransRequests;

      sWhseRefSecWhereWHSEStkReceipts = Utils.GetWhseSecWhereSQL(conn, getStoreIdx(), 4, "W", 1);
      if (sWhseRefSecWhereWHSEStkReceipts != null && sWhseRefSecWhereWHSEStkReceipts.length() > 0)
        sWhseRefSecWhereWHSEStkReceipts = " AND " + sWhseRefSecWhereWHSEStkReceipts;

      sRefSecWhereSUPPLIER = Utils.GetWhseSecWhereSQL(conn, getStoreIdx(), 6, "SR", 1);
      if (sRefSecWhereSUPPLIER == null)
        sRefSecWhereSUPPLIER = ""; 
      else if (sRefSecWhereSUPPLIER.length() > 0)
        sRefSecWhereSUPPLIER = " and " + sRefSecWhereSUPPLIER;

      // Created last, once every field above is set, since each provider receives this instance.
      OnlineQueryProvider = new OnlineQueryProvider(this);
      OnlineReportProvider = new OnlineReportProvider(this);
      CacheSearchProvider = new CacheSearchProvider(this);
      PrinterProvider = new PrinterProvider();
      if (bUsingFingerprintLogin)
         FingerprintProvider = new UareUFingerprintProvider(this);
      iconn.setSearchProvider(new SearchProvider(this));
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(null, PosUtils.getStackTrace(e), "Error",
        JOptionPane.ERROR_MESSAGE);
      PosUtils.logError(e);
      throw e;
    }
  }

  /**
   * Does nothing once logged in or when integrated EFT is off. An Adyen driver also receives head
   * office gateway XML and sets gatewayIdx. A failed open or an exception turns integratedEFT off
   * so later calls skip. The frame's EFTPOS menu is rebuilt either way, and incomplete EFTs are
   * reversed only after a successful login.
   */
  public void initEFTPOS()
  {
    if (integratedEFT && !isEFTPOSLoggedIn)
    {
      PosFrame frame = PosMenuController.getInstance().getOpenFrame();
      try
      {
        Element hoSettings = null;
        if (eftpos.getProviderName().equalsIgnoreCase("Adyen"))
        {
          PaymentGatewayConfig adyen = new PaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.ADYEN, false);
          hoSettings = adyen.getPaymentGatewayXml();
          gatewayIdx = adyen.getGatewayIdx();
        }
        StringBuffer retMessage = new StringBuffer();
        if (eftpos.open(eftposListener, eftposSettingsPersister, getStore().getStoreNo(), hoSettings, retMessage))
        {
          // A successful open may still return text in retMessage; it is shown as a warning.
          if (retMessage.length() > 0)
            DlgMessage.showMessage(frame, retMessage.toString(), eftpos.getProviderName(), -1, JOptionPane.WARNING_MESSAGE);
          isEFTPOSLoggedIn = true;
        }
        else
        {
          EftposUtils.debugPoint(frame, "Eftpos failed to initialise.\n" + retMessage.toString());
          integratedEFT = false;
        }
      }
      catch (Exception ex)
      {
        PosUtils.logError(ex);
        integratedEFT = false;
      }
      if (frame != null)
        frame.configureEftposMenu();
      if (integratedEFT && isEFTPOSLoggedIn)
      {
        try
        {
          reverseIncompleteEFTs(frame);
        }
        catch (Exception ex)
        {
          PosUtils.logError(ex);
        }
      }
    }
  }

  /**
   * Checks detail-level EFTs in progress first, then header-level ones, and returns only the
   * header check's result.
   */
  public boolean reverseIncompleteEFTs(Window parent)
  {
    PayUtils.checkEFTsInProgessDet(parent);
    return PayUtils.checkEFTsInProgessHdr();
  }
  
  /**
   * When offline, reads the element from the local database into root; returns false and logs when
   * that throws.
   */
  public boolean getXML(PosFrame frame, String action, String data, boolean online)
  {
    if (online)
      return getXML(frame, action, data);
    try
    {
      root = XMLLocal.getElement(conn, action, data);
      return true;
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return false;
  }

  /**
   * Posts to the XML servlet with the comms cursor showing and restores the frame cursor on every
   * path, since errors are caught inside. A zero post result marks the line status offline. Error
   * replies, a missing version and a different version all give false, unless the user chooses to
   * continue at the version prompts.
   */
  public boolean getXML(PosFrame frame, String action, String data)
  {
    StringBuffer retdata = new StringBuffer();
    root = null;
    boolean retVal = true;
    Cursor frameCursor = frame.getCursor();
    frame.setCursor(commsCursor);
    if(iconn.postToServlet(action, data, "jpos.basscom.servlets.XmlServ", conn, retdata, false, false) == 0)
    {
      last_line_status = false;
      frame.menu.setStatus(false);
      retVal = false;
    }
    else
    {
      try
      {
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(new StringReader(retdata.toString()));
        root = doc.getRootElement();
        // check for error response
        if( root.getName().equals("error")  )
        {
          // "No Docket" errors are not shown but still return false.
          if(!root.getAttribute("desc").getValue().equals("No Docket"))
            DlgMessage.showMessage(frame, root.getAttribute("desc").getValue(), res.getString("Error"),
              -1, JOptionPane.ERROR_MESSAGE);
          retVal = false;
        }
        // warn when the server does not report a version or reports a different one
        else if(root.getAttribute("version") == null)
        {
          Object[] objs = new Object[] { "\n"};
          if(JOptionPane.showConfirmDialog(frame, res.getString("pre_701") + "\n" +
            MessageFormat.format(res.getString("exp_problems"), objs),
            res.getString("Warning"), JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
            retVal = false;
        }
        else if(!root.getAttribute("version").getValue().equals(VERSION))
        {
          Object[] objs = new Object[] { "\n"};
          if(JOptionPane.showConfirmDialog(frame, res.getString("web_server_version") +
            " " + root.getAttribute("version").getValue() + "\n" +
            res.getString("store_version") + " " + VERSION + "\n" +
            MessageFormat.format(res.getString("exp_problems"), objs),
            res.getString("Warning"), JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
            retVal = false;
        }
        else
        {
          // drop the version attribute
          root.removeAttribute("version");
        }
      }
      catch(Exception e)
      {
        PosUtils.logError(e);
        retVal = false;
      }
    }

    frame.setCursor(frameCursor);
    return retVal;
  }

  public boolean checkIConn()
  {    
    return checkIConn(conn);
  }
  
  /**
   * The ToServ status value 1 counts as connected.
   */
  public boolean checkIConn(Connection connection)
  {
    return (iconn.getStatus(connection) == 1);
  }

  public long getVarianceSku()
  {
    return variance_sku;
  }

  public long getStoreIdx()
  {
    // Needs store, so it is unusable after the no-argument constructor.
    return store.getWidx();
  }

  public Store getStore()
  {
    return store;
  }

  /**
   * An unknown widx gives a placeholder store named "unknown" with store number "000" rather than
   * null; the String variant returns null instead.
   */
  public Store getStore(long widx)
  {
    for(int i = 0 ; i < stores.size(); i++)
    {
      if(stores.elementAt(i).getWidx() == widx)
        return stores.elementAt(i);
    }
    return new Store("unknown", res.getString("unknown"), "000", widx);
  }

  public Store getStore(String storenum)
  {
    for(int i = 0 ; i < stores.size(); i++)
    {
      if(stores.elementAt(i).getStoreNo().equals(storenum))
        return stores.elementAt(i);
    }
    return null;
  }
  
  /**
   * On an SQLException the sequence connection is replaced and the update retried once; a second
   * failure reaches the caller.
   */
  public int executeSequenceUpdate(String updateSql, Object ... binds) throws SQLException
  {
    try 
    {
      return SqlQuery.executeUpdate(sequenceConnection, updateSql, binds);
    }
    catch (SQLException e)
    {
      resetSequenceConnection();
      return SqlQuery.executeUpdate(sequenceConnection, updateSql, binds);
    }
  }

  /**
   * Each getNext...Num method names the WHSE counter column it increments and passes on the caller
   * label used in the log.
   */
  public long getNextTransferNum(String requestedFrom) throws Exception
  {
    return getNextTransactionNum("TRANSFER_NUM", requestedFrom);
  }
  
  public long getNextCreditNum(String requestedFrom) throws Exception
  {
    return getNextTransactionNum("CREDITNOTE_NUM", requestedFrom);
  }
  
  public long getNextLayByNum(String requestedFrom) throws Exception
  {
    return getNextTransactionNum("LAYBY_NUM", requestedFrom);
  }
  
  public long getNextSpecialOrderNum(String requestedFrom) throws Exception
  {
    return getNextTransactionNum("SPECORDER_NUM", requestedFrom);
  }
  
  public long getNextCustomerOrderNum(String requestedFrom) throws Exception
  {
    return getNextTransactionNum("CUSTORDER_NUM", requestedFrom);
  }
  
  /**
   * Failures come back as -1 rather than an exception.
   */
  public long getNextDocketNum(String requestedFrom) throws SQLException
  {
    return getNextTransactionNum("DOCKET_NUM", requestedFrom);
  }

  /**
   * Increments the given WHSE sequence column for this store and returns the new value.
   * @return the next number, or -1 on failure
   */
  private long getNextTransactionNumTry(String columnName, String requestedFrom)
  {
    // Adds 1 to this store's WHSE counter and reads the new value in one UPDATE ... RETURNING
    // statement. A NULL counter counts as 0, so the first call returns 1, and a counter at 41
    // returns 42. With no row, or on any error, the result is -1.
    long transnum = -1;

    try
    {
      String sql = "UPDATE WHSE SET " + columnName + " = COALESCE(" + columnName
          + ", 0)+1 WHERE WIDX = ? RETURNING " + columnName;
      try (PreparedStatement stmt = sequenceConnection.prepareStatement(sql))
      {
        stmt.setLong(1, getStoreIdx());

        try (ResultSet results = stmt.executeQuery())
        {
          if (results.next())
          {
            transnum = results.getLong(1);
            RollingLog.log(RollingLog.LogType.TRANSACTION, Level.INFO, String.format(
                "Next %s Sequence %s requested from %s", columnName, transnum, requestedFrom));
          }
        }
      }
    }
    catch (Exception ex)
    {
      PosUtils.logError(ex);
      transnum = -1;
    }
    return transnum;
  }

  /**
   * Refuses at once, returning -1, when the main connection is not valid. Otherwise it makes up to
   * six attempts; after each failed one it sleeps waitCount seconds (1, 2 and so on up to 6, 21 s
   * in all) and reopens the sequence connection.
   */
  private long getNextTransactionNum(String columnName, String requestedFrom)
  {
    long transnum = -1;
    long waitCount = 1;
    JDialog dialog = null;
    try
    {
      if (!conn.isValid(0))
      {
        PosUtils.logError(String.format(
            "Blocked next %s sequence request from %s due to broken main connection.",
            columnName, requestedFrom));
        return transnum;
      }
    }
    catch (SQLException e)
    {
      PosUtils.logError(String.format(
          "Blocked next %s sequence request from %s due to broken main connection. (SQLException: %s)",
          columnName, requestedFrom, e.getMessage()));
      return transnum;
    }
    
    while(waitCount < 7)
    {
      // A non-modal warning appears before the second attempt and is closed once a number arrives.
      if(waitCount==2)
        dialog = getOptionPane();
      transnum = getNextTransactionNumTry(columnName, requestedFrom);
      if (transnum != -1)
      {
        if (dialog != null)
        {
          dialog.setVisible(false);
          dialog.dispose();
        }
        return transnum;
      }
      try
      {
        TimeUnit.SECONDS.sleep(waitCount);
      }
      catch (InterruptedException e)
      {

      }
      resetSequenceConnection();
      waitCount = waitCount + 1;
    }
    return transnum;
  }

  /**
   * Errors while reopening are swallowed so the retry loop goes on; the next attempt then fails
   * and triggers another reset.
   */
  private void resetSequenceConnection()
  {
    closeSequenceConnection();
    try
    {
      sequenceConnection = createNewConnection();
    }
    catch (Exception e)
    {
      //connection will be null
    }
  }

  /**
   * Non-modal so the retries keep running while the warning is visible.
   */
  private JDialog getOptionPane()
  {
    JOptionPane pane = new JOptionPane();
    pane.setMessage(res.getString("Failed_Communication_To_Main_Till"));
    JDialog dialog = pane.createDialog(null, "Warning");
    dialog.setModal(false);
    dialog.setVisible(true);
    return dialog;
  }

  /**
   * Zero when extended tax is on. A percentage fee of 10 on 200 due gives 20; a flat fee ignores
   * due. Both results are rounded in the store currency.
   */
  public double getLBCancFee(double due)
  {
    if (bUsingExtendedTax)
      return 0;

    if(lbCancFeePer)
      return rnd(due * (lbCancFee / 100));

    return rnd(lbCancFee);
  }

  public double getLBAdminFee(double due)
  {
    if (bUsingExtendedTax)
      return 0;

    if(lbAdminFeePer)
      return rnd(due * (lbAdminFee / 100));

    return rnd(lbAdminFee);
  }


  public double getMinLbSale()
  {
    return lbMinSale;
  }

  public boolean getLbMinDeposAll()
  {
    return lbMinDeposAll;
  }

  /**
   * Unlike the fees, not turned off by extended tax; 25 percent of 80 due gives 20.
   */
  public double getMinLbDep(double due)
  {
    if(lbMinDeposPer)
      return rnd(due * (lbMinDepos / 100));

    return rnd(lbMinDepos);
  }

  public double getSpecOrdCancFee(double due)
  {
    if (bUsingExtendedTax)
      return 0;

    if(specOrdCancFeePer)
      return rnd(due * (specOrdCancFee / 100));

    return rnd(specOrdCancFee);
  }

  public double getSpecOrdAdminFee(double due)
  {
    if (bUsingExtendedTax)
      return 0;

    if(specOrdAdminFeePer)
      return rnd(due * (specOrdAdminFee / 100));

    return rnd(specOrdAdminFee);
  }

  public double getMinSpecOrdDep(double due)
  {
    if(specOrdMinDeposPer)
      return rnd(due * (specOrdMinDepos / 100));

    return rnd(specOrdMinDepos);
  }
  
  /**
   * Runs its query only on the first call per JVM, on a separate connection closed afterwards, and
   * returns the trimmed default character set or "NONE".
   */
  private static String getDatabaseEncoding(String username, String password)
  {
    if(defaultDatabaseEncoding.length() == 0)
    {
      try
      {
        defaultDatabaseEncoding = "NONE";
        Class.forName(DBDriver);
        
        Properties props = new Properties();
        props.setProperty("user", username);
        props.setProperty("password", password);
        
        try (Connection connection = DriverManager.getConnection(DBURL, props))
        {
          try (SqlQuery s = new SqlQuery(connection, "SELECT TRIM(COALESCE(RDB$CHARACTER_SET_NAME, 'NONE')) FROM RDB$DATABASE"))
          {
            if (s.next())
              defaultDatabaseEncoding = s.getString(1);
          }
        }
      }
      catch(Exception ex)
      {
        //leave the encoding as default
      }
    }
    
    return defaultDatabaseEncoding;
  }

  /**
   * Each call returns a new connection that the caller must close. It uses the cached encoding and
   * holdable cursors, so result sets stay open across commits. An SQLException is rethrown with
   * the URL and user added to its message.
   */
  public static Connection createNewConnection() throws Exception
  {
    Connection connection = null;
    String encoding = getDatabaseEncoding(dbUser, dbPassword);

    try
    {
      Class.forName(DBDriver);

      Properties props = new Properties();
      props.setProperty("user", dbUser);
      props.setProperty("password", dbPassword);
      props.setProperty("encoding", encoding);

      connection = DriverManager.getConnection(DBURL, props);
      connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }
    catch(SQLException e)
    {
      throw new Exception(" \nDatabaseURL:" + DBURL + " User:" + dbUser + "\n" + e.getMessage());
    }
    return connection;
  }

  /**
   * Same as createNewConnection but logs in as SYSDBA; the encoding is still looked up with the
   * normal user's login.
   */
  public static Connection getSysdbaConn() throws Exception
  {
    Connection connection = null;
    String encoding = getDatabaseEncoding(dbUser, dbPassword);

    try
    {
      Class.forName(DBDriver);
      Properties props = new Properties();
      props.setProperty("user", "SYSDBA");
      props.setProperty("password", "<SYSDBA_PASSWORD>");
      props.setProperty("encoding", encoding);
      connection = DriverManager.getConnection(DBURL, props);
      connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }
    catch(SQLException e)
    {
      throw new Exception(" \nDatabaseURL:" + DBURL + " User:SYSDBA" + "\n" + e.getMessage());
    }

    return connection;
  }

  /**
   * Returns null after logging when conn is null or the statement cannot be created.
   */
  public Statement getStmt()
  {
    try
    {
      if(conn == null)
        throw new SQLException(res.getString("Could_not_connect_to1"));

      return conn.createStatement();
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }
    return null;
  }

  /**
   * The three rounding helpers all defer to the store currency, which the validating constructor
   * sets.
   */
  public double rnd(double val)
  {
    return storeCurrency.round(val);
  }

  public double rndEven(double val)
  {
    return storeCurrency.roundEven(val);
  }
  
  public double rndEvenRecall(double val)
  {
    return storeCurrency.roundEvenRecall(val);
  }

  /**
   * Re-parses dateCalc into the shared rule arrays on each call, then counts from tomorrow with
   * rule 0 and drops the time part. Returns null when rule 0 has no period.
   */
  public Date getLDueDate(String dateCalc)
  {
    // dateCalc in lb_dwmy for rep[0]
    setDateCalc(dateCalc);
    if(lb_dwmy[0] != null)
    {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setLenient(true);
      // start counting from tomorrow
      cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
      Date d =  new Date(PeriodCalc.getNextDate(lb_dwmy[0], lb_day[0], lb_week[0], lb_month[0],
          lb_next_type[0],  cal).getTime().getTime());
      PosDateFormatter.truncateTime(d);
      return d;
    }
    return null;
  }
  /**
   * Counts from the given date with rule 1; returns null when rule 1 has no period or an empty
   * one.
   */
  public Date getPDueDate(String dateCalc, Date date)
  {
    // dateCalc in lb_dwmy for rep[1]
    setDateCalc(dateCalc);
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date);
    Date d = null;
    if (lb_dwmy[1] != null && !lb_dwmy[1].equals(""))
    {
      d =  new Date(PeriodCalc.getNextDate(lb_dwmy[1], lb_day[1], lb_week[1], lb_month[1],
          lb_next_type[1],  cal).getTime().getTime());
      PosDateFormatter.truncateTime(d);
      return d;
    }
    return null;
  }

  /**
   * The insight item goes first, then active GENREP reports sorted by description. A report
   * without a blob gets action "8@" plus its id, one with a blob "9@" plus its id.
   */
  private void getReports()
  {
    loadAp21InsightMenuItem();
    
    try (SqlQuery sql = new SqlQuery(conn,
        "SELECT G.DESCRIP, G.GENREPIDX, G.BLOBIDX FROM GENREP G WHERE G.\"ACTIVE\" = 1 ORDER BY G.DESCRIP"))
    {
      while (sql.next())
      {
        PosMenuItem menuRunReport = new PosMenuItem(sql.getString(1));
        if(sql.getLong(3) == 0)
          menuRunReport.setActionCommand("8@" + sql.getString(2));
        else
          menuRunReport.setActionCommand("9@" + sql.getString(2));

        menuReports.add(menuRunReport);
      }
    }
    catch(SQLException ex)
    {
      PosUtils.logError(ex);
    }
  }

  /**
   * Creates a go to ap21 insight link in the reports menu if the Org is configured for insight
   * and this store has no inactive TRS entry.
   */
  private void loadAp21InsightMenuItem()
  {
    String param = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.AP21_INSIGHT);

    // if the Org is not configured for insight then do not add the link to the menu
    if (param == null || param.split("@", 2)[0].isEmpty())
      return;

    // if this Store has an inactive TRS entry in WHSE_API then do not add the link to the menu
    try (SqlQuery sql = new SqlQuery(conn,
        "SELECT 1 FROM WHSE_API WHERE WIDX = ? AND API_TYPE = 'TRS' AND \"ACTIVE\" = 0", getStoreIdx()))
    {
      if (sql.next())
        return;
    }
    catch(SQLException ex)
    {
      PosUtils.logError(ex);
    }
    PosMenuItem menuInsight = new PosMenuItem(res.getString("Ap21_Insight"));
    menuInsight.setActionCommand(String.valueOf(29) + "@" + param);
    menuReports.add(menuInsight);
  }

  /**
   * Load layby data from '@' separated text, in order:
   * minimum value of sale for layby,
   * minimum deposit (optionally followed by ",flag" to collect it on the whole order),
   * minimum deposit type (0 for percentage),
   * cancellation fee amount, cancellation fee type (0 for percentage),
   * date calculation,
   * admin fee amount, admin fee type (0 for percentage)
   * */
  private void setLBDetails(String extend)
  {
    // The tokenizer returns "@" as tokens, so an empty field shows up as two "@" in a row, and the
    // count of more than 15 includes delimiters. For each field a non-"@" token is the value and
    // the next "@" is consumed, while extend is cut past the same field. For example
    // "500@20,1@0@10@0@..." gives minimum sale 500, deposit 20, a deposit type of 0 and a cancel
    // fee of 10 with type 0.
    StringTokenizer toks = new StringTokenizer(extend, "@", true);
    String token;
    if(toks.countTokens() > 15)
    {
      if(!(token = toks.nextToken()).equals("@"))
      {
        lbMinSale = PosUtils.doubleValInternal(token);
        toks.nextToken();
        extend = extend.substring(extend.indexOf("@"));
      }
      extend = extend.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        if(token.indexOf(",") > -1)
        {
          lbMinDepos = PosUtils.doubleValInternal(token.substring(0, token.indexOf(",")));
          lbMinDeposAll = PosUtils.booleanVal(token.substring(token.indexOf(",") + 1));
        }
        else
          lbMinDepos = PosUtils.doubleValInternal(token);
        toks.nextToken();
        extend = extend.substring(extend.indexOf("@"));
      }
      extend = extend.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lbMinDeposPer = !PosUtils.booleanVal(token);
        toks.nextToken();
        extend = extend.substring(extend.indexOf("@"));
      }
      extend = extend.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lbCancFee = PosUtils.doubleValInternal(token);
        toks.nextToken();
        extend = extend.substring(extend.indexOf("@"));
      }
      extend = extend.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lbCancFeePer = !PosUtils.booleanVal(token);
        toks.nextToken();
        extend = extend.substring(extend.indexOf("@"));
      }
      // then make remainder of string not include @ and pass onto setDate
      extend = setDateCalc(LBdateCalc = extend.substring(1));

      toks = new StringTokenizer(extend, "@", true);
      if(toks.hasMoreTokens())
      {
        if(!(token = toks.nextToken()).equals("@"))
        {
          lbAdminFee = PosUtils.doubleValInternal(token);
          toks.nextToken();
          extend = extend.substring(extend.indexOf("@"));
          LBdateCalc = LBdateCalc.substring(0, LBdateCalc.length() - 1); // get rid of @
        }
        extend = extend.substring(1);
        LBdateCalc = LBdateCalc.substring(0, LBdateCalc.length() - 1); // get rid of @
        if(!(token = toks.nextToken()).equals("@"))
        {
          lbAdminFeePer = !PosUtils.booleanVal(token);
          LBdateCalc = LBdateCalc.substring(0, LBdateCalc.lastIndexOf("@")); // get rid of @
        }
      }
    }
  }

  /**
   * Load special order data
   * 0 Minimum Deposit Amount
   * 1 Minimum deposit type (0 for percentage)
   * 2 Cancellation Fee Amount
   * 3 Cancellation Fee Type (0 for percentage)
   * 4 Administration Fee Amount
   * 5 Administration Fee Type (0 for percentage)
   * */
  private void setSpecOrdDetails(String extend)
  {
    // Needs exactly six fields, otherwise every special order value keeps its default. For example
    // "10@0@5@1@0@1" gives a 10 percent deposit, a flat cancel fee of 5 and a flat admin fee of 0.
    Vector<String> vect = new Vector<>(6);
    if(Utils.stringTTokenize(extend, "@", vect) == 6)
    {
      specOrdMinDepos = PosUtils.doubleValInternal(vect.get(0));
      specOrdMinDeposPer = vect.get(1).equals("0");
      specOrdCancFee = PosUtils.doubleValInternal(vect.get(2));
      specOrdCancFeePer = vect.get(3).equals("0");
      specOrdAdminFee = PosUtils.doubleValInternal(vect.get(4));
      specOrdAdminFeePer = vect.get(5).equals("0");
    }
  }

  /**
   * Reads the period, day, week, month and next-type for rule 0 and then for rule 1. An empty
   * field gives null for the period and -1 for the others. The final next-type read has its own
   * catch, so a string that stops after rule 1's month still parses. Returns the text left after
   * the date fields, or the partly consumed string when parsing throws.
   */
  private String setDateCalc(String dateCalc)
  {
    try
    {
      StringTokenizer toks;
      String token;
      toks = new StringTokenizer(dateCalc, "@", true);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_dwmy[0] = token;
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_dwmy[0] = null;
      dateCalc = dateCalc.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_day[0] = PosUtils.intVal(token);
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_day[0] = -1;

      dateCalc = dateCalc.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_week[0] = PosUtils.intVal(token);
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_week[0] = -1;
      dateCalc = dateCalc.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_month[0] = PosUtils.intVal(token);
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_month[0] = -1;
      dateCalc = dateCalc.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_next_type[0] = PosUtils.intVal(token);
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_next_type[0] = -1;
      dateCalc = dateCalc.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_dwmy[1] = token;
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_dwmy[1] = null;
      dateCalc = dateCalc.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_day[1] = PosUtils.intVal(token);
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_day[1] = -1;
      dateCalc = dateCalc.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_week[1] = PosUtils.intVal(token);
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_week[1] = -1;
      dateCalc = dateCalc.substring(1);

      if(!(token = toks.nextToken()).equals("@"))
      {
        lb_month[1] = PosUtils.intVal(token);
        toks.nextToken();
        dateCalc = dateCalc.substring(dateCalc.indexOf("@"));
      }
      else
        lb_month[1] = -1; // default
      // need to take care of a layby with only original settings
      try
      {
        dateCalc = dateCalc.substring(1);
        if(!(token = toks.nextToken()).equals("@"))
        {
          lb_next_type[1] = PosUtils.intVal(token);
          dateCalc = dateCalc.substring(1);
        }
        else
        {
          lb_next_type[1] = -1;
        }
      }
      catch(Exception e)
      {
        // no more tokens
        lb_next_type[1] = -1;

      }
      // now take off one more
      if(dateCalc.length() > 0)
        dateCalc = dateCalc.substring(1);
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }
    return dateCalc;
  }

  protected String getLBDateCalc()
  {
    return LBdateCalc;
  }

  public boolean isLaybyFeeSku(long skuidx)
  {
    // With both fee SKUs unset (0), a skuidx of 0 also counts as a fee SKU.
    return skuidx == lbAdminFeeSku || skuidx == lbCancFeeSku;
  }

  /**
   * Each cleanup step is guarded on its own, so a failing provider or device still lets all three
   * connections close. Close errors are ignored and the fields are not cleared.
   */
  public void dispose()
  {
    try
    {
      disposeFingerprintProvider();
    }
    catch(Exception e)
    {
      Utils.logError(e);
    }
    try
    {
      disposeDisplayDevice();
    }
    catch(Exception e)
    {
      Utils.logError(e);
    }
    if (conn != null)
    {
      try
      {
        conn.close();
      }
      catch(Exception ex)
      {
        // don't issue warning
      }
    }
    closeSequenceConnection();
    if (docketConnection != null)
    {
      try
      {
        docketConnection.close();
      }
      catch(Exception ex)
      {
        // don't issue warning
      }
    }
  }

  private void closeSequenceConnection()
  {
    if (sequenceConnection != null)
    {
      try
      {
        sequenceConnection.close();
      }
      catch(Exception ex)
      {
        // don't issue warning
      }
    }
  }

  /**
   * Inserts a row into the Y-prefixed table, taking its key from the "XY"-prefixed generator. For
   * example ("SKU", "SKUIDX", "42") runs INSERT into YSKU(YSKUIDX, SKUIDX) values(<next XYSKU>,
   * 42). Errors are only logged.
   */
  public void yTabInsert(String sTableName, String  sColumnName, String sIdx)
  {
    try (Statement stmt = getStmt())
    {
      stmt.executeUpdate("INSERT into Y" + sTableName + "(Y" + sColumnName + ", " + sColumnName + ") values(" + nextVal("XY" + sTableName) + ", " + sIdx + ")");
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }
  }

  /**
   * Records the value for currVal only when a row came back; on failure it returns 0 without
   * recording anything.
   */
  public long nextVal(String sGenerator)
  {
    long nNextVal = 0;

    try (SqlQuery sql = new SqlQuery(conn, "SELECT " + PosUtils.nextValSyntax(sGenerator) + " FROM DUAL"))
    {
      if(sql.next())
      {
        nNextVal = sql.getLong(1);
        hGenerators.put(sGenerator, new Long(nNextVal));
      }
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }

    return nNextVal;
  }

  /**
   * The lookup uses the caller's spelling, and upper-casing only affects the message. A generator
   * not yet drawn by nextVal shows an error and ends the process.
   */
  public long currVal(String sGenerator)
  {
    Long nCurrVal = hGenerators.get(sGenerator);
    sGenerator = sGenerator.toUpperCase();
    if(nCurrVal == null)
    {
      PosUtils.logError("FATAL ERROR: Failed to get currVal for generator: " + sGenerator);
      JOptionPane.showMessageDialog(null, res.getString("generator_error") +
        "\nGenerator: " + sGenerator, res.getString("Warning"), JOptionPane.ERROR_MESSAGE);
      System.exit(0);
      return 0;
    }
    return nCurrVal;
  }

  public void runHelp()
  {
    try
    {
      // Starts the external helper with the web help page under the head office URL; failures to
      // start are only logged.
      Runtime.getRuntime().exec("ShellExecNormal.exe " + HOfficeURL + "WebHelp/Retail_POS.htm");
    }
    catch(Exception e2)
    {
      PosUtils.logError(e2);
    }
  }

  public void runOnlineTraining()
  {
    try
    {
      // Starts the same helper with a fixed online training address; failures to start are only
      // logged.
      Runtime.getRuntime().exec("ShellExecNormal.exe http://help.pos-vendor.example");
    }
    catch(Exception e2)
    {
      PosUtils.logError(e2);
    }
  }

  private void getRetStoreSetup()
  {
    // No setup row ends the process. A failed query is only logged and leaves the type lists at
    // their defaults, and the later check treats only null or a single space as unset.
    boolean exit = false;
    try (SqlQuery sql =
      new SqlQuery(conn,
      "SELECT SALE_TYP_IDXS, REFUND_TYP_IDXS from RET_STORE_SETUP");)
    {
      if(!sql.next())
      {
        JOptionPane.showMessageDialog(null,
          MessageFormat.format(res.getString("You_have_not_set_up_payments"), "\n"),
          res.getString("No_Tender_data"), JOptionPane.ERROR_MESSAGE);
        exit = true;
      }
      else
      {
        saleTypeIdxs = sql.getString(1);
        refundTypeIdxs = sql.getString(2);
      }
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }
    if(exit)
      System.exit(0);

    if(saleTypeIdxs == null || saleTypeIdxs.equals(" "))
    {
      JOptionPane.showMessageDialog(null,
        MessageFormat.format(res.getString("You_have_not_set_up_payments"), "\n"),
        res.getString("No_Tender_data"), JOptionPane.ERROR_MESSAGE);
      System.exit(0);
    }
  }

  public long getStoreCustidx()
  {
    return storeCustidx;
  }

  public String getStoreACN()
  {
    if(storeACN == null)
      return "";

    return storeACN;
  }

  /**
   * Built once and then cached statically. It always keeps warehouses sharing this store's
   * currency; with automatic inter-company transfers it also keeps those whose REF column differs,
   * where an RG_ORD of 3 makes the column REF3. The closing ")" is added in both cases.
   */
  public String getArmsLengthWhere()
  {
    if(sArmsLengthWhere.length() == 0)
    {
      sArmsLengthWhere = " AND ((W.CURRIDX = " +
        "(SELECT CURRIDX FROM WHSE WHERE WIDX = " + getStoreIdx() + ")) ";
      if(SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.AUTO_INTER_COMPANY_TRANS))
      {
        try (SqlQuery sql =
          new SqlQuery(conn,
          "SELECT 'REF' || RG_ORD FROM REFTBL WHERE TBLIDX = 18 AND RGIDX = 22"); )
        {
          if(sql.next())
          {
            sArmsLengthWhere += " OR (W." + sql.getString(1) + "  <> " +
              "(SELECT " + sql.getString(1) + " FROM WHSE WHERE WIDX " +
              "= " + getStoreIdx() + ")) ";
          }
        }
        catch(Exception ex)
        {
          PosUtils.logError(ex);
        }
      }
      sArmsLengthWhere += ")";
    }
    return sArmsLengthWhere;
  }
  
  public static String getDbHost()
  {
    return dbHost;
  }
  
  public static String getDbFile()
  {
    return dbFile;
  }
  
  public static String getDbUser()
  {
    return dbUser;
  }
  
  public static String getDbPassword()
  {
    return dbPassword;
  }

  public long getNextTillSequence()
  {
    // Only reads SEQ plus 1 without changing it: 1 when this till has no row yet, -1 on error.
    // incrementTillSequence stores the value.
    try (SqlQuery sql =
      new SqlQuery(conn, "SELECT COALESCE(SEQ,0) + 1 FROM TILL_SEQUENCE WHERE TILL_NAME = " +  PosUtils.StringToSqlString(tillnum)); )
    {
      // no row yet for this till, so start at 1
      if(sql.next())
        return sql.getLong(1);
      return 1;
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }
    return -1;
  }

  public boolean incrementTillSequence()
  {
    try (Statement stmt = getStmt())
    {
      // When no row was updated, the first row is inserted with 1, which matches the 1 that
      // getNextTillSequence reported before it.
      if(stmt.executeUpdate("UPDATE TILL_SEQUENCE SET SEQ = COALESCE(SEQ,0) + 1 WHERE " +
        "TILL_NAME = " +  PosUtils.StringToSqlString(tillnum)) == 0)
        // first time
        stmt.executeUpdate("INSERT INTO TILL_SEQUENCE(SEQ, TILL_NAME) " +
          "VALUES (1, " +  PosUtils.StringToSqlString(tillnum) + ")" );
      return true;
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }
    return false;
  }

  public void disposeFingerprintProvider()
  {
    // Does nothing unless fingerprint login is on and a provider exists; the field is cleared so a
    // second call does nothing.
    if(bUsingFingerprintLogin && FingerprintProvider != null)
    {
      FingerprintProvider.dispose();
      FingerprintProvider = null;
    }
  }

  public String getLogpath()
  {
    return logpath;
  }

  public String getLabelPrintingPath()
  {
    return labelPrintingPath;
  }

  public Boolean getEscapeLabelPrintStrings()
  {
    return escapeLabelPrintStrings;
  }
  
  public StatusListener getStatusListener()
  {
    return statusListener;
  }
  
  public OrderCountListener getOrderCountListener()
  {
    return orderCountListener;
  }
  
  public Connection getDocketConnection()
  {
    return docketConnection;
  }

  /**
   * Null or empty input gives the default plus "/"; any other path gets a trailing "/" when it
   * lacks one, so "C:/pos/img" becomes "C:/pos/img/".
   */
  private String formatDirectoryName(String directory, String defaultName)
  {
    if(directory == null || directory.length() == 0)
      directory = defaultName + "/";
    else if(!directory.substring(directory.length()-1).equals("/"))
      directory += "/";
    return directory;
  }

  /**
   * Same as formatDirectoryName, except that names starting with "\\" are returned unchanged, so a
   * UNC printer share gets no slash.
   */
  private String formatDirectoryOrPrinterName(String directory, String defaultName)
  {
    if(directory == null || directory.length() == 0)
      directory = defaultName + "/";
    else if (!directory.startsWith("\\\\"))
    {
      if(!directory.substring(directory.length()-1).equals("/"))
        directory += "/";
    }
    return directory;
  }
  
  public EmailValidator getEmailValidator()
  {
    // Built on first use and reused afterwards.
    if(emailValidator == null)
      emailValidator = new EmailValidator(SystemSettings.getInstance().getText(SystemSettings.SystemSetting.EMAIL_VALIDATION_FORMULA));
    return emailValidator;
  }
  
  public long getCreditCardFeeSku()
  {
    return creditCardFeeSku;
  }

  public boolean getPromptForPriceOverrideReason()
  {
    return promptForPriceOverrideReason;
  }
  
  public void initDisplayDevice()
  {
    // The device exists only when the setup row enabled it; disposeDisplayDevice clears its screen
    // and drops it.
    if(useDisplayDevice)
    {
      displayDevice =  new PosSaleDisplayDevice(this);
      displayDevice.displayWelcomeMessage();
    }
  }
  
  public void disposeDisplayDevice()
  {
    if(useDisplayDevice && displayDevice != null)
    {
      displayDevice.clearDisplayScreen();
      displayDevice = null;
    }    
  }
  
  public String getDeliveryLabelDirectory()
  {
    // Relative to the working directory; the folder is created before the name is returned.
    PosUtils.createDirectory("Delivery Labels");
    return "Delivery Labels";
  }
  
  public String getDeliveryLabelLogDirectory()
  {
    String path = "Delivery Labels" + File.separator + "Logs";
    PosUtils.createDirectory(path);
    return path;
  }
  
  /**
   * Compares this store's reference in group rgidx with each listed id and skips empty entries, so
   * an empty setting (split gives [""]) yields false. A non-numeric entry is logged and also
   * yields false.
   */
  private boolean isStoreRefenceInList(long rgidx, String[] rcidxs)
  {
    if(rgidx > 0 && rcidxs.length > 0)
    {
      try (Statement stmt = getStmt())
      {
        Long storeRcidx = Utils.getWhseReference(stmt, getStoreIdx(), rgidx);
        if (storeRcidx != null)
        {
          for(String rcidx : rcidxs)
          {
            if (!rcidx.isEmpty() && (Long.parseLong(rcidx) == storeRcidx))
            return true;
          }
        }
      }
      catch(SQLException ex)
      {
        PosUtils.logError(ex);
      }
      catch(NumberFormatException ex)
      {
        PosUtils.logError(ex);
      }
    }
    
    return false;
  }
  
  public boolean isForceScanInStockReceipt()
  {
    // A local till setting takes priority; otherwise the system setting supplies the group as its
    // number and the allowed ids as comma text.
    if(Settings.hasSettingForReceiptForceScan())
      return Settings.isForceScanInStockReceipt();
    
    Long rgidx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.STOCK_RECEIPT_FORCE_SCAN);
    String rcidxs = SystemSettings.getInstance().getText(
        SystemSettings.SystemSetting.STOCK_RECEIPT_FORCE_SCAN);
    
    return isStoreRefenceInList(rgidx, rcidxs.split(","));
  }
  
  public boolean isForceScanInTransferOut()
  {
    if(Settings.hasSettingForTransferOutForceScan())
      return Settings.isForceScanInTransferOut();
    
    Long blobidx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.TRANSFER_OUT_FORCE_SCAN);
    
    // The blob text is "group@id,id"; text without an "@" part gives false. For example "12@5,7"
    // is true when this store's reference in group 12 is 5 or 7.
    if(blobidx == null || blobidx == 0)
      return false;
    
    String parstr = Utils.getBLOBText(SP.sParams.conn, blobidx);
    
    if(parstr == null || parstr.isEmpty())
      return false;
    
    String[] parser = parstr.split("@");
    Long rgidx = Long.parseLong(parser[0]);
    
    String[] rcidxs = parser.length == 1 ? null : parser[1].split(",");
    
    if(rcidxs == null)
      return false;
    
    try (Statement stmt = getStmt())
    {
      Long storeRcidx = Utils.getWhseReference(stmt, getStoreIdx(), rgidx);
      for(int i=0; i<rcidxs.length; i++)
      {
        Long rcidx = Long.parseLong(rcidxs[i]);
        if(rcidx.equals(storeRcidx))
          return true;
      }
    }
    catch(SQLException ex)
    {
      PosUtils.logError(ex);
    }
    catch(NumberFormatException ex)
    {
      PosUtils.logError(ex);
    }    
    return false;
  }

  public boolean isStockReceiptByCarton()
  {
    if(Settings.hasSettingForReceiptByCarton())
      return Settings.isStockReceiptByCarton();
    
    Long rgidx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.STOCK_RECEIPT_BY_CARTON);
    String rcidxs = SystemSettings.getInstance().getText(
        SystemSettings.SystemSetting.STOCK_RECEIPT_BY_CARTON);
    
    return isStoreRefenceInList(rgidx, rcidxs.split(","));
  }
  public boolean isAutoPrintLabelOnReceipt()
  {    
    // Any positive setting number switches auto printing on.
    Long parLinkidx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.AUTO_PRINT_DISPLAY_LABELS_ON_RECEIPT);
    
    return parLinkidx > 0;
  }

  public int getAutoPrintLabelQty()
  {
    Long blolbIdx = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.AUTO_PRINT_DISPLAY_LABELS_ON_RECEIPT);
    
    // The blob is the group followed by pairs of reference id and quantity, all "@" separated;
    // "4@10@2@11@5" gives 5 when the store's reference in group 4 is 11. No match or a bad number
    // gives 0.
    String parstr = Utils.getBLOBText(SP.sParams.conn, blolbIdx);
    if(parstr == null || parstr.isEmpty())
      return 0;
    
    String[] parser = parstr.split("@");
    Long rgidx = parser[0].equals("") ? null : Long.valueOf(Long.parseLong(parser[0]));
    try (Statement stmt = getStmt())
    {
      Long storeRcidx = Utils.getWhseReference(stmt, getStoreIdx(), rgidx);
      for(int i=1; i<parser.length; i+=2)
      {
        Long rcidx = parser[i].equals("") ? null : Long.valueOf(Long.parseLong(parser[i]));
        if(rcidx != null && rcidx.equals(storeRcidx))
        {
          int qty = Integer.parseInt(parser[i+1]);
          return qty;
        }
      }
    }
    catch(SQLException ex)
    {
      PosUtils.logError(ex);
    }
    catch(NumberFormatException ex)
    {
      PosUtils.logError(ex);
    }
    
    return 0;
  }

  public ZipPay getZipPay(boolean silent)
  {
    // Created once from the zip_api online query while connected, then cached; silent only hides
    // the "not available" message.
    if (zipPay == null && checkIConn())
    {
      Element element = OnlineQueryProvider.getOnlineQuery("zip_api", "").getXML();
      if (element != null && "zip_api".equals(element.getName()))
      {
        zipPay = new ZipPay(this,
            element.getAttributeValue("api_url"),
            element.getAttributeValue("api_key"),
            element.getAttributeValue("location_id"));
      }
      else if (!silent)
        JOptionPane.showMessageDialog(null, "Zip payment is not available for this store", "Error", JOptionPane.ERROR_MESSAGE);
    }
    return zipPay;
  }

  public ZipPay getZipPay()
  {
    return getZipPay(false);
  }

  public Openpay getOpenpay(boolean silent)
  {
    if (openpay == null && checkIConn())
    {
      // Needs getPaymentGatewayConfigs to have run. The "could not retrieve" message appears even
      // when silent, and the credential failure message is shown regardless of silent.
      PaymentGatewayConfig config = getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.OPENPAY);

      if (!allPaymentGatewaysPopulated)
      {
        StringBuilder error = new StringBuilder();
        error.append("Could not retrieve Openpay credentials from Head Office.");
        error.append("\r\n");
        error.append("Please check your internet connection and try again.");
        JOptionPane.showMessageDialog(null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else if (config == null || config.getPaymentGatewayXml() == null)
      {
        if (!silent)
        {
          StringBuilder error = new StringBuilder();
          error.append("Openpay is not available for this store.");
          error.append("\r\n");
          error.append("Please contact Head Office.");
          JOptionPane.showMessageDialog(null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
      else if (bass.eftpos.StringUtils.isNullOrEmpty(config.getPassword())
              || bass.eftpos.StringUtils.isNullOrEmpty(config.getApiUrl()))
      {
        JOptionPane.showMessageDialog(null, res.getString("openpay_auth_failed"), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        openpay = new Openpay(this, config);
      }
    }
    return openpay;
  }

  public Openpay getOpenpay()
  {
    return getOpenpay(false);
  }

  /**
   * Caches and returns the config itself; it needs a password, an API URL and a merchant id before
   * it is accepted.
   */
  public PaymentGatewayConfig getAfterpay(boolean silent)
  {
    if (afterpay == null && checkIConn())
    {
      PaymentGatewayConfig config = getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.AFTER_PAY);

      if (!allPaymentGatewaysPopulated)
      {
        StringBuilder error = new StringBuilder();
        error.append("Could not retrieve Afterpay credentials from Head Office.");
        error.append("\r\n");
        error.append("Please check your internet connection and try again.");
        JOptionPane.showMessageDialog(null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else if (config == null || config.getPaymentGatewayXml() == null)
      {
        if (!silent)
        {
          StringBuilder error = new StringBuilder();
          error.append("Afterpay is not available for this store.");
          error.append("\r\n");
          error.append("Please contact Head Office.");
          JOptionPane.showMessageDialog(null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
      else if (bass.eftpos.StringUtils.isNullOrEmpty(config.getPassword())
            || bass.eftpos.StringUtils.isNullOrEmpty(config.getApiUrl())
            || bass.eftpos.StringUtils.isNullOrEmpty(config.getMerchantID()))
      {
        JOptionPane.showMessageDialog(null, res.getString("afterpay_auth_failed"), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        afterpay = config;
      }
    }
    return afterpay;
  }

  public PaymentGatewayConfig AfterpayConfig()
  {
    return getAfterpay(false);
  }

  /**
   * Always shows its messages. It needs merchant id, private key and public key before a Braintree
   * object is built.
   */
  public Braintree getBraintree()
  {
    if (braintree == null && checkIConn())
    {
      PaymentGatewayConfig config = getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.BRAINTREE);

      if (!allPaymentGatewaysPopulated)
      {
        StringBuilder error = new StringBuilder();
        error.append("Could not retrieve Braintree credentials from Head Office.");
        error.append("\r\n");
        error.append("Please check your internet connection and try again.");
        JOptionPane.showMessageDialog(null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else if (config == null || config.getPaymentGatewayXml() == null)
      {
        StringBuilder error = new StringBuilder();
        error.append("Braintree is not available for this store.");
        error.append("\r\n");
        error.append("Please contact Head Office.");
        JOptionPane.showMessageDialog(null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else if (bass.eftpos.StringUtils.isNullOrEmpty(config.getMerchantID()) || bass.eftpos.StringUtils.isNullOrEmpty(config.getPrivateKey())
              || bass.eftpos.StringUtils.isNullOrEmpty(config.getPublicKey()))
      {
        JOptionPane.showMessageDialog(null, res.getString("braintree_auth_failed"), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        braintree = new Braintree(config);
      }
    }
    return braintree;
  }

  /**
   * Always shows its messages. It needs merchant id and password before a PayPal object is built.
   */
  public Paypal getPaypal()
  {
    if (paypal == null && checkIConn())
    {
      PaymentGatewayConfig config = getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType.PAYPAL_REST);

      if (!allPaymentGatewaysPopulated)
      {
        StringBuilder error = new StringBuilder();
        error.append("Could not retrieve PayPal credentials from Head Office.");
        error.append("\r\n");
        error.append("Please check your internet connection and try again.");
        JOptionPane.showMessageDialog(null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else if (config == null || config.getPaymentGatewayXml() == null)
      {
        StringBuilder error = new StringBuilder();
        error.append("PayPal is not available for this store.");
        error.append("\r\n");
        error.append("Please contact Head Office.");
        JOptionPane.showMessageDialog(null, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else if (bass.eftpos.StringUtils.isNullOrEmpty(config.getMerchantID()) || bass.eftpos.StringUtils.isNullOrEmpty(config.getPassword()))
      {
        JOptionPane.showMessageDialog(null, res.getString("paypal_auth_failed"), "Error", JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        paypal = new Paypal(config);
      }
    }
    return paypal;
  }

  /**
   * Rebuilds the map only when the server replied. Unknown gateway types are skipped, and only the
   * first entry of each type is kept. A later failed refresh keeps the previous map and the
   * populated flag.
   */
  public void getPaymentGatewayConfigs()
  {
    if (checkIConn())
    {
      Element payGatewayXml = SP.sParams.OnlineQueryProvider.getOnlineQuery("all_payment_gateways",
              String.valueOf(SP.sParams.getStoreIdx()), false).getXML();
      if (payGatewayXml != null)
      {
        allPaymentGatewayConfigs.clear();
        for (Object gatewayConfig : payGatewayXml.getChildren())
        {
          if (((Element) gatewayConfig).getName().equals("payment_gateway"))
          {
            PaymentGatewayConfig.PaymentGatewayType key = PaymentGatewayConfig.PaymentGatewayType.fromDatabaseTypeValue(
                XMLUtils.getLongValue((Element) gatewayConfig, "gateway_type"));
            if (key != null && !allPaymentGatewayConfigs.containsKey(key))
            {
              allPaymentGatewayConfigs.put(key, new PaymentGatewayConfig((Element) gatewayConfig));
            }
          }
        }
        allPaymentGatewaysPopulated = true;
      }
    }
  }

  public PaymentGatewayConfig getPaymentGatewayConfig(PaymentGatewayConfig.PaymentGatewayType type)
  {
    return allPaymentGatewayConfigs.get(type);
  }

  public boolean areAllPaymentGatewaysPopulated()
  {
    return allPaymentGatewaysPopulated;
  }

  public String getSlypStoreId()
  {
    // Returns "" when this store has no WHSE row and null when the query fails.
    try (SqlQuery sql = new SqlQuery(conn, "SELECT SLYP_STORE_ID FROM WHSE WHERE WIDX = " +  getStoreIdx()); )
    {
      if(sql.next())
        return sql.getString(1);
      return "";
    }
    catch(Exception ex)
    {
      PosUtils.logError(ex);
    }
    return null;
  }

  public boolean isEftposProviderAdyen()
  {
    // False when no EFTPOS driver was loaded.
    return eftpos != null && eftpos.getProviderName().equalsIgnoreCase("Adyen");
  }

  public void setPromoCachePurgeFlag(boolean purge)
  {
    bPurgePromoCache = purge;
  }
  
  public boolean getPromoCachePurgeFlag()
  {
    return bPurgePromoCache;
  }
}
