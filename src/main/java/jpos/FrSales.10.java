package jpos;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;
import jpos.crypt.PersonCrypt;
import jpos.omneo.OmneoLoyaltySetup;
import jpos.pay.PayUtils;
import jpos.person.PersonUtils;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsApiFactory;
import jpos.rewards.RewardsUtils;
import org.jdom.Element;

public class FrSales extends PosFrame
{

	public Element transRoot;
	public IRewardsApiManager rewardsApiManager = RewardsApiFactory.getApiManager();
	protected Element person = new Element("person");
	AttachedLoyaltyManager attachedLoyaltyCards = new AttachedLoyaltyManager();
	private boolean completingOrder = false; //flag indicating that an order is being finalised.
	public SalesRep salesRep;
	private String loyaltySpendText = "";
	
	private PayUtils.ReceiptDeliveryMethod deliveryMethod;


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
		cardNo = PosUtils.loyaltyCardNoPrefixToUpperCase(cardNo);
		if (attachedLoyaltyCards.contains(cardNo))
			return false;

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
						
						if (((PaSales)paBody).tblStyles.canAddLoyaltyDisc(loyaltyRef)) {
							// if not using AP21 Retail Rewards and if using Omneo Loyalty API then setup loyalty display text.
							if (!RewardsUtils.usingAp21RetailRewards()) {
								OmneoLoyaltySetup setup = new OmneoLoyaltySetup();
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
			if (!loyaltyFound) {
				if (!expired)
					DlgMessage.showMessage(this, StoreParams.res.getString("This_loyalty_card_is1"), StoreParams.res.getString("Invalid_card"), 1);
				return false;
			}
		} else {
			DlgMessage.showMessage(this, StoreParams.res.getString("This_loyalty_card_is1"), StoreParams.res.getString("Invalid_card"), 1);
		}

		if (loyaltyAdd) {
			attachedLoyaltyCards.add(this, person, cardNo);
			((PaSales)paBody).update();
		}
		return loyaltyAdd;
	}
	private void loadRetailRewards() {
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
		super.setTaxLookupDisabledForTransaction(taxLookupDisabledForTransaction);
		((PaSales) paBody).tblStyles.setCanEditTax(!sParams.bUsingTaxLookup || isTaxLookupDisabled());

		if(taxLookupDisabledForTransaction) {

			long clientidx = person.getAttribute("peridx") != null ? PosUtils.longVal(person.getAttribute("peridx").getValue()) : 0;
			PosUtils.logUserAction("DISABLE_TAX_LOOKUP_FOR_CURRENT_TRANSACTION", transType, vhidx, getUser().getMemidx(), clientidx,  null);
		}
	}

}
