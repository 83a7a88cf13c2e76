package jpos;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import jpos.Promotions.PromotionUtils;
import jpos.coupons.CouponManager;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;
import jpos.pay.PayUtils;
import jpos.person.EmailStatus;
import jpos.person.PersonDlgProxy;
import jpos.person.PersonUtils;
import jpos.pointspartner.PointsPartnerManager;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsApiFactory;
import jpos.rewards.RewardsUtils;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class FrSales extends PosFrame
{
    public Date dueDate = null;
    public Date nextPayDate = null;
    protected String dateCalc;
    public Element transRoot;
    public DespatchInfo despatchInfo = new DespatchInfo();
    public DeliveryInfo deliveryInfo = new DeliveryInfo();
    public PointsPartnerManager pointsPartners = new PointsPartnerManager();
    public IRewardsApiManager rewardsApiManager = RewardsApiFactory.getApiManager();

    public String[] refs = null;
    protected Element person = new Element("person");
    Vector<SkuReservation> reservations = new Vector<>();

    Vector<NoteType> perNoteTypes = new Vector<>();
    private CouponManager couponManager = new CouponManager();
    public double totOrder = 0;
    public double totPaidOrder = 0;
    protected boolean lbsoCancel = false;
    protected boolean lbsoComplete = false;
    protected boolean custOrderComplete = false;
    private String ownerDocketNumber;
    private String externalReference;
    private boolean completingOrder = false;
    private static long lastPersonSwapLookup = 0;
    private boolean returningSale = false;
    private boolean isRecallSale = false;
    private boolean cancellingLayby = false;

    /**
     * Clear the form ready for new data
     */
    public void voidTrans(boolean logout, boolean writeLog, boolean loadAttachPersonDlg)
    {
        if(!logout || isLoggedIn(!logout))
        {
            if(writeLog)
            {
                Vector<IActionDetailLogWriter> rowsToLog = ((PaSales)paBody).tblStyles.getRowsToLog();
                if(rowsToLog.size()>0)
                {
                    long clientidx = person.getAttribute("peridx") != null ? PosUtils.longVal(person.getAttribute("peridx").getValue()) : 0L;
                    PosUtils.logUserAction("RESET", transType, vhidx, getUser().getMemidx(), clientidx, rowsToLog);
                }
            }
            setTaxLookupDisabledForTransaction(false);
            setFromWidx(-1);
            person = new Element("person");
            ((PaSalesFoot)paFoot).changeAttachPersonButton(false);

            setPromotionsEnabled(true);
            PromotionUtils.resetDiscountEngine();//clear promotions
            refs = null;
            dueDate = null;
            nextPayDate = null;
            transRoot = null;
            returningSale = false;
            isRecallSale = false;
            processLogin();
            despatchInfo = new DespatchInfo();
            deliveryInfo = new DeliveryInfo();
            pointsPartners = new PointsPartnerManager();
            RewardsUtils.reset();
            rewardsApiManager = RewardsApiFactory.getApiManager();

            if (frameType ==12) {
              ((PaSales) paBody).tblStyles.setColumnName(7, SP.getRS("Taken"));
              paHead.setTitle(SP.getRS("Customer_Order"));
              ((PaSalesFoot) paFoot).bReprintLabels.setEnabled(false);
              ((PaSalesFoot) paFoot).bReassignOrder.setEnabled(false);
              ((PaSalesFoot) paFoot).bPayment.setText(SP.getRS("F9_Pack_Pay"));
            }
            reservations.clear();
            clearAttachedLoyaltyCards();
            couponManager.reset(getUser().getMemidx());
            ((PaSalesFoot) paFoot).lCoupon.setText("");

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

            super.voidTrans(logout);
            ((PaSales) paBody).tfCustOrderNum.setText("");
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

        setPerson(person, false, false);

    }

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
            lastPersonSwapLookup = now.getTime();
            getPersonSwaps();
        }
    }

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
        return transRoot.getAttributeValue("vhidx_local") != null
                && transRoot.getAttributeValue("vhidx_local").toLowerCase().equals("true");
    }

    public boolean retailEmailReceiptTriggerExists()
    {
        String retailEmailReceiptTriggerExistsVal = "";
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
            if (!permaint.isAttachRequested())
            {
                return;
            }
            String oldPeridx = person.getAttribute("peridx") == null ? "" : StringUtils.nullToEmpty(person.getAttribute(
                    "peridx").getValue());
            String newPeridx = newPerson.getAttribute("peridx") == null ? "" : StringUtils.nullToEmpty(newPerson.getAttribute(
                    "peridx").getValue());
            if (oldPeridx.equals(newPeridx))
            {
                return;
            }
            if (PosUtils.longVal(newPeridx) <= 0L)
            {
                DlgMessage.showMessage(this,
                        MessageFormat.format(SP.getRS("cant_assign_person_created_offline"), "\n"),
                        SP.getRS("Error"),
                        -1,
                        0);
                return;
            }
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
}
