package jpos;
import java.awt.BorderLayout;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;
import jpos.coupons.CouponManager;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;
import jpos.pay.PayUtils;
import jpos.person.PersonDlgProxy;
import jpos.pointspartner.PointsPartnerManager;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsApiFactory;
import jpos.rewards.RewardsUtils;
import org.jdom.Element;

public class FrSales extends PosFrame
{

  public Date dueDate = null;
  public Date nextPayDate = null;  // cache calculated dates.
  protected String dateCalc;
  protected long from_widx = -1;  // customer idx if doing order tied to customer.
  public Element transRoot;  // root for current transaction xml
  public DespatchInfo despatchInfo = new DespatchInfo();  // stuff related to printing the consignment note
  public DeliveryInfo deliveryInfo = new DeliveryInfo();
  public PointsPartnerManager pointsPartners = new PointsPartnerManager();
  public IRewardsApiManager rewardsApiManager = RewardsApiFactory.getApiManager();

  public String[] refs = null;
  protected Element person = new Element("person");
  Vector<SkuReservation> reservations = new Vector<SkuReservation>();

  Vector<NoteType> perNoteTypes = new Vector<NoteType>();
  Vector<NoteType> custNoteTypes = new Vector<NoteType>();
  Vector<Discount> discTypes = new Vector<Discount>();

  // table of non-membership loyalty/spend/reward cards that might be either scanned by, or
  // associated with, the customer in the swap dlg.
  AttachedLoyaltyManager attachedLoyaltyCards = new AttachedLoyaltyManager();

  // manager for coupons used in this trans
  private CouponManager couponManager = new CouponManager();

  /**
   * this is the totaltransinc caught in actionComplt and saved within jblAmtOrder
   */
  public double totOrder = 0;

  /**
   * this is totaltransinc less any deposit paid and caught in actionComplt and saved within jblAmtDueOrder
   */
  public double totPaidOrder = 0;

  protected boolean lbsoCancel = false;
  protected boolean lbsoComplete = false;
  protected boolean custOrderComplete = false;

  // used for salestype = 2, 3 to keep track of the original docket number, for printing "to" info on the dockets
  private String ownerDocketNumber;

  // used for salestype = 2 to record the web division order number.
  private String externalReference;

  private SimpleDateFormat extRefDateFormat = new SimpleDateFormat("yyyyMMdd");

  private boolean completingOrder = false;

  //salesRep shall only be set when opening new sale or open sale on hold

  public SalesRep salesRep;
  private String loyaltySpendText = "";
  private static long lastPersonSwapLookup = 0;
  private boolean bPrintPromoVoucher = false;
  private PayUtils.ReceiptDeliveryMethod deliveryMethod;

  private boolean returningSale = false;

  //Determine if the sale is directly created from recall layby.

  private boolean isRecallSale = false;

  private boolean cancellingLayby = false;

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
    if (this.transType == 239 && isReturningSale())
    {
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
    boolean hasRewardsAccount = RewardsUtils.usingAp21RetailRewards() && rewardsApiManager.getAccount() != null && rewardsApiManager.getAccount().getAccountState() != RewardsAccount.AccountState.NO_ACCOUNT;

    if (hasRewardsAccount)
    {
      return rewardsApiManager.getAccount().getCurrentTierMinimumSpend();
    }
    return 0;
  }


  public boolean isWebOrderUpdate()
  {
    return this.transType == 715 && despatchInfo != null && "WEB".equalsIgnoreCase(despatchInfo.getOrigin());
  }

  public boolean isRefundFloorToDoorOrder()
  {
    return this.transRoot != null && this.transRoot.getAttribute("is_refund_floor_to_door") != null && this.transRoot.getAttribute("is_refund_floor_to_door").getValue().equals("1");
  }

  public boolean isCustOrderOnHold()
  {
    return this.transRoot != null && this.transRoot.getAttribute("is_on_hold") != null && this.transRoot.getAttribute("is_on_hold").getValue().equals("1");
  }

  public boolean isTransSameCurrency()
  {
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


  public long getOwnerWidx()
  {
    return XMLUtils.getLongValue(transRoot, "owner_widx");
  }


  public boolean isOwnerCompanyDifferent()
  {
    return XMLUtils.getLongValue(transRoot, "owner_different_company_flag") > 0;

  }

  public long getReturnWidx()
  {
    return XMLUtils.getLongValue(transRoot, "return_widx");
  }

  @Override
  public void setFocus()
  {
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
    if (!formSec[0])  // amend prices.
    {
      discTypes.clear();
      ((PaSales) paBody).tblStyles.setPriceChangeAllowed(false);
    }
    else
    {
      ((PaSales) paBody).tblStyles.setPriceChangeAllowed(hasSecurity(11117, 0));
      discTypes.clear();
      try
      //load the active discount types
      {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME, R.LINKIDX, B.BLOBTEXT FROM REFCODE R, BLOBTEXT B"
            + " WHERE R.RGIDX = 271 AND B.BLOBIDX = R.LINKIDX AND R.\"ACTIVE\" = 1 AND R.RCIDX<>557 ORDER BY R.CODE")
        )
        {
          while (sql.next())
          {
            Discount disc = new Discount(sql.getLong(1),
                271L,
                sql.getString(2),
                sql.getString(3),
                sql.getLong(4),
                "",  // barcode
                sql.getString(5),
                "", "");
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

    NoteType.readNoteTypes(perNoteTypes, 12L, 0, sParams);

    if (frameType == 10)
    {
      NoteType.readNoteTypes(custNoteTypes, 3L, 0, sParams);
    }

    dateCalc = sParams.getLBDateCalc();
    paBody = new PaSales(this);
    contentPane.add(paBody, BorderLayout.CENTER);

    paFoot = new PaSalesFoot(this);
    ((PaSalesFoot) paFoot).setButtons(transType);
    contentPane.add(paFoot, BorderLayout.SOUTH);

    manageSalesRepLabel();
    setTaxLookupDisabledForSession(false);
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
      return false;
    }

    if (((PaSales) paBody).tblStyles.isEditing())
    {
      ((PaSales) paBody).tblStyles.getCellEditor().stopCellEditing();
    }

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
        if (docknum != null && !docknum.equals(orgDocNumber))
        {
          return false;
        }
      }
      if (getPerson().getAttribute("peridx") == null)
      {
        return false;
      }

      updatePersonDisplayText();

      ((PaSales) paBody).tblStyles.removeDiscounts();

      if (!((PaSales) paBody).tblStyles.setStkAvailability())
      {
        return false;
      }
    }

    return true;
  }


}
