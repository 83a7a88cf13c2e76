package jpos;

import ReceiptPrinter.Receipt;
import com.google.gson.Gson;
import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.SwingUtilities;
import jpos.Promotions.PromotionUtils;
import jpos.basscom.utils.Utils;
import jpos.coupons.Coupon;
import jpos.coupons.CouponManager;
import jpos.crypt.PersonCrypt;
import jpos.custorder.CurrentOrder;
import jpos.custorder.CustomerOrderSale;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DeliveryInfoDlg;
import jpos.custorder.DeliveryMethods;
import jpos.custorder.DespatchInfo;
import jpos.custorder.DlgBookingSummary;
import jpos.custorder.DlgReassignOrderReasons;
import jpos.custorder.DlgRejectOrderConfirmation;
import jpos.custorder.ServiceLevelAgreement;
import jpos.custorder.UnattendedDeliveryOptions;
import jpos.logging.RollingLog;
import jpos.omneo.OmneoLoyaltySetup;
import jpos.pay.PayUtils;
import jpos.pay.afterpay.AfterpayGateway;
import jpos.pay.eftpos.EftposUtils;
import jpos.pay.zip.ZipPay;
import jpos.person.Country;
import jpos.person.EmailStatus;
import jpos.person.PersonDlgProxy;
import jpos.person.PersonUtils;
import jpos.pointspartner.PointsPartnerManager;
import jpos.rewards.GiftSku;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsApiFactory;
import jpos.rewards.RewardsUtils;
import jpos.searchfields.TransactionSearchField;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupDeliveryInfo;
import jpos.taxlookup.TaxLookupFactory;
import jpos.taxlookup.TaxLookupPerson;
import jpos.ui.Colours;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherUtils;
import jpos.voucher.vii.ViiGateway;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/*
 * Sales frame: control enabling, returns availability, hold and recall,
 * floor-to-door and customer order searches, and loading transactions
 * into the frame.
 */
public class FrSales extends PosFrame {

    /**
     * Final due date of a layby. completeTrans writes it to LAYBY_DUE (or SQL null when unset),
     * and setPaymentDate caps nextPayDate at it. voidTrans sets it back to null.
     */
    public java.sql.Date dueDate = null;

  /**
   * Set by setPaymentDate and written as PAYMENT_DUE of the new LAYBY_PAYDUEDATES row in
   * processFinishTransaction; a null value is written as SQL null.
   */
  public Date nextPayDate = null;  // cache calculated dates.

  /**
   * Layby date calculation setting. It starts from the store parameters, is replaced by a loaded
   * layby's notes2 text, and is saved in NOTES2 for layby types.
   */
  protected String dateCalc;

  /**
   * -1 means unset. completeTrans then writes this store for types 556 and 714 and SQL null for
   * every other type.
   */
  protected long from_widx = -1;  // customer idx if doing order tied to customer.

    /**
     * XML of the transaction loaded by populate, or null for a new transaction; several getters
     * and processLogin test it for null before reading attributes.
     */
    public org.jdom.Element transRoot;

  /**
   * Replaced with a fresh instance by voidTrans and whenever populate loads a 239 sale with a
   * docket or a 714 customer order.
   */
  public DespatchInfo despatchInfo = new DespatchInfo();  // stuff related to printing the consignment note

  /**
   * Delivery choice for a new customer order, set by askDelivery. DELIVERY and SPLIT give the
   * saved order a store-prefixed order number and the origin WEB, and make finishTransaction save
   * the delivery details.
   */
  public DeliveryInfo deliveryInfo = new DeliveryInfo();

  /**
   * Points partner and membership number written to RET_TRANH; populate restores them from the
   * points_partner_rcidx and points_partner_num attributes.
   */
  public PointsPartnerManager pointsPartners = new PointsPartnerManager();

  /**
   * Rewards account state for the attached person. It is re-created on void and each time rewards
   * are looked up for a person.
   */
  public IRewardsApiManager rewardsApiManager = RewardsApiFactory.getApiManager();

  /**
   * Cleared by voidTrans. completeTrans builds its own local array of ten values for REF1 to REF10
   * instead of reading this field.
   */
  public String[] refs = null;

    /**
     * XML of the attached person. An element without a peridx attribute means no person is
     * attached, which is the test used throughout the class.
     */
    protected org.jdom.Element person = new org.jdom.Element("person");

  /**
   * Reservations loaded into this sale. finishTransaction reverses each one, while voidTrans,
   * returnGoods and delLines drop them from the list.
   */
  Vector<SkuReservation> reservations = new Vector<SkuReservation>();

  /**
   * Note types of table 12 for the attached person; setPerson keys them to the person's peridx
   * before adding that person's notes.
   */
  Vector<NoteType> perNoteTypes = new Vector<NoteType>();

  /**
   * Note types of table 3 for the account customer; jbInit reads them only for frame type 10.
   */
  Vector<NoteType> custNoteTypes = new Vector<NoteType>();

  /**
   * Active discount types loaded by updateSec when price amending is allowed; loyalty-only
   * discounts are left out.
   */
  Vector<Discount> discTypes = new Vector<Discount>();

  // table of non-membership loyalty/spend/reward cards that might be either scanned by, or
  // associated with, the customer in the swap dlg.
  AttachedLoyaltyManager attachedLoyaltyCards = new AttachedLoyaltyManager();

  // manager for coupons used in this trans
  private CouponManager couponManager = new CouponManager();

	/**
	 * Order total worked out by populate. For a layby it sums tenders 456 and 457, for a special
	 * order tenders 642 and 643, and for a customer order it is the table's due. A zero total
	 * marks a layby or special order as completed or cancelled.
	 */
	public double totOrder = 0.0;

	/**
	 * Amount already paid, derived by populate from the tenders; the outstanding balance field
	 * shows the due minus this value.
	 */
	public double totPaidOrder = 0.0;

  /**
   * Set by populate when a loaded layby or special order has a subtransaction carrying
   * layby_cancel; the totals and outstanding balance are then forced to zero.
   */
  protected boolean lbsoCancel = false;

  /**
   * True once a loaded layby's order total is zero and it has no cancel subtransaction;
   * setReturnEnabled allows returns on a layby only while this is set.
   */
  protected boolean lbsoComplete = false;

  /**
   * Set when any subtransaction of a loaded customer order has cust_order_complete = 1. It makes
   * the order read-only and blocks reassignment.
   */
  protected boolean custOrderComplete = false;

  // used for salestype = 2, 3 to keep track of the original docket number, for printing "to" info on the dockets
  private String ownerDocketNumber;

  // used for salestype = 2 to record the web division order number.
  private String externalReference;

  /**
   * Day stamp inside generateExternalReference: a four-digit year, two-digit month and two-digit
   * day run together.
   */
  private SimpleDateFormat extRefDateFormat = new SimpleDateFormat("yyyyMMdd");

  /**
   * Set through setCompletingOrder. With accrual accounting it makes setSaleDate stamp the sale
   * date on every header of the layby or special order, and it makes processFinishTransaction
   * commit tax for the whole order.
   */
  private boolean completingOrder = false;

  /**
   * Written to SREPIDX and MEMBER_GENERATEDIDX of each saved header. processLogin defaults it to
   * the logged-in user while no transaction is loaded or the current rep is not valid.
   */
  public SalesRep salesRep;

  /**
   * Loyalty balance or spend text shown under the receipt grid; cleared together with the attached
   * loyalty cards.
   */
  private String loyaltySpendText = "";

  /**
   * Static, so every sales frame shares the five-minute throttle in checkForPersonSwaps. Holds
   * milliseconds since the epoch; 0 forces the first lookup.
   */
  private static long lastPersonSwapLookup = 0;

  /**
   * Refreshed by issueNewGV from SYSPARAM 758 for each completed 239 sale; it decides whether a
   * promotional voucher is requested.
   */
  private boolean bPrintPromoVoucher = false;

  /**
   * Receipt delivery method picked in assignReceiptDeliveryMethod. printReceipt asks for layby
   * customer copies to be printed only when this is not a non-print method.
   */
  private PayUtils.ReceiptDeliveryMethod deliveryMethod;

  /**
   * Set by returnGoods once a line is refunded. It drives the saved order reference, reward
   * reissue, and the handling of returns that belong to another store. Cleared by voidTrans.
   */
  private boolean returningSale = false;

  /**
   * Set by populate when the table reports a recalled transaction; cleared by voidTrans.
   */
  private boolean isRecallSale = false;

  /**
   * Set through setLaybyCancelling; while it is true, a 241 transaction does not commit tax on
   * completion.
   */
  private boolean cancellingLayby = false;

  /**
   * Address given to assignReceiptDeliveryMethod as the default for the receipt prompt; jbInit
   * resets it to empty.
   */
  private String filledEmail = "";

  public String getFilledEmail()
  {
    return filledEmail;
  }

  public void setFilledEmail(String filledEmail)
  {
    this.filledEmail = filledEmail;
  }

  /**
   * Return true when this is a returning sale.
   */
  public boolean isReturningSale()
  {
    return returningSale;
  }

  /**
   * Return true when rewards should be reissued to the customer on a returning sale.
   */
  public boolean shouldReturnRewards()
  {
    // Only a 239 sale that is a return can reissue rewards. It also needs AP21 retail rewards and
    // an account in a state other than NO_ACCOUNT; the program's reissue setting then gives the
    // answer.
    if (this.transType == 239 && isReturningSale())
    {
      // getAccount is checked for null before its state is read, because the manager may hold no
      // account.
      boolean hasRewardsAccount = RewardsUtils.usingAp21RetailRewards() && rewardsApiManager.getAccount() != null && rewardsApiManager.getAccount().getAccountState() != RewardsAccount.AccountState.NO_ACCOUNT;

      if (hasRewardsAccount)
      {
        return rewardsApiManager.getAccount().getRewardsProgram().getReissueRewards();
      }
    }
    return false;
  }

  public double getRewardsMinimumSpend()
  {
    // Same account test as shouldReturnRewards. Without a rewards account the minimum spend is 0.
    boolean hasRewardsAccount = RewardsUtils.usingAp21RetailRewards() && rewardsApiManager.getAccount() != null && rewardsApiManager.getAccount().getAccountState() != RewardsAccount.AccountState.NO_ACCOUNT;

    if (hasRewardsAccount)
    {
      return rewardsApiManager.getAccount().getCurrentTierMinimumSpend();
    }
    return 0;
  }

  public boolean isWebOrderUpdate()
  {
    // True for a loaded customer order (type 715) whose despatch origin is WEB, ignoring case.
    // populate uses it to lock editing while still allowing cancellation.
    return this.transType == 715 && despatchInfo != null && "WEB".equalsIgnoreCase(despatchInfo.getOrigin());
  }

  public boolean isRefundFloorToDoorOrder()
  {
    // Reads the flag that populateFloorToDoorOrder sets on the element it loads. A missing
    // attribute or any value other than "1" reads as false.
    return this.transRoot != null && this.transRoot.getAttribute("is_refund_floor_to_door") != null && this.transRoot.getAttribute("is_refund_floor_to_door").getValue().equals("1");
  }

  public boolean isCustOrderOnHold()
  {
    // Reads is_on_hold from the loaded order. An on-hold order cannot be paid, reassigned or
    // edited, and reassignDespatchLocation refuses it.
    return this.transRoot != null && this.transRoot.getAttribute("is_on_hold") != null && this.transRoot.getAttribute("is_on_hold").getValue().equals("1");
  }

  public boolean isTransSameCurrency()
  {
    // Compares the transaction's trading currency index with the store currency index. With no
    // loaded transaction, or no trading_currency attribute, it counts as the same currency, so
    // returns and tax commit stay allowed.
    if (this.transRoot != null && this.transRoot.getAttribute("trading_currency") != null)
    {
      return this.transRoot.getAttribute("trading_currency").getValue().equals(sParams.storeCurrency.getIdx());
    }
    else
    {
      return true;  // no trading currency on the transaction
    }
  }

  public void setLaybyCancelling(boolean set)
  {
    cancellingLayby = set;
  }

  /**
   * Opens a sale entry frame: frame type 1, security 11102 and the Sale_Entry title.
   */
  public FrSales(PosMenuController pmenu,
                 StoreParams psParams)
  {
    this(pmenu,
        psParams,
        1,
        11102,
        StoreParams.res.getString("Sale_Entry"));
  }

  public FrSales(PosMenuController pmenu,
                 StoreParams psParams,
                 int frtype, long security,
                 String title)
  {
    // The base class gets no parent component. Errors from jbInit are logged and not rethrown, so
    // a failure leaves a frame without its panels.
    super(pmenu,
        null,
        frtype,
        security,
        psParams,
        title);
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
  }

  public long getFromWidx()
  {
    return from_widx;
  }

  /**
   * Store that owns the order, read from transRoot's owner_widx; used when building a customer
   * order sale and when printing receipts.
   */
  public long getOwnerWidx()
  {
    return XMLUtils.getLongValue(transRoot, "owner_widx");
  }

  public boolean isOwnerCompanyDifferent()
  {
    // Any positive owner_different_company_flag means the order belongs to another company. Tax is
    // then not committed, and populate restricts customer order actions, including cancellation.
    return XMLUtils.getLongValue(transRoot, "owner_different_company_flag") > 0;

  }

  public long getReturnWidx()
  {
    // Store where the returned sale was made. processFinishTransaction and encodeDocketNumber
    // compare it with this store to treat the return as belonging to another store.
    return XMLUtils.getLongValue(transRoot, "return_widx");
  }

  @Override
  public void setFocus()
  {
    // Focus moves only while a user is logged in. Frames 1 and 12 go to the barcode field. Frame
    // 10 goes to the customer field until a customer with an idx other than -1 or 0 is set, then
    // to the barcode.
    if (isLoggedIn(false))
    {
      if (frameType == 12 || frameType == 1)
      {
        ((PaSales) paBody).tfBarcode.requestFocus();
      }
      else if (frameType == 10)
      {
        if (((PaSales) paBody).tfCust.getidx() != -1 && ((PaSales) paBody).tfCust.getidx() != 0)
        {
          ((PaSales) paBody).tfBarcode.requestFocus();
        }
        else
        {
          ((PaSales) paBody).tfCust.requestFocus();
        }
      }
    }
  }

  /**
   * Update security.  The array formSec contains booleans indicating
   * if the associated button is to be enabled.
   * For this form, the items in formSec are maped as
   * follows:

   <pre>
   0:   Amend prices
   </pre>
   */
  @Override
  protected void updateSec(boolean[] formSec)
  {
    // Without the amend-prices right the discount list is emptied and price changes are blocked.
    // With it, price changes still need security 11117.
    if (!formSec[0])  // amend prices.
    {
      discTypes.clear();
      ((PaSales) paBody).tblStyles.setPriceChangeAllowed(false);
    }
    else
    {
      ((PaSales) paBody).tblStyles.setPriceChangeAllowed(hasSecurity(11117, 0));
      // Cleared before reloading so that a repeated call does not add the same discount types
      // twice.
      discTypes.clear();
      try
      //load the active discount types
      {
        // Reads active refcodes of group 271 joined to their blob text, in code order. RCIDX 557
        // is left out; 557 is the discount code that kitEntryDebtor applies automatically.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME, R.LINKIDX, B.BLOBTEXT FROM REFCODE R, BLOBTEXT B"
            + " WHERE R.RGIDX = 271 AND B.BLOBIDX = R.LINKIDX AND R.\"ACTIVE\" = 1 AND R.RCIDX<>557 ORDER BY R.CODE")
        )
        {
          while (sql.next())
          {
            // The blob text goes in as the discount definition; the barcode and the last two text
            // fields stay empty.
            Discount disc = new Discount(sql.getLong(1),
                271L,
                sql.getString(2),
                sql.getString(3),
                sql.getLong(4),
                "",  // barcode
                sql.getString(5),
                "", "");
            // Loyalty-only discounts are kept out of the manual discount list.
            if (!disc.getLoyaltyOnly())
            {
              discTypes.add(disc);
            }
          }
        }
      }
      catch (SQLException e)
      {
        PosUtils.logError(e);
      }
    }
  }

  /**
   * Builds the body and footer panels. Almost every other method casts paBody and paFoot to
   * PaSales and PaSalesFoot, so this must run first. Promotion and loyalty menu entries are shown
   * only for frames 1 and 12, and gift redemption only with AP21 retail rewards.
   */
  private void jbInit()
      throws Exception
  {

    salesRep = new SalesRep();

    if (frameType == 1 || frameType == 12)
    {
      menuTurnOffPromotions.setVisible(true);
      menuPersonSeparator.setVisible(true);
      menuPersonLoyaltyAmounts.setVisible(true);
      menuPersonRedeemRewardsGift.setVisible(RewardsUtils.usingAp21RetailRewards());
    }

    // Person note types (table 12) are read for every frame; customer note types (table 3) only
    // for frame 10.
    NoteType.readNoteTypes(perNoteTypes, 12L, 0, sParams);

    if (frameType == 10)
    {
      NoteType.readNoteTypes(custNoteTypes, 3L, 0, sParams);
    }

    dateCalc = sParams.getLBDateCalc();
    paBody = new PaSales(this);
    contentPane.add(paBody, BorderLayout.CENTER);

    // The footer's buttons depend on the transaction type already set, so setButtons runs straight
    // after the footer is created.
    paFoot = new PaSalesFoot(this);
    ((PaSalesFoot) paFoot).setButtons(transType);
    contentPane.add(paFoot, BorderLayout.SOUTH);

    manageSalesRepLabel();
    // Passing false keeps tax lookup on for the session. The override logs and checks security
    // only when the value actually changes.
    setTaxLookupDisabledForSession(false);
    // Clears any email left from an earlier transaction so the receipt prompt starts empty.
    setFilledEmail("");
    pack();
  }

  /**
   * Checks to see if the attached person has any loyalty cards which we can manually
   * type in as amounts.
   *
   * @return true if any of the person's loyalty cards prompts for an amount
   */
  private boolean canAttachedPersonHaveManualLoyalties()
  {
    // Each perloyalty child's text is a refcode of group 366. The first card whose loyalty setup
    // prompts for an amount makes this true. No person, no peridx or no cards gives false.
    if (person == null)
    {
      return false;
    }

    if (person.getAttribute("peridx") == null)
    {
      return false;
    }

    List<?> loyalties = person.getChildren("perloyalty");

    for (int i = 0; i < loyalties.size(); i++)
    {
      Element loyalty = (Element) loyalties.get(i);

      LoyaltyDetails loyaltyDetails = new LoyaltyDetails(new Reference(366L, loyalty.getText(), false));
      if (loyaltyDetails.getPromptForAmount())
      {
        return true;
      }
    }

    return false;
  }

  @Override
  protected void setTransType()
  {
    // Maps the frame to its starting type: frame 1 gives 239, frame 10 gives 556, frame 12 gives
    // 714. Other frame types keep their current type. The footer is updated only once it exists.
    if (frameType == 1)
    {
      transType = 239;
    }
    else if (frameType == 10)
    {
      transType = 556;
    }
    else if (frameType == 12)
    {
      transType = 714;
    }
    if (paFoot != null)
    {
      ((PaSalesFoot) paFoot).setButtons(transType);
    }
  }

  /**
   * Sets the transaction type and updates the footer buttons for it.
   */
  @Override
  public void setTransType(int type)
  {
    // Unlike the overload without arguments, this one assumes the footer panel already exists.
    this.transType = type;
    ((PaSalesFoot) paFoot).setButtons(type);
  }

  public void setFromWidx(long widx)
  {
    from_widx = widx;
  }

  @Override
  public boolean validateTrans()
  {
    // Full validation; the hold path in HoldRecall calls the overload with false instead.
    return validateTrans(true);
  }

  /**
   * Does extra validation for properties of the current transaction.
   */
  public boolean validateTrans(boolean complete)  // extra validation for properties of the current reservation.
  {
    // check stock table again.
    if (((PaSales) paBody).tblStyles.getRowCount() == 0 && !isAccountCustomer() && transType != 715)  // cant have 0 line sales transaction.
    {
      // A transaction with no lines fails unless the person is an account customer or the type is
      // 715.
      return false;
    }

    // Commits any cell edit in progress so the quantity checks below see the edited value.
    if (((PaSales) paBody).tblStyles.isEditing())
    {
      ((PaSales) paBody).tblStyles.getCellEditor().stopCellEditing();
    }

    // For a reservation (614): the total quantity must be non-zero with no negative line, a person
    // must be attached, discounts are removed, and stock availability must be set.
    if (transType == 614)  // check qtys non zero.
    {
      if (((PaSales) paBody).tblStyles.getQty() == 0 || ((PaSales) paBody).tblStyles.hasNegQtys())
      {
        return false;
      }

      if (person.getAttribute("peridx") == null)  // display person maintenance dlg.
      {
        String orgDocNumber = docknum;
        try
        {
          try (PersonDlgProxy permaint = new PersonDlgProxy(this,
              SP.getRS("Person") + " - " + SP.getRS("Reservation"), person, getSecurity(11106),
              new boolean[]
                  {false, false, false, false}, 0, false))
          {
            permaint.setVisible(true);
          }
        }
        catch (Exception ex)
        {
          PosUtils.logError(ex);
        }
        // If docknum changed while the person dialog was open, validation fails instead of going
        // on with the reservation.
        if (docknum != null && !docknum.equals(orgDocNumber))
        {
          return false;
        }
      }
      // Still no person after the dialog, so the reservation cannot be saved.
      if (getPerson().getAttribute("peridx") == null)
      {
        return false;
      }

      // Refreshes the person label for the person just chosen.
      updatePersonDisplayText();

      ((PaSales) paBody).tblStyles.removeDiscounts();

      // setStkAvailability returning false stops the reservation; discounts were already removed
      // above.
      if (!((PaSales) paBody).tblStyles.setStkAvailability())
      {
        return false;
      }
    }

    return true;
  }

    /**
     * Saves the frame as a new RET_TRANH header with its lines, inside a database transaction
     * started here. pcomplete is false for a hold and true when the sale is completed. Any
     * exception or failed payment insert rolls the transaction back, resets vhidx to -1 and
     * returns false.
     */
    @Override
    public boolean completeTrans(boolean pcomplete) {
        try {
            if (transType == 556) {
                // For a debtor invoice (556) a fresh invoice number comes from the online server:
                // query type "2" when the due is zero or more, "3" when it is negative. Without a
                // num reply nothing is saved.
                String numType = ((PaSales)paBody).tblStyles.getDue()>=0.00 ? "2" : "3";
            	sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("num",numType).getXML();
                
                
                // A null reply means the server gave no number, so the save stops before any
                // database work.
                if (sParams.root == null) {
        
                    Object[] objs={"\n"};           
            	    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("no_invnum"), objs),StoreParams.res.getString("Error"), 0);
                    return false;
                }
                
                // A reply whose root element is not num is also treated as no invoice number.
                if (!sParams.root.getName().equals("num")) {
                    
             	    Object[] objs={"\n"};
                    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("no_invnum"), objs), StoreParams.res.getString("Error"), 0);
                    return false;
                }
        	    // The server's text becomes the transaction number used in the header insert.
        	    transnum = sParams.root.getText();
        	    
            } else if (transType == 241 && ((PaSales)paBody).tblStyles.getQty() == 0 ) {
                ((PaSales)paBody).tblStyles.setReason("569");
            } else if (transType == 244 && ((PaSales)paBody).tblStyles.getQty() == 0 ) {
                ((PaSales)paBody).tblStyles.setReason("645");                
            }
            
            // Person values become SQL literals ready for concatenation. A missing attribute
            // becomes the word null, and so does an empty tax exempt idx, so the insert gets SQL
            // NULL instead of an empty value.
            String db_peridx = person.getAttribute("peridx")!=null?person.getAttribute("peridx").getValue():"null";
            String db_tax_exemptidx = person.getAttribute("tax_exemptidx")!=null?person.getAttribute("tax_exemptidx").getValue():"null";
            if (db_tax_exemptidx.isEmpty()) {
                db_tax_exemptidx = "null";
            }
            // The certificate defaults to an empty string and is quoted later by
            // StringToSqlString.
            String db_tax_exempt_certificate = (person.getAttribute("tax_exempt_certificate")!=null?person.getAttribute("tax_exempt_certificate").getValue():"");
            
            // FROM_WIDX is the frame's from store when one is set. Otherwise it is this store for
            // types 556 and 714, and SQL null for every other type.
            String db_from_widx = getFromWidx() != -1 ? String.valueOf(getFromWidx()) : transType == 556 || transType == 714 ? String.valueOf(sParams.getStoreIdx()) : "null";

            // NOTES2 and CORDER default to SQL null for types that set neither.
            String notes2 = "null";
            String custOrderNum = "null";
            // LAYBY
            if (TransTypes.isLayby(transType)) {
                // Laybys keep their date calculation setting in NOTES2.
                notes2 = PosUtils.StringToSqlString(dateCalc);     
            } else if (transType == 556
                    || transType == 558
                    || transType == 714
                    || transType == 715) {

                // delivery and split orders get a store-prefixed order number
                String custOrderText;
                // Delivery and split orders get "O" + store number + transnum. For example, store
                // 123 and transnum 00000456 give O12300000456. CORDER keeps at most the first 30
                // characters.
                if (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY ||
                        deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT ) {    
                    custOrderText = "O" + sParams.getStore().getStoreNo() + transnum;
                } else {
                    // Other customer orders and debtor sales use the number typed in the order
                    // number field.
                    custOrderText = ((PaSales)paBody).tfCustOrderNum.getText();
                }
                notes2 = PosUtils.StringToSqlString(custOrderText);
                custOrderNum = PosUtils.StringToSqlString(StringUtils.truncate(custOrderText, 30));
            } else if(transType == 239 && isReturningSale()) {
                // A 239 return stores the typed reference the same way, so the return can carry
                // the original order number.
                notes2 = PosUtils.StringToSqlString(((PaSales)paBody).tfCustOrderNum.getText());
                custOrderNum = PosUtils.StringToSqlString(StringUtils.truncate(((PaSales)paBody).tfCustOrderNum.getText(), 30));
            }
            
            // The loaded order's sordidx, or SQL null, is written to both ORIG_SORDIDX and
            // SORDIDX.
            String db_sordidx = (transRoot!= null && transRoot.getAttribute("sordidx") != null) ? transRoot.getAttribute("sordidx").getValue() : "null";

            // Every failure path below must release this transaction; the catch block and the
            // failed-payment branch both do.
            PosUtils.startTrans(sParams.conn);
            
            // New header key from the XRET_TRANH sequence. It is reset to -1 on failure so later
            // code sees that no header was saved.
            vhidx = sParams.nextVal("XRET_TRANH");
            
            // Truncates dueDate in place to a whole day before it is turned into the SQL literal.
            PosDateFormatter.truncateTime (dueDate);
            
            String due = dueDate == null ? "null" : PosUtils.StringToSqlString(dueDate.toString());
                
            // A 241 or 244 with zero quantity is saved as a cancellation with LAYBY_CANCEL = 1,
            // the same case that got a reason code above.
            boolean labySpecOrdCancel = (transType == 241 || transType == 244) && ((PaSales)paBody).tblStyles.getQty() == 0; 

            // An order is complete when outstanding minus picked-up quantity is exactly 0, e.g. 3
            // outstanding and 3 picked up. It is packed when quantity minus packed quantity is 0.
            boolean completeCustOrder = TransTypes.isCustOrder(transType) && ((PaSales)paBody).tblStyles.getOutstandingQty() - ((PaSales)paBody).tblStyles.getPickUpQty() == 0.0;
            boolean custOrderPacked = TransTypes.isCustOrder(transType) && ((PaSales)paBody).tblStyles.getQty() - ((PaSales)paBody).tblStyles.getPackedQty() == 0.0;            
            
             // This local array, not the field refs, supplies REF1 to REF10. On the new save path
             // the payment component provides the values; otherwise all ten are SQL null.
             String [] refs = new String [10];
             if (SP.sParams.bDoingNewSave) {
                 refs = ((PaSales)paBody).doPayments.getRefTblIdxs();
             } else {
                for (int i=0; i<10; i++) {
                    refs[i] = "null";
                }
             }

            // accrual laybys and special orders, and customer orders, get no sale date yet
            String sSaleDate = "TRUNC_DATE(current_timestamp)";
            // The sale date is left NULL for accrual laybys and special orders, where setSaleDate
            // fills it in when the order is completed, and for customer orders.
            if (sParams.bAccuralAccounting && (TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType))) {
                sSaleDate = "NULL";
            } else if (TransTypes.isCustOrder(transType)) {
                sSaleDate = "NULL";
            }

            // Location idxs are quoted when present and NULL otherwise.
            String deliveryLocnidx = despatchInfo.getDeliveryLocnidx() != null ? PosUtils.StringToSqlString(despatchInfo.getDeliveryLocnidx()) : "NULL";
            String billingLocnidx   = despatchInfo.getBillingLocnidx() != null ? PosUtils.StringToSqlString(despatchInfo.getBillingLocnidx()) : "NULL";
			
			// delivery and split orders get origin 'WEB', 
			// all other orders keep the origin from the despatch info
			String origin = "NULL";
            if (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY ||
                    deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT ) {
			
				origin = "'WEB'";
            } else {
                // Any other order keeps the origin held in the despatch info, quoted, or NULL when
                // none is set.
                origin = despatchInfo.getOrigin() != null ? PosUtils.StringToSqlString(despatchInfo.getOrigin()) : "NULL";
            }

            String saleTypeIdx = "NULL";
            // A 239 takes SALE_TYPE_IDX from the loaded transaction, defaulting to 840 when the
            // value is zero or absent. Every other type writes NULL.
            if (transType == 239) {
                long saleTypeLong = XMLUtils.getLongValue(transRoot, "sale_type_idx");
                if (saleTypeLong == 0) {
                    saleTypeLong = 840L;
                }
                saleTypeIdx = String.valueOf(saleTypeLong);
            }
            
            String shipFromWidx = "NULL";
            // SHIP_FROM_WIDX is filled only when the despatch info says the goods ship from this
            // store.
            if (despatchInfo.getShipFromCurrent()) {
                shipFromWidx = String.valueOf(sParams.getStoreIdx());
            }

            // send Capillary points balance if present.
            EftposUtils.debugPoint(this,  "Inserting into RET_TRANH table\nVHIDX: " + vhidx);

            // Capillary columns are added to both the column list and the value list only for a
            // hold (pcomplete false) with a Capillary customer attached.
            try (Statement stmt = sParams.conn.createStatement()) {
                String header_capillary_redemption = "";
                String value_capillary_redemption_id = "";
                String value_capillary_redemption_points = "";
                if (!pcomplete && RewardsUtils.usingCapillaryRewards() && ((PaSales)paBody).frParent.getCapillaryCustomer() != null) {
                    header_capillary_redemption = ", CAPILLARY_REDEMPTION_ID, CAPILLARY_POINTS_BALANCE";
                    value_capillary_redemption_id = ", '" + ((PaSales)paBody).frParent.getCapillaryCustomer().getExternalId() + "'";
                    value_capillary_redemption_points = ", " + ((PaSales)paBody).frParent.getCapillaryCustomer().getPointsBalance(); 
                }

                // The column list and the value list must stay in the same order; a column added
                // to one needs its value in the same place in the other. Values are concatenated,
                // with strings quoted by StringToSqlString. COMPLETE starts at 0, and
                // processFinishTransaction later sets it to 1.
                stmt.executeUpdate(
                    " INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, "
                    + " TILL_NUMBER, STAFF_SALE_FLAG, NOTES2, CORDER, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, "
                    + "TRANSMEMIDX, COMPLETE, CLIENTIDX, LAYBY_CANCEL, "
                    + " LAYBY_DUE, FROM_WIDX, ORIG_SORDIDX, SORDIDX, "
                    + " REF1, REF2, REF3, REF4, REF5, REF6, REF7, REF8, REF9, REF10, SALE_DATE, CUST_ORDER_COMPLETE, CONNUM, "
                    + " CARRIERIDX, CARRIER_CODE, SERVICETYPE_IDX, TAX_EXEMPTIDX, TAX_EXEMPT_CERTIFICATE, "
                    + " DELIVERY_LOCNIDX, BILLING_LOCNIDX, ORIGIN, "
                    + " POINTS_PARTNER_RCIDX, POINTS_PARTNER_NUM, "
                    + " COUNTRY_CODE, TRACKING_NUMBER, SALE_TYPE_IDX, SHIP_FROM_WIDX" 
                    + header_capillary_redemption
                    + ") VALUES( " + vhidx + ", " + transType + ", 1, "
                    + sParams.getStoreIdx()+ ", "
                    + (transnum == null ? "null" : PosUtils.StringToSqlString(transnum)) + ", CURRENT_TIMESTAMP, "
                    + PosUtils.StringToSqlString(sParams.tillnum) + ", 0, " + notes2 + ", " + custOrderNum + ", " + salesRep.getPeridx() + ", " + salesRep.getMemidx() + ", "
                    + getUser().getPeridx() + ", " + getUser().getMemidx()  + ", 0, "
                    + db_peridx + ", " + (labySpecOrdCancel ? "1" : "null") + ", " + due + ", "
                    + db_from_widx + ", " + db_sordidx + ", " + db_sordidx 
                    + ", "+ refs[0] + ", " + refs[1] + ", " + refs[2] + ", " + refs[3] + ", " + refs[4] + ", "
                    + refs[5] + ", " + refs[6] + ", " + refs[7] + ", " + refs[8] + ", " + refs[9]
                    + ", " + sSaleDate + ", " + (completeCustOrder?"1":"null")+ ", " + PosUtils.StringToSqlString(despatchInfo.getConnoteNumber()) + ", " + Utils.longToDBX(despatchInfo.getFinalCarrierIdx())
                    + ", " + PosUtils.StringToSqlString(despatchInfo.getCarrierName()) + ", " + Utils.longToDBX(PosUtils.longVal(despatchInfo.getFinalServiceTypeIdx()))
                    + ", " + db_tax_exemptidx + ", " + PosUtils.StringToSqlString(db_tax_exempt_certificate) + ", "
                    + deliveryLocnidx + ", " + billingLocnidx + ", " + origin + ", "
                    + (pointsPartners.getCurrentPartner() != null ? Long.valueOf(pointsPartners.getCurrentPartner().getPartnerIdx()) : "null") + ", " + PosUtils.StringToSqlString(pointsPartners.getMembershipNumber())
                    + ", " + PosUtils.StringToSqlString(PosUtils.getCountryOfOrigin().getCode()) + ", " + PosUtils.StringToSqlString(despatchInfo.getTrackingNumber())
                    + ", " + saleTypeIdx 
                    + ", " + shipFromWidx
                    + value_capillary_redemption_id
                    + value_capillary_redemption_points
                    + ")");

                // For any save with a Capillary customer, the points balance is written only if
                // still NULL, so a balance set by the insert is kept. Redemption points are always
                // written.
                if (RewardsUtils.usingCapillaryRewards() && ((PaSales)paBody).frParent.getCapillaryCustomer() != null) {
                    String sql = "UPDATE RET_TRANH SET CAPILLARY_POINTS_BALANCE = " + ((PaSales)paBody).frParent.getCapillaryCustomer().getPointsBalance() + " WHERE VHIDX = " + vhidx + " AND CAPILLARY_POINTS_BALANCE IS NULL";
                    stmt.executeUpdate(sql);
                    stmt.executeUpdate("UPDATE RET_TRANH SET CAPILLARY_REDEMPTION_POINTS = " + ((PaSales)paBody).frParent.getCapillaryCustomer().getRedemptionPoints() + " WHERE VHIDX = " + vhidx);
                }
            }
            
            // Copies the store's like references from its WHSE row onto the new RET_TRANH row.
            Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX",  vhidx);
            
            ((PaSales)paBody).tblStyles.model.vDetailNotesSaved = new Vector<>();
            ((PaSales)paBody).tblStyles.db_insertLines(transType);
            

            // On the new save path the payments are inserted here under the transaction number. A
            // failure shows a message, rolls everything back and returns false.
            if (SP.sParams.bDoingNewSave) {
                ((PaSales)paBody).doPayments.setTansNumber(transnum);
                boolean paymentsSuccessful = ((PaSales)paBody).doPayments.dbInserts(sParams.conn);
                
                if (!paymentsSuccessful) {
                    DlgMessage.showMessage(this, "Payment Methods were not successful. If issue persists please contact head office.");
                    vhidx = -1;
                    PosUtils.releaseTrans(sParams.conn);
                    return false;
                }
                
            }

            // Runs for every save but acts only when an accrual layby or special order is being
            // completed.
            setSaleDate();
            
            // Each attached loyalty card gets a RET_LOYALTY row, except cards whose loyalty idx is
            // 787.
            if (attachedLoyaltyCards.size() > 0) {  
                try (Statement stmt = sParams.conn.createStatement()) {
                    for (AttachedLoyaltyManager.LoyaltyInfo info : attachedLoyaltyCards.getLoyalties()) {
                        if (info.getLoyaltyDetails().getLoyalty().getIdx() != 787L) {
                            stmt.executeUpdate("INSERT INTO RET_LOYALTY(VHIDX, CARDNO) VALUES (" + vhidx + ", " + PosUtils.StringToSqlString(info.getCardNo()) + ")");
                        }
                    }  
                }
            }

            // Flags every 714 and 715 header of this order as complete.
            if (completeCustOrder) {
                markCustOrderAsComplete();
            }

            // The outstanding-orders row is updated only when completing, not when holding.
            if (pcomplete && TransTypes.isCustOrder(transType)) {
                markCustOrderAsPacked(custOrderPacked);
            }
            
            // On the old save path the sale is finished and committed here, in the same database
            // transaction; on the new save path finishTransaction is not called by this method.
            if (!sParams.bDoingNewSave) { 
                finishTransaction(pcomplete, false);
            }

            PromotionUtils.checkPromotionVersion();

            return true;    
        } catch (Exception e) {
            
            // Any failure discards the whole insert and clears vhidx.
            vhidx = -1;
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * Adds a line for the credit-note gift voucher SKU, priced at value, and saves it. Returns
     * false when the SKU has no barcode, when no voucher range exists, or on any error.
     */
    public boolean addCreditNoteGiftVoucher(double value) {
        try {
            String barcode = "";
            String vouchSKU = VoucherUtils.getCreditNoteGiftVoucherSKU();
            SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT CODE FROM BARCODE WHERE SKUIDX = " + vouchSKU);
            // No barcode row for the voucher SKU means the line cannot be added.
            if(!sql.next()) return false;
            barcode = sql.getString(1);
            if("".equals(barcode)) return false;

            StyleTable tbl = ((PaSales)paBody).tblStyles;
            // addEAN returns -2 when no voucher range is set up; any other value is the row of the
            // new line.
            int line = ((PaSales)paBody).tblStyles.addEAN(barcode, true, true,true);
            if (line == -2) {
                DlgMessage.showMessage(this, "No voucher range set up for Credit Note Gift Vouchers. Please contact Head Office");
                return false;
            }
            StyleLine style = (StyleLine) ((PaSales)paBody).tblStyles.model.getRow(line);       
            // The price is set after the line is added and before the line is saved, so the saved
            // line carries value.
            style.setPrice(value);
            ((PaSales)paBody).tblStyles.model.db_insertLine(line);
            
        }
        catch (Exception e){
            PosUtils.logError(e);
            return false;
        }
        return true;
    }

    public boolean addViiVoucherForRefund(double value) {
        // Works only when the voucher gateway is Vii; any other gateway returns false straight
        // away.
        if (VoucherGatewayManager.getInstance().getGateway() instanceof ViiGateway) {
            try {
                ViiGateway gateway = (ViiGateway) VoucherGatewayManager.getInstance().getGateway();
                String barcode = gateway.getDigitalRefundBarcode();
                // An empty barcode means the Vii return-voucher product has no barcode configured.
                if(barcode.equals("")) {
                    DlgMessage.showMessage(this, "There is no barcode configured for the Product being used for Vii Return Vouchers. \n Please contact head office");
                    return false;
                }

                StyleTable tbl = ((PaSales)paBody).tblStyles;
                ((PaSales)paBody).tblStyles.setReturnVoucherAmount(value);
                int line = ((PaSales)paBody).tblStyles.addEAN(barcode, true, true, false);
                // -2 from addEAN means the line could not be added.
                if (line == -2 ) {
                    return false;
                }
                StyleLine style = (StyleLine) ((PaSales)paBody).tblStyles.model.getRow(line);       
                style.setPrice(value);
                style.setIsRefundVoucher(true);
                ((PaSales)paBody).tblStyles.model.db_insertLine(line);
                
            }
            catch (Exception e){
                PosUtils.logError(e);
                return false;
            }     
        } else {
            return false;
        }    
        return true;  
    }

    /**
     * Sale type passed to CustomerOrderSale: 840 for a new order (714); for a loaded order (715)
     * 841 when it is a store despatch and 842 otherwise; 0 for every other type.
     */
    private long getSaleTypeIdxForCustOrderSale() {
        if (transType == 714) {
            return 840L;
        } else if (transType == 715) {
            return despatchInfo != null && despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH ?
                                841L :
                                842L;
        } else {
            return 0;
        }
    }

    /**
     * Asks where the goods of a new customer order go, when the store delivers: OK keeps the address and method
     * given for the goods not taken now (a delivery, or a split when some are taken), else the customer picks them up.
     */
    public void askDelivery() {
        // Asks only for new customer orders (714), when delivery methods exist and the user has
        // security 11170.
        if (transType != 714 || !DeliveryMethods.deliveryMethodsExist() || !hasSecurity(11170L, 0)) {
            return;
        }
        // Items to deliver are the total minus those picked up. With 5 ordered and 2 picked up, 3
        // go out, and a confirmed dialog gives SPLIT; with none picked up it gives DELIVERY. The
        // casts drop any fractional quantity.
        int totalItems = (int) ((PaSales)paBody).tblStyles.getQty();
        int deliverItems = totalItems - (int) ((PaSales)paBody).tblStyles.getPickUpQty();
        try (DeliveryInfoDlg dlg = new DeliveryInfoDlg(this, deliveryInfo, deliverItems, totalItems)) {
            dlg.setVisible(true);
            deliveryInfo.setDeliveryOption(!dlg.getResult() ? DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP
                    : deliverItems == totalItems ? DeliveryInfo.DeliveryOptions.DELIVERY : DeliveryInfo.DeliveryOptions.SPLIT);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Asks the tax lookup service for the tax of the lines that need it and sets it on them before they are paid; the
     * sale's tax is recorded with the service as the sale is finished.
     */
    public void lookupTax() {
        // Skipped when tax lookup is disabled or no service is configured. The last argument to
        // commitTax is false, unlike the final commit in processFinishTransaction. The table is
        // redrawn only when the call succeeds.
        ITaxLookup taxLookup = isTaxLookupDisabled() ? null : TaxLookupFactory.getTaxLookup();
        if (taxLookup != null && taxLookup.commitTax(encodeDocketNumber(), false, "", getUser().getMemName(),
                ((PaSales)paBody).tblStyles.getTaxLookupStyleLines(), new TaxLookupPerson(person), new TaxLookupDeliveryInfo(deliveryInfo, despatchInfo), false)) {
            ((PaSales)paBody).tblStyles.model.fireTableDataChanged();
        }
    }

    /** Books the shipment of a store-despatch order being packed; false when it was not booked. */
    public boolean bookDespatch() {
        // Returns true without any dialog unless this is a customer order set for store despatch,
        // with something packed and no consignment note yet.
        if (!TransTypes.isCustOrder(transType) || despatchInfo.getDespatchType() != DespatchInfo.DespatchType.STORE_DESPATCH
                || ((PaSales)paBody).tblStyles.getCustOrdPackedQty() == 0 || despatchInfo.getConnoteNumber() != null) {
            return true;
        }
        DlgBookingSummary booking = new DlgBookingSummary(this, despatchInfo);
        booking.setVisible(true);
        // The return value is the booking result, so a cancelled booking returns false and leaves
        // the pick-up quantities unchanged.
        if (booking.isBooked()) {
            // what is packed and booked is shipped: this completion takes it
            for (StyleLine line : ((PaSales)paBody).tblStyles.getStyleLines()) {
                // Setting pick-up to the outstanding packed quantity lets the completion check in
                // completeTrans treat these goods as taken.
                line.setPickUpQty(line.getOutstandingPackedQty());
            }
        }
        return booking.isBooked();
    }

    /**
     * Sets DELETE_FLAG to 1 when the order is fully packed and 0 otherwise, inside the open
     * transaction, then refreshes the menu's count of orders to pack. Errors are only logged and
     * do not roll back the save.
     */
    private void markCustOrderAsPacked(boolean custOrderPacked) {
        try (PreparedStatement stmtUpdt = sParams.conn.prepareStatement("UPDATE RETAIL_CUST_ORDERS_OUTSTANDING "
                + "SET DELETE_FLAG = ? WHERE TRANS_NUMBER = ? AND WIDX = ?")) {
                    stmtUpdt.setInt(1, custOrderPacked ? 1 : 0);
                    stmtUpdt.setString(2, transnum);
                    stmtUpdt.setLong(3, sParams.getStoreIdx());
                    stmtUpdt.executeUpdate();
                    menu.countOrdersToPack(sParams.conn);
                
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }    

    /**
     * Flags every 714 and 715 header with this order number from the order's from store. Errors
     * are logged and the save carries on.
     */
    private void markCustOrderAsComplete() {
        
         try (PreparedStatement stmtUpdt = sParams.conn.prepareStatement("UPDATE RET_TRANH SET CUST_ORDER_COMPLETE = 1 WHERE FROM_WIDX = ? AND TRANS_NUMBER = ? AND TR_TYPE IN (714,715)")) {
            
            stmtUpdt.setLong(1, getFromWidx());
            stmtUpdt.setString(2,transnum);
            stmtUpdt.executeUpdate();

         } catch (Exception e) {

            PosUtils.logError(e);

         }
    }

    public CurrentOrder GetCurrentOrder() {
       
        CurrentOrder currentOrder = despatchInfo.getCurrentOrder();
        
        return currentOrder;
        
    }

	/**
	 * Asks despatchInfo for a lock under the user's member idx. An error either stops the user
	 * (ErrorDontContinue) or lets them go on if they pick the first button. OFFLINE and LOCKED
	 * allow work; any other status shows who holds the lock. Each refusal resets the cursor and
	 * focus and returns false.
	 */
	public Boolean GetLock() {
		DespatchInfo.Lock lLock = this.despatchInfo.getLock(this.getUser().getMemidx());
		if(lLock.Error.length() > 0) {
			if(lLock.ErrorDontContinue)
				DlgMessage.showMessage(this, lLock.Error, SP.getRS("Error_Locking_Order_Title"), 0);
			else
				if(DlgMessage.showMessage(this, SP.getRS("Error_Locking_Order_Details") + "\r\n\r\nError Text >> " + lLock.Error, SP.getRS("Error_Locking_Order_Title"), 0, 2, 0) == 0)
					return true;
			setCursor(StoreParams.normalCursor);
			this.setFocus();
			return false;
		}
		else
			if(lLock.OrderLockStatus == DespatchInfo.OrderLockingStatus.OFFLINE)
				return true;
			else if(lLock.OrderLockStatus != DespatchInfo.OrderLockingStatus.LOCKED) {
				DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("Order_Already_Locked_Message"), lLock.lockedByName, lLock.LockedBySystem), SP.getRS("Order_Already_Locked_Title"), 0);
				setCursor(StoreParams.normalCursor);
				this.setFocus();
				return false;
			}
			else
				return true;
	}

	/**
	 * Packs the header and member idx into the payload map used by the JSON overload.
	 */
	public boolean rejectCustOrder(long vhidx, long memidx) {
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("vhidx", vhidx);
		payload.put("memidx", memidx);
		
		return rejectCustOrder(payload);
		
	}

	/**
	 * Sends the payload as JSON to the reject query, and the reply also replaces SP.sParams.root.
	 * A null reply means offline, and an error child shows its reason. On success the local
	 * outstanding-orders row for this order number is deleted; a failed delete is only logged and
	 * the method still returns true.
	 */
	public boolean rejectCustOrder(final Map<String, Object> payload) {
		Gson gson = new Gson();
		String payloadStr = gson.toJson(payload);

		final Element elXML = SP.sParams.OnlineQueryProvider.getOnlineQuery("reject", payloadStr).getXML();
		SP.sParams.root = elXML;

		if (elXML == null) {
			DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"),
					StoreParams.res.getString("Offline"), -1, 0);
			return false;
		}

		if (elXML.getChild("error") != null) {
			final String err = elXML.getChild("error").getText();
			DlgMessage.showMessage(this, MessageFormat.format(SP.getRS("cant_reassign_order"), "\n", err), SP.getRS("Error"), -1, 0);
			return false;
		}

		try {
			try (PreparedStatement stmtUpdt = sParams.conn.prepareStatement(
					"DELETE FROM RETAIL_CUST_ORDERS_OUTSTANDING WHERE TRANS_NUMBER = ? AND WIDX = ?");) {
				stmtUpdt.setString(1, transnum);
				stmtUpdt.setLong(2, sParams.getStoreIdx());
				stmtUpdt.executeUpdate();
				menu.countOrdersToPack(sParams.conn);
			}
		} catch (Exception err) {
			PosUtils.logError(err);
		}
		return true;
	}

	/**
	 * Public entry point; completeTrans calls it on the old save path, and fetchDocketNum says
	 * whether a docket number is assigned now.
	 */
	public boolean finishTransaction(boolean pcomplete, boolean fetchDocketNum) {
		return processFinishTransaction(pcomplete, fetchDocketNum);
	}

	/**
	 * Completes the current sale-related transaction: writes layby due dates,
	 * commits tax, finalises coupons, rewards and gateways, marks RET_TRANH
	 * complete and creates any customer order sale.
	 *
	 * @return false if there was some sort of problem, true otherwise
	 */
	private boolean processFinishTransaction(boolean pcomplete, boolean fetchDocketNum) {

		// Set when any reservation is reversed, so the reservation screen is refreshed once the
		// data is committed.
		boolean bFoundReservation = false;
		String taxLookupError = "";
		// Stays null unless this is a customer order; the receipt after the commit is printed only
		// for a sale it created.
		CustomerOrderSale custOrderSale = null;

		try {

			// Same cancellation test as in completeTrans: a 241 or 244 with zero quantity.
			boolean labySpecOrderCancel = (transType == 241 || transType == 244) && ((PaSales)paBody).tblStyles.getQty() == 0;

			// Mark any pending vouchers as complete.
			VoucherUtils.completePendingVouchers(sParams.conn, vhidx);
						
			// Reverse any reservations.
			for (int i = 0; i < reservations.size(); i++) {
				// Every loaded reservation is reversed under this docket number, whatever the
				// transaction type.
				reservations.elementAt(i).reverseReservation(getUser().getMemidx(), getUser().getPeridx(), docknum);
				bFoundReservation = true;
			}

			// Write the details to the LAYBY_PAYDUEDATES table.
			if (transType == 240 || transType == 242 ||
				(transType == 241 && !labySpecOrderCancel)) {
				// If this is a layby, add Layby Pay Due Date
				PosDateFormatter.truncateTime(nextPayDate);
				// The next pay date becomes an SQL date literal, or null when none was calculated.
				String payDue = nextPayDate == null ? "null" : PosUtils.StringToSqlString(nextPayDate.toString());
				
				try(Statement stmt = sParams.conn.createStatement();) {
					// Copies the trans number and from store of the header just inserted into a
					// new pay-due row keyed by the next XLAYBY_PAYDUEDATES value. yTabInsert then
					// flags that key by reading currVal, so nothing may draw from the sequence
					// between the two calls.
					stmt.executeUpdate("INSERT INTO LAYBY_PAYDUEDATES(LBIDX, TRANS_NUMBER, FROM_WIDX, PAYMENT_DUE, " +
						" UPMEMIDX, UPDT, GEN_FROM_DOCKET, GEN_FROM_WIDX, MODIFIED) SELECT " + 
						sParams.nextVal("XLAYBY_PAYDUEDATES") + ", TRANS_NUMBER, FROM_WIDX, " + payDue + ", " +
						" TRANSMEMIDX, CURRENT_TIMESTAMP, DOCKET_NUMBER, " + sParams.getStoreIdx() + ", 0 " +
						" FROM RET_TRANH WHERE VHIDX = " + vhidx);
				}
				sParams.yTabInsert("LAYBY_PAYDUEDATES", "LBIDX", String.valueOf(sParams.currVal("XLAYBY_PAYDUEDATES")));
				
				PosDateFormatter.truncateTime(dueDate);

				// LAYBY_DUE is set on every layby header (240, 241, 242) of this order, not only
				// on the new one.
				try(PreparedStatement prepStmt = sParams.conn.prepareStatement("UPDATE RET_TRANH SET LAYBY_DUE = ? "
								+ "WHERE FROM_WIDX = ? AND TR_TYPE IN (240,241,242) AND TRANS_NUMBER = ?")) {
					prepStmt.setDate(1, dueDate);
					prepStmt.setLong(2, getFromWidx());
					prepStmt.setString(3, transnum);
					prepStmt.executeUpdate();
				}
			}

			// Docket assignment, receipt method, tax, coupons, rewards, gateways and the COMPLETE
			// flag apply only when completing; a hold goes straight to the commit.
			if (pcomplete) {
				// Stays -1 unless the sale is assigned to another store, in which case it holds
				// the header flagged below as the payment transaction.
				long paymentVhidx = -1;

				long returnWidx = getReturnWidx();
				// The return belongs to another store when this is a 239 return, the return store
				// is set and differs from this store, and its store number is not 000. Its docket
				// then comes from ownerDocketNumber, prepared earlier by prepareOwnerReturnDocket.
				boolean returningForAnotherStore = transType == 239
						&& isReturningSale() 
						&& returnWidx > 0
						&& returnWidx != sParams.getStoreIdx()
						&& !sParams.getStore(returnWidx).getStoreNo().equals("000");
						
				// Assign the docket number.
				if (fetchDocketNum) {
					if (returningForAnotherStore)
						docknum = ownerDocketNumber;
					else
						setDocketnum();
				}
				//Assign the receipt method.
				if (     transType == 239
						|| transType == 240
						|| transType == 241
						|| transType == 242
						|| (transType == 714 && this.deliveryInfo != null && (this.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY || this.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.CUSTOMER_PICKUP))
					)
					    try {
					    	// assignReceiptDeliveryMethod keeps prompting until a method is chosen
					    	// and writes it to the header; any exception from it is ignored so
					    	// completion goes on.
					    	assignReceiptDeliveryMethod(this.filledEmail);
					    } catch(Exception err) {
					    	//Purposefully supress errors here. 
					    }
				// Check Tax Lookup Status.
				boolean taxLookupSuccess = false;
				
				// The completing flag counts only for laybys and special orders; for other types
				// it is false.
				boolean isLBSOComplete = TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType) ? this.completingOrder : false;
				boolean commitTax = (isLBSOComplete || transType == 239); // Commit tax if this is finished Layby, SpecialOrder or 239.

				//Don't commit tax for a different currency or owner company, or for a cancelled layby.
				if (!isTransSameCurrency()  || isOwnerCompanyDifferent() || (transType == 241 && cancellingLayby))
					commitTax = false;

				// Tax is committed only when lookup is enabled and a service exists. A completed
				// layby or special order commits all its lines with a reason naming its type,
				// while a 239 commits only the lookup lines. A failure's message is kept and shown
				// after the commit.
				if(commitTax && !isTaxLookupDisabled()) {
					ITaxLookup taxLookup = TaxLookupFactory.getTaxLookup();
					if(taxLookup != null) {
						EftposUtils.debugPoint(FrSales.this, "Getting Extended Tax Rate from 3rd Party" + 
								"\nVHIDX: " + vhidx +
								", Complete: " + 1 +
								", Docket Number: " + docknum);
						TaxLookupPerson p = new TaxLookupPerson(person);
						TaxLookupDeliveryInfo dInfo = new TaxLookupDeliveryInfo(deliveryInfo, despatchInfo);
						Vector<StyleLine> sLines = (isLBSOComplete) ? ((PaSales)paBody).tblStyles.getStyleLines() : ((PaSales)paBody).tblStyles.getTaxLookupStyleLines();
						String overrideReason = "";
						if(isLBSOComplete)
							overrideReason = (TransTypes.isLayby(transType)) ? SP.getRS("Layby") : SP.getRS("SpecialOrder");
						if(taxLookup.commitTax(this.encodeDocketNumber(), isLBSOComplete, overrideReason, this.getUser().getMemName(), sLines, p, dInfo, true)) {
							// Refresh the table after the tax lookup.
							((PaSales)paBody).tblStyles.model.fireTableDataChanged();
							taxLookupSuccess = true;
						}
						else
							taxLookupError = taxLookup.getLastErrorMessage();
					}
				}

				// Finalise any coupon.
				if (couponManager.getCoupon() != null) {
					// The coupon is finalised against this header under the current user.
					couponManager.finalise(vhidx, getUser().getMemidx());
				}
				
				// Issue rewards instantly where the person is set up for it.
				if (transType == 239
				    && getPerson().getAttribute("ImmediateRewardsProcessing") != null
					&& XMLUtils.getBooleanValue(getPerson(), "ImmediateRewardsProcessing")
					&& ((PaSales) paBody).tblStyles.getDueApplicableForRewardsAccrual() > 0) {

					// Rewards are issued at once only for a 239 whose person asks for immediate
					// processing and whose accrual-eligible due is positive. A failed request
					// shows a message and logs the server's message and stack trace, but
					// completion carries on.
					Element payload = new Element("rewards_transaction");
					payload.setAttribute("widx", String.valueOf(SP.sParams.getStoreIdx()));
					payload.setAttribute("memidx", String.valueOf(getUser().getMemidx()));
					payload.setAttribute("account_idx", String.valueOf(getPerson().getAttributeValue("RewardsAccountIdx")));
					payload.setAttribute("docketnum", docknum);
					double amount = ((PaSales) paBody).tblStyles.getDueApplicableForRewardsAccrual();
					payload.setAttribute("amount", String.valueOf(amount));

					XMLOutputter printer = new XMLOutputter();
					Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("rewards_instant", printer.outputString(payload)).getXML();
					if (result == null || !XMLUtils.getBooleanValue(result, "result")) {
						DlgMessage.showMessage(this, "Unable to instantly issue rewards on this transaction.");
						PosUtils.logError(XMLUtils.getValue(result, "message"));
						PosUtils.logError(XMLUtils.getValue(result, "stacktrace"));
					}					
					
				}
				
				// A pending rewards redemption is committed against this header.
				if (rewardsApiManager.hasUncommittedRedemption())
					rewardsApiManager.commitTransaction(vhidx);

				// With Capillary rewards, a third-party coupon code is recorded against the
				// header.
				if (SP.sParams.bUsingCapillaryRewards && ! StringUtils.isNullOrEmpty(couponManager.getThirdPartyCouponCode())) {
					couponManager.updateThirdPartyCoupon(vhidx, "Capillary");
				}
				
				// The voucher gateway is finalised only when it is both in use and ready.
				if (VoucherGatewayManager.isGatewayInUse() && VoucherGatewayManager.isGatewayReady()) {
					VoucherGatewayManager.getInstance().getGateway().finaliseTransaction(vhidx);
				}
				
				// The Afterpay in-progress flag is cleared only when Afterpay is set up; the
				// ZipPay reverse flag is removed for every completed transaction.
				if (AfterpayGateway.exists()) {
					AfterpayGateway.removeInProgressFlag(vhidx);
				}
				// Remove the ZipPay reverse flag.
				ZipPay.removeNeedReverseFlag(vhidx);
				
				//Save the delivery to the database.
				String deliveryMethodId = "NULL";
				// Only a new customer order with delivery or split saves its delivery details and
				// records DEL_METHOD_IDX; every other type writes NULL.
				if (transType == 714 && (this.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY || this.deliveryInfo.getDeliveryOption() ==  DeliveryInfo.DeliveryOptions.SPLIT)) {
					this.deliveryInfo.saveToDatabase(vhidx);
					deliveryMethodId = String.valueOf(this.deliveryInfo.getDeliveryMethod().getId());
				}
				
				EftposUtils.debugPoint(FrSales.this, "Updating RET_TRANH table" + 
						"\nVHIDX: " + vhidx +
						", Complete: " + 1 +
						", Docket Number: " + docknum);
				
				try(Statement stmt = sParams.conn.createStatement();) {
					// Marks the header complete with its docket number. TAX_LOOKUP is 1 only after
					// a successful tax commit above.
					stmt.executeUpdate(
							"UPDATE RET_TRANH SET COMPLETE = 1, DOCKET_NUMBER = " + PosUtils.StringToSqlString(docknum) 
							+ ", TAX_LOOKUP = " + (taxLookupSuccess ? "1" : "0") 
							+ ", DEL_METHOD_IDX = " + deliveryMethodId  
							+ " WHERE VHIDX = " + vhidx
					);
				}
				// An empty list makes issueNewGV work out the SKU values from the saved lines; its
				// result is not used here.
				issueNewGV("");

	            //If the user is returning a sale made on another store system, assign the transaction to the owning store.
				String docketNumber = docknum;
				// For a return that belongs to another store, the sale is assigned to the owning
				// store, a docket number is encoded for that store, and that number is used up
				// there.
				if (returningForAnotherStore && fetchDocketNum) {
					EftposUtils.debugPoint(FrSales.this, "Assigning VHIDX: " + vhidx + " to store WIDX: " + returnWidx);
					paymentVhidx = OmniChannel.assignSaleToOwner(sParams.conn, vhidx, returnWidx, docknum);

					// Encode a new docket number for the owning store
					docketNumber = OmniChannel.encodeDocketNumber(returnWidx, docknum);
					
					//Consume a docket number at the owning store
					OmniChannel.consumeDocketNumber(SP.sParams.conn, returnWidx, docknum);
				}
				
	            // Flag the transaction to be sent to HO
				EftposUtils.debugPoint(FrSales.this, "Flagging transaction to be sent to HO" + 
						"\nVHIDX: " + vhidx +
						", Docket Number: " + docketNumber);
				// Flags the header to be sent to HO; the docket number in the debug text is the
				// owner store's encoding when the sale was reassigned.
				sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
				
				// If the sale was assigned to another store, flag the payment transaction too.
				if (paymentVhidx > 0) {
					EftposUtils.debugPoint(FrSales.this, "Flagging payment transaction to be sent to HO" +
							"\nVHIDX: " + paymentVhidx +
							", Docket Number: " + docknum);
					
					// Only a sale assigned to another store has this second header to flag.
					sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(paymentVhidx));	
				}

			}

			((PaSales)paBody).tblStyles.model.vDetailNotesSaved = null;
			
			// Write the Custom Order process for any transaction type (could be a return..)
			if (TransTypes.isCustOrder(transType)) {
				// A customer order sale is created for any customer order type, whether or not
				// this save completes it. If that fails, the open transaction is rolled back and
				// false is returned; otherwise its tax lookup error replaces any from above.
				custOrderSale = new CustomerOrderSale(this, 
													  vhidx,
													  ((PaSales)paBody).tblStyles.model.getData(),
													  !isTaxLookupDisabled(), 
													  this.getOwnerWidx(),
													  this.ownerDocketNumber,
													  this.getSaleTypeIdxForCustOrderSale());
				if (custOrderSale.createSaleTransaction() == false) {
					if (!sParams.conn.getAutoCommit()) PosUtils.releaseTrans(sParams.conn);
					return false;
				}else 
					taxLookupError = custOrderSale.getTaxLookupError();
			}
			
			// End Transaction.
			if (!sParams.conn.getAutoCommit()) {
				// Commits only when autocommit is off, that is, while the transaction opened by
				// completeTrans is still open.
				PosUtils.endTrans(sParams.conn);
			}
			
			// Warn the user that there's been a problem with the tax.  Do this here so 
			// that the error box comes up after the prompts relating to custom order.
			if(taxLookupError.length() > 0) {
				taxLookupError += "\n" + SP.getRS("AvaTax_Tax_Not_Posted");
				DlgMessage.showMessage(this, taxLookupError, StoreParams.res.getString("Error"), 0);
				RollingLog.log(RollingLog.LogType.AVATAX, Level.SEVERE, SP.getRS("AvaTax_Tax_Not_Posted"));
			}

			
		} catch (Exception err) {
			try {
				// Any exception discards the whole sale, including the header inserted by
				// completeTrans.
				if (!sParams.conn.getAutoCommit()) {
					PosUtils.releaseTrans(sParams.conn);
				}
			} catch (SQLException e) {
				PosUtils.logError(e);
			}
			PosUtils.logError(err);
			return false;
		}
		
		// Runs after the commit: a receipt is printed for the customer order sale only when it
		// produced a header. A failure here returns false although the data is already saved.
		try {
			if (TransTypes.isCustOrder(transType) && custOrderSale != null) {
				if (custOrderSale.getSaleVhidx() > 0)
					printReceipt(false, custOrderSale.getSaleVhidx());
			}
		
			// Refresh the reservation screen
			if(bFoundReservation) {
				// Frame 11 is cast to FrReservations and refreshed so it no longer lists the
				// reversed reservations.
				PosFrame reservationScreen = this.menu.getFrame(11);
				if(reservationScreen != null) 
					((FrReservations)reservationScreen).refresh();
			}
			return true;
		} catch (Exception ex){
			PosUtils.logError(ex);
			return false;
		}
	}

	/**
	 * Sets the date on the RET_TRANH record for the sale/payment date.
	 * @return true
	 */
	private boolean setSaleDate() {

		// If we are completing a layby or special order, and we are accruing customer deposits, set the sale date to be today.
		if (completingOrder
				&& sParams.bAccuralAccounting
				&& (TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType))) {

			// Uses the order's from store, or the word null when unset.
			String db_from_widx = getFromWidx() != -1 ? String.valueOf(getFromWidx()) : "null";

			try(Statement stmt = sParams.conn.createStatement();) {
				String update = null;
				// Layby headers are types 240 to 242 and special order headers 243 to 245; every
				// active header with this trans number gets today's date.
				if (TransTypes.isLayby(transType)) {
					update = "UPDATE RET_TRANH H" + " SET H.SALE_DATE = TRUNC_DATE(current_timestamp) " + " WHERE "
							+ " H.\"ACTIVE\" = 1 " + " AND H.TRANS_NUMBER = "
							+ PosUtils.StringToSqlString(transnum) + " AND H.FROM_WIDX = " + db_from_widx
							+ " AND H.TR_TYPE IN (240, 241, 242)";
				} else {
					update = "UPDATE RET_TRANH H" + " SET H.SALE_DATE = TRUNC_DATE(current_timestamp) " + " WHERE "
							+ " H.\"ACTIVE\" = 1 " + " AND H.TRANS_NUMBER = "
							+ PosUtils.StringToSqlString(transnum) + " AND H.FROM_WIDX = " + db_from_widx
							+ " AND H.TR_TYPE IN (243, 244, 245)";
				}
				stmt.executeUpdate(update);
			} catch (Exception err) {
				PosUtils.logError(err);
			}
		}
		return true;
	}

	@Override
	public void voidTrans(boolean logout) {
		// Plain reset with no action log, offering the attach-person dialog afterwards.
		this.voidTrans(logout, false, true);
	}

    /**
     * Clear the form ready for new data
     */
    public void voidTrans(boolean logout, boolean writeLog, boolean loadAttachPersonDlg)
    {
        // The reset runs unless the frame is logging out with no user logged in. The display
        // device message, person swap check and attach-person prompt below run either way.
        if(!logout || isLoggedIn(!logout))
        {
            if(writeLog)
            {
                // With writeLog, the table's rows are logged as a RESET action; the client idx is
                // 0 when no person is attached.
                Vector<IActionDetailLogWriter> rowsToLog = ((PaSales)paBody).tblStyles.getRowsToLog();
                if(rowsToLog.size()>0)
                {
                    long clientidx = person.getAttribute("peridx") != null ? PosUtils.longVal(person.getAttribute("peridx").getValue()) : 0L;
                    PosUtils.logUserAction("RESET", transType, vhidx, getUser().getMemidx(), clientidx, rowsToLog);
                }
            }
            setTaxLookupDisabledForTransaction(false);
            setFromWidx(-1);
            // A fresh element without peridx means no person, and the footer button shows that.
            person = new Element("person");
            ((PaSalesFoot)paFoot).changeAttachPersonButton(false);

            setPromotionsEnabled(true);
            // Turns promotions back on for the next sale and clears the discount engine.
            PromotionUtils.resetDiscountEngine();//clear promotions
            refs = null;
            dueDate = null;
            nextPayDate = null;
            // transRoot must be null before processLogin so that it re-defaults the sales rep to
            // the logged-in user.
            transRoot = null;
            ((PaSales)paBody).doPayments.setXMLOldRetTranPs(null);
            returningSale = false;
            isRecallSale = false;
            processLogin();
            // New despatch, delivery, points partner and rewards objects, so nothing from the last
            // order reaches the next one.
            despatchInfo = new DespatchInfo();
            deliveryInfo = new DeliveryInfo();
            pointsPartners = new PointsPartnerManager();
            RewardsUtils.reset();
            rewardsApiManager = RewardsApiFactory.getApiManager();

            // Frame 12 goes back to new-order captions: column 7 reads Taken, reprint and reassign
            // are off, and the payment button shows the pack-and-pay text.
            if (frameType ==12) {
              ((PaSales) paBody).tblStyles.setColumnName(7, SP.getRS("Taken"));
              paHead.setTitle(SP.getRS("Customer_Order"));
              ((PaSalesFoot) paFoot).bReprintLabels.setEnabled(false);
              ((PaSalesFoot) paFoot).bReassignOrder.setEnabled(false);
              ((PaSalesFoot) paFoot).bPayment.setText(SP.getRS("F9_Pack_Pay"));
            }
            reservations.clear();
            clearAttachedLoyaltyCards();
            // The coupon is reset under the current user.
            couponManager.reset(getUser().getMemidx());
            ((PaSalesFoot) paFoot).lCoupon.setText("");

            // The layby date calculation goes back to the store's setting.
            dateCalc = sParams.getLBDateCalc();
            totOrder = 0;
            totPaidOrder = 0;
            completingOrder = false;
            lbsoCancel = false;
            lbsoComplete = false;
            custOrderComplete = false;
            cancellingLayby = false;
            ownerDocketNumber = null;
            externalReference = null;
            ((PaSales) paBody).OldLBSOCancFee = null;
            ((PaSales) paBody).lFeedBack.setText("");
            ((PaSales) paBody).lPerson.setText("");

            ((PaSales) paBody).lRewards.setText("");
            ((PaSales) paBody).lRewards.setVisible(false);
            ((PaSales) paBody).lCoupons.setText("");
            ((PaSales) paBody).lCoupons.setVisible(false);
            ((PaSales) paBody).lGift.setText("");
            ((PaSales) paBody).lGift.setVisible(false);
            ((PaSales) paBody).cancLayby = false;
            ((PaSales) paBody).cancSpecialOrder = false;
            ((PaSales) paBody).tblStyles.clear();
            ((PaSales) paBody).tfBarcode.setText("");
            ((PaSales) paBody).update();
            ((PaSales) paBody).crDolChecked = false;
            ((PaSales) paBody).lFeedBack.setForeground(getDefaultColor());
            ((PaSales) paBody).lPerson.setForeground(getDefaultColor());
            ((PaSales) paBody).lCustDets.setForeground(getDefaultColor());
            ((PaSalesFoot) paFoot).bPayment.setEnabled(true);
            ((PaSales) paBody).pOSBalance.setVisible(false);

            // The base class reset runs after this frame's own state is cleared.
            super.voidTrans(logout);
            ((PaSales) paBody).tfCustOrderNum.setText("");
            // Frame 10 clears the customer and leaves the table read-only until a customer or
            // invoice is loaded.
            if (frameType ==10) {
                ((PaSales) paBody).tfCust.clear();
                ((PaSales) paBody).lCustDets.setText("");
                ((PaSales) paBody).tblStyles.setEditable(false);
                setFocus();
            }
            else if (frameType ==12) {
                ((PaSales) paBody).tfCustOrderNum.setVisible(true);
                ((PaSales) paBody).lCustOrderNum.setVisible(true);
            }
      }
      if(sParams.useDisplayDevice)
      {
           sParams.displayDevice.displayWelcomeMessage();
      }
      // Throttled to one lookup every five minutes across all frames.
      checkForPersonSwaps();
      if(loadAttachPersonDlg)
      {
          loadAttachPersonDlg();
      }
    }

    /**
     * Popup the attach person dialog if necessary.
     * @return true if dialog has been loaded.
     */
    public boolean loadAttachPersonDlg()
    {
        // Opens only when the store's promptForPerson setting is 2, a user is logged in, no person
        // is attached and the type is 239.
        if (sParams.promptForPerson == 2 && getUser().getMemidx() > 0 && person.getAttribute("peridx") == null
                && transType == 239)
        {
            attachPerson("", false);
            return true;
        }
        return false;
    }

    public void setPerson(Element person)
    {

        // Sets the person without email validation or the person dialog.
        setPerson(person, false, false);

    }

    /**
     * Acts only when a different element object is passed; passing the same element does nothing
     * even if its content changed. The old person's notes are replaced by the new person's, and
     * the person label and footer button are updated. With showPersonMaint the dialog is opened
     * later on the Swing event thread; otherwise, with validateEmail, the email is checked.
     */
    public void setPerson(Element pperson, boolean validateEmail, boolean showPersonMaint)
    {
        if (person != pperson)
        {
            person = pperson;
            try
            {
                if (person != null && person.getAttribute("peridx") != null)
                {
                    clearNotes(perNoteTypes);     //Clear out notes
                    for (int i = 0; i < perNoteTypes.size(); i++)
                    {
                        // The note types are keyed by peridx. A negative peridx marks a person
                        // created offline, whose notes are shown as offline notes.
                        perNoteTypes.elementAt(i).setKeyIdx(person.getAttribute("peridx").getLongValue(),
                                                            person.getAttribute("peridx").getLongValue() < 0);   //Display offline note
                    }
                    addNotes(perNoteTypes, person.getChildren("note"));        //Set current notes
                }
            } catch (DataConversionException ex)
            {
                PosUtils.logError(ex);
            }
            if (person != null)
            {
                updatePersonDisplayText();
                if(showPersonMaint)
                {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            attachPerson("",false);
                        }
                    });
                }
                else if (validateEmail)
                {
                    performPersonEmailAddressValidation(person);
                }
            }
            ((PaSalesFoot)paFoot).changeAttachPersonButton(person != null);
        }
    }

    /**
     * Removes each note whose type matches one of the given types by nRcidx, then lets notesSet
     * recolour the labels.
     */
    private void clearNotes(Vector<NoteType> types)
    {
        Vector<Note> removeList = new Vector<>();
        for (Note note : notes)
        {
            NoteType nt = note.getNoteType();
            for (NoteType nt2 : types)
            {
                if (nt.nRcidx == nt2.nRcidx)
                {
                    removeList.addElement(note);
                    break;
                }
            }
        }
        notes.removeAll(removeList);
        notesSet();
    }

    /**
     * Runs only when online and the person has an email entry. FORCED_OK is accepted as it is, and
     * ASSUMED_OK is accepted when the validator passes the address. Otherwise the user is asked,
     * and any answer other than 1 opens the person dialog.
     */
    private void performPersonEmailAddressValidation(Element person)
    {
        if (!sParams.checkIConn())
        {
            return;
        }
        if (person == null)
        {
            return;
        }
        Element email = PersonUtils.getPhone(person, PersonUtils.PhoneType.EMAIL);
        if (email == null)
        {
            return;
        }
        if (PersonUtils.getEmailStatus(email) == EmailStatus.FORCED_OK)
        {
            return;
        }
        String emailAddress = email.getText();
        if (PersonUtils.getEmailStatus(email) == EmailStatus.ASSUMED_OK
                && sParams.getEmailValidator().validate(emailAddress))
        {
            return;
        }

        String message = MessageFormat.format(StoreParams.res.getString("email_validate_fail_and_update"),
                                              emailAddress,
                                              PersonUtils.getPerName(person),
                                              "\n");
        if (1 == DlgMessage.showMessage(this,
                message,
                StoreParams.res.getString("Confirm_Email_Address"),
                0,
                3))
        {
            return;
        }
        editPerson();
    }

    /**
     * Edits a clone so that a cancelled dialog leaves the person unchanged. The clone replaces the
     * person only if it still has the same peridx, and it is assigned directly, so notes and
     * labels are not refreshed.
     */
    private void editPerson()
    {
        Element clonedPerson = (Element)person.clone();
        try (PersonDlgProxy permaint = new PersonDlgProxy(this,
                                               SP.getRS("Person"),
                                               clonedPerson,
                                               getSecurity(11106L),
                                               new boolean[]
                                               {
                                               false, false, false, false
                                               },
                                               0L,
                                               true))
        {
            permaint.setVisible(true);
        } catch (Exception ex)
        {
            PosUtils.logError(ex);
        }
        if (clonedPerson.getAttribute("peridx") == null)
        {
            return;
        }
        try
        {
            if (clonedPerson.getAttribute("peridx").getLongValue() == person.getAttribute("peridx").getLongValue())
            {
                person = clonedPerson;
            }
        } catch (DataConversionException ex)
        {
            PosUtils.logError(ex);
        }
    }

    private void checkForPersonSwaps()
    {
        java.util.Date now = new java.util.Date();
        // Look up person swaps at most once every five minutes
        if (lastPersonSwapLookup < now.getTime() - 300000L)
        {
            // Stamped before the lookup, so a failed lookup still waits five minutes before the
            // next try.
            lastPersonSwapLookup = now.getTime();
            getPersonSwaps();
        }
    }

    /**
     * Fetches from the server the customer changes recorded against this store's dockets and
     * applies each one to the local RET_TRANH row. Offline or with no reply nothing changes.
     */
    private void getPersonSwaps()
    {
        if (!sParams.checkIConn())
        {
            return;
        }
        try
        {
            Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_person_on_transaction_changes", String.valueOf(
                    sParams.getStoreIdx())).getXML();
            if (result == null)
            {
                return;
            }
            List<?> changes = result.getChildren("change");
            for (Object change : changes)
            {
                Element changeElement = (Element)change;
                String docketNumber = changeElement.getAttributeValue("docket_number");
                String newClientidx = changeElement.getAttributeValue("new_clientidx");
                String localClientidx = changeElement.getAttributeValue("local_clientidx");
                String createdWidx = changeElement.getAttributeValue("created_widx");
                long peridx;
                // A person created offline at this store keeps its local index
                if (PosUtils.longVal(localClientidx) < 0 && PosUtils.longVal(createdWidx) == sParams.getStoreIdx())
                {
                    peridx = PosUtils.longVal(localClientidx);
                } else
                {
                    peridx = PosUtils.longVal(newClientidx);
                }
                boolean doChange = false;
                // A resolved idx of 0 clears the client (written as NULL); any other idx is
                // applied only if that person exists locally.
                if (peridx == 0)
                {
                    doChange = true;
                } else
                {
                    try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                                                     "SELECT 1 FROM PERSON WHERE PERIDX = " + peridx))
                    {
                        if (sql.next())
                        {
                            doChange = true;
                        }
                    }
                }
                if (doChange)
                {
                    changePersonOnTransaction(peridx, docketNumber);
                }
            }
        } catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    public boolean isSaleOrder()
    {
        return TransTypes.isSale(transType);
    }

    public boolean isLocalTransaction()
    {
        // Assumes a transaction is loaded; vhidx_local must read "true", ignoring case.
        return transRoot.getAttributeValue("vhidx_local") != null
                && transRoot.getAttributeValue("vhidx_local").toLowerCase().equals("true");
    }

    public boolean retailEmailReceiptTriggerExists()
    {
        String retailEmailReceiptTriggerExistsVal = "";
        // For a local transaction the server is asked; a null reply gives null and so false. Sale
        // transactions read the flag loaded with them; other types return false.
        if (isLocalTransaction())
        {
            Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("check_trigger", "2226,0,1").getXML();
            retailEmailReceiptTriggerExistsVal = result == null ? null : result.getAttributeValue("triggerExists");
        } else if (isSaleOrder())
        {
            retailEmailReceiptTriggerExistsVal = transRoot.getAttributeValue("retailEmailReceiptTriggerExists");
        }
        if (retailEmailReceiptTriggerExistsVal == null)
        {
            return false;
        }
        return retailEmailReceiptTriggerExistsVal.toLowerCase().equals("true");
    }

    /**
     * Sends the loaded header, the new address, its store, the user, the delivery method ordinal,
     * the local flag and the despatch store as one comma-separated string; the order must match
     * the server query. Offline and error replies show a message and send nothing else.
     */
    public void sendRetailEmailReceipt(String originalEmail, String newEmail, PayUtils.ReceiptDeliveryMethod receiptDeliveryMethod)
    {
        boolean updateEmail = true;
        if (originalEmail != null && originalEmail.equals(newEmail))
        {
            updateEmail = false;
        }
        if (!sParams.checkIConn())
        {
            DlgMessage.showMessage(this,
                                   StoreParams.res.getString("must_be_online"),
                                   StoreParams.res.getString("Offline"),
                                   -1,
                                   0);
            return;
        }
        Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("send_retail_email_receipt",
                transRoot.getAttributeValue("vhidx") + "," + newEmail + "," + transRoot.getAttributeValue("widx")
                        + "," + getUser().getMemidx() + "," + receiptDeliveryMethod.ordinal() + "," + transRoot.getAttributeValue("vhidx_local") + "," + transRoot.getAttributeValue("despatch_widx")).getXML();
        if (result == null)
        {
            DlgMessage.showMessage(this,
                                   StoreParams.res.getString("must_be_online"),
                                   StoreParams.res.getString("Offline"),
                                   -1,
                                   0);
            return;
        }

        if (result.getChild("error") != null)
        {
            DlgMessage.showMessage(this,
                                   MessageFormat.format(SP.getRS("cant_resend_transaction_receipt"), "\n", result.getChild("error").getText()),
                                   SP.getRS("Error"),
                                   -1,
                                   0);

            return;
        }
    }

    protected void changePersonOnExistingTransaction()
    {
        // Needs security 12625 (override allowed) and an online connection before the person
        // dialog opens.
        if (!Security.hasSecurity(this,
                                  12625L,
                                  getUser().getMemidx(),
                                  2,
                                  true))
        {
            DlgMessage.showMessage(this,
                                   SP.getRS("Insufficient_security_change_person"),
                                   SP.getRS("Insufficient_security"),
                                   -1,
                                   0);
            return;
        }
        if (!sParams.checkIConn())
        {
            DlgMessage.showMessage(this,
                                   StoreParams.res.getString("must_be_online"),
                                   StoreParams.res.getString("Offline"),
                                   -1,
                                   0);
            return;
        }
        Element newPerson = new Element("person");
        try (PersonDlgProxy permaint = new PersonDlgProxy(this,
                                               SP.getRS("change_person"),
                                               newPerson,
                                               getSecurity(11106L),
                                               new boolean[]
                                               {
                                               false, false, false, false
                                               },
                                               0L,
                                               false))
        {
            permaint.setVisible(true);
            // Nothing changes unless the dialog asked to attach a person.
            if (!permaint.isAttachRequested())
            {
                return;
            }
            String oldPeridx = person.getAttribute("peridx") == null ? "" : StringUtils.nullToEmpty(person.getAttribute(
                    "peridx").getValue());
            String newPeridx = newPerson.getAttribute("peridx") == null ? "" : StringUtils.nullToEmpty(newPerson.getAttribute(
                    "peridx").getValue());
            // The same peridx, including none to none, needs no change.
            if (oldPeridx.equals(newPeridx))
            {
                return;
            }
            // A person created offline has a peridx of zero or below and cannot be put on a saved
            // transaction.
            if (PosUtils.longVal(newPeridx) <= 0L)
            {
                DlgMessage.showMessage(this,
                        MessageFormat.format(SP.getRS("cant_assign_person_created_offline"), "\n"),
                        SP.getRS("Error"),
                        -1,
                        0);
                return;
            }
            // Tells the server whether vhidx is a local key.
            boolean useLocalVhidx = transRoot.getAttribute("vhidx_local") != null
                    && transRoot.getAttribute("vhidx_local").getValue().equals("true");
            SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("change_person_on_transaction",
                    transRoot.getAttributeValue("vhidx") + "," + newPeridx + "," + getUser().getMemidx() + "," + sParams.getStoreIdx() + "," + (useLocalVhidx ? "1" : "0")).getXML();
            if (SP.sParams.root == null)
            {
                DlgMessage.showMessage(this,
                        StoreParams.res.getString("must_be_online"),
                        StoreParams.res.getString("Offline"),
                        -1,
                        0);
                return;
            }
            if (SP.sParams.root.getChild("error") != null)
            {
                DlgMessage.showMessage(this,
                        MessageFormat.format(SP.getRS("cant_change_person"), "\n", SP.sParams.root.getChild("error").getText()),
                        SP.getRS("Error"),
                        -1,
                        0);
                return;
            }
            // The despatch store takes priority over the selling store when set. An order sold
            // elsewhere but despatched from here therefore also updates the local header.
            long transactionLocalWidx = XMLUtils.getLongValue(transRoot, "despatch_widx");
            if (transactionLocalWidx == 0)
            {
                transactionLocalWidx = XMLUtils.getLongValue(transRoot, "widx");
            }
            if (transRoot.getAttribute("widx") != null && transactionLocalWidx == sParams.getStoreIdx())
            {
                changePersonOnTransaction(PosUtils.longVal(newPeridx),
                        transRoot.getAttribute("docket_number").getValue(),
                        XMLUtils.getLongValue(transRoot, "widx"));
            }
            // Reloads the transaction by store number plus docket, so the frame shows the server's
            // new person.
            Store origStore = sParams.getStore(transRoot.getAttribute("widx").getLongValue());
            String docketNumber = origStore.getStoreNo() + transRoot.getAttribute("docket_number").getValue();
            voidTrans(false);
            populate(docketNumber);
        } catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    private void changePersonOnTransaction(long newPeridx, String docketNumber)
    {
        changePersonOnTransaction(newPeridx, docketNumber, sParams.getStoreIdx());
    }

    /**
     * A newPeridx of 0 writes SQL NULL, which removes the client from the header.
     */
    private void changePersonOnTransaction(long newPeridx, String docketNumber, long widx) {
        try {
            String stPerson = "UPDATE RET_TRANH SET CLIENTIDX = ? WHERE DOCKET_NUMBER = ? AND WIDX = ?";            
               
            try (PreparedStatement prepStmt = SP.sParams.conn.prepareStatement(stPerson);) {
                if (newPeridx != 0)
                    prepStmt.setLong(1, newPeridx);
                else prepStmt.setNull(1, Types.INTEGER);
                prepStmt.setString(2, docketNumber);
                prepStmt.setLong(3, widx);
                prepStmt.executeUpdate();
            }         
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    public Element getPerson() {
        return person;
    }

    public boolean isRecallSale() {
        return isRecallSale;
    }

    public boolean isPersonValid() {
        return person.getAttribute("peridx") != null;
    }

    /**
     * A custidx makes the person an account customer unless it matches one of the store's mail
     * order customer idxs, compared as strings.
     */
    public boolean isAccountCustomer() {
        if (person != null) {
            if (person.getAttribute("custidx") != null) {
                String sCustidx = person.getAttribute("custidx").getValue();
                for (int i = 0; i < sParams.vMailOrderCustidxs.size(); i++) {
                    if (sCustidx.equals(sParams.vMailOrderCustidxs.elementAt(i))) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * An empty begin/end update pair makes the table recalculate and redraw.
     */
    @Override
    public void refreshTransaction() {
        ((PaSales) paBody).tblStyles.beginUpdate();
        ((PaSales) paBody).tblStyles.endUpdate();
    }

    public void clearAttachedLoyaltyCards() {
        attachedLoyaltyCards.clear();
        loyaltySpendText = "";

    }

    /**
     * Works on a clone and keeps the person only when the dialog asks to attach one with a peridx.
     * Loyalty cards are cleared when going from no person or to a different person, then all the
     * person's cards are added. A coupon is applied again for a different person so it is checked
     * against them.
     */
    @SuppressWarnings("unchecked")
    public void attachPerson(String sAlternativeTitle, boolean suppressOmneoPersonMaint) {
        if (!canAttachPerson()) {
            return;
        }
        
        Element clonedPerson = (Element) person.clone();
        PersonDlgProxy permaint;

        try {
            permaint = new PersonDlgProxy(this,
                    ((sAlternativeTitle == null) || sAlternativeTitle.equals(""))? StoreParams.res.getString("Person") : sAlternativeTitle, 
                    clonedPerson,
                    getSecurity(11106L),
                    new boolean[]{false, false, false, false},
                    0L,
                    (clonedPerson.getAttribute("peridx") != null));
            try (permaint) {
                permaint.suppressOmneoPersonMaint(suppressOmneoPersonMaint);
                permaint.setVisible(true);
                if (permaint.isAttachRequested()) {
                    if (clonedPerson.getAttribute("peridx") != null) {
                        // Compares peridx values as strings; an absent peridx on the current
                        // person counts as different.
                        boolean differentPerson = !XMLUtils.getValue(clonedPerson, "peridx").equals(XMLUtils.getValue(person, "peridx"));
                        if ((person.getAttribute("peridx") == null) || differentPerson) {
                            clearAttachedLoyaltyCards();
                        }
                        setPerson(clonedPerson);
                        addAllLoyaltyCards(true);
                        if (!StringUtils.isNullOrEmpty(XMLUtils.getValue(person, "peridx")) && differentPerson && couponManager.getCoupon() != null) {
                            this.setCouponCode(couponManager.getCoupon().getCode());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        ((PaSales) paBody).tblStyles.beginUpdate();
        ((PaSales) paBody).tblStyles.endUpdate();
        // The customer display gets the table's new discount, as attaching a person can change
        // loyalty discounts.
        if (sParams.useDisplayDevice && frameType == 1) {
            sParams.displayDevice.discountChange(((PaSales) paBody).tblStyles.getDisc());
        }
        setFocus();
    }

    protected boolean canAttachPerson() {
        //Cannot change person for a gift voucher!
        if (vhidx == -1L && !XMLUtils.getValue(person, "peridx").isEmpty() && ((PaSales) paBody).tblStyles.getGifts().size() > 0) {
            DlgMessage.showMessage(this, SP.getRS("Gift_Cannot_Change_Person"), SP.getRS("Error"), 0);
            return false;
        }
        return true;
    }

    /**
     * Adds all the loyalty cards the customer has to the current transaction.
     */
    @SuppressWarnings("unchecked")
    protected void addAllLoyaltyCards(boolean clearExisting) {
        // With clearExisting, loyalty discounts are removed from the table along with the attached
        // cards.
        if (clearExisting) {
            clearAttachedLoyaltyCards();
            ((PaSales) paBody).tblStyles.removeAllLoyalyDiscounts();
        }
        List<Element> loyalties = person.getChildren("perloyalty");
        final boolean usingCapillaryRedemption = RewardsUtils.usingCapillaryRewards();
        // With Capillary only the card matching the Capillary customer's external id is added.
        // Without a Capillary customer the method returns before loading retail rewards.
        if (usingCapillaryRedemption) {
            //if there is no capillary customer, don't bother.
            final var capillaryCustomer = ((PaSales) paBody).frParent.getCapillaryCustomer();
            if (capillaryCustomer == null) {
                return;
            }
            String externalId = capillaryCustomer.getExternalId();
            //only add the card if it corresponds with the capillary customer id.
            for (int i = 0; i < loyalties.size(); i++) {
                if (loyalties.get(i).getAttribute("cardno").getValue().equals(externalId)) {
                    addLoyalty(loyalties.get(i).getAttribute("cardno").getValue());
                }
            }

        } else {
            // Without Capillary every card on the person is added; addLoyalty skips duplicates and
            // expired cards.
            for (int i = 0; i < loyalties.size(); i++) {
                addLoyalty(loyalties.get(i).getAttribute("cardno").getValue());
            }
        }
        loadRetailRewards();
    }

    protected boolean checkGiftVoucherLines(int[] rows) {
        return ((PaSales) paBody).tblStyles.checkTableForGiftVouchers(rows);
    }

    protected boolean checkReturnLines(int[] rows) {
        return ((PaSales) paBody).tblStyles.checkTableForReturns(rows);
    }

    protected boolean returnGoods(int[] rows) {
        // Not allowed for special or customer orders, or while the return button is disabled.
        // Security 11183 is needed when a docket is loaded and 11184 otherwise, and an override
        // user becomes the sales rep on refunded lines.
        if (!TransTypes.isSpecialOrder(transType) && !TransTypes.isCustOrder(transType) && ((PaSalesFoot) paFoot).bReturn.isEnabled()) {
            Security.OverrideUser overrideUser = new Security.OverrideUser();

            if (!Security.hasSecurity(this, (docknum != null) ? 11183L : 11184L, getUser().getMemidx(), 2, true, overrideUser)) {
                DlgMessage.showMessage(this, StoreParams.res.getString((docknum != null) ? "no_security_docket_present_returns" : "no_security_non_docket_returns"), StoreParams.res.getString("Insufficient_security"), -1, 0);
                return false;
            }

            // Stays true unless some line is refunded or already has zero or negative quantity;
            // true means nothing was returned.
            boolean cancel = true;
            Object obb;
            Vector<Integer> removeReturnList = new Vector<>();
            DiscLine discline;
            Note note;
            int numDiscs, numNotes;

            // Disable table updates for the batch of changes
            ((PaSales) paBody).tblStyles.beginUpdate();

            try {
                if (sParams.useDisplayDevice && frameType == 1) {
                    sParams.displayDevice.ResetDiscounts();
                }

                // Rows are walked from last to first.
                for (int i = rows.length - 1; i >= 0; i--) {
                    obb = ((PaSales) paBody).tblStyles.getItemAt(rows[i]);
                    if (!(obb instanceof StyleLine)) {
                        continue;
                    }
                    if (((PaSales) paBody).tblStyles.getQty(rows[i]) <= 0.0) {
                        cancel = false;
                    } else if (((PaSales) paBody).tblStyles.refund(rows[i], this, (overrideUser.getUser() == null) ? null : new SalesRep(overrideUser.getUser()))) {
                        cancel = false;
                    } else {
                        // Rows whose refund did not go through are removed below when a saved
                        // transaction is loaded.
                        removeReturnList.add(rows[i]);
                    }
                }

                if (!cancel) {
                    // A layby being returned becomes a 239 sale.
                    if (TransTypes.isLayby(transType)) {
                        setTransType(239);
                    }

                    ((PaSales) paBody).lFeedBack.setText(StoreParams.refundmsg);
                    setEditable(true);

                    if (vhidx != -1L) {
                        // For a loaded transaction only the chosen lines stay. Style lines that
                        // were not selected or not refunded are deleted, and note rows are always
                        // deleted. A selected discount row selects its parent first: with the
                        // style at row 4 and discounts at rows 5 and 6, row 6 has index 1, so row
                        // 6 - 1 - 1 = 4 is selected.
                        for (int i = ((PaSales) paBody).tblStyles.getRowCount() - 1; i >= 0; i--) {
                            Object line = ((PaSales) paBody).tblStyles.getItemAt(i);

                            if (removeReturnList.contains(i)) {
                                ((PaSales) paBody).tblStyles.delLine(i, false, true);
                            } else if (line instanceof StyleLine) {
                                if (!((PaSales) paBody).tblStyles.isRowSelected(i)) {
                                    ((PaSales) paBody).tblStyles.delLine(i, false, true);
                                }
                            } else if (line instanceof DiscLine) {
                                if (((PaSales) paBody).tblStyles.isRowSelected(i)) {
                                    discline = (DiscLine) line;
                                    numDiscs = (discline.getStyleParent().getDiscLines().indexOf(discline));
                                    ((PaSales) paBody).tblStyles.addRowSelectionInterval((i - numDiscs) - 1, (i - numDiscs) - 1);
                                }
                            } else if (line instanceof Note) {
                                if (((PaSales) paBody).tblStyles.isRowSelected(i)) {
                                    note = (Note) line;
                                    // A note's offset counts its parent's discount rows plus its
                                    // place among the notes. With the style at row 4, two
                                    // discounts at rows 5 and 6 and the first note at row 7, 2 + 0
                                    // = 2 gives row 7 - 2 - 1 = 4.
                                    numNotes = note.styleParent.getDiscLines().size() + note.styleParent.getNotes().indexOf(note);
                                    ((PaSales) paBody).tblStyles.addRowSelectionInterval((i - numNotes) - 1, (i - numNotes) - 1);
                                }

                                ((PaSales) paBody).tblStyles.delLine(i, false, true);
                            }
                        }
                    }

                    // Reservations cannot carry into a return.
                    reservations.clear();

                    setReturnEnabled();

                    // The return is saved as a new transaction, so the header key and trans number
                    // are cleared.
                    vhidx = -1L;
                    transnum = null;

                    if (frameType != 10) {
                        //Maintain the current docket number and master widx if one exist
                        if ((transRoot != null) && (transRoot.getAttribute("docket_number") != null)) {
                            // The original docket number becomes the trans number and its store
                            // the from store, linking the return to the sale.
                            transnum = transRoot.getAttribute("docket_number").getValue();
                            setFromWidx(PosUtils.longVal(transRoot.getAttribute("widx").getValue()));
                            // the refund is offered to the tenders of the sale returned
                            ((PaSales) paBody).doPayments.setXMLOldRetTranPs(transRoot);
                        }

                        //Retain person attached at sale
                        if (person != null && person.getAttribute("peridx") != null) {
                            setPerson(person);
                        }
                    } else {
                        // Frame 10 returns become debtor sales (556).
                        setTransType(556);
                    }
                    // Marks the frame as a return for reward reissue, docket encoding and order
                    // reference handling.
                    returningSale = true;
                }

                // Add selection back.
                ((PaSales) paBody).tblStyles.selectFirstRow();
            } finally {
                ((PaSales) paBody).tblStyles.endUpdate();
            }

            return !cancel;
        } else {
            return false;
        }
    }

    @Override
    public void delLines() {
        // Nothing is deleted while the delete button is disabled.
        if (!((PaSalesFoot) paFoot).bDelete.isEnabled()) {
            return;
        }

        // A special order whose lines cannot be edited keeps them.
        if (TransTypes.isSpecialOrder(transType) && !((PaSales) paBody).tblStyles.canEditSpecialOrder()) {
            Object[] objs = new Object[]{"\n"};
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("cant_modify_special_orders"), objs), StoreParams.res.getString("Stop"), 0);
            return;
        }

        // Loaded layby, special and customer orders (242, 245, 715) need checkChangeOrder to
        // accept the change.
        if (transType == 242 || transType == 245 || transType == 715) {
            if (!((PaSales) paBody).checkChangeOrder(transType)) {
                return;
            }
        }

        Vector<StyleLine> styleLineList = new Vector<>();
        int[] rows = ((PaSales) paBody).tblStyles.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            Object row = ((PaSales) paBody).tblStyles.model.getRow(rows[i]);
            if (row instanceof StyleLine) {
                styleLineList.add((StyleLine) row);
            }

            if (transType == 715) {
                // On a loaded customer order, a line with any taken quantity stops the whole
                // deletion.
                if (row instanceof StyleLine && ((StyleLine) row).getTakenQty() > 0.0) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("taken_lines_cannot_be_removed"), StoreParams.res.getString("Stop"), 0);
                    return;
                }
            }

            // Lines that belong to a promotion cannot be deleted.
            if (row instanceof StyleLine && !((StyleLine) row).canEditPromoLine()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("cant_modify_order_with_promo"), StoreParams.res.getString("Stop"), 0);
                return;
            }
        }

        Vector<Object> lines = ((PaSales) paBody).delLines();

        if (sParams.useDisplayDevice) {
            // One deleted style line shows as a product change on the customer display; several
            // show only the new discount.
            if (styleLineList.size() == 1) {
                sParams.displayDevice.productChange(styleLineList.get(0).getSkuidx(), styleLineList.get(0).getPrice(), false, ((PaSales) paBody).tblStyles.getDisc());
            } else {
                sParams.displayDevice.discountChange(((PaSales) paBody).tblStyles.getDisc());
            }
        }

        // Log the deleted style lines
        Vector<IActionDetailLogWriter> styleLines = new Vector<>();
        for (Object line : lines) {
            if (line instanceof StyleLine) {
                styleLines.add((StyleLine) line);
            }
        }

        // The deleted style lines are logged as one DELETE action; the client idx is 0 when no
        // person is attached.
        if (styleLines.size() > 0) {
            long clientidx = (person.getAttribute("peridx") != null) ? PosUtils.longVal(person.getAttribute("peridx").getValue()) : 0;
            PosUtils.logUserAction("DELETE", transType, vhidx, this.getUser().getMemidx(), clientidx, styleLines);
        }

        // Drop reservations of the deleted lines
        for (int i = reservations.size() - 1; i >= 0; i--) {
            // Walking the list backwards lets remove(i) run without skipping the next entry.
            if (lines.contains(reservations.elementAt(i).getStyleLine())) {
                reservations.remove(i);
            }
        }

        // Refreshes the person label, which can show gift and coupon counts based on the lines.
        updatePersonDisplayText();
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Shortcut keys press footer buttons with doClick, so each button's own checks still
        // apply; keys not handled return false. F5 and F6 choose a different button by frame type
        // and transaction type.
        if (e.getKeyCode() == KeyEvent.VK_F9) {
            ((PaSalesFoot) paFoot).bPayment.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F8 && ((PaSalesFoot) paFoot).bHistory.isVisible() && ((PaSalesFoot) paFoot).bHistory.isEnabled()) {
            ((PaSalesFoot) paFoot).bHistory.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F5) {
            // F5 opens the account search in frame 10, special orders in frame 1, and customer
            // orders in frame 12.
            if (frameType == 10) {
                ((PaSalesFoot) paFoot).bAccountSearch.doClick();
            }
            else if (frameType == 1 && ((PaSalesFoot) paFoot).bSpecialOrder.isEnabled() && ((PaSalesFoot) paFoot).bSpecialOrder.isVisible()) {
                ((PaSalesFoot) paFoot).bSpecialOrder.doClick();
            }
            else if (frameType == 12 && ((PaSalesFoot) paFoot).bCustOrder.isEnabled() && ((PaSalesFoot) paFoot).bCustOrder.isVisible()) {
                ((PaSalesFoot) paFoot).bCustOrder.doClick();
            }

        } else if (e.getKeyCode() == KeyEvent.VK_Z && e.isAltDown() && ((PaSalesFoot) paFoot).bReserve.isEnabled() && ((PaSalesFoot) paFoot).bReserve.isVisible()) {
            ((PaSalesFoot) paFoot).bReserve.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F6) {
            // F6 tries refresh (frame 10), then customer order cancel, then layby cancel, then
            // layby, taking the first that is visible and enabled.
            if (frameType == 10 && ((PaSalesFoot) paFoot).bRefresh.isEnabled() && ((PaSalesFoot) paFoot).bRefresh.isVisible()) {
                ((PaSalesFoot) paFoot).bRefresh.doClick();
            }
            else if (TransTypes.isCustOrder(transType) && ((PaSalesFoot) paFoot).bCancelCustOrder.isVisible() && ((PaSalesFoot) paFoot).bCancelCustOrder.isEnabled()) {
                ((PaSalesFoot) paFoot).bCancelCustOrder.doClick();
            }
            else if (((PaSalesFoot) paFoot).bCancelLayBy.isEnabled() && ((PaSalesFoot) paFoot).bCancelLayBy.isVisible()) {
                ((PaSalesFoot) paFoot).bCancelLayBy.doClick();
            } else if (((PaSalesFoot) paFoot).bLayBy.isEnabled() && ((PaSalesFoot) paFoot).bLayBy.isVisible()) {
                ((PaSalesFoot) paFoot).bLayBy.doClick();
            }

        } else if (e.getKeyCode() == KeyEvent.VK_F7) {
            // F7 prints the pick list for customer orders, otherwise starts a return.
            if (TransTypes.isCustOrder(transType) && ((PaSalesFoot) paFoot).bPrintPickList.isVisible() && ((PaSalesFoot) paFoot).bPrintPickList.isEnabled()) {
                ((PaSalesFoot) paFoot).bPrintPickList.doClick();
            } else if (((PaSalesFoot) paFoot).bReturn.isVisible() && ((PaSalesFoot) paFoot).bReturn.isEnabled()) {
                ((PaSalesFoot) paFoot).bReturn.doClick();
            }
        } else if (e.getKeyCode() == KeyEvent.VK_F4 && !e.isAltDown() && ((PaSalesFoot) paFoot).bDisc.isVisible() && ((PaSalesFoot) paFoot).bDisc.isEnabled()) {
            ((PaSalesFoot) paFoot).bDisc.doClick();
        } else if ((e.getKeyCode() == KeyEvent.VK_C && e.isAltDown()) && ((PaSalesFoot) paFoot).bPerson.isVisible() && ((PaSalesFoot) paFoot).bPerson.isEnabled()) {
            ((PaSalesFoot) paFoot).bPerson.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_R && e.isAltDown() && ((PaSalesFoot) paFoot).bHold.isVisible() && ((PaSalesFoot) paFoot).bHold.isEnabled()) {
            ((PaSalesFoot) paFoot).bHold.doClick();
        }
        // Alt+D opens the notes dialog
        else if (e.getKeyCode() == KeyEvent.VK_D && e.isAltDown()) {
            ((PaSales) paBody).tblStyles.setNotes();

        } else if (e.getKeyCode() == KeyEvent.VK_K && e.isAltDown() && (frameType == 10 || frameType == 12)) {
            ((PaSalesFoot) paFoot).bKit.doClick();

        } else if (e.getKeyCode() == KeyEvent.VK_S && e.isAltDown()) {
            ((PaSalesFoot) paFoot).bChangeSalesRep.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_X && e.isAltDown()) {
            if (((PaSalesFoot) paFoot).bCoupon.isEnabled() && ((PaSalesFoot) paFoot).bCoupon.isVisible()) {
                ((PaSalesFoot) paFoot).bCoupon.doClick();
            }
        } else {
            return false;
        }
        return true;
    }

	protected void setEditable(boolean peditable)
	{
		// The base class sets editable, which the lines below read.
		super.setEditable(peditable);

		((PaSales)paBody).tblStyles.setEditable(editable);
		((PaSales)paBody).tfCust.setEnabled(editable);
		((PaSales)paBody).tfCustOrderNum.setEnabled(editable);
		// Fields are repainted white only when enabling; disabling leaves their colour to Swing.
		if (editable)
		{
			((PaSales)paBody).tfCust.setBackground(Colours.WHITE);
			((PaSales)paBody).tfCustOrderNum.setBackground(Colours.WHITE);
		}

		// Frame 12 does not have its hold button touched, and frame 10 does not have its discount
		// button touched.
		if (frameType != 12)
			((PaSalesFoot)paFoot).bHold.setEnabled(editable);
		((PaSalesFoot)paFoot).bLayBy.setEnabled(editable);
		((PaSalesFoot)paFoot).bSpecialOrder.setEnabled(editable);
		if (frameType != 10)
			((PaSalesFoot)paFoot).bDisc.setEnabled(editable);
		((PaSalesFoot)paFoot).bDelete.setEnabled(editable);
		((PaSalesFoot)paFoot).bCancelLayBy.setEnabled(editable);
		((PaSalesFoot)paFoot).bPerson.setEnabled(editable);
		((PaSalesFoot)paFoot).bReserve.setEnabled(editable);
		((PaSalesFoot)paFoot).bRefresh.setEnabled(editable);
		((PaSalesFoot)paFoot).bKit.setEnabled(editable);
		((PaSalesFoot)paFoot).bChangeSalesRep.setEnabled(editable);
		// Returns follow their own rules rather than the editable flag.
		setReturnEnabled();
		((PaSalesFoot)paFoot).bCancelCustOrder.setEnabled(editable);
		((PaSalesFoot)paFoot).bPrintPickList.setEnabled(editable);
		((PaSalesFoot)paFoot).bCoupon.setEnabled(editable);
		((PaSalesFoot)paFoot).bPayment.setEnabled(editable);
		((PaSalesFoot)paFoot).bPayment.setToolTipText(null);
	}

	/**
	 * Locks editing of a loaded customer order; cancellation is also blocked only when
	 * restrictCancellation is true.
	 */
	private void restrictCustOrderActions(boolean restrictCancellation)
	{
		((PaSales)paBody).tblStyles.setEditable(false);
		((PaSales)paBody).tfCust.setEnabled(false);
		((PaSales)paBody).tfCustOrderNum.setEnabled(false);
		((PaSalesFoot)paFoot).bDisc.setEnabled(false);
		((PaSalesFoot)paFoot).bDelete.setEnabled(false);
		((PaSalesFoot)paFoot).bPerson.setEnabled(false);
		((PaSalesFoot)paFoot).bKit.setEnabled(false);
		((PaSalesFoot)paFoot).bChangeSalesRep.setEnabled(false);
		((PaSalesFoot)paFoot).bCoupon.setEnabled(false);
		if (restrictCancellation)
			((PaSalesFoot)paFoot).bCancelCustOrder.setEnabled(false);
	}

	/**
	 * Disables returns first, then enables them only for a same-currency transaction that is not a
	 * special or customer order, not an unfinished layby, and has a line with positive quantity.
	 */
	protected void setReturnEnabled()
	{
		((PaSalesFoot)paFoot).bReturn.setEnabled(false);

		// The tooltip explains a disabled return when the trading currency differs.
		if (isTransSameCurrency())
			((PaSalesFoot)paFoot).bReturn.setToolTipText(null);
		else
			((PaSalesFoot)paFoot).bReturn.setToolTipText(StoreParams.res.getString("different_trading_currency"));

		if (TransTypes.isSpecialOrder(transType))
			return;

		if (TransTypes.isCustOrder(transType))
			return;

		if (TransTypes.isLayby(transType) && !lbsoComplete)
			return;

		if (!isTransSameCurrency())
			return;

		for (int i=0 ; i<((PaSales)paBody).tblStyles.getRowCount() ; i++)
			if (((PaSales)paBody).tblStyles.getQty(i) > 0)
			{
				((PaSalesFoot)paFoot).bReturn.setEnabled(true);
				return;
			}
	}

	protected void HoldRecall()
	{
		// Does nothing while the hold button is disabled.
		if (((PaSalesFoot)paFoot).bHold.isEnabled())
		{
			// An empty table recalls: it searches held sales, loads the chosen one, and deletes
			// the held record after loading it.
			if (((PaSales)paBody).tblStyles.getRowCount() == 0)
			{
				// no sales: so ask if they want to complete a held sale
				((PaSales)paBody).tfHeldSales.clear();
				((PaSales)paBody).tfHeldSales.doSearch();

				if (((PaSales)paBody).tfHeldSales.getidx() > 0)
				{
					Element trans = new Element("transaction");

					// populate runs with the table in recall mode so the lines are read as a
					// recalled sale.
					if (db_getTransActionXML(new Long(((PaSales)paBody).tfHeldSales.getidx()), trans))
					{
						((PaSales)paBody).tblStyles.setPopulatingRecall(true);
						populate(trans);
						String transNum = trans.getAttributeValue("trans_number");
						String fromWidx = trans.getAttributeValue("from_widx");
						// A held return that carries the original trans number and store gets that
						// original sale loaded, so the refund is offered to its tenders.
						if ((transNum != null) && !transNum.isEmpty() && (fromWidx != null) && !fromWidx.isEmpty()) // Load the original transaction of a previous return for a further refund
						{
							Element origTrans = sParams.OnlineQueryProvider.getOnlineQuery("trans_bywidx", fromWidx + "," + transNum).getXML();
							((PaSales)paBody).doPayments.setXMLOldRetTranPs(origTrans);
						}
						((PaSales)paBody).tblStyles.setPopulatingRecall(false);
						// The held copy is deleted once its contents are in the frame.
						deleteTrans(vhidx);
					}
				}
			}
			else
			{
				// sales: this must be holding so complete with sub-type held
				if (validateTrans(false))
				{
					// Lines in the table mean a hold: it is saved as a 239 with
					// completeTrans(false), which leaves COMPLETE at 0 and skips completion.
					setCursor(StoreParams.waitCursor);
					setTransType(239);
					docknum = null;				// we want a new docket number
					completeTrans(false);
					// vhidx is cleared before the reset so the held header is not treated as
					// loaded.
					vhidx = -1L;
					// With logout true the reset runs only while a user is logged in.
					voidTrans(true);
					setCursor(StoreParams.normalCursor);
				}
			}
		}
	}

	public void refundFloorToDoorOrder()
	{
		// Asks for filters, needs a connection, searches web orders with import status 2 or 8
		// within the user's store security, then lets the user pick one split of the order to
		// refund.
		String title = StoreParams.res.getString("Floor_To_Door_Order_Filter");
    	HistoryOptions options = new HistoryOptionsBuilder().transactionNumber().phone().firstname().surname().build();
		StringBuffer result = new StringBuffer();
		StringBuffer sbFilter = new StringBuffer();

		DlgHistoryFilter histFilter = new DlgHistoryFilter(this, title, sParams.checkIConn(), options, sbFilter, result, HistorySearchType.SearchType.FLOOR_TO_DOOR_HISTORY);
		histFilter.setVisible(true);
		// Any result other than OK means the filter was cancelled.
		if (!result.toString().equals("OK"))	// User selected cancel
			return;

		if (!sParams.checkIConn())
		{
			DlgMessage.showMessage(this, StoreParams.res.getString("Floor_to_Door_Offline"), StoreParams.res.getString("Error"), -1, 0);
			return;
		}

		((PaSales)paBody).tfSecSearch.setSearchMode(TransactionSearchField.SearchMode.NORMAL);
		((PaSales)paBody).tfSecSearch.setCustomNoDataMessage(SP.getRS("Floor_To_Door_Search_No_Data_Found"));
		((PaSales)paBody).tfSecSearch.setTitleExt("");
		// Only web orders that have a transaction with import status 2 or 8 are found; the filter
		// dialog's conditions are appended.
		String extraWhere = "WH.WEBSHIDX IN (SELECT T.WEBSHIDX FROM WEBSALES_TRANSACTIONS T WHERE T.IMPORT_STATUS IN (2, 8) AND T.WEBSHIDX = WH.WEBSHIDX)" + sbFilter.toString();
		// With store security set, the order must also have a RET_TRANH row that passes it.
		if (sParams.sWhseRefSecWhereRETAIL != null && !sParams.sWhseRefSecWhereRETAIL.trim().isEmpty())
		{
			extraWhere += " and exists(select 1 from ret_tranh h join websales_transactions wt on h.vhidx = wt.vhidx where wh.webshidx = wt.webshidx " + sParams.sWhseRefSecWhereRETAIL + ")";
		}
		((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, sParams.iconn, 1533L, "15672,15693", "", extraWhere);
		((PaSales)paBody).tfSecSearch.clear();
		((PaSales)paBody).tfSecSearch.doSearch();
		String orderNum = ((PaSales)paBody).tfSecSearch.getText();

		if (!orderNum.equals(""))
		{
			setCursor(StoreParams.waitCursor);
			Element splitOrders = sParams.OnlineQueryProvider.getOnlineQuery("web_order_splits", ((PaSales)paBody).tfSecSearch.getidxStr()).getXML();
			setCursor(StoreParams.normalCursor);
			if (splitOrders != null)
			{
				StringBuffer wstIdx = new StringBuffer();
				DlgSplitOrderList splitOrderDlg = new DlgSplitOrderList(this, splitOrders, orderNum, wstIdx);
				splitOrderDlg.setVisible(true);
				// An empty index means no split was chosen.
				if (wstIdx.toString().equals(""))
					return;
				populateFloorToDoorOrder(wstIdx.toString());
			}
		}
	}

	public boolean populateFloorToDoorOrder(String wstIdx)
	{
		// The reference for type 714 supplies the name shown in the prompt.
		Reference trans = new Reference(714L);

		// An unfinished transaction is discarded only when the user picks the first button.
		if (!isVoid())
		{
			Object[] objs = {trans.getName(), "\n"};
			if (DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("uncompleted_trans"), objs), trans.getName(), 0, 2) != 0)
				return false;
		}

		sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("web_order_transaction", String.valueOf(wstIdx)).getXML();

		if (sParams.root == null)
			return false;

		Element webOrder = new Element("transaction");
		// Moves the reply's children and attributes onto a fresh element, leaving sParams.root
		// empty, then flags it as a refund for populate.
		copyElementChildren(sParams.root, webOrder);
		webOrder.setAttribute("is_refund_floor_to_door", "1");

		if (populate(webOrder))
		{
			setFocus();
			return true;
		}
		else
			return false;
	}

	protected void secSearch(int nSearchType, String extraWhere)
	{
		// Prompts for filters by default.
		secSearch(nSearchType, extraWhere, true);
	}

	public void secSearch(int nSearchType, String extraWhere, boolean promptForFilter)
	{
		// Frame 10 only needs a connection and searches with the field's existing settings.
		if (frameType == 10)
		{
			if (!sParams.checkIConn())
			{
				DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), -1, 0);
				return;
			}
		}
		else
		{
			StringBuffer sbFilter = new StringBuffer();
			// Prompt user for filters

			if(promptForFilter)
			{

			String title = "";
            HistoryOptions options = null;

			// Layby (240), special order (243) and customer order (714) searches each get a filter
			// dialog; other types search without one.
			if (nSearchType == 240)
            {
				title = StoreParams.res.getString("Layby_Search_Filter");
                options = new HistoryOptionsBuilder().transactionNumber().phone().firstname().surname().build();
            }
			else if (nSearchType == 243)
            {
				title = StoreParams.res.getString("Special_Order_Search_Filter");
                options = new HistoryOptionsBuilder().transactionNumber().phone().firstname().surname().build();
            } else if(nSearchType == 714){
                title = StoreParams.res.getString("Cust_Order_Search_Filter");
				options = new HistoryOptionsBuilder().transactionNumber().referenceNumber().phone().deliveryAddress().firstname().surname().build();
            }

			if (options != null)
			{
				StringBuffer result = new StringBuffer();

				PosDialog histFilter = new DlgHistoryFilter(this, title, sParams.checkIConn(), options, sbFilter, result);
				histFilter.setVisible(true);
				// Any result other than OK cancels the search.
				if (!result.toString().equals("OK"))	// User selected cancel
					return;
			}
			}

			setCursor(StoreParams.waitCursor);

			((PaSales)paBody).tfSecSearch.setSearchMode(TransactionSearchField.SearchMode.NORMAL);
			((PaSales)paBody).tfSecSearch.setCustomNoDataMessage(null);
			if (nSearchType == 240)
			{
				((PaSales)paBody).tfSecSearch.setTitleExt("- " + StoreParams.res.getString("Layby"));
				// Online, a layby must have a non-zero balance and not be cancelled; offline, it
				// must be a complete, uncancelled local header.
				if (sParams.checkIConn())
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, sParams.iconn, 265L,
									"382,367,368,369,370,371,372,373,375,861,961", "", "H.VHIDX = H.VHIDX AND H.TR_TYPE = " +
									"240 AND H.LAYBY_TOTAL+H.LAYBY_PAID<>0 AND COALESCE(H.LAYBY_CANCEL,0)=0 AND " +
									"H.\"ACTIVE\" > 0" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
				else
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, 661L,
									"922,923,924",
									"RET_TRANH H LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0 LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX",
									"H.TR_TYPE = " +
									"240 AND H.COMPLETE > 0 AND COALESCE(H.LAYBY_CANCEL,0)=0 AND " +
									"H.\"ACTIVE\" > 0" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
			}
			else if (nSearchType == 243)
			{
				((PaSales)paBody).tfSecSearch.setTitleExt("- " + StoreParams.res.getString("SpecialOrder"));
				// Special orders use the same rules as laybys with type 243.
				if (sParams.checkIConn())
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, sParams.iconn, 265L,
									"382,367,368,369,370,371,372,373,375,861,961", "", "H.VHIDX = H.VHIDX AND H.TR_TYPE = " +
									"243 AND H.LAYBY_TOTAL+H.LAYBY_PAID<>0 AND COALESCE(H.LAYBY_CANCEL,0)=0 AND " +
									"H.\"ACTIVE\" > 0" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
				else
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, 661L,
									"922,923,924",
									"RET_TRANH H LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0 LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX",
									"H.TR_TYPE = " +
									"243 AND H.COMPLETE > 0 AND COALESCE(H.LAYBY_CANCEL,0)=0 AND " +
									"H.\"ACTIVE\" > 0" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);

			}else if (nSearchType == 714){
				((PaSales)paBody).tfSecSearch.setSearchMode(TransactionSearchField.SearchMode.CUSTOMER_ORDERS);
				((PaSales)paBody).tfSecSearch.setTitleExt("- " + StoreParams.res.getString("Customer_Order"));
				// Online, a customer order must not be complete. Offline, its 714 and 715 lines
				// must still have more quantity ordered than taken.
				if (sParams.checkIConn()) {
					((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, sParams.iconn, 1331L,
							"10582, 10583, 10585, 10586, 10587, 10588, 10581", "",
							"H.VHIDX = H.VHIDX AND H.TR_TYPE = 714 AND H.\"ACTIVE\" > 0 AND NVL(H.CUST_ORDER_COMPLETE,0) = 0 AND DECODE(H.TR_TYPE,714,DECODE(H.CUST_ORDER_COMPLETE,1,NULL,1)) = 1 " + extraWhere + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
				} else {
				((PaSales)paBody).tfSecSearch.setCache(sParams.cacher, 1332L,
							"10592, 10594, 10593",
							"RET_TRANH H LEFT JOIN RET_TRAND D ON D.VHIDX = H.VHIDX AND D.SEQUENCE_NUMBER = 0  LEFT JOIN SKU ON SKU.SKUIDX = D.SKUIDX  LEFT JOIN CLR ON CLR.CLRIDX = SKU.CLRIDX  LEFT JOIN STYLE S ON S.STYLEIDX = CLR.STYLEIDX LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX",
							"H.TR_TYPE = 714 AND H.COMPLETE > 0 AND H.\"ACTIVE\" > 0 " +
							"AND 0 < (SELECT SUM(COALESCE(D2.QTY,0) - COALESCE(D2.TAKEN,0)) " +
							"FROM RET_TRANH H2, RET_TRAND D2 " +
							"\tWHERE H2.VHIDX = D2.VHIDX AND H2.\"ACTIVE\" = 1 AND D2.\"ACTIVE\" = 1 " +
							"\tAND H2.TR_TYPE IN (714,715) " +
							"\tAND H.TRANS_NUMBER = H2.TRANS_NUMBER AND H.WIDX = H2.FROM_WIDX)" + sbFilter.toString() + sParams.sWhseRefSecWhereRETAIL);
				}
			}

			setCursor(StoreParams.normalCursor);
		}

		((PaSales)paBody).tfSecSearch.clear();
		// A connection lost during the search is reported after it ends.
		boolean wasOnline = sParams.checkIConn();
		((PaSales)paBody).tfSecSearch.doSearch();
		if (wasOnline && !sParams.checkIConn())
			DlgMessage.showMessage(this, StoreParams.res.getString("online_search_error"), StoreParams.res.getString("Error"), -1, 0);

		if (!((PaSales)paBody).tfSecSearch.getText().equals(""))
		{
			setCursor(StoreParams.waitCursor);
			// Frame 10 always loads type 556; other frames use the type from the search result.
			// The first character of the result, its letter prefix, is dropped: L12300000456
			// becomes 12300000456.
			menu.populate(this, (frameType == 10 ? 556 : ((int)((PaSales)paBody).tfSecSearch.getidx())), ((PaSales)paBody).tfSecSearch.getText().substring(1));
			setCursor(StoreParams.normalCursor);
		}
	}

	public void setStatusText(String msg)
	{
		((PaSalesFoot)paFoot).statusBar.setText(msg);
	}

	public void setStatusMsg(String msg)
	{
		((PaSalesFoot)paFoot).statusBar.setMessage(msg);
	}

	public void resetStatus()
	{
		((PaSalesFoot)paFoot).statusBar.reset();
	}

	public boolean populate(String num, boolean invoice, boolean showNotFoundErrors)
	{
		// An invoice is fetched online and its root is cloned so that sParams.root stays
		// untouched.
		if (invoice)
		{
			sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("invoice", num).getXML();
			if (sParams.root != null)
				return populate((Element)sParams.root.clone());
			return false;
		}
		else
			return populate(num, showNotFoundErrors);
	}

	public boolean populate(String docket, boolean showNotFoundErrors)
	{
		// Frame 10 loads online only; a reply without vhidx means the docket was not found. Other
		// frames check for person swaps and use the base lookup.
		if (frameType == 10)
		{
			sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("trans", docket).getXML();

			if (sParams.root == null)
			{
				if (showNotFoundErrors)
					DlgMessage.showMessage(this, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), -1, 0);
				return false;
			}

			if (sParams.root.getAttribute("vhidx") == null)
			{
				if (showNotFoundErrors)
					DlgMessage.showMessage(this, StoreParams.res.getString("docket_not_found"), StoreParams.res.getString("Error_loading"), 0);

				return false;
			}

			// root element is used by other bits of code so don't give the actual root element to the transaction- copy its children
			Element trans = new Element("transaction");
			copyElementChildren(sParams.root, trans);
			if (populate(trans))
				return true;
			else
			{
				// A failed load clears whatever was partly populated.
				voidTrans(false);
				return false;
			}
		}
		else
		{
			checkForPersonSwaps();
			return super.populate(docket, showNotFoundErrors);
		}
	}

	public boolean isVoid()
	{
		// Void means no lines, no trans number and no customer; the prompt in
		// populateFloorToDoorOrder depends on it.
		if ((((PaSales)paBody).tblStyles.getRowCount() == 0) &&
			(transnum == null) &&
			(((PaSales)paBody).tfCust.getidx() <= 0))
			return true;

		return false;
	}

	@Override
	public boolean populate(Element trans)
    {
        try
        {
            // After the base class accepts the element, the transaction type is checked against
            // the frame below.
            if(!super.populate(trans))
                return false;

            transRoot = trans;

            // Frame 1 accepts 239, laybys, special orders and 614; frame 10 accepts 556; frame 12
            // accepts 714 and 715.
            if(frameType == 1 && transType != 239 && !TransTypes.isLayby(transType) && !TransTypes.isSpecialOrder(transType) && transType != 614)
                return false;

            if(frameType == 10 && transType != 556)
                return false;

            if(frameType == 12 && transType != 714 && transType != 715)
                return false;

            // A web customer order loaded offline is refused.
            if(transType == 714)
                if (XMLUtils.getValue(trans, "loaded_offline").equals("true"))
                    if (XMLUtils.getValue(trans, "origin").equals("WEB"))
                    {
                        DlgMessage.showMessage(this, StoreParams.res.getString("Floor_to_Door_Offline"), StoreParams.res.getString("Stop"), 0);
                        return false;
                    }

            // Laybys, special orders and customer orders each need their store setting switched
            // on.
            if (TransTypes.isLayby(transType) && !sParams.bUsingLaybys)
            {
                DlgMessage.showMessage(this, StoreParams.res.getString("laybys_not_available_at_store"), StoreParams.res.getString("Stop"), 0);
                return false;
            }

            if(TransTypes.isSpecialOrder(transType) && !sParams.bUsingSpecialOrders)
            {
                DlgMessage.showMessage(this, StoreParams.res.getString("specialorders_not_available_at_store"), StoreParams.res.getString("Stop"), 0);
                return false;
            }

            if(TransTypes.isCustOrder(transType) && !sParams.bUsingCustOrders)
            {
                DlgMessage.showMessage(this, StoreParams.res.getString("customer_orders_not_available_at_store"), StoreParams.res.getString("Stop"), 0);
                return false;
            }

            if(frameType == 10)
                ((PaSales)paBody).tblStyles.setEditable(true);

            Attribute pointsPartnerId = trans.getAttribute("points_partner_rcidx");
            Attribute pointsPartnerNumber = trans.getAttribute("points_partner_num");

            // Empty attributes leave the points partner unchanged.
            if(pointsPartnerId != null && !pointsPartnerId.getValue().isEmpty())
            {
                pointsPartners.setCurrentPartner(pointsPartnerId.getLongValue());
            }

            if(pointsPartnerNumber != null && !pointsPartnerNumber.getValue().isEmpty())
            {
                pointsPartners.setMembershipNumber(pointsPartnerNumber.getValue());
            }

            if(transType == 614)
            {
                // A reservation must belong to this store.
                if(transRoot.getAttribute("widx").getLongValue() != sParams.getStoreIdx())
                {
                    DlgMessage.showMessage(this, StoreParams.res.getString("reservation_from_different_store"), StoreParams.res.getString("Reservation_")+" "+transnum, 0);
                    return false;
                }
                long skuidx;
                SkuReservation thisReservation = null;
                // This local list, separate from the field of the same name, collects one
                // reservation per SKU; addReservation later puts the kept ones into the field.
                Vector<SkuReservation> reservations = new Vector<>();
                List<?> transStyles = trans.getChildren("styles");
                for (int i = 0; i < transStyles.size(); i++) // for each styles
                                                             // group
                {
                    List<?> styles = ((Element) transStyles.get(i)).getChildren("style");
                    for (int j = 0; j < styles.size(); j++) // for each style in
                                                            // this group
                    {
                        // Styles sharing a SKU share one reservation.
                        skuidx = ((Element) styles.get(j)).getAttribute("skuidx").getLongValue();
                        thisReservation = null;
                        for (int r = 0; r < reservations.size(); r++)
                        {
                            if (reservations.get(r).getStyleLine().getSkuidx() == skuidx)
                            {
                                thisReservation = reservations.get(r);
                                break;
                            }
                        }
                        if (thisReservation == null)
                        {
                            thisReservation = new SkuReservation(transnum, skuidx, sParams, false);
                            if (thisReservation == null || thisReservation.getStyleLine() == null || !thisReservation.getStyleLine().isValid())
                            {
                                Object[] objs = { "\n" };
                                DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("reservation_unaccessible_new"), objs), StoreParams.res.getString("Reservation_") + " " + transnum, 0);
                            }
                            // A reservation without a header (vhidx -1) stops the load.
                            if (thisReservation.getVhidx() == -1L)
                                return false;
                            reservations.add(thisReservation);
                        }
                        thisReservation.setPerson(trans.getChild("person"));
                    }
                }

                // The reservation counts as complete when every reserved line's quantity is 0.
                boolean complete = true;
                for (int i = 0; i < reservations.size(); i++)
                {
                    SkuReservation reservation = reservations.get(i);
                    if (reservation.getStyleLine().getQty() != 0.0)
                    {
                        complete = false;
                        break;
                    }
                }
                for (int i = 0; i < reservations.size(); i++)
                {
                    SkuReservation reservation = reservations.get(i);
                    // A completed reservation is shown at its original quantities so it can be
                    // viewed.
                    if (complete) // fully picked, set up full quantity
                        reservation.getStyleLine().setQty(reservation.getOrigQty());
                    // Only lines with quantity are loaded through addReservation, which locks and
                    // checks each one.
                    if (reservation.getStyleLine().getQty() != 0.0)
                        addReservation(reservation);
                }

                // A completed reservation is read-only; otherwise the frame becomes a 239 so the
                // reserved goods can be sold.
                if (complete) // reservation is complete and process is over
                {
                    ((PaSales) paBody).lFeedBack.setText(StoreParams.res.getString("Completed") + " " + ((PaSales) paBody).lFeedBack.getText());
                    setEditable(false);
                    ((PaSalesFoot) paFoot).bReturn.setEnabled(false);
                    ((PaSalesFoot) paFoot).bPayment.setEnabled(false);
                }
                else
                    setTransType(239);
            }
            else
            {  
                // Other types restore the sales rep, then the person: the customer's person first,
                // else the transaction's person with email validation.
                if(trans.getAttribute("srepidx") != null)
                    changeSalesRep(trans.getAttribute("srepidx").getLongValue());
	                 	
                if(trans.getChild("cust") != null && trans.getChild("cust").getChild("person") != null)
                {
                    setPerson(trans.getChild("cust").getChild("person"));
                }
                else if(trans.getChild("person") != null)
                {
                    setPerson(trans.getChild("person"), true, false);
                }
                if(getPerson() != null)
                {
                    // A recall reloads all loyalty cards, while other loads only fetch retail
                    // rewards.
                    if(((PaSales)paBody).tblStyles.isRecall())
                        addAllLoyaltyCards(true);
                    else
                    	loadRetailRewards();
                }
                if(((PaSales)paBody).tblStyles.isRecall())
                {
                    isRecallSale = true;
                }
                if(((PaSales)paBody).tblStyles.isRecall() && trans.getAttribute("from_widx")!=null)
                {
                    setFromWidx(trans.getAttribute("from_widx").getLongValue());
                }
                // A false result means a style in the XML could not be found.
                if(!((PaSales)paBody).tblStyles.populate(trans))
                {
                    Object[] objs = { "\n" };
                    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Missing_style"), objs), StoreParams.res.getString("Error"), 0);
                    return false;
                }
                // delete style lines with a zero quantity
                for(int i = ((PaSales)paBody).tblStyles.getRowCount()-1;i>=0;i--)
                {
                    // Style lines with zero quantity are dropped after loading, walking backwards.
                    if(((PaSales)paBody).tblStyles.getQty(i) == 0.0 && ((PaSales)paBody).tblStyles.getItemAt(i) instanceof StyleLine)
                    {
                        ((PaSales)paBody).tblStyles.delLine(i, false, false);
                    }
                }
            }

            // A loaded layby (240) becomes 242. Its number is "L" + store number + trans number,
            // with store number 000 when widx is missing.
            if(trans.getAttribute("tr_type").getIntValue() == 240)
            {
            	setTransType(242);

            	String storeno = "000";
            	if(trans.getAttribute("widx") != null)
            		storeno = sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo();

            	String transNumber = "L"+storeno+trans.getAttribute("trans_number").getValue();

                ((PaSales)paBody).lFeedBack.setText(StoreParams.res.getString("Layby_")+ " "+ transNumber);

            	setFromWidx(trans.getAttribute("from_widx").getLongValue());

                if(trans.getAttribute("layby_due") != null)
                {
                	// Parse errors on the due date are ignored, leaving dueDate as it was.
                	PosDateFormatter pdf = new PosDateFormatter(null,3,3,0);
                    try
                    {
                    	pdf.setTimestampInternal(trans.getAttribute("layby_due").getValue());
                    	if(pdf.getTimestamp() != null)
                            dueDate = new java.sql.Date(pdf.getTime());
                        PosDateFormatter.truncateTime(dueDate);
                    }
                    catch(Exception e)
                    {
                    }
                }
                // The layby keeps its own date calculation setting.
                if(trans.getAttribute("notes2") != null)
                    dateCalc = trans.getAttribute("notes2").getValue();

                Iterator<?> i = trans.getChildren("payments").iterator();
                while(i.hasNext())
                {
                    Iterator<?> j = ((Element)i.next()).getChildren("tender").iterator();
                    while(j.hasNext())
                    {
                        Element tender = (Element)j.next();
                        // Tenders 456 and 457 add to totOrder, and 457 alone to totPaidOrder. For
                        // tenders of 100 (456) and -40 (457), totOrder is 60 and, after the sign
                        // flip below, totPaidOrder is 40.
                        if(tender.getAttribute("payment_typeidx").getLongValue() == 456L || tender.getAttribute("payment_typeidx").getLongValue() == 457L)
                            totOrder += PosUtils.doubleValInternal(tender.getText());
                        if(tender.getAttribute("payment_typeidx").getLongValue() == 457L)
                            totPaidOrder += PosUtils.doubleValInternal(tender.getText());
                    }
                }
                i = trans.getChildren("subtrans").iterator();
                while(i.hasNext())
                {
                    Element subtrans = (Element)i.next();
                    // A cancel subtransaction zeroes both totals. If there are at least two rows
                    // and the last one is the layby cancel fee SKU, it is kept as the old fee;
                    // otherwise an empty StyleLine stands in.
                    if(subtrans.getAttribute("layby_cancel") != null)
                    {
                    	lbsoCancel = true;
                        totOrder = 0.0;
                        totPaidOrder = 0.0;
                        if((((PaSales)paBody).tblStyles.getRowCount()-1) >0 && ((PaSales)paBody).tblStyles.getItemAt(((PaSales)paBody).tblStyles.getRowCount()-1) instanceof StyleLine
                        && ((StyleLine)((PaSales)paBody).tblStyles.getItemAt(((PaSales)paBody).tblStyles.getRowCount()-1)).getSkuidx() == sParams.lbCancFeeSku)
                            ((PaSales)paBody).OldLBSOCancFee = (StyleLine)((PaSales)paBody).tblStyles.getItemAt(((PaSales)paBody).tblStyles.getRowCount()-1);
                        else
                        	((PaSales)paBody).OldLBSOCancFee = new StyleLine(sParams);
                    }
                }

                totOrder = sParams.rnd(totOrder);
                // Paid amounts are stored negative in the tenders, so the sign is flipped.
                totPaidOrder = sParams.rnd(totPaidOrder *-1.0);

                // A completed or cancelled layby shows no outstanding balance; otherwise the
                // balance is the due minus the paid amount.
                if(lbsoComplete || lbsoCancel)
                    ((PaSales) paBody).tfOSBalance.setText(0.0);
                else
                    ((PaSales) paBody).tfOSBalance.setText(((PaSales)paBody).tblStyles.getDue() - totPaidOrder);

                // A zero total means cancelled if a cancel subtransaction was found, else
                // completed; either way the layby becomes read-only.
                if(totOrder == 0.0)
                {
                    if(lbsoCancel)
                        ((PaSales) paBody).lFeedBack.setText(StoreParams.res.getString("Cancelled") + " " + ((PaSales) paBody).lFeedBack.getText());
                    else
                    {
                    	((PaSales) paBody).lFeedBack.setText(StoreParams.res.getString("Completed") + " " + ((PaSales) paBody).lFeedBack.getText());
                        lbsoComplete = true;
                    }
                    setEditable(false);
                }

                ((PaSalesFoot) paFoot).setButtons(transType);

                // The layby is locked under its L number before the up-to-date check.
                if(!lockTransaction(transNumber, transNumber, 240))
                    return(false);

	        	//check that our local copy holds the latest change of this layby
	            boolean bUpToDate = false;
	        	// The newest local docket for this layby (types 240 to 242) must appear among the
	        	// subtransactions made at this store. With no local docket the copy counts as
	        	// current.
	        	String sLocalDocNum = getLastLocalOrderChange(trans.getAttribute("trans_number").getValue(),trans.getAttribute("from_widx").getValue(), 240);
	            if ( sLocalDocNum == null )
	            {
	            	//no subtrans on our local database
	            	bUpToDate = true;
	            }
	            if(!bUpToDate)
	            {
		            //
		            //check whether subtransaction is up to date
		            //
		        	i = trans.getChildren("subtrans").iterator();
		            while(i.hasNext())
		            {
		                Element subtrans = (Element)i.next();
		                if ( subtrans.getAttribute("widx").getLongValue() == sParams.getStoreIdx() )
		                {
		                	if ( subtrans.getAttribute("docket_number").getValue().equals(sLocalDocNum) )
		                	{
		                		bUpToDate = true;
		                		break;
		                	}
		                }
		            }
		        }
	            if ( !bUpToDate )
	            {
	                Object objs[] = { "\n", "\n" };
	                DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("layby_not_up_to_date"), objs), StoreParams.res.getString("transaction_out_of_date"), 0);
	                return false;
	            }
            }
            else if(trans.getAttribute("tr_type").getIntValue() == 243)
            {
            	// A loaded special order (243) becomes 245, numbered "S" + store number + trans
            	// number.
            	setTransType(245);

            	String storeno = "000";
            	if(trans.getAttribute("widx") != null)
            		storeno = sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo();

            	String transNumber = "S"+storeno+trans.getAttribute("trans_number").getValue();

                ((PaSales)paBody).lFeedBack.setText(StoreParams.res.getString("SpecialOrder_")+ " "+ transNumber);

            	setFromWidx(trans.getAttribute("from_widx").getLongValue());

                Iterator<?> i = trans.getChildren("payments").iterator();
                while(i.hasNext())
                {
                    Iterator<?> j = ((Element)i.next()).getChildren("tender").iterator();
                    while(j.hasNext())
                    {
                        Element tender = (Element)j.next();
                        // Tenders 642 and 643 make the total and 643 the paid part, handled as for
                        // laybys.
                        if(tender.getAttribute("payment_typeidx").getLongValue() == 642L || tender.getAttribute("payment_typeidx").getLongValue() == 643L)
                            totOrder += PosUtils.doubleValInternal(tender.getText());
                        if(tender.getAttribute("payment_typeidx").getLongValue() == 643L)
                            totPaidOrder += PosUtils.doubleValInternal(tender.getText());
                    }
                }
                i = trans.getChildren("subtrans").iterator();
                while(i.hasNext())
                {
                    Element subtrans = (Element)i.next();
                    if(subtrans.getAttribute("layby_cancel") != null)
                    {
                    	lbsoCancel = true;
                        totOrder = 0.0;
                        totPaidOrder = 0.0;
                        // The kept fee row must be the special order admin fee SKU.
                        if((((PaSales)paBody).tblStyles.getRowCount()-1) >0 && ((PaSales)paBody).tblStyles.getItemAt(((PaSales)paBody).tblStyles.getRowCount()-1) instanceof StyleLine
                        && ((StyleLine)((PaSales)paBody).tblStyles.getItemAt(((PaSales)paBody).tblStyles.getRowCount()-1)).getSkuidx() == sParams.specOrdAdminFeeSku)
                            ((PaSales)paBody).OldLBSOCancFee = (StyleLine)((PaSales)paBody).tblStyles.getItemAt(((PaSales)paBody).tblStyles.getRowCount()-1);
                        else
                        	((PaSales)paBody).OldLBSOCancFee = new StyleLine(sParams);
                    }
                }

                totOrder = sParams.rnd(totOrder);
                totPaidOrder = sParams.rnd(totPaidOrder *-1.0);

                if(lbsoComplete || lbsoCancel)
                    ((PaSales) paBody).tfOSBalance.setText(0.0);
                else
                    ((PaSales) paBody).tfOSBalance.setText(((PaSales)paBody).tblStyles.getDue() - totPaidOrder);

                if(totOrder == 0.0)
                {
                    if(lbsoCancel)
                        ((PaSales) paBody).lFeedBack.setText(StoreParams.res.getString("Cancelled") + " " + ((PaSales) paBody).lFeedBack.getText());
                    else
                    {
                    	((PaSales) paBody).lFeedBack.setText(StoreParams.res.getString("Completed") + " " + ((PaSales) paBody).lFeedBack.getText());
                        lbsoComplete = false;
                    }
                    setEditable(false);
                }
                // Locked under its S number, then checked for being current.
                if(!lockTransaction(transNumber, transNumber, 243))
                    return(false);

            	//check that our local copy holds the latest change of this special order
                boolean bUpToDate = false;
            	String sLocalDocNum = getLastLocalOrderChange(trans.getAttribute("trans_number").getValue(),trans.getAttribute("from_widx").getValue(), 243);
                if ( sLocalDocNum == null )
                {
                	//no subtrans on our local database
                	bUpToDate = true;
                }
                if(!bUpToDate)
                {
	                //
	                //check whether subtransaction is up to date
	                //
	        		i = trans.getChildren("subtrans").iterator();
		            while(i.hasNext())
		            {
		                Element subtrans = (Element)i.next();
		                if ( subtrans.getAttribute("widx").getLongValue() == sParams.getStoreIdx() )
		                {
		                	if ( subtrans.getAttribute("docket_number").getValue().equals(sLocalDocNum) )
		                	{
		                		bUpToDate = true;
		                		break;
		                	}
		                }
		            }
		        }
                if ( !bUpToDate )
                {
                    Object objs[] = { "\n", "\n" };
                    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("specialorder_not_up_to_date"), objs), StoreParams.res.getString("Error"), 0);
                    return false;
                }
            }
            else if(trans.getAttribute("tr_type").getIntValue() == 239)
            {
                // A completed sale is shown read-only as "D" + store number + docket, with its
                // reference from notes2.
                setTransType(239);

            	String storeno = "000";
            	if(trans.getAttribute("widx") != null)
            		storeno = sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo();

            	if (trans.getAttribute("docket_number") != null)
            	{
	            	String transNumber = "D"+storeno+trans.getAttribute("docket_number").getValue();
	                String reference = (trans.getAttribute("notes2") != null) ? trans.getAttribute("notes2").getValue() : "";
	                ((PaSales)paBody).tfCustOrderNum.setText(reference);
	                if (reference.length() > 0)
	                	reference = " "+SP.getRS("Reference_Number", reference);
	                ((PaSales) paBody).lFeedBack.setText(StoreParams.res.getString("Sale") + " " + transNumber+reference);

	                // The origin is kept so that isWebOrderUpdate and the saved origin reflect the
	                // sale.
	                despatchInfo = new DespatchInfo();
	                despatchInfo.setOrigin(trans.getAttribute("origin") != null ? trans.getAttribute("origin").getValue() : null);

	                setEditable(false);

	                // Online, the person button stays enabled so the person on a saved sale can be
	                // changed.
	                if(sParams.checkIConn())
	                    ((PaSalesFoot)paFoot).bPerson.setEnabled(true);

                    if(!lockTransaction(transNumber, transNumber, 239))
                        return(false);
            	}
            }
            else if(trans.getAttribute("tr_type").getIntValue() == 714)
            {
                ((PaSalesFoot)paFoot).lOnHold.setVisible(isCustOrderOnHold());
                ((PaSalesFoot)paFoot).bPayment.setEnabled(!isCustOrderOnHold());
                ((PaSalesFoot)paFoot).bReassignOrder.setEnabled(!isCustOrderOnHold());
                ((PaSales)paBody).tblStyles.setEditable(!isCustOrderOnHold());

                // A loaded customer order is numbered "O" + store number + trans number.
                String storeno = "000";
                if(trans.getAttribute("widx") != null)
                    storeno = sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo();
                String transNumber = "O"+storeno+trans.getAttribute("trans_number").getValue();

                // A loaded order (714) becomes an order update (715).
                setTransType(715);

                // A web order refund with a sordidx uses the plain trans number.
                if(isRefundFloorToDoorOrder() && trans.getAttribute("sordidx") != null)
                    transNumber = trans.getAttribute("trans_number").getValue();
                setFromWidx(trans.getAttribute("from_widx").getLongValue());

                ((PaSales)paBody).tfCustOrderNum.setVisible(false);
                ((PaSales)paBody).lCustOrderNum.setVisible(false);

                String custOrderNumber = (trans.getAttribute("notes2") != null) ? trans.getAttribute("notes2").getValue() : "";

                if (custOrderNumber.length() > 0)
                    ((PaSales)paBody).lFeedBack.setText(SP.getRS("Customer_order_feedback_message", transNumber, custOrderNumber));
                else
                    ((PaSales)paBody).lFeedBack.setText(SP.getRS("Customer_order_feedback_message_simple", transNumber));

                ((PaSales)paBody).tfCustOrderNum.setText(custOrderNumber);

                String custOrderTitle = null;

                //
                // Order information
                //
                despatchInfo = new DespatchInfo();
                despatchInfo.setDateLastModified(trans.getAttributeValue("last_updated"));
                despatchInfo.setOrigin(trans.getAttribute("origin") != null ? trans.getAttribute("origin").getValue() : null);
                despatchInfo.setDeliveryInstructions(trans.getAttribute("delivery_instructions") != null ? trans.getAttribute("delivery_instructions").getValue() : null);

                // For a server transaction the frame's header key is the original order. For a
                // local one loaded online, it is the vhidx of the 714 subtransaction.
                if (!XMLUtils.getBooleanValue(trans, "vhidx_local"))
                {
                    despatchInfo.setOriginalVhidx(((PaSales)paBody).frParent.vhidx);
                }
                else if (!XMLUtils.getBooleanValue(trans, "loaded_offline"))
                {
                    for (Object subtran : trans.getChildren("subtrans"))
                    {
                        Element element = (Element) subtran;
                        if(XMLUtils.getLongValue(element, "tr_type") == 714L)
                        {
                            despatchInfo.setOriginalVhidx(XMLUtils.getLongValue(element, "vhidx"));
                            break;
                        }
                    }
                }

                // A docket number of -1 means none, so no original docket is recorded.
                if (trans.getAttribute("docket_number") != null && trans.getAttribute("docket_number").getValue() != null && ! trans.getAttribute("docket_number").getValue().equals("-1"))
                    despatchInfo.setOriginalDocketNumber(storeno+trans.getAttribute("docket_number").getValue());

                // Only a positive SLA index loads a service level agreement.
                long slaidx = XMLUtils.getLongValue(trans, "sla_idx");
                if(slaidx > 0L)
                    despatchInfo.setServiceLevelAgreement(new ServiceLevelAgreement(slaidx));
                // Without the attribute there is no unattended delivery option.
                despatchInfo.setUnattendedDeliveryOption(trans.getAttribute("unattended_delivery_option") != null ? UnattendedDeliveryOptions.getUnattendedDeliveryOptionsType(trans.getAttribute("unattended_delivery_option").getIntValue()) : UnattendedDeliveryOptions.None);


                //
                // Delivery location information
                //
                Element deliveryLocn = trans.getChild("delivery_location");

                // Delivery details come from the delivery_location child. The customer name is the
                // contact, else the attached person's name.
                if (deliveryLocn != null)
                {
                    despatchInfo.setCompanyName(deliveryLocn.getAttribute("tradename") != null ? deliveryLocn.getAttribute("tradename").getValue() : null);
                    despatchInfo.setDeliveryLocnidx(deliveryLocn.getAttribute("locnidx") != null ? deliveryLocn.getAttribute("locnidx").getValue() : null);
                    despatchInfo.setAddressLine1(deliveryLocn.getAttribute("adrs1") != null ? deliveryLocn.getAttribute("adrs1").getValue() : null);
                    despatchInfo.setAddressLine2(deliveryLocn.getAttribute("adrs2") != null ? deliveryLocn.getAttribute("adrs2").getValue() : null);
                    despatchInfo.setCity(deliveryLocn.getAttribute("city") != null ? deliveryLocn.getAttribute("city").getValue() : null);
                    despatchInfo.setState(deliveryLocn.getAttribute("state") != null ? deliveryLocn.getAttribute("state").getValue() : null);
                    despatchInfo.setPostcode(deliveryLocn.getAttribute("postcode") != null ? deliveryLocn.getAttribute("postcode").getValue() : null);
                    despatchInfo.setCountry(new Country(deliveryLocn.getAttribute("country") != null ? deliveryLocn.getAttribute("country").getValue() : null));

                    despatchInfo.setPhone(deliveryLocn.getAttribute("main_phone") != null ? deliveryLocn.getAttribute("main_phone").getValue() : null);
                    despatchInfo.setEmail(deliveryLocn.getAttribute("email") != null ? deliveryLocn.getAttribute("email").getValue() : null);
                    despatchInfo.setMobile(deliveryLocn.getAttribute("mobile") != null ? deliveryLocn.getAttribute("mobile").getValue() : null);
                    String contact = deliveryLocn.getAttribute("contact") != null ? deliveryLocn.getAttribute("contact").getValue() : null;

                    if (!StringUtils.isNullOrEmpty(contact))
                        despatchInfo.setCustomerName(contact);
                    else if (person != null)
                        despatchInfo.setCustomerName(PersonUtils.getPerName(person));
                }

                //
                // Billing location information
                //
                Element billingLocn = trans.getChild("billing_location");
                if (billingLocn != null)
                    despatchInfo.setBillingLocnidx(billingLocn.getAttribute("locnidx") != null ? billingLocn.getAttribute("locnidx").getValue() : null);

                // The numeric store_despatch value maps to the despatch type that sets up the
                // window below.
                if (trans.getAttribute("store_despatch") != null)
                    despatchInfo.setDespatchType(DespatchInfo.DespatchType.mapDespatchType(trans.getAttribute("store_despatch").getIntValue()));

                //
                // Setup the window for the type of despatch selected
                //
                if (isRefundFloorToDoorOrder())
                {
                    // A refund relabels column 7 as Shipped.
                    custOrderTitle = SP.getRS("Customer_Order_Refund");
                    ((PaSales)paBody).tblStyles.setColumnName(7, SP.getRS("Shipped"));
                }
                else if (despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH)
                {
                    // A store despatch order relabels column 7 as Shipped, allows label reprints,
                    // and carries its carrier, service and delivery date.
                    custOrderTitle = SP.getRS("Customer_Order_Store_Despatch");
                    ((PaSales)paBody).tblStyles.setColumnName(7, SP.getRS("Shipped"));
                    ((PaSalesFoot)paFoot).bReprintLabels.setEnabled(true);
                    ((PaSalesFoot)paFoot).bReassignOrder.setEnabled(!isCustOrderOnHold());
                    despatchInfo.setOrderNumber(transNumber);
                    despatchInfo.setCustomerOrderNumber(custOrderNumber);
                    if (trans.getAttribute("order_currency_code") != null)
                        despatchInfo.setOrderCurrencyCode(trans.getAttribute("order_currency_code").getValue());

                    if (trans.getAttribute("carrier") != null)
                        despatchInfo.setCarrierIdx(trans.getAttribute("carrier").getValue());

                    if (trans.getAttribute("service_type") != null)
                        despatchInfo.setServiceTypeIdx(trans.getAttribute("service_type").getValue());

                    despatchInfo.setExpectedDeliveryDate(XMLUtils.getDate(trans, "expected_delivery_date"));

                    // An order is attributed to its origin when its owner store is set and differs
                    // from the selling store. An order in another trading currency without that
                    // attribution cannot be paid here.
                    long ownerWidx = XMLUtils.getLongValue(trans, "owner_widx");
                    long widx = XMLUtils.getLongValue(trans, "widx");
                    boolean shouldAttributeToOrigin = (ownerWidx != 0L && ownerWidx != widx);

                    // an order in another trading currency cannot be packed here unless it is attributed to its owner store
                    if(!XMLUtils.getValue(trans, "owner_trading_currency").equals(SP.sParams.storeCurrency.getIdx()) && !shouldAttributeToOrigin)
                    {
                        ((PaSalesFoot)paFoot).bPayment.setEnabled(false);
                        ((PaSalesFoot)paFoot).bPayment.setToolTipText("Cannot pack a transaction from another store if Omni-Channel Sales Attribution is not turned on");
                    }
                }
                else // default Customer Pickup
                {
                    // Customer pickup shows Taken in column 7 and no label reprint.
                    custOrderTitle = SP.getRS("Customer_Order_Customer_Pickup");
                    ((PaSales)paBody).tblStyles.setColumnName(7, SP.getRS("Taken"));
                    ((PaSalesFoot)paFoot).bReprintLabels.setEnabled(false);
                    ((PaSalesFoot)paFoot).bReassignOrder.setEnabled(!isCustOrderOnHold());
                }

                paHead.setTitle(custOrderTitle);

                //
                // Payment information
                //
                Iterator<?> i = trans.getChildren("payments").iterator();
                while(i.hasNext())
                {
                    Iterator<?> j = ((Element)i.next()).getChildren("tender").iterator();
                    while(j.hasNext())
                    {
                        Element tender = (Element)j.next();
                        // Every tender except type 716 counts as paid.
                        if(tender.getAttribute("payment_typeidx").getLongValue() != 716L)
                            totPaidOrder += PosUtils.doubleValInternal(tender.getText());
                    }
                }

                //
                // Subtransaction information
                //
                boolean custOrderPosted = true;
                i = trans.getChildren("subtrans").iterator();
                while(i.hasNext())
                {
                    Element subtrans = (Element)i.next();
                    // Any complete subtransaction completes the order; any subtransaction with
                    // post_status "false" has not been posted yet.
                    if(subtrans.getAttribute("cust_order_complete") != null && subtrans.getAttribute("cust_order_complete").getIntValue() == 1)
                        custOrderComplete = true;
                    if (subtrans.getAttribute("post_status") != null && subtrans.getAttribute("post_status").getValue().equals("false")) // not posted yet
                        custOrderPosted = false;
                }

                // A customer order's total is its table due, and the outstanding balance is the
                // due minus the amount paid.
                totOrder = sParams.rnd(((PaSales)paBody).tblStyles.getDue());
                totPaidOrder = sParams.rnd(totPaidOrder);

                // balance outstanding
                ((PaSales)paBody).tfOSBalance.setText(((PaSales)paBody).tblStyles.getDue() - totPaidOrder);

                // A complete order is read-only. Otherwise an order from another company is locked
                // including cancellation, and a web order update is locked but can still be
                // cancelled.
                if(custOrderComplete)
                {
                    ((PaSales) paBody).lFeedBack.setText(StoreParams.res.getString("Completed") + " " + ((PaSales) paBody).lFeedBack.getText());
                    setEditable(false);
                }
                else
	                if(isOwnerCompanyDifferent()){
	                	restrictCustOrderActions(true);
                }
                else if(isWebOrderUpdate()) {
                    restrictCustOrderActions(false);
                }

	        	//lock this transaction
                if(!lockTransaction(transNumber, transNumber, 714))
                    return(false);

	        	//check that our local copy holds the latest change of this customer order
                boolean bUpToDate = false;
            	// The newest local docket of types 714 and 715 must match a subtransaction made at
            	// this store.
            	String sLocalDocNum = getLastLocalOrderChange(trans.getAttribute("trans_number").getValue(),trans.getAttribute("from_widx").getValue(), 714);
                if ( sLocalDocNum == null )
                {
                	//no subtrans on our local database
                	bUpToDate = true;
                }
                if(!bUpToDate)
                {
	                //
	                //check whether subtransaction is up to date
	                //
	        		i = trans.getChildren("subtrans").iterator();
		            while(i.hasNext())
		            {
		                Element subtrans = (Element)i.next();
		                if ( subtrans.getAttribute("widx").getLongValue() == sParams.getStoreIdx() )
		                {
		                	if ( subtrans.getAttribute("docket_number").getValue().equals(sLocalDocNum) )
		                	{
		                		bUpToDate = true;
		                		break;
		                	}
		                }
		            }
		        }
                if ( !bUpToDate )
                {
                    Object objs[] = { "\n", "\n" };
                    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("custorder_not_up_to_date"), objs), StoreParams.res.getString("Error"), 0);
                    return false;
                }

                // An order with an unposted subtransaction cannot be worked on.
                if (!custOrderPosted)
                {
                    Object objs[] = { "\n", "\n" };
                    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("custorder_not_validated"), objs), StoreParams.res.getString("Error"), 0);
                    return false;
                }

                // a refund is read-only, with most of the buttons disabled
                if(isRefundFloorToDoorOrder())
                {
                    ((PaSales)paBody).tblStyles.setEditable(false);
                    // A refund is read-only; the payment button becomes the refund action and most
                    // other buttons are disabled.
                    PaSalesFoot footer = (PaSalesFoot)paFoot;
                    footer.bPayment.setText(SP.getRS("F9_Refund"));
                    footer.bChangeSalesRep.setEnabled(false);
                    footer.bPerson.setEnabled(false);
                    footer.bPrintPickList.setEnabled(false);
                    footer.bDisc.setEnabled(false);
                    footer.bCancelCustOrder.setEnabled(false);
		            footer.bDelete.setEnabled(false);
		            footer.bKit.setEnabled(false);
                    footer.bCustOrder.setEnabled(false);
                    footer.bReprintLabels.setEnabled(false);
                    // Reassignment stays possible only when the order comes from this store and is
                    // not on hold.
                    if (this.getFromWidx() != sParams.getStoreIdx())
	                footer.bReassignOrder.setEnabled(false);
                    else
	            	footer.bReassignOrder.setEnabled(!isCustOrderOnHold());
                }

            }
            else if(frameType == 10 && trans.getAttribute("tr_type").getIntValue() == 556)
            {
                ((PaSales)paBody).lFeedBack.setText(StoreParams.res.getString("Debtor_Sale_Invoice") + " " + trans.getAttribute("trans_number").getValue());
                ((PaSales)paBody).tfCustOrderNum.setText((trans.getAttribute("notes2") != null) ? trans.getAttribute("notes2").getValue() : "");
                // A debtor invoice is read-only and becomes type 558; its customer, details and
                // notes are filled from the cust child.
                setFromWidx(trans.getAttribute("from_widx").getLongValue());

                setEditable(false);
                setTransType(558);

                if(trans.getChild("cust") != null)
                {
                    ((PaSales)paBody).tfBarcode.requestFocus();

                    ((PaSales)paBody).tfCust.setText(trans.getChild("cust").getAttribute("code").getValue());
                    ((PaSales)paBody).tfCust.setidx(trans.getChild("cust").getAttribute("custidx").getLongValue());
                    ((PaSales)paBody).lCustDets.setText(trans.getChild("cust").getAttribute("name").getValue());
                    for(int i=0;i<custNoteTypes.size();i++)
	                    custNoteTypes.elementAt(i).setKeyIdx(trans.getChild("cust").getAttribute("custidx").getLongValue(), false);
	                addNotes(custNoteTypes, trans.getChild("cust").getChildren("note"));
                }
            }

            // Loaded laybys, special orders and customer orders from another store cannot be
            // edited here.
            if((transType == 242 || transType == 245 || transType == 715) && getFromWidx() != sParams.getStoreIdx())
                ((PaSales)paBody).tblStyles.setEditable(false);

            return (true);
        }
        catch(DataConversionException x)
        {
            // A malformed numeric attribute fails the whole load.
            PosUtils.logError(x);
            return false;
        }
    }

    /**
     * Returns the newest active local docket at this store for the order's type family (240 to
     * 242, 243 to 245, or 714 and 715), ordered by TRAND, or null when there is none or the query
     * fails.
     */
    private String getLastLocalOrderChange(String sTransNum, String sOrigStore, int nTrType)               
    {                                                                                                       
        String sDocNum = null;  
        String sExtraWhere = null;
        if ( nTrType == 240) {
            sExtraWhere = "240,241,242";
        } else if ( nTrType == 243 ) {
            sExtraWhere = "243,244,245";
        }  else if ( nTrType == 714 ) {
            sExtraWhere = "714,715";
        }
        try {
             try (SqlQuery sql = new SqlQuery(sParams.conn,"SELECT R.DOCKET_NUMBER FROM RET_TRANH R WHERE R.\"ACTIVE\" > 0 AND FROM_WIDX = ?" + 
                    " AND R.TRANS_NUMBER = ?" + 
                    " AND R.TR_TYPE IN(" + sExtraWhere + ") AND R.WIDX = ? ORDER BY R.TRAND DESC", sOrigStore, sTransNum, sParams.getStoreIdx())){
                if ( sql.next() )                                                                           
                  sDocNum = sql.getString(1);
             }
        } catch(Exception e) {
            PosUtils.logError(e);
        }                                                                                                   
        return sDocNum;                                                                             
    }                                                                                                       

    @Override
    public void printReceipt( boolean reprint )
    {
        // 0 means no header was given, so the header is chosen from the frame.
        printReceipt(reprint, 0);
    }

    public void printReceipt( boolean reprint, long npVhidx )
    {   
        // Resolved below from the given header, from the last subtransaction on a reprint, or from
        // the current header.
        long nlVhIdx = 0;
        int nlTransType = this.transType;
        
        org.jdom.Element lastTrans = null, lastStyles = null, lastPayments = null;
        boolean lastTransRemoved = false, lastStylesRemoved = false, lastPaymentsRemoved = false;
        long ownerWidx = this.getOwnerWidx();
        
        // With a given header only its type is read, in case it differs from the frame's type.
        if ( npVhidx != 0 )
        {
            // only the trans type still has to be read
            nlVhIdx = npVhidx;

            try {
                try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT TR_TYPE FROM RET_TRANH WHERE VHIDX = " + nlVhIdx)) {
                    if ( sql.next() )
                        nlTransType = sql.getInt(1);
                }
            } catch(SQLException ex) {
                PosUtils.logError(ex);
            }
        }
        else if ( reprint) {
            
            java.util.List subtrans = this.transRoot.getChildren("subtrans");
            
            // A reprint uses the last subtransaction; it must have been made or despatched at this
            // store, otherwise the header is -1.
            lastTrans = (org.jdom.Element)subtrans.get(subtrans.size() - 1);
            if ( lastTrans.getAttribute( "widx" ) == null ||
                ( PosUtils.longVal( lastTrans.getAttribute( "widx" ).getValue() ) != sParams.getStoreIdx() 
                && XMLUtils.getLongValue( lastTrans, "despatch_widx" ) != sParams.getStoreIdx() ) )
            {
                nlVhIdx = -1;
            }
            else {
                try{
                    try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT VHIDX FROM RET_TRANH WHERE DOCKET_NUMBER = ? AND WIDX = ?", 
                                  XMLUtils.getValue( lastTrans, "docket_number" ),
                                  XMLUtils.getValue( lastTrans, "widx" ) ))
                    {
                        if ( sql.next() )
                        {
                            nlVhIdx = sql.getLong(1);
                            
                            // For layby, special and customer orders the last subtransaction, and
                            // the styles and payments with the same vhidx, are taken out of
                            // transRoot for printing and put back at the end.
                            if ( TransTypes.isLayby(nlTransType) || TransTypes.isSpecialOrder(nlTransType) 
                                    || TransTypes.isCustOrder(nlTransType))
                            {
                                long XmlVhidx = PosUtils.longVal( lastTrans.getAttribute( "vhidx" ).getValue() );

                                lastTransRemoved = transRoot.removeContent( lastTrans );
                                java.util.List transStyles = transRoot.getChildren("styles");
                                if ( transStyles.size( ) > 0  )
                                {
                                    lastStyles = (org.jdom.Element)transStyles.get(transStyles.size() - 1);

                                    if ( PosUtils.longVal( lastStyles.getAttribute( "vhidx" ).getValue() ) == XmlVhidx )
                                        lastStylesRemoved = transRoot.removeContent( lastStyles );
                                }

                                java.util.List transPayments = transRoot.getChildren("payments");
                                if ( transPayments.size( ) > 0  )
                                {
                                    lastPayments = (org.jdom.Element)transPayments.get(transPayments.size() - 1);

                                    if ( PosUtils.longVal( lastPayments.getAttribute( "vhidx" ).getValue() ) == XmlVhidx )
                                        lastPaymentsRemoved = transRoot.removeContent( lastPayments );
                                }
                            }
                        }
                        else
                            nlVhIdx = -1;
                  }
                } catch(SQLException ex) {
                    PosUtils.logError(ex);
                }
            }
        }
        else
            nlVhIdx = vhidx;
        
        Receipt receipt = null;
        // The receipt's parent is the payment dialog while it is visible, so prompts appear over
        // it.
        if ( ((PaSales) this.paBody).doPayments.getPaymentDlg().isVisible() )
            receipt = new Receipt( ((PaSales) this.paBody).doPayments.getPaymentDlg(), 
                StoreParams.res.getString( "Printing_Receipt" ), false, sParams.getDocketConnection(), nlVhIdx, ownerWidx, reprint );   
        else
            receipt = new Receipt( this, StoreParams.res.getString( "Printing_Receipt" ), false, sParams.getDocketConnection(), nlVhIdx, ownerWidx, reprint );   
            
        if ( receipt.isValidReceipt() ) 
        {
            // A reprint without security 11163 shows a warning when the transaction holds a credit
            // note.
            if ( reprint && !Security.hasSecurity( 11163L, this.getUser( ).getMemidx(), 0) ) 
            {
                if ( PayUtils.hasCreditNote( nlVhIdx )) 
                   DlgMessage.showMessage( this, StoreParams.res.getString( "Insufficient_security_to_reprint_credit_notes" ), StoreParams.res.getString( "Reprint" ), -1, 1 );
            }
           
           // Customer address printing applies only to first prints.
           receipt.setPrintCustAddr( !reprint && ((PaSales) this.paBody ).doPayments.isPrintingCustAddr());
           receipt.setPrintedByUser( this.getUser() );
           
           // Layby customer copies are printed only when the receipt method is not a non-print
           // method.
           boolean print = !PayUtils.isNonPrint(deliveryMethod);
           
           switch( nlTransType )
           {
               case 239:
                   // A reprint of a sale that carries reservations is refused here.
                   if(reprint && (reservations.size()>0)) {
                   DlgMessage.showMessage( this, StoreParams.res.getString( "reprint_res_from_res_screen" ), StoreParams.res.getString( "Reprint" ), -1, 1 );
                   break;
               }

               receipt.PrintSale( person.getAttribute( "peridx" ) != null ? person : null );
                   
               if ( ((PaSales) this.paBody ).doPayments.isPrintingGiftDocket() )
                   receipt.PrintGiftPurchDoc( person.getAttribute( "peridx" ) != null ? person : null );

                   break;

               case 240:
                  
                  {
                     // Types 240 to 242 add a printCustCopy child (to the person for 240, to
                     // transRoot for the others) that stays after printing.
                     org.jdom.Element printCustCopyL = new org.jdom.Element( "printCustCopy" );
                      printCustCopyL.setAttribute( "print", print ? "true" : "false" );
                       person.addContent( printCustCopyL );
                       receipt.PrintLayBy( person );
                  } 
                  break;

               case 241:
               {
                   org.jdom.Element printCustCopy = new org.jdom.Element( "printCustCopy" );
                   printCustCopy.setAttribute( "print", print ? "true" : "false" );
                    transRoot.addContent( printCustCopy );
                    receipt.PrintLayBy( transRoot );
               } 
               break;

               case 242:
               {
                   org.jdom.Element printCustCopyP = new org.jdom.Element( "printCustCopy" );
                   printCustCopyP.setAttribute( "print", print ? "true" : "false" );
                    transRoot.addContent( printCustCopyP );
                   receipt.PrintLayBy( transRoot );
               } 
               break;

               case 243:
                  
                  receipt.PrintSpecialOrder( person );
                   break;

               case 244:        
                  receipt.PrintSpecialOrder( transRoot );
                  break;

               case 245:
                  receipt.PrintSpecialOrder( transRoot );
                    break;

               case 714:
                  
                  receipt.PrintCustOrder( person);
                    break;

               case 715:
                  
                  receipt.PrintCustOrder( transRoot);
                    break;

               case 556:
                  
                  receipt.PrintSale( transRoot != null && transRoot.getChild( "cust" ) != null ? transRoot.getChild( "cust" ) : transRoot );
                    break;

               case 558:
                  receipt.PrintSale( transRoot );
                    break;
                    
               case 614:
                   // A reservation prints two copies when first saved and nothing on reprint.
                   if ( reprint ) 
                       DlgMessage.showMessage( this, StoreParams.res.getString( "reservation_is_complete_nothing_to_print" ), StoreParams.res.getString( "Reprint" ), -1, 1 );
                    else {
                       receipt.PrintReservation( person, true);
                       receipt.PrintReservation( person, false);
                    }
                    break;

            }         
        }
        else       
        {
            Object[] objs = { "\n" };
            DlgMessage.showMessage( this, MessageFormat.format( StoreParams.res.getString( "Unable_retrieve" ), objs ),
                StoreParams.res.getString( "Error" ), 0 );
        }

        // The receipt is closed before the removed elements are put back.
        receipt.close();
         
        if ( lastTransRemoved )
            transRoot.addContent( lastTrans );
        
        if ( lastStylesRemoved )
            transRoot.addContent( lastStyles );
        
        if ( lastPaymentsRemoved )
            transRoot.addContent( lastPayments );
    } // printReceipt()

    @Override
    protected void setTransnum( )
    {
       try
       {
          // Laybys (240), special orders (243) and customer orders (714) draw their next number
          // padded to 8 digits, so 456 becomes 00000456. A reservation (614) reuses the docket
          // number, and other types keep their trans number.
          if ( transType == 240 )
             transnum = PosUtils.padZeroes( sParams.getNextLayByNum("FrSales.setTransnum" ), 8 );
          else if ( transType == 243 )
             transnum = PosUtils.padZeroes( sParams.getNextSpecialOrderNum("FrSales.setTransnum" ), 8 );
          else if ( transType == 714 )
             transnum = PosUtils.padZeroes( sParams.getNextCustomerOrderNum("FrSales.setTransnum" ), 8 );
          else if ( transType == 614 )
             transnum = docknum;
       }
       catch( Exception e )
       {
           PosUtils.logError( e );
       }
    }

    public boolean reserveStk() {
        // Needs security 11126. Special order lines (check results 1 or 3), rewards amounts of
        // loyalty 787, gift vouchers, rewards gifts, recalled products and zero or negative
        // quantities all block it.
        if((this.hasSecurity(11126L,0))){
            int nCheck = ((PaSales)paBody).tblStyles.checkTableForSpecialOrder();
            if ( nCheck == 1 || nCheck == 3 ) {
                DlgMessage.showMessage(this, StoreParams.res.getString("no_sale"), StoreParams.res.getString( "Stop" ),  0 );
                return false;
            }
            if(RewardsUtils.usingAp21RetailRewards() && ((PaSales)paBody).tblStyles.getLoyaltyTotal(787L) > 0d) {
                DlgMessage.showMessage(this, SP.getRS( "rewards_on_reservation" ), SP.getRS( "Error" ), 0 );
                return false;
            }
            if ( ( ((PaSales)paBody).tblStyles.checkTableForGiftVouchers() ) ) {
                DlgMessage.showMessage(this, StoreParams.res.getString( "gift_vouchers_on_reservation"), StoreParams.res.getString( "Stop" ),  0 );
                return false;
            }
            if(RewardsUtils.usingAp21RetailRewards() && ((PaSales)paBody).tblStyles.getGifts().size()> 0) {
                DlgMessage.showMessage(this, SP.getRS( "gifts_on_reservation" ), SP.getRS( "Error" ), 0 );
                return false;
            }
            if (((PaSales)paBody).tblStyles.checkForRecalledProduct()) {
                return false;
            }
            if ( ((PaSales)paBody).tblStyles.getQty() == 0 || ((PaSales)paBody).tblStyles.hasNegQtys() ) {
                DlgMessage.showMessage(this, StoreParams.res.getString( "cannot_reserve_negative" ), StoreParams.res.getString( "reservation_failed" ),  0 );
                return false;
            }
            // The sale is saved as a reservation (614); if that fails the frame goes back to a
            // 239.
            setTransType(614);
            boolean bComplete = this.completeTrans();
            if(bComplete == false) {
                this.setTransType(239);
            }
            return bComplete;
        }
        DlgMessage.showMessage( this, StoreParams.res.getString( "no_security" ), StoreParams.res.getString( "Insufficient_security" ), -1, 0);     
        return false;
    }

    public boolean addReservation(SkuReservation reservation) {
        // A reservation whose person was removed (peridx 0) cannot be loaded.
        if(reservation.getPeridx() == 0) {
            String msg = StoreParams.res.getString( "res_cannot_load_cust_removed" ) + "\n";
                      DlgMessage.showMessage(this, msg + StoreParams.res.getString( "please_unreserve" ), StoreParams.res.getString( "Reservation_" ) + " " + reservation.getTransnum(), 0 );
            return false;
        }
        // The same header and SKU cannot be added twice.
        for(int i = 0; i < reservations.size(); i++) {
            if(reservations.elementAt(i).getVhidx() == reservation.getVhidx()) {
                if(reservations.elementAt(i).getStyleLine().getSkuidx() == reservation.getStyleLine().getSkuidx()) {
            DlgMessage.showMessage(this, StoreParams.res.getString("res_already_added"), StoreParams.res.getString( "Error" ), 0 );
            return false;
        }
            }
        }
        
        // a table that can't be edited holds a finished transaction, so clear it first
        
        if ( ((PaSales)paBody).tblStyles.isEditable() == false)  {
             voidTrans( false );
        }
        
        if( this.lockTransaction(reservation.getTransnum(), reservation.getTransnum(), 614) == false)
            return false;
        
        // A reservation changed elsewhere since it was read is refused.
        if(reservation.isUpToDate(false) == false) {
            Object ob[] = {"\n"};      
    	    DlgMessage.showMessage( this, MessageFormat.format( StoreParams.res.getString("reservation_modified"), ob),  StoreParams.res.getString( "Reservation_" ) + " " + reservation.getTransnum(), 0 );   
            return false;
        }
        // An attached person must match the reservation's, and the lock is released if not; with
        // no person, the reservation's person, cards and sales rep are adopted.
        if (this.person.getAttribute("peridx") != null)
        {
            if ( !this.person.getAttribute("peridx").getValue().equals(reservation.getPerson().getAttribute("peridx").getValue()) ) 
            {
                DlgMessage.showMessage( this, StoreParams.res.getString("diff_cust"), StoreParams.res.getString( "Error" ), 0 );
                this.clearLock(reservation.getTransnum(), 614);
                return false;
            }
        }
        else {
            this.setPerson(reservation.getPerson(),true, false);
            this.addAllLoyaltyCards(true);
            this.changeSalesRep(reservation.getSalesRep().getPeridx());
        }
        ((PaSales)paBody).lFeedBack.setText(StoreParams.res.getString("Reservation_") + " R" + reservation.getStore().getStoreNo() + reservation.getTransnum());
        ((PaSales)paBody).tblStyles.addStyleLine(reservation.getStyleLine());
        reservations.add(reservation);
        
        // The sale takes the reservation's number and store.
        this.setTransnum(reservation.getTransnum());
        this.setFromWidx(reservation.getStore().getWidx());
        
        return true;
    }

    @Override
    public void setNotes(Vector<NoteType> pnoteTypes)
    {
        // Person note types are added while a person is attached, and customer note types for
        // frame 10 once a customer is chosen.
        Vector<NoteType> types = new Vector( pnoteTypes );

        if ( person.getAttribute("peridx") != null )
            types.addAll(this.perNoteTypes);

        if ( frameType == 10 &&  ((PaSales)paBody).tfCust.getidx() > 0)
            types.addAll(this.custNoteTypes);

        super.setNotes(types);
    }

    // Called once the notes have been set
    @Override
    public void notesSet()
    {
        ((PaSales)paBody).lPerson.setForeground(getDefaultColor());
        
        // Labels are coloured by note table: 23 colours the feedback label, 12 the person label, 3
        // the customer details. Only the person label is reset first.
        for (int i = 0; i < notes.size(); i++)
        {
            Note note = notes.elementAt(i);

            if (note.noteType != null )
            {
               if ( note.noteType.getTblidx() == 23 )
                   ((PaSales)paBody).lFeedBack.setForeground(notesColor);
               else if ( note.noteType.getTblidx() == 12 )
                   ((PaSales)paBody).lPerson.setForeground(notesColor);
               else if ( note.noteType.getTblidx() == 3 )
                   ((PaSales)paBody).lCustDets.setForeground(notesColor);
            }
        }
    }

    protected void setPaymentDate()
    {
        // Starts from today truncated to a whole day.
        Date startDate = new Date(new java.util.Date().getTime());
        PosDateFormatter.truncateTime(startDate);
        
        PosDateFormatter.truncateTime( dueDate );
        this.nextPayDate = sParams.getPDueDate(dateCalc, startDate);
        
        // The next payment date never lands after the final due date; if the calculation falls
        // five days past it, the final due date is used.
        if (nextPayDate != null && dueDate != null && nextPayDate.getTime() > dueDate.getTime())
            nextPayDate.setTime(dueDate.getTime());
    }

	public void changeLayByDates(Date pThisPayDate, Date pFinalPayDate) {
		// Changing layby dates needs a connection.
		if (!sParams.checkIConn()) {
			DlgMessage.showMessage(this, StoreParams.res
					.getString("must_be_online"), StoreParams.res
					.getString("Offline"), -1,
					0);
			return;
		}

		PosDateFormatter origThisPayDate = new PosDateFormatter(null, 3, 3, 0);
		PosDateFormatter origFinalPayDate = new PosDateFormatter(null, 3, 3, 0);

		PayUtils.getLaybyDates(transRoot, origThisPayDate, origFinalPayDate);

		try {
			Timestamp tFinalPayDue = new Timestamp(pFinalPayDate.getTime());

			Timestamp tThisPayDue = new Timestamp(pThisPayDate.getTime());

			// The server is asked only when either date differs from the current dates in
			// transRoot.
			if ((origThisPayDate.getTime() != tThisPayDue.getTime())
					|| (origFinalPayDate.getTime() != tFinalPayDue.getTime())) {

				// Sends the final due, this payment's due, the user, trans number and from store,
				// in that order.
				String data = tFinalPayDue + "," + tThisPayDue + ","
						+ getUser().getMemidx() + "," + transnum + ","
						+ getFromWidx();
				String lbidx;
				SP.sParams.root = SP.sParams.OnlineQueryProvider
						.getOnlineQuery("setlbdates", data).getXML();
				// A null reply changes nothing locally. Otherwise the newest LAYBY_PAYDUEDATES row
				// is updated with MODIFIED = 1 and flagged, LAYBY_DUE is set on every layby
				// header, the XML is updated and dueDate replaced.
				if (SP.sParams.root != null) {
					// Mirror the new due dates in the local database.
					try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
							"SELECT MAX(LBIDX) FROM LAYBY_PAYDUEDATES WHERE FROM_WIDX = "
									+ getFromWidx() + " AND TRANS_NUMBER = "
									+ PosUtils.StringToSqlString(transnum))) {
						if (sql.next()) {
							lbidx = sql.getString(1);
							if (lbidx != null) {
								try (PreparedStatement prepStmt = SP.sParams.conn.prepareStatement("UPDATE LAYBY_PAYDUEDATES SET PAYMENT_DUE = ?, UPDT = CURRENT_TIMESTAMP, UPMEMIDX = ?, MODIFIED = 1  WHERE LBIDX = ?")) {
									prepStmt.setTimestamp(1, tThisPayDue);
									prepStmt.setLong(2, getUser()
											.getMemidx());
									prepStmt.setLong(3, PosUtils
											.longVal(lbidx));
									prepStmt.executeUpdate();
									sParams.yTabInsert("LAYBY_PAYDUEDATES", "LBIDX", lbidx);
								}
							}
						}
					}

					try (PreparedStatement prepStmt = SP.sParams.conn.prepareStatement("UPDATE RET_TRANH SET LAYBY_DUE = ? WHERE FROM_WIDX = ? AND TR_TYPE IN (240,241,242) AND TRANS_NUMBER = ?")) {
						prepStmt.setTimestamp(1, tFinalPayDue);
						prepStmt.setLong(2, getFromWidx());
						prepStmt.setString(3, transnum);
						prepStmt.executeUpdate();
					}

					Element dateEle = transRoot
							.getChild("layby_payduedates");
					if (dateEle != null) {
						dateEle.getAttribute("payment_due").setValue(
								tThisPayDue.toString());
					}
					Attribute dateAtt = transRoot.getAttribute("layby_due");
					if (dateAtt != null) {
						dateAtt.setValue(tFinalPayDue.toString());
					}
					dueDate = pFinalPayDate;
				}

			}
		} catch (Exception e) {
			PosUtils.logError(e);

		}
	}

	protected void kitEntryDebtor() {
		// Needs security 11133 and a loaded customer whose XML lists its kits.
		if (!hasSecurity(11133L, 0)) {
			DlgMessage.showMessage(FrSales.this, StoreParams.res
					.getString("no_security"), StoreParams.res
					.getString("Insufficient_security"),
					-1, 0);
		} else {
			if( transRoot == null ) {
				DlgMessage.showMessage(FrSales.this, StoreParams.res
						.getString("enter_cust"), StoreParams.res
						.getString("no_cust"),
						2);
				setFocus();
				return;
			}
			List<?> kits = transRoot.getChildren("kit");
			String[] kitNames = new String[kits.size()];
			String kitName = null;

			for(int i=0;i< kitNames.length;i++ ) {
				kitNames[i] = ((Element)kits.get(i)).getAttribute("title").getValue();
			}

			// Several kits give a choice, and a single kit is used directly.
			if (kits.size() > 1) {
				kitName = (String) DlgList.showDialog(FrSales.this,
						StoreParams.res.getString("Select_kit"),
						StoreParams.res.getString("Kit_Order_Entry"), kitNames,
						kitNames[0]);
			} else if (kits.size() == 1) {
				kitName = kitNames[0];
			} else {
				DlgMessage.showMessage(FrSales.this, StoreParams.res
						.getString("no_kit"), StoreParams.res
						.getString("Kit_Order_Entry"),
						1);
			}
			
			if (kitName != null) {
				Kit kit = null;
				int i = 0;
				while( i < kits.size()) {
					if( ((Element)kits.get(i)).getAttribute("title").getValue().equals(kitName) ) {
						kit = new Kit(FrSales.this,
								(PosUtils.longVal(((Element)kits.get(i)).getAttribute("idx").getValue())), 
								kitName, Kit.KitType.WHOLESALE);
    					// A kit that fails to load from head office ends the entry.
    					if (!kit.loadFromHeadOffice(getUser().getMemidx()))
    						return;
    					break;
					}
					i++;
				}
				Vector<Sku> skus = new Vector<Sku>();
				Object[] objs = {kitName};
				DlgKitEntry dlgKit = new DlgKitEntry(FrSales.this, MessageFormat.format(
						StoreParams.res.getString("Kit_Order_Entry_"), objs), true,
						kit, skus);
				dlgKit.setVisible(true);

				for (int skuIndex = 0; skuIndex < skus.size(); skuIndex++) {
					Sku sku = skus.elementAt(skuIndex);

					// Each chosen SKU becomes a line with original quantity 0 and takes its colour
					// name, prices and tax; a style discount is applied as discount 557.
					StyleLine style = new StyleLine(sku.idx, sku.getQty(),
							sParams);
					style.setOrigQty(0);
					if (!style.styledesc.equals(sku.clr.name))
						style.changeStyleDescription(sku.clr.name);
					style.setPrice(sku.getPrice());
					style.setOrigPrice(sku.getOrigPrice());
					style.setTaxPer(sku.clr.style.taxPer);
					int row = ((PaSales) paBody).tblStyles.addStyleLine(style);
					if (sku.clr.style.disc != 0) {
						((PaSales) paBody).tblStyles.setDisc(
								557L, sku.clr.style.disc, row, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL);
					}
					// Lines are marked as debtor sales and the customer field is locked once a kit
					// line is added.
					style.setDebtorAccountSale(true);
					((PaSales) paBody).tfCust.setEnabled(false);
				}
			}
		}
	}

	protected void kitEntryCustOrder() {
		// Needs security 11133 and checkChangeOrder's agreement; kits are read locally for the
		// store customer.
		if (!hasSecurity(11133L, 0)) {
			DlgMessage.showMessage(FrSales.this, StoreParams.res
					.getString("no_security"), StoreParams.res
					.getString("Insufficient_security"),
					-1, 0);
		} else if (((PaSales) paBody).checkChangeOrder(transType)) {
			Kit kit = null;
			Vector<Kit> kits = Kit.loadKitList(FrSales.this, SP.sParams
					.getStoreCustidx(), Kit.KitType.RETAIL);

			if (kits.size() > 1) {
				kit = (Kit) DlgList.showDialog(FrSales.this,
						StoreParams.res.getString("Select_kit"),
						StoreParams.res.getString("Kit_Order_Entry"), kits
								.toArray(), kits.elementAt(0));
			} else if (kits.size() == 1) {
				kit = kits.elementAt(0);
			} else {
				DlgMessage.showMessage(FrSales.this, StoreParams.res
						.getString("no_kit"), StoreParams.res
						.getString("Kit_Order_Entry"),
						1);
			}
			if (kit != null) {
				kit.loadFromDatabase();
				Vector<Sku> skus = new Vector<Sku>();
				Object[] objs = {kit.toString()};
				DlgKitEntry dlgKit = new DlgKitEntry(FrSales.this, MessageFormat.format(
						StoreParams.res.getString("Kit_Order_Entry_"), objs), true,
						kit, skus);
				dlgKit.setVisible(true);

				for (int i = 0; i < skus.size(); i++) {
					Sku sku = skus.elementAt(i);

					// Kit lines follow the store's stock-on-hand setting for customer orders.
					StyleLine style = new StyleLine(sku.idx, sku.getQty(),
							sParams, SP.sParams.bUsingSOHInCustOrders);
					style.setOrigQty(0);
					((PaSales) paBody).tblStyles.addStyleLine(style);
				}
			}
		}
	}

	@Override
	public void functionMenuUnhandledActionPerformed(int menuSelection) {
		// Menu item 23 prompts for loyalty amounts and 25 for a rewards gift, each only after a
		// login check.
		switch (menuSelection) {
		case 23: {
			if (!isLoggedIn(true))
				return;
			promptForLoyaltyAmounts(true, false);
			break;
		}
		case 25: {
			if (!isLoggedIn(true))
				return;
			promptForRewardsGift(true);
			break;
		}
		default:
			break;

		}
	}

	public void promptForLoyaltyAmounts(boolean showMessages, boolean ignoreAlreadyAdded) {
		// Needs an attached person. showMessages controls every message, and ignoreAlreadyAdded is
		// passed to the prompt.
		if( person != null && person.getAttribute("peridx")!=null ) {
			boolean usingRewards = RewardsUtils.usingAp21RetailRewards();
			boolean hasRewardsAccount = usingRewards && rewardsApiManager.getAccount() != null
					&& rewardsApiManager.getAccount().getAccountState() == RewardsAccount.AccountState.LOADED_ONLINE;
			boolean usingCapillaryRedemption = RewardsUtils.usingCapillaryRewards();

			// Without AP21 rewards, amount-prompting cards or Capillary there is nothing to enter.
			if (!usingRewards && !canAttachedPersonHaveManualLoyalties() && !usingCapillaryRedemption) {
				if (showMessages) {
					DlgMessage.showMessage(this, StoreParams.res.getString("Manual_Loyalty_Not_Found_Message"), StoreParams.res.getString("Manual_Loyalty_Not_Found"),
							-1, 0);
				}
				return;
			}

			// AP21 rewards need a connection, an account loaded online, and a program in the
			// store's currency.
			if (usingRewards) {
				if (!SP.sParams.checkIConn()) {
					if (showMessages) {
						DlgMessage.showMessage(this, StoreParams.res.getString("Rewards_Offline"),
								StoreParams.res.getString("Error"), -1, 0);
					}
					return;
				}
				if (!hasRewardsAccount) {
					if (showMessages) {
						DlgMessage.showMessage(this, StoreParams.res.getString("No_Rewards_Account_Message"),
								StoreParams.res.getString("No_Rewards_Account"), -1, 0);
					}
					return;
				}

				Currency programCurrency = rewardsApiManager.getAccount().getRewardsProgram().getCurrency();
				if (!programCurrency.getIdx().equals(SP.sParams.storeCurrency.getIdx())) {
					if (showMessages) {
						DlgMessage.showMessage(this, MessageFormat.format(
								SP.getRS("Rewards_Cannot_Redeem_Amount_Currency"), programCurrency.getCode()),
								SP.getRS("Rewards_Cannot_Redeem_Title"), -1,
								0);
					}
					return;
				}
			}

			// Laybys and special orders cannot take loyalty amounts.
			if (TransTypes.isLayby(transType)) {
				if (showMessages) {
					if (usingRewards) {
						DlgMessage.showMessage(this, SP.getRS("rewards_on_layby"),
								SP.getRS("Error"), 0);
					} else {
						DlgMessage.showMessage(this, SP.getRS("Manual_Loyalty_Cant_Be_Changed_Message"),
								SP.getRS("Manual_Loyalty_Cant_Be_Changed"), -1, 0);
					}
				}
				return;
			}

			if (TransTypes.isSpecialOrder(transType)) {
				if (showMessages) {
					if (usingRewards) {
						DlgMessage.showMessage(this, SP.getRS("rewards_on_special_order"),
								SP.getRS("Error"), 0);
					} else {
						DlgMessage.showMessage(this, SP.getRS("Manual_Loyalty_Cant_Be_Changed_Message"),
								SP.getRS("Manual_Loyalty_Cant_Be_Changed"), -1, 0);
					}
				}
				return;
			}

			// Capillary without AP21 rewards uses the Capillary prompt.
			if (usingCapillaryRedemption && !usingRewards) {
				attachedLoyaltyCards.promptForCapillaryLoyaltyOverrides(this, person, ignoreAlreadyAdded);
			} else {
				attachedLoyaltyCards.promptForLoyaltyOverrides(this, person, ignoreAlreadyAdded);
			}

			refreshTransaction();
		} else if (showMessages) {
			DlgMessage.showMessage(this, StoreParams.res.getString("No_Person_Attached_Message"), StoreParams.res.getString("No_Person_Attached"),
					-1, 0);
		}
	}

	public void promptForRewardsGift(boolean showMessages) {
		// Gifts need an attached person and, with AP21 rewards, a connection, an account loaded
		// online and the store currency; laybys and special orders cannot take gifts.
		if( person != null && person.getAttribute("peridx")!=null ) {
			boolean usingRewards = RewardsUtils.usingAp21RetailRewards();
			boolean hasRewardsAccount = usingRewards && rewardsApiManager.getAccount() != null
					&& rewardsApiManager.getAccount().getAccountState() == RewardsAccount.AccountState.LOADED_ONLINE;

			if (usingRewards) {
				if (!SP.sParams.checkIConn()) {
					if (showMessages) {
						DlgMessage.showMessage(this, StoreParams.res.getString("Gift_Offline"),
								StoreParams.res.getString("Error"), -1, 0);
					}
					return;
				}
				if (!hasRewardsAccount) {
					if (showMessages) {
						DlgMessage.showMessage(this, StoreParams.res.getString("No_Rewards_Account_Message"),
								StoreParams.res.getString("No_Rewards_Account"), -1, 0);
					}
					return;
				}

				Currency programCurrency = rewardsApiManager.getAccount().getRewardsProgram().getCurrency();
				if (!programCurrency.getIdx().equals(SP.sParams.storeCurrency.getIdx())) {
					if (showMessages) {
						DlgMessage.showMessage(this, MessageFormat.format(
								SP.getRS("Rewards_Cannot_Redeem_Gift_Currency"), programCurrency.getCode()),
								SP.getRS("Rewards_Cannot_Redeem_Title"), -1,
								0);
					}
					return;
				}
			}

			if (TransTypes.isLayby(transType)) {
				if (showMessages) {
					DlgMessage.showMessage(this, SP.getRS("gifts_on_layby"),
							SP.getRS("Error"), 0);
				}
				return;
			}
			if (TransTypes.isSpecialOrder(transType)) {
				if (showMessages) {
					DlgMessage.showMessage(this, SP.getRS("gifts_on_special_order"),
							SP.getRS("Error"), 0);
				}
				return;
			}

			GiftSku selectedGift = attachedLoyaltyCards.promptForRewardsGift(this, person);
			if (selectedGift != null && selectedGift.getSkuidx() > 0) {
				// The gift becomes a one-unit line, discounted 100% with discount 786 named after
				// the gift.
				StyleLine giftLine = new StyleLine(selectedGift.getSkuidx(), 1.0, sParams, (frameType == 12) && sParams.bUsingSOHInCustOrders);
				giftLine.setOrigQty(0);
				giftLine.setGift(selectedGift.getGift());
				int newRow = ((PaSales)paBody).tblStyles.addStyleLine(giftLine);

				((PaSales)paBody).tblStyles.setDisc(786L, 100.0, newRow, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL, 0, false, selectedGift.getGift().getName());
			}

			updatePersonDisplayText();
			refreshTransaction();
		} else if (showMessages) {
			DlgMessage.showMessage(this, StoreParams.res.getString("No_Person_Attached_Message"), StoreParams.res.getString("No_Person_Attached"),
					-1, 0);
		}
	}

	public Element getPersonByLoyalty(String cardNo) {
		Element loyaltyPerson = null;
		// The card prefix is uppercased before the lookup.
		cardNo = PosUtils.loyaltyCardNoPrefixToUpperCase(cardNo);

		// The query data is card@store@valid loyalty idxs; online it goes to the server, offline
		// to the local XML store, and errors give null.
		String data = cardNo+"@"+sParams.getStoreIdx()+"@"+sParams.sValidLoyaltyIdxs;
		if( sParams.checkIConn() ) {
			loyaltyPerson = sParams.OnlineQueryProvider.getOnlineQuery("loyalty",data).getXML();
		} else {
			try {
				loyaltyPerson = XMLLocal.getElement(sParams.conn, "loyalty",data);
			} catch(Exception e) {
				PosUtils.logError(e);
				loyaltyPerson = null;
			}
		}
		return loyaltyPerson;
	}

	public boolean addLoyalty(String cardNo) {
		return addLoyalty(cardNo, null);
	}

	/**
	 * Attempt to add loyalty card number cardno.
	 * First check if cardNo exists in the list of attachedLoyaltyCards,
	 * if all is good then try get the loyalty card from the person if defined if not look up the person by the card.
	 * Check if the card has not expired and if all is good, then add it to the list of attachedLoyaltyCards.
	 * @param cardNo
	 * @param loyaltyPerson If this is not null then use this person otherwise look up the person by the loyalty card
	 * @return true if the loyalty card was added
	 */
	public boolean addLoyalty(String cardNo, Element loyaltyPerson) {
		// A card already attached is not added again.
		cardNo = PosUtils.loyaltyCardNoPrefixToUpperCase(cardNo);
		if (attachedLoyaltyCards.contains(cardNo))
			return false;

		// With no person attached, the card's owner is looked up (unless given) and attached, with
		// email validation.
		if (getPerson().getAttribute("peridx") == null) {
			if (loyaltyPerson == null)
				loyaltyPerson = getPersonByLoyalty(cardNo);
			if (loyaltyPerson != null && loyaltyPerson.getAttribute("peridx") != null)
				setPerson(loyaltyPerson, true, SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.SHOW_PERSON_MAINT_ON_LOYALTY_SCAN));
		}

		boolean loyaltyAdd = false;
		if (getPerson().getAttribute("peridx") != null) {
			@SuppressWarnings("unchecked") //jdom v1 does not have generics.
			List<Element> loyaltys = getPerson().getChildren("perloyalty");
			boolean loyaltyFound = false;
			boolean expired = false;
			PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 0);
			for (int cnt=0; cnt < loyaltys.size(); cnt++) {
				Element loyalty = loyaltys.get(cnt);
				if (cardNo.equals(loyalty.getAttribute("cardno").getValue())) {
					//validate expiry date
					if (loyalty.getAttribute("expiry") != null && !loyalty.getAttribute("expiry").getValue().equals("")) {
						try {
							dateFormatter.setTimestampInternal(loyalty.getAttribute("expiry").getValue());
							Timestamp today = new Timestamp((new java.util.Date()).getTime());
							PosDateFormatter.truncateTime(today);
							PosDateFormatter.truncateTime(dateFormatter.getTimestamp());
							if (today.getTime() > dateFormatter.getTime()) {
								expired = true;
								Object[] objs = {cardNo, dateFormatter.toString()};
								DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("This_discount_card"), objs), StoreParams.res.getString("Expired_card"), 1);
							}
						} catch (Exception e) {
							PosUtils.logError(e);
							return false;
						}
					}
					if (!expired) {
						Reference loyaltyRef = new Reference(366L, loyalty.getText(), false);
						
						// The card is added only when the table can take its loyalty discount.
						if (((PaSales)paBody).tblStyles.canAddLoyaltyDisc(loyaltyRef)) {
							// if not using AP21 Retail Rewards and if using Omneo Loyalty API then setup loyalty display text.
							if (!RewardsUtils.usingAp21RetailRewards()) {
								OmneoLoyaltySetup setup = new OmneoLoyaltySetup();
								// With the Omneo loyalty API the balance is requested; when that
								// fails the text shows Offline.
								if (setup.isUsingLoyaltyApi(loyaltyRef.getIdx())) {
									try {
										double balance = 0;
										double tierMinimumSpend = 0;
										String balanceText = "";
										rewardsApiManager = RewardsApiFactory.getApiManager();
										if (rewardsApiManager.requestBalance(cardNo, XMLUtils.getLongValue(person,"peridx"))) {
											balance = rewardsApiManager.getBalance();
											balanceText = SP.sParams.currFormat.format(balance);
											tierMinimumSpend = rewardsApiManager.getTierMinimumSpend();
										} else {
											balanceText = SP.getRS("Offline");
										}
										loyaltySpendText = MessageFormat.format(SP.getRS("omneo_loyalty_spend_text"), PersonUtils.getPerName(person), balanceText);
									} catch (Exception e) {
										PosUtils.logError(e);
									}
								} else if (loyalty.getAttribute("ltot") != null) {
									// The historical spend is rounded down, so 1234.56 shows as
									// 1,234.
									double histTot = Math.floor(PosUtils.doubleValInternal(loyalty.getAttribute("ltot").getValue()));
									//setup display text for non-Omneo loyalty
									loyaltySpendText = MessageFormat.format(SP.getRS("Standard_loyalty_spend_text"), loyaltyRef.getName(), PersonUtils.getPerName(person), new DecimalFormat("#,##0").format(histTot));
								}
							}
							loyaltyAdd = true;
							loyaltyFound = true;
							updatePersonDisplayText();
						}
					}
				}
			}
			// A card not found on the person shows Invalid card, unless it was reported as
			// expired.
			if (!loyaltyFound) {
				if (!expired)
					DlgMessage.showMessage(this, StoreParams.res.getString("This_loyalty_card_is1"), StoreParams.res.getString("Invalid_card"), 1);
				return false;
			}
		} else {
			// Still no person, so the card cannot be checked.
			DlgMessage.showMessage(this, StoreParams.res.getString("This_loyalty_card_is1"), StoreParams.res.getString("Invalid_card"), 1);
		}

		if (loyaltyAdd) {
			attachedLoyaltyCards.add(this, person, cardNo);
			((PaSales)paBody).update();
		}
		return loyaltyAdd;
	}

	private void loadRetailRewards() {
		// Only with AP21 rewards. Offline the text shows Offline; online, a loaded account adds
		// the rewards card, and the balance is shown only in the store's currency.
		if (RewardsUtils.usingAp21RetailRewards()) {
			try {
				String balanceText = "";
				rewardsApiManager = RewardsApiFactory.getApiManager();
				if (!sParams.checkIConn()) {
					balanceText = SP.getRS("Offline");
				} else if (rewardsApiManager.loadAccount(XMLUtils.getLongValue(person, "peridx")) && rewardsApiManager.getAccount() != null && rewardsApiManager.getAccount().getAccountState() == RewardsAccount.AccountState.LOADED_ONLINE) {
					Currency programCurrency = rewardsApiManager.getAccount().getRewardsProgram().getCurrency();
					if (programCurrency.getIdx().equals(SP.sParams.storeCurrency.getIdx())) {
						balanceText = SP.sParams.storeCurrency.prependSymbol(SP.sParams.storeCurrency.formatDetail(rewardsApiManager.getBalance()));
					}
					attachedLoyaltyCards.addRetailRewards();
				}
				if (!StringUtils.isNullOrEmpty(balanceText))
					loyaltySpendText = balanceText;
				updatePersonDisplayText();
			} catch (Exception e) {
				PosUtils.logError(e);
			}
		}
	}

	/**
	 * set the text in the person label that show under the receipt grid on the sales pane.
	 */
	public void updatePersonDisplayText() {
		// With AP21 rewards the person label shows the name, and the rewards, gift and coupon
		// labels show balance and counts.
		if (RewardsUtils.usingAp21RetailRewards()) {
			// show person Name
			if (getPerson().getAttribute("peridx") != null)
				((PaSales)paBody).lPerson.setText(PersonUtils.getPerName(person));
			else
				((PaSales)paBody).lPerson.setText("");
			// Show balance
			if (loyaltySpendText != null && loyaltySpendText.length() > 0) {
				((PaSales)paBody).lRewards.setText(loyaltySpendText);
				((PaSales)paBody).lRewards.setVisible(true);
			} else {
				((PaSales)paBody).lRewards.setVisible(false);
				((PaSales)paBody).lGift.setVisible(false);
			}
			// Show available gifts
			int availableGifts = 0;
			// Gifts left are available gifts minus gift lines, so 3 available with 1 on the sale
			// shows 2.
			if (rewardsApiManager.getAccount() != null && rewardsApiManager.getAccount().getAccountState() == RewardsAccount.AccountState.LOADED_ONLINE && rewardsApiManager.getAccount().getRewardsProgram().getCurrency().getIdx().equals(SP.sParams.storeCurrency.getIdx()))
				availableGifts = rewardsApiManager.getAccount().getAvailableGifts().size() - ((PaSales)paBody).tblStyles.getGifts().size();
			if (availableGifts > 0) {
				((PaSales)paBody).lGift.setText(String.valueOf(availableGifts));
				((PaSales)paBody).lGift.setVisible(true);
			} else {
				((PaSales)paBody).lGift.setVisible(false);
			}
			// Show available coupons
			int availableCoupons = 0;
			if (rewardsApiManager.getAccount() != null && rewardsApiManager.getAccount().getAccountState() == RewardsAccount.AccountState.LOADED_ONLINE && rewardsApiManager.getAccount().getRewardsProgram().getCurrency().getIdx().equals(SP.sParams.storeCurrency.getIdx())) {
				int numberOfCoupons = rewardsApiManager.getAccount().getAvailableCoupons() != null ? rewardsApiManager.getAccount().getAvailableCoupons().size() : 0;
				// A coupon already used takes one off the count, never below 0.
				availableCoupons = ((PaSales)paBody).tblStyles.isCouponUsed() ? (numberOfCoupons > 0 ? numberOfCoupons - 1 : 0): numberOfCoupons;
			}
			if (availableCoupons > 0) {
				((PaSales)paBody).lCoupons.setText(String.valueOf(availableCoupons));
				((PaSales)paBody).lCoupons.setVisible(true);
			} else {
				((PaSales)paBody).lCoupons.setVisible(false);
			}
			
		} else {
			// if not showing loyalty text then show person name.
			if (loyaltySpendText != null && loyaltySpendText.length() > 0)
				((PaSales)paBody).lPerson.setText(loyaltySpendText);
			else if (getPerson().getAttribute("peridx") != null)
				((PaSales)paBody).lPerson.setText(PersonUtils.getPerName(person));
			else
				((PaSales)paBody).lPerson.setText("");
			((PaSales)paBody).lRewards.setVisible(false);
			((PaSales)paBody).lCoupons.setVisible(false);
			((PaSales)paBody).lGift.setVisible(false);
		}
	}

	// if receipt contains items ask user before leaving the page
	@Override
	public boolean checkExit() {
		// Only an editable frame with lines asks before leaving.
		if (editable && ((PaSales)paBody).tblStyles.model.getData().size() > 0)
			return super.checkExit();
		return true;
	}

	@Override
	public void refreshImage() {
		((PaSales)paBody).tblStyles.RefreshImage();
	}

	/**
	 * Override PosFrame.processLogin
	 */
	@Override
	public void processLogin() {
		// A loaded transaction keeps its sales rep if it is still valid; logging out clears it.
		if (isLoggedIn(false)) {
			// only default the sales rep if either no transaction loaded, or the current sales rep is not valid.
			if (transRoot == null || !SalesRep.isSalesRepValid(salesRep))
				salesRep.setSalesRep(getUser());
		} else {
			salesRep.clear();
		}

		manageSalesRepLabel();
	}

	/**
	 * Set the sales rep label to contain the sales rep text if set.
	 */
	public void manageSalesRepLabel() {
		if ((salesRep != null) && (salesRep.getMemidx() > 0)) {
			((PaSales)paBody).lSalesRep.setText(MessageFormat.format(StoreParams.res.getString("Sales_Rep_2"), salesRep));
		} else // No sales rep
		{
			((PaSales)paBody).lSalesRep.setText(StoreParams.res.getString("Sales_Rep_1"));
		}
	}

	// set the given person as sales rep if they exist locally, or clear the sales rep
	public void changeSalesRep(long npPeridx) {
		// A rep that does not exist locally leaves the current rep unchanged; 0 or below clears
		// it.
		if (npPeridx > 0) {
			if (PersonUtils.checkPersonExistsLocally(npPeridx)) {
				salesRep.setSalesRep(npPeridx, sParams);
			}
		} else {
			salesRep.clear();
		}

		manageSalesRepLabel();
	}

	public void changeSalesRep() {
		// check security
		if (!hasSecurity(11148L, 0)) {
			DlgMessage.showMessage(this, StoreParams.res.getString("no_security"), StoreParams.res.getString("Insufficient_security"), -1, 0);
			return;
		}

		SalesRep sRep = null;
		Vector<SalesRep> vReps = new Vector<SalesRep>();
		String sIdxs = null;

		try {
			int nCount = 0;
			// get most recently used sales reps (using history)
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT H.SREPIDX, MAX(H.TRAND) FROM RET_TRANH H, PERSON P WHERE H.\"ACTIVE\" = 1 AND P.\"ACTIVE\" = 1 AND H.SREPIDX = P.PERIDX AND P.RETAIL_REP = 1 GROUP BY H.SREPIDX ORDER BY 2 DESC ")) {
				// Collects up to nMaxSalesReps active retail reps, most recently used first.
				while (sql.next() && nCount < sParams.nMaxSalesReps) {
					if (sIdxs == null) {
						sIdxs = sql.getString(1);
					} else {
						sIdxs += "," + sql.getString(1);
					}

					nCount++;
				}
			}

			// get person details for recently used sales reps
			if (nCount > 0) {
				try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT M.MEMIDX, P.PERIDX, P.FIRSTNAME, P.SURNAME,  M.MEMNAME " + "FROM MEMBER M, PERSON P " + "WHERE M.\"ACTIVE\" = 1 AND M.MEMIDX = P.MEMIDX AND P.PERIDX IN (" + sIdxs + ") " + "ORDER BY P.FIRSTNAME, P.SURNAME")) {
					while (sql.next()) {
						sRep = new SalesRep();
						sRep.setSalesRep(sql.getLong(1), sql.getLong(2), sql.getString(3), sql.getString(4), sql.getString(5));
						vReps.add(sRep);
					}
				}
			}

			// select the rep
			Object[] sReps = null;

			// fall back to the current sales rep if no recent sales reps were found
			if (vReps.size() == 0) {
				// With no history, the current rep is the only choice.
				vReps.add(salesRep);
			}

			sReps = (Object[]) vReps.toArray();
			sRep = (SalesRep) DlgSalesReps.showDialog(this, StoreParams.res.getString("Select_Sales_Rep"), StoreParams.res.getString("Change_Sales_Rep"), sReps, sReps[0]);

			if (sRep != null) {
				salesRep.setSalesRep(sRep);

				manageSalesRepLabel();
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Get the email address for the person attached to this transaction.
	 * @return email address if person and email address set, an empty String if the email value is null,
	 * or null if person (peridx) attribute not set or the person has no email.
	 * 
	 */
	public String getAttachedPersonEmail() {
		// Returns null without a person or email entry.
		if (person.getAttribute("peridx") != null) {
			Element emailElement = PersonUtils.getPhone(person, PersonUtils.PhoneType.EMAIL);
			if (emailElement != null)
				return StringUtils.nullToEmpty(emailElement.getValue());
		}
		return null;
	}

	/**
	 * Get the firstname associated with the person attached to this transaction.
	 * @return the first name or null if the person is not set.
	 */
	public String getAttachedPersonFirstname() {
		if (person.getAttribute("peridx") != null)
			return PersonUtils.getPerFirstname(person);
		return null;
	}

	/**
	 * Get the surname associated with the person attached to this transaction.
	 * @return the surname or null if the person is not set.
	 */
	public String getAttachedPersonSurname() {
		if (person.getAttribute("peridx") != null)
			return PersonUtils.getPerSurname(person);
		return null;
	}

	/**
	 * Assign a PayUtils.ReceiptDeliveryMethod to the current transaction in the database.
	 */
	private void assignReceiptDeliveryMethod() {
		assignReceiptDeliveryMethod ("");
	}

	/**
	 * Keeps prompting until a method is chosen, writes the method, email and phone to the header,
	 * and may save a changed email on the person.
	 */
	private void assignReceiptDeliveryMethod(String existingEmail) {
		PayUtils.ReceiptDeliveryMethod deliveryMethod = PayUtils.ReceiptDeliveryMethod.PRINT_ONLY;
		String originalEmail = "";
		String originalPhone = "";
		String email = "";
		String phone = "";
		String country = "";

		boolean isGuestAccount = false;
		if (person.getAttribute("guest_account") != null) {
			isGuestAccount = person.getAttribute("guest_account").getValue().equals("1");
		}

		if (person.getAttribute("peridx") != null) {
			Element emailElement = PersonUtils.getPhone(person, PersonUtils.PhoneType.EMAIL);
			if (emailElement != null)
				originalEmail = StringUtils.nullToEmpty(emailElement.getValue());
			originalPhone = PersonUtils.getPhoneNum(person, PersonUtils.PhoneType.MAIN);
			
			if (person.getChild("locn") != null && person.getChild("locn").getAttribute("country") != null) {
				country = person.getChild("locn").getAttribute("country").getValue();
			}
		}
		
		// A given address replaces the person's email as the prompt's default.
		if (!existingEmail.equals("")) {
			originalEmail = existingEmail;
		}

		boolean valid = false;
		// keep prompting until a delivery method is chosen
		while (!valid) {
			deliveryMethod = PayUtils.getReceiptDeliveryMethod(this, originalEmail, originalPhone, country);
			if (deliveryMethod != null) {
				email = PayUtils.getEmail();
				phone = PayUtils.getSms();
				valid = true;
			}
		}

		// save the delivery method to the header
		try {
			// update the header
			try (PreparedStatement prepStmt = SP.sParams.conn.prepareStatement("UPDATE RET_TRANH SET DELIVERY_METHOD = ?, DELIVERY_EMAIL = ?, DELIVERY_PHONE = ? WHERE VHIDX = ?")) {
				prepStmt.setInt(1, PayUtils.ReceiptDeliveryMethodToInt(deliveryMethod));
				prepStmt.setString(2, email);
				prepStmt.setString(3, phone);
				prepStmt.setLong(4, vhidx);
				prepStmt.executeUpdate();

				// If it is a valid person and the email has changed and the user confirms, then save the email address on the Contact Person's details
				if ((person.getAttribute("peridx") != null) && (!email.isEmpty()) && !originalEmail.equals(email) && hasSecurity(11160L, 2)
						&& !isGuestAccount && PersonCrypt.getInstance().keyExists() && sParams.checkIConn()
						&& (DlgMessage.showMessage(this, SP.getRS("Save_Email_Message"), SP.getRS("Save_Email_Title"), 0, 3) == 0)) {
					Element personCheck = null;
					personCheck = sParams.OnlineQueryProvider.getOnlineQuery("update_email", sParams.getStoreIdx() + ","
							+ person.getAttribute("peridx").getValue() + "," + email).getXML();
					String result = XMLUtils.getValue(personCheck, "result");
					// Result 1 updates the local encrypted email and its blind indexes; -1 means
					// the address is already used.
					if (result.equals("1")){
						SqlQuery.executeUpdate(SP.sParams.conn, " UPDATE PERSON SET EMAIL = ? WHERE PERIDX = ? ", PersonCrypt.getInstance().encryptValue(email), person.getAttribute("peridx").getValue());
						PersonCrypt.getInstance().generateBlindIndexes(SP.sParams.conn, "EMAIL", person.getAttribute("peridx").getLongValue(), email, PersonCrypt.EMAIL_TRANSFORMS);
					} else if (result.equals("-1")){
						DlgMessage.showMessage(this, SP.getRS("Duplicate_Email_Error"), SP.getRS("Duplicate_Email_Error_Title"), -1, 2);
					} else {
						DlgMessage.showMessage(this, SP.getRS("Save_Email_Error"), SP.getRS("Save_Email_Error_Title"), -1, 2);
					}
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}

		this.deliveryMethod = deliveryMethod;
	}

	/**
	 * Specify whether an order is being completed in this frame.
	 * @param completingOrder
	 */
	public void setCompletingOrder(boolean completingOrder) {
		this.completingOrder = completingOrder;
	}

	/**
	 * Override {@link PosFrame#setTaxLookupDisabledForTransaction(boolean)}. Updates whether tax can be edited in the grid and logs when the tax lookup is disabled.
	 */
	@Override
	public void setTaxLookupDisabledForTransaction(boolean taxLookupDisabledForTransaction) {
		// Tax can be edited when lookup is not used or is disabled; disabling is logged.
		super.setTaxLookupDisabledForTransaction(taxLookupDisabledForTransaction);
		((PaSales) paBody).tblStyles.setCanEditTax(!sParams.bUsingTaxLookup || isTaxLookupDisabled());

		if(taxLookupDisabledForTransaction) {

			long clientidx = person.getAttribute("peridx") != null ? PosUtils.longVal(person.getAttribute("peridx").getValue()) : 0;
			PosUtils.logUserAction("DISABLE_TAX_LOOKUP_FOR_CURRENT_TRANSACTION", transType, vhidx, getUser().getMemidx(), clientidx,  null);
		}
	}

	@Override
	public void setTaxLookupDisabledForSession(boolean taxLookupDisabledForSession) {
		// Only a change is checked and logged; disabling needs security 11167, and without it the
		// session setting stays.
		if (getTaxLookupDisabledForSession() != taxLookupDisabledForSession) {
			if (taxLookupDisabledForSession && !Security.hasSecurity(this, 11167L, getUser().getMemidx(), 0, true)) {
				return;
			}
			long clientidx = person.getAttribute("peridx")!=null ? PosUtils.longVal(person.getAttribute("peridx").getValue()) : 0;

			PosUtils.logUserAction(taxLookupDisabledForSession
					? "DISABLE_TAX_LOOKUP_FOR_TILL"
					: "ENABLE_TAX_LOOKUP_FOR_TILL", transType, vhidx, getUser().getMemidx(), clientidx, null);
		}
		super.setTaxLookupDisabledForSession(taxLookupDisabledForSession);
		((PaSales)paBody).tblStyles.setCanEditTax(!sParams.bUsingTaxLookup || isTaxLookupDisabled());
	}

	public void setCouponCode(String couponCode) {
		// An empty code cancels the current coupon; a failed redemption shows the manager's error.
		if (!StringUtils.isNullOrEmpty(couponCode)) {
			if (!couponManager.tryRedeemCoupon(couponCode, XMLUtils.getValue(person, "peridx"), getUser().getMemidx())) {
				DlgMessage.showMessage(this, couponManager.getLastError(), SP.getRS("Coupons_DlgApplyCoupon_Title"), 0);
			}
		} else {
			couponManager.cancel(getUser().getMemidx());
		}
		((PaSalesFoot)paFoot).lCoupon.setText(getCouponCode());
		refreshTransaction();
	}

	public Coupon getCoupon() {
		return couponManager.getCoupon();
	}

	public String getCouponCode() {
		if (couponManager.getCoupon() != null) {
			return StringUtils.nullToEmpty(couponManager.getCoupon().getCode());
		}
		return "";
	}

	public void setThirdPartyCouponCode(String couponCode) {
		if (!StringUtils.isNullOrEmpty(couponCode)) {
			couponManager.setThirdPartyCouponCode(couponCode);
		}
	}

	/**
	 * Generates extra properties for promo engine to consider when applying promotions.
	 * 
	 * @return maps of key to string value
	 */
	public HashMap<String, String> generatePromoEngineExtraProperties() {
		// Always carries the manual loyalty amounts; a coupon tied to a promotion adds its promo
		// id.
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("manual_loyalty_amounts", attachedLoyaltyCards.getManualLoyaltyAmountsXml());
		if (couponManager.getCoupon() != null && couponManager.getCoupon().getPromoIdx() > 0) {
			result.put("coupon_promo_id", String.valueOf(couponManager.getCoupon().getPromoIdx()));
		}
		return result;
	}

	public boolean isExchange() {
		return frameType == 1 && ((PaSales)paBody).tblStyles.isExchange();
	}

	private boolean prepareOwnerDocket(long ownerWidx) {
		// Retrieve the docket number of the original sale
		if (ownerWidx > 0 &&
				ownerWidx != SP.sParams.getStoreIdx() &&
				StringUtils.isNullOrEmpty(ownerDocketNumber)) {
			try {
				ownerDocketNumber = OmniChannel.getDocketNumber(SP.sParams.conn, ownerWidx);
			} catch (TranslatedException te) {
				DlgMessage.showMessage(this, te.getMessage(), SP.getRS("Error"), 0);
				return false;
			}
		}
		return true;
	}

	public boolean prepareOwnerSaleDocket() {
		// An owner docket is needed only when something is being picked up.
		if(((PaSales)paBody).tblStyles.getPickUpQty() > 0){
			return prepareOwnerDocket(getOwnerWidx());
		}
		return true;
	}

	public boolean prepareOwnerReturnDocket() {
		return prepareOwnerDocket(getReturnWidx());
	}

	public String encodeDocketNumber() {
		
		// A return for another store encodes that store's docket. Otherwise it is "D" + store
		// number + docket, e.g. D012345 for store 012 and docket 345, or empty with no docket.
		if (transType == 239 && isReturningSale() && !StringUtils.isNullOrEmpty(ownerDocketNumber)) {
			long returnWidx = getReturnWidx();
			if (returnWidx != sParams.getStoreIdx()) {
				return OmniChannel.encodeDocketNumber(returnWidx, ownerDocketNumber);
			}
		}
		if (!StringUtils.isNullOrEmpty(docknum)) {
			return "D" + sParams.getStore().getStoreNo() + docknum;
		}
		return "";
	}

	public String generateExternalReference() {
		// Computed once per transaction as store number, day stamp and vhidx; it needs a saved
		// header.
		if (externalReference != null) {
			return externalReference;
		}

		if(vhidx == -1) {
			throw new IllegalStateException("VHIDX not set");
		}

		externalReference = sParams.getStore().getStoreNo() + "-" + extRefDateFormat.format(new java.util.Date()) + "-" + vhidx;
		return externalReference;
	}

	public void reassignDespatchLocation() {
		// Reassignment needs a login, an order not on hold, a loaded order (715), and for a refund
		// the order's own store.
		if (!isLoggedIn(true)) return;
		PaSales panel = (PaSales)paBody;
	
		if(isCustOrderOnHold()){
			DlgMessage.showMessage(this, StoreParams.res.getString("Cannot_Reassign_On_Hold_Order"), StoreParams.res.getString("Error"), 1);
			return;
		}
		
		if (transType != 715){
			DlgMessage.showMessage(this, StoreParams.res.getString("Cant_reassign_new_orders"), StoreParams.res.getString("Error"), 0);
			return;
		}

		if (isRefundFloorToDoorOrder() && getFromWidx() != sParams.getStoreIdx())
		{
			DlgMessage.showMessage(this, StoreParams.res.getString("refund_floor_to_door_change"), StoreParams.res.getString("Stop"), 2);
			return;
		}
		 
		

		// check for any changes
		if (!panel.checkChangeOrder(transType)){
			return;
		}
		
		Security.OverrideUser overrideUser = new Security.OverrideUser();
		// Pickup orders need security 11177; a fully packed one is refused, and a partly packed
		// one needs 11178 from the same override user.
		if (despatchInfo.getDespatchType() != DespatchInfo.DespatchType.STORE_DESPATCH){
			if (!Security.hasSecurity(this, 11177L, getUser().getMemidx(), 2, true, overrideUser)){
				DlgMessage.showMessage(this, SP.getRS("Insufficient_security_reassign_customer_pickup_order"), SP.getRS("Insufficient_security"), -1, 0);
				return;
			}
	
			if(((PaSales)paBody).tblStyles.isFullyPacked()){
				DlgMessage.showMessage(this, SP.getRS("Cannot_reassign_fully_packed_pickup_order"), SP.getRS("Stop"), -1, 1);
				return;
			}
			
			if (((PaSales)paBody).tblStyles.getCustOrdPackedQty() > 0){
				if (overrideUser.getUser() != null){
					if (!Security.hasSecurity(this, 11178L, overrideUser.getUser().getMemidx(), 2, false)){
						DlgMessage.showMessage(this, SP.getRS("Insufficient_security_reassign_partially_packed_pickup_order"), SP.getRS("Insufficient_security"), -1, 0);
						return;
					}
				}
				else {
					if (!Security.hasSecurity(this, 11178L, getUser().getMemidx(), 2, true, overrideUser)){
						DlgMessage.showMessage(this, SP.getRS("Insufficient_security_reassign_partially_packed_pickup_order"), SP.getRS("Insufficient_security"), -1, 0);
						return;
					}
				}
			}
		}
		
		if (vhidx == -1) {
			DlgMessage.showMessage(this, StoreParams.res.getString("No_order_loaded_details"),StoreParams.res.getString("No_order_loaded"), 0);
			return;
		} else if (custOrderComplete) {
			DlgMessage.showMessage(this, StoreParams.res.getString("Order_completed_details"),StoreParams.res.getString("Order_completed"), 0);
			return;
		}

		// The system setting decides between the reasons dialog and a plain confirmation.
		if(SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ORDER_REASSIGNMENT_REASON_REQUIRED)){
			DlgReassignOrderReasons dlgReassignOrderReasons = new DlgReassignOrderReasons(this, ((PaSales)paBody).tblStyles.getStyleLines(),
					StoreParams.res.getString("Confirm_Reassign_Order"), true, vhidx, getUser());
			dlgReassignOrderReasons.setVisible(true);
		}
		else {
			long memidx = overrideUser.getUser() == null ? getUser().getMemidx() : overrideUser.getUser().getMemidx();
			
			DlgRejectOrderConfirmation reassignDlg= new DlgRejectOrderConfirmation(this,StoreParams.res.getString("Confirm_Reassign_Order_Title"), true, vhidx, memidx, despatchInfo.getDespatchType() != DespatchInfo.DespatchType.STORE_DESPATCH);
		
			reassignDlg.setVisible(true);
		}
	}

	public void removeTax() {
		// Needs security 11175; existing customer orders cannot have tax removed, and a person
		// must be attached.
		if (!isLoggedIn(true)) return;

		Security.OverrideUser overrideUser = new Security.OverrideUser();
		if (!Security.hasSecurity(this, 11175L, getUser().getMemidx(), 2, true, overrideUser)){
			return;
		}

		if(frameType == 12 && transRoot != null){
			DlgMessage.showMessage(this, SP.getRS("Remove_tax_on_existing_order"), SP.getRS("Error"), 0);
			return;
		}

		if (person.getAttribute("peridx")==null) {
			attachPerson("", false);
		}
		
		if (person.getAttribute("peridx")!=null) {
			((PaSales)paBody).tblStyles.removeTax();
		}
	}

	public boolean reassignItemsForRefund()
	{
		// An order despatched from this store needs no reassignment.
		if (from_widx == sParams.getStoreIdx()) // order is being despatched from our store anyway
			return true;
		
		
		StringBuilder queryParas = new StringBuilder();
		queryParas.append(vhidx < 0 ? "" : String.valueOf(vhidx));
		queryParas.append("@");
		queryParas.append(transRoot.getAttribute("sordidx") !=null ? transRoot.getAttribute("sordidx").getValue() : "");
		queryParas.append("@");
		queryParas.append(getUser().getMemidx());
		queryParas.append("@");
		
		StringBuilder qtys = new StringBuilder();
		StyleTable tbl = ((PaSales)paBody).tblStyles;
		
		boolean firstRow = true;
		

		for (int i=0; i < tbl.getRowCount(); i++)
		{
			if (tbl.model.getItemAt(i) instanceof StyleLine){
				StyleLine line = (StyleLine)tbl.model.getItemAt(i);
				
				if (line.getQty(3) < 0)
				{
					if (firstRow)
					{
						firstRow = false;
					}
					else
					{
						queryParas.append(",");
						qtys.append(",");
					}
						
					
					// The line id is its POS vshidx, else its sozdidx.
					if (line.getPosVshidx() != -1)
						queryParas.append(line.getPosVshidx());
					else if (line.getSozdidx() != -1)
						queryParas.append(line.getSozdidx());
					
					qtys.append(line.getQty(3) * -1);
				}
			}
		}
		
		if (qtys.length() > 0)
		{
			queryParas.append("@");
			queryParas.append(qtys.toString());
			queryParas.append("@");
			queryParas.append(transRoot.getAttributeValue("last_updated"));
			
			
			sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("reassign_items_for_refund", queryParas.toString()).getXML();
			
			// A tran reply gives the new docket, which is loaded into a cleared frame with every
			// line quantity set to 0.
			if (sParams.root != null
					&& "tran".equals(sParams.root.getName()))
			{
				String newDocket = sParams.root.getAttribute("docket_number").getValue();				
				sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("trans", sParams.getStore().getStoreNo()+newDocket).getXML();
				
				if (sParams.root != null)
				{
					// Need to copy our root children to this one
					Element newTran = new Element("transaction");
					copyElementChildren(sParams.root, newTran);
					
					// Empty our transactions
					voidTrans(false);
					
					// Now populate with transactions
					populate(newTran);
					
					// Ensure line quantities are cleared
					for (int i=0; i < tbl.getRowCount(); i++)
					{
						if (tbl.model.getItemAt(i) instanceof StyleLine){
							StyleLine line = ((StyleLine)tbl.model.getItemAt(i));
							line.setQty(0.0);
						}
						
					}
					return true;
				}
			}
			return false;
		}
		else
			return false;
		
	}

	private void copyElementChildren(Element from, Element to)
	{
		// Children and attributes are detached one at a time from index 0, which moves them and
		// leaves the source empty.
		List<?> contents = from.getChildren();
		
		while (contents.size() > 0) {
			to.addContent((Element) ((Element)contents.get(0)).detach());
		}	
		
		List<?> attributes = from.getAttributes();
		while (attributes.size() > 0)
		{
			to.setAttribute((Attribute)((Attribute)attributes.get(0)).detach());
		}			
	}

	public boolean issueNewGV(String modifiedSKUValueList)
	{
		boolean issuedGv = false;
		
		try {
		
			// Only a 239 may get a promotional voucher; other types return true.
			if (transType == 239)
			{					
				SqlQuery sql = new SqlQuery(sParams.conn,
						"SELECT COALESCE(PARLNKIDX,0) " +
						"FROM SYSPARAM " +
						"WHERE PARIDX = 758");

				
				try {
					if (sql.next()){
						bPrintPromoVoucher = sql.getBoolean(1);
					}
				} finally {
					sql.close();
				}
				
				if (bPrintPromoVoucher)
				{
					String peridx = "";
					if (person.getAttribute("peridx")!=null) {
						peridx = person.getAttribute("peridx").getValue();
					}
					
					String skuprice = "";
					if (modifiedSKUValueList.equals("")){
						// Sums net by SKU from the saved lines, adding the net of linked lines
						// (types 0, 2, 3, 6 and 7) to their parent SKU; the result reads
						// 10@50@11@20@ for two SKUs.
						String sqlQuery = "select skuidx skuidx, sum(net) net from ( " +
								"select d.skuidx, sum(d.net) net \r\n" +
								"from ret_trand d \r\n" +
								"where d.vhidx = " + vhidx + " and d.active = 1 and d.line_type = 0\r\n" +
								"group by d.skuidx\r\n" +
								"union\r\n" +
								"select k.skuidx, sum(d.net) net\r\n" +
								"from ret_trand d, ret_trand k\r\n" +
								"where d.vhidx =  " + vhidx + "  and k.vhidx =  " + vhidx + "  " +
								"and d.line_type in(0,2,3,6,7) \r\n" +
								"and d.active = 1 and k.active = 1 and k.vshidx = d.from_vshidx\r\n" +
								"group by k.skuidx)\r\n" +
								"group by skuidx";
						SqlQuery sql1 = new SqlQuery(sParams.conn, sqlQuery);



						try {
							while (sql1.next()){
								skuprice += sql1.getString(1) + "@" + sql1.getString(2) + "@";
							}
						} finally {
							sql1.close();
						}
					}
					else{
						skuprice = modifiedSKUValueList;
					}
					if (!StringUtils.isNullOrEmpty(skuprice)) {

						// The trailing @ is removed before the request.
						skuprice = skuprice.substring(0, skuprice.length() - 1);
						Element root = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_promo_voucher", SP.sParams.getStoreIdx() + "," + peridx + ","+ vhidx + "," + skuprice).getXML();
						
						// A reply with a number stores the voucher locally and in GVCN_MAINT; each
						// insert's errors are only logged.
						if (root != null && root.getAttribute("number") != null)
						{
							String sHOGvcnIdx = root.getAttribute("gvcnidx").getValue();
							String sVoucherNumber = root.getAttribute("number").getValue();
							String sPromoHeading = root.getAttribute("promoheading").getValue();
							double sValue = 0;
							String sVoucherPin = root.getAttribute("pin").getValue();
							String sExpiryDate ="";
							
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
							PosDateFormatter dateFormatter = new PosDateFormatter(null);
							try
							{
								
								sValue = root.getAttribute("value").getDoubleValue();
								java.util.Date date = df.parse(root.getAttribute("expirydate").getValue());
								Timestamp sq = new Timestamp( date.getTime() );
								dateFormatter.setFormat(3, 3, 0);
								dateFormatter.setTimestamp(sq);
								sExpiryDate = dateFormatter.toString();
								
							}
							catch(Exception e) 
							{ 
								PosUtils.logError(e); 
							}

							

								String sql1 = "INSERT INTO online_q_promo_voucher_res (vhidx, VoucherNumber, VoucherHeading, moneyValue, VoucherPin, ExpiryDate, usedamount) VALUES (?, ?, ?, ?, ?, ?, ?)";

							try	{
								PreparedStatement pstmt = sParams.conn.prepareStatement(sql1);
									
									try {
										pstmt.setLong(1, vhidx);
										pstmt.setString(2, sVoucherNumber);
										pstmt.setString(3, sPromoHeading);
										pstmt.setDouble(4, sValue);
										pstmt.setString(5, sVoucherPin);
										pstmt.setString(6, root.getAttribute("expirydate").getValue());
										pstmt.setInt(7, 0);
										
										pstmt.executeUpdate();
									} finally {
										pstmt.close();
									}
								} catch (Exception e) {
									PosUtils.logError(e);
								}
								
								sql1 = "INSERT INTO GVCN_MAINT(GVCNIDX, HO_GVCNIDX, num, type, amt, used_amt, Expiry_date, orig_expiry_date, ISSUE_VHIDX, issued_widx, issued_date, posted, PIN, ACTIVE) VALUES (?, ?, ?, 0, ?, 0, ?, ?, ?, ?, CURRENT_TIMESTAMP, 0, ?, 1)";

								try{
									PreparedStatement pstmt = sParams.conn.prepareStatement(sql1);
									
									try {
										pstmt.setLong(1, sParams.nextVal("XGVCN_MAINT"));
										pstmt.setString(2, sHOGvcnIdx);
										pstmt.setString(3, sVoucherNumber);
										pstmt.setDouble(4, sValue);
										pstmt.setString(5, root.getAttribute("expirydate").getValue());
										pstmt.setString(6, root.getAttribute("expirydate").getValue());
										pstmt.setLong(7, vhidx);
										pstmt.setLong(8, sParams.getStoreIdx());
										pstmt.setString(9, sVoucherPin);
										
										pstmt.executeUpdate();
									} finally	{
										pstmt.close();
									}

								} catch (Exception e){
									PosUtils.logError(e);
								}

							
							
							issuedGv = true;
						}
					}
				}
			}
			else
			{
				issuedGv = true;
			}
		}
	
		catch (Exception e){
			// An exception rolls back the open transaction, which during processFinishTransaction
			// is the sale being finished.
			try	{
				if (!sParams.conn.getAutoCommit())
					PosUtils.releaseTrans(sParams.conn);
			}
			catch (SQLException e1){
				PosUtils.logError(e1);
			}
	
			PosUtils.logError(e);
			return false;
		}
			return issuedGv;
	}
}
