package jpos;

import com.google.gson.Gson;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import jpos.coupons.CouponManager;
import jpos.custorder.CustomerOrderSale;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;
import jpos.logging.RollingLog;
import jpos.pay.afterpay.AfterpayGateway;
import jpos.pay.eftpos.EftposUtils;
import jpos.pay.zip.ZipPay;
import jpos.rewards.IRewardsApiManager;
import jpos.rewards.RewardsApiFactory;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupDeliveryInfo;
import jpos.taxlookup.TaxLookupFactory;
import jpos.taxlookup.TaxLookupPerson;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherUtils;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class FrSales extends PosFrame {

	protected Element person = new Element("person");

	// Layby / special order dates
	public Date dueDate = null;
	public Date nextPayDate = null;
	public DespatchInfo despatchInfo = new DespatchInfo();
	public DeliveryInfo deliveryInfo = new DeliveryInfo();
	public IRewardsApiManager rewardsApiManager = RewardsApiFactory.getApiManager();
	
	Vector<SkuReservation> reservations = new Vector<SkuReservation>();

	private String ownerDocketNumber;
	
	private CouponManager couponManager = new CouponManager();
	private boolean completingOrder = false;
	private boolean cancellingLayby = false;
	private String filledEmail = "";
	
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
	
	public boolean rejectCustOrder(long vhidx, long memidx) {
		
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("vhidx", vhidx);
		payload.put("memidx", memidx);
		
		return rejectCustOrder(payload);
		
	}
	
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

		boolean bFoundReservation = false;
		String taxLookupError = "";
		CustomerOrderSale custOrderSale = null;

		try {

			boolean labySpecOrderCancel = (transType == 241 || transType == 244) && ((PaSales)paBody).tblStyles.getQty() == 0;

			// Mark any pending vouchers as complete.
			VoucherUtils.completePendingVouchers(sParams.conn, vhidx);
						
			// Reverse any reservations.
			for (int i = 0; i < reservations.size(); i++) {
				reservations.elementAt(i).reverseReservation(getUser().getMemidx(), getUser().getPeridx(), docknum);
				bFoundReservation = true;
			}

			// Write the details to the LAYBY_PAYDUEDATES table.
			if (transType == 240 || transType == 242 ||
				(transType == 241 && !labySpecOrderCancel)) {
				// If this is a layby, add Layby Pay Due Date
				PosDateFormatter.truncateTime(nextPayDate);
				String payDue = nextPayDate == null ? "null" : PosUtils.StringToSqlString(nextPayDate.toString());
				
				try(Statement stmt = sParams.conn.createStatement();) {
					stmt.executeUpdate("INSERT INTO LAYBY_PAYDUEDATES(LBIDX, TRANS_NUMBER, FROM_WIDX, PAYMENT_DUE, " +
						" UPMEMIDX, UPDT, GEN_FROM_DOCKET, GEN_FROM_WIDX, MODIFIED) SELECT " + 
						sParams.nextVal("XLAYBY_PAYDUEDATES") + ", TRANS_NUMBER, FROM_WIDX, " + payDue + ", " +
						" TRANSMEMIDX, CURRENT_TIMESTAMP, DOCKET_NUMBER, " + sParams.getStoreIdx() + ", 0 " +
						" FROM RET_TRANH WHERE VHIDX = " + vhidx);
				}
				sParams.yTabInsert("LAYBY_PAYDUEDATES", "LBIDX", String.valueOf(sParams.currVal("XLAYBY_PAYDUEDATES")));
				
				PosDateFormatter.truncateTime(dueDate);

				try(PreparedStatement prepStmt = sParams.conn.prepareStatement("UPDATE RET_TRANH SET LAYBY_DUE = ? "
								+ "WHERE FROM_WIDX = ? AND TR_TYPE IN (240,241,242) AND TRANS_NUMBER = ?")) {
					prepStmt.setDate(1, dueDate);
					prepStmt.setLong(2, getFromWidx());
					prepStmt.setString(3, transnum);
					prepStmt.executeUpdate();
				}
			}

			if (pcomplete) {
				long paymentVhidx = -1;

				long returnWidx = getReturnWidx();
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
					    	assignReceiptDeliveryMethod(this.filledEmail);
					    } catch(Exception err) {
					    	//Purposefully supress errors here. 
					    }
				// Check Tax Lookup Status.
				boolean taxLookupSuccess = false;
				
				boolean isLBSOComplete = TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType) ? this.completingOrder : false;
				boolean commitTax = (isLBSOComplete || transType == 239); // Commit tax if this is finished Layby, SpecialOrder or 239.

				//Don't commit tax for a different currency or owner company, or for a cancelled layby.
				if (!isTransSameCurrency()  || isOwnerCompanyDifferent() || (transType == 241 && cancellingLayby))
					commitTax = false;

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
					couponManager.finalise(vhidx, getUser().getMemidx());
				}
				
				// Issue rewards instantly where the person is set up for it.
				if (transType == 239
				    && getPerson().getAttribute("ImmediateRewardsProcessing") != null
					&& XMLUtils.getBooleanValue(getPerson(), "ImmediateRewardsProcessing")
					&& ((PaSales) paBody).tblStyles.getDueApplicableForRewardsAccrual() > 0) {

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
				
				if (rewardsApiManager.hasUncommittedRedemption())
					rewardsApiManager.commitTransaction(vhidx);

				if (SP.sParams.bUsingCapillaryRewards && ! StringUtils.isNullOrEmpty(couponManager.getThirdPartyCouponCode())) {
					couponManager.updateThirdPartyCoupon(vhidx, "Capillary");
				}
				
				if (VoucherGatewayManager.isGatewayInUse() && VoucherGatewayManager.isGatewayReady()) {
					VoucherGatewayManager.getInstance().getGateway().finaliseTransaction(vhidx);
				}
				
				if (AfterpayGateway.exists()) {
					AfterpayGateway.removeInProgressFlag(vhidx);
				}
				// Remove the ZipPay reverse flag.
				ZipPay.removeNeedReverseFlag(vhidx);
				
				//Save the delivery to the database.
				String deliveryMethodId = "NULL";
				if (transType == 714 && (this.deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY || this.deliveryInfo.getDeliveryOption() ==  DeliveryInfo.DeliveryOptions.SPLIT)) {
					this.deliveryInfo.saveToDatabase(vhidx);
					deliveryMethodId = String.valueOf(this.deliveryInfo.getDeliveryMethod().getId());
				}
				
				EftposUtils.debugPoint(FrSales.this, "Updating RET_TRANH table" + 
						"\nVHIDX: " + vhidx +
						", Complete: " + 1 +
						", Docket Number: " + docknum);
				
				try(Statement stmt = sParams.conn.createStatement();) {
					stmt.executeUpdate(
							"UPDATE RET_TRANH SET COMPLETE = 1, DOCKET_NUMBER = " + PosUtils.StringToSqlString(docknum) 
							+ ", TAX_LOOKUP = " + (taxLookupSuccess ? "1" : "0") 
							+ ", DEL_METHOD_IDX = " + deliveryMethodId  
							+ " WHERE VHIDX = " + vhidx
					);
				}

	            //If the user is returning a sale made on another store system, assign the transaction to the owning store.
				String docketNumber = docknum;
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
				sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(vhidx));
				
				// If the sale was assigned to another store, flag the payment transaction too.
				if (paymentVhidx > 0) {
					EftposUtils.debugPoint(FrSales.this, "Flagging payment transaction to be sent to HO" +
							"\nVHIDX: " + paymentVhidx +
							", Docket Number: " + docknum);
					
					sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(paymentVhidx));	
				}

			}

			((PaSales)paBody).tblStyles.model.vDetailNotesSaved = null;
			
			// Write the Custom Order process for any transaction type (could be a return..)
			if (TransTypes.isCustOrder(transType)) {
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
				if (!sParams.conn.getAutoCommit()) {
					PosUtils.releaseTrans(sParams.conn);
				}
			} catch (SQLException e) {
				PosUtils.logError(e);
			}
			PosUtils.logError(err);
			return false;
		}
		
		try {
			if (TransTypes.isCustOrder(transType) && custOrderSale != null) {
				if (custOrderSale.getSaleVhidx() > 0)
					printReceipt(false, custOrderSale.getSaleVhidx());
			}
		
			// Refresh the reservation screen
			if(bFoundReservation) {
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

			String db_from_widx = getFromWidx() != -1 ? String.valueOf(getFromWidx()) : "null";

			try(Statement stmt = sParams.conn.createStatement();) {
				String update = null;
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
		this.voidTrans(logout, false, true);
	}
	
}
