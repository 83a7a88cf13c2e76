package jpos;

import java.sql.SQLException;

/** The system parameters (SYSPARAM rows) that head office sends to the store. */
public class SystemSettings
{
  /** Each setting with its SYSPARAM.PARIDX */
  public enum SystemSetting
  {
    AP21_INSIGHT(801),
    AUTO_INTER_COMPANY_TRANS(802),
    AUTO_PRINT_DISPLAY_LABELS_ON_RECEIPT(803),
    BUDGETS(804),
    CAPILLARY_LOYALTY_SETUP(805),
    CONSOLIDATE_STOCK_TAKE_LINES(806),
    CREATE_FLOOR_TO_DOOR_ORDERS(807),
    CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP(808),
    DEFAULT_SKUS(809),
    EMAIL_VALIDATION_FORMULA(810),
    ENFORCE_FORMATTING_IN_PERSON_MAINT(811),
    ENFORCE_START_OF_DAY_TILL_BALANCE(812),
    EXTENDED_SIGNATURE_PANEL_ON_RETURN_DOCKETS(813),
    LABEL_PRINTING(814),
    LB_SO_POSTING_METHOD(815),
    MADE_TO_MEASURE(816),
    MAIL_ORDER_SETUP(817),
    MAX_SALES_REPS_IN_LIST(818),
    OMNEO_LOYALTY_SETUP(819),
    ORDER_REASSIGNMENT_REASON_REQUIRED(820),
    PERSON_SEARCH(821),
    PICKLIST_REFERENCE(822),
    PRINT_DOCKET_ON_OPEN_TILL(823),
    PROMPT_FOR_BANK_BAG_NUMBER(824),
    PROMPT_FOR_CUST_ENTRY_SCREEN(825),
    PROMPT_FOR_DIGITAL_RECEIPT(826),
    PROMPT_FOR_PRICE_OVERRIDE_REASON(827),
    RECEIPT_PER_CARTON(828),
    RECEIVING_PO_BY_ASN(829),
    REFERENCES_TO_PROMPT_FOR(830),
    RETAIL_PLANNING_PERIODS(831),
    SALES_PERSON_WORKGROUP(832),
    SHIP_FROM_STORE(833),
    SHOW_PERSON_MAINT_ON_LOYALTY_SCAN(834),
    SHOW_SALES_REP_ON_DOCKET(835),
    SHOW_SOH_IN_CUST_ORDERS(836),
    SHOW_SOH_IN_STOCK_RECEIPTS(837),
    /**
     * The enum is in name order, not PARIDX order: SIGN_IN is 844. A paridx cannot be inferred
     * from position.
     */
    SIGN_IN(844),
    STOCK_ENQUIRY_SETUP(838),
    STOCK_RECEIPT_BY_CARTON(839),
    STOCK_RECEIPT_FORCE_SCAN(840),
    TRAINING_USERS(841),
    TRANSFER_OUT_FORCE_SCAN(842),
    USE_EXTENDED_TAX(843);

    public final int paridx;

    SystemSetting(int paridx)
    {
      this.paridx = paridx;
    }
  }

  private static final SystemSettings instance = new SystemSettings();

  public static SystemSettings getInstance()
  {
    return instance;
  }

  /** The setting's link (SYSPARAM.PARLNKIDX) and text (PARSTR), "0" and "" when it is not set. */
  private java.sql.Connection conn;

  // the settings are read while StoreParams is still being made, so they have a connection of their own
  private synchronized java.sql.Connection getConnection() throws Exception
  {
    // Reopens the connection when it was never opened or has been closed. The method is
    // synchronized so two threads do not both open one.
    if (conn == null || conn.isClosed())
      conn = StoreParams.createNewConnection();
    return conn;
  }

  /**
   * Queries SYSPARAM on every call with no caching, so a changed row is seen on the next read. A
   * missing row or any error gives {"0", ""}, and errors are logged.
   */
  private String[] read(SystemSetting setting)
  {
    // COALESCE makes a row with null columns read the same as a missing row.
    try (SqlQuery sql = new SqlQuery(getConnection(),
        "SELECT COALESCE(PARLNKIDX, 0), COALESCE(PARSTR, '') FROM SYSPARAM WHERE PARIDX = ?", setting.paridx))
    {
      if (sql.next())
        return new String[] {sql.getString(1), sql.getString(2)};
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return new String[] {"0", ""};
  }

  public long getNumber(SystemSetting setting)
  {
    return PosUtils.longVal(read(setting)[0]);
  }

  public String getText(SystemSetting setting)
  {
    return read(setting)[1];
  }

  /** True when the setting has a link or its text says yes. */
  public boolean getBoolean(SystemSetting setting)
  {
    String[] value = read(setting);
    // Either part is enough: a link of 5 with text "N" is true.
    return PosUtils.longVal(value[0]) != 0 || PosUtils.booleanVal(value[1]);
  }
}
