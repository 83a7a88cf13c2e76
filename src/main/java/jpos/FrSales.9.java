package jpos;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;
import jpos.pay.PayUtils;
import jpos.rewards.GiftSku;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsAccount;
import jpos.rewards.RewardsApiFactory;
import jpos.rewards.RewardsUtils;

import org.jdom.Attribute;
import org.jdom.Element;

public class FrSales extends PosFrame {
	public Date dueDate = null;
		
	public Element transRoot;
	public IRewardsApiManager rewardsApiManager = RewardsApiFactory.getApiManager();
	protected Element person = new Element("person");
	AttachedLoyaltyManager attachedLoyaltyCards = new AttachedLoyaltyManager();

	public void changeLayByDates(Date pThisPayDate, Date pFinalPayDate) {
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

			if ((origThisPayDate.getTime() != tThisPayDue.getTime())
					|| (origFinalPayDate.getTime() != tFinalPayDue.getTime())) {

				String data = tFinalPayDue + "," + tThisPayDue + ","
						+ getUser().getMemidx() + "," + transnum + ","
						+ getFromWidx();
				String lbidx;
				SP.sParams.root = SP.sParams.OnlineQueryProvider
						.getOnlineQuery("setlbdates", data).getXML();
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
					style.setDebtorAccountSale(true);
					((PaSales) paBody).tfCust.setEnabled(false);
				}
			}
		}
	}

	protected void kitEntryCustOrder() {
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
		if( person != null && person.getAttribute("peridx")!=null ) {
			boolean usingRewards = RewardsUtils.usingAp21RetailRewards();
			boolean hasRewardsAccount = usingRewards && rewardsApiManager.getAccount() != null
					&& rewardsApiManager.getAccount().getAccountState() == RewardsAccount.AccountState.LOADED_ONLINE;
			boolean usingCapillaryRedemption = RewardsUtils.usingCapillaryRewards();

			if (!usingRewards && !canAttachedPersonHaveManualLoyalties() && !usingCapillaryRedemption) {
				if (showMessages) {
					DlgMessage.showMessage(this, StoreParams.res.getString("Manual_Loyalty_Not_Found_Message"), StoreParams.res.getString("Manual_Loyalty_Not_Found"),
							-1, 0);
				}
				return;
			}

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
		cardNo = PosUtils.loyaltyCardNoPrefixToUpperCase(cardNo);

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
}
