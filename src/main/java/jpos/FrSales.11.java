package jpos;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import jpos.coupons.Coupon;
import jpos.coupons.CouponManager;
import jpos.custorder.DespatchInfo;
import jpos.custorder.DlgReassignOrderReasons;
import jpos.custorder.DlgRejectOrderConfirmation;

import org.jdom.Attribute;
import org.jdom.Element;

public class FrSales extends PosFrame {
	protected long from_widx = -1;
	public Element transRoot;
	public DespatchInfo despatchInfo = new DespatchInfo();
	protected Element person = new Element("person");
	AttachedLoyaltyManager attachedLoyaltyCards = new AttachedLoyaltyManager();
	private CouponManager couponManager = new CouponManager();

	protected boolean custOrderComplete = false;
	
	private String ownerDocketNumber;
	private String externalReference;
	private SimpleDateFormat extRefDateFormat = new SimpleDateFormat("yyyyMMdd");

	
	@Override
	public void setTaxLookupDisabledForSession(boolean taxLookupDisabledForSession) {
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
		if(((PaSales)paBody).tblStyles.getPickUpQty() > 0){
			return prepareOwnerDocket(getOwnerWidx());
		}
		return true;
	}

	public boolean prepareOwnerReturnDocket() {
		return prepareOwnerDocket(getReturnWidx());
	}
	
	public String encodeDocketNumber() {
		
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
	
	private boolean bPrintPromoVoucher = false;

	public boolean issueNewGV(String modifiedSKUValueList)
	{
		boolean issuedGv = false;
		
		try {
		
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

						skuprice = skuprice.substring(0, skuprice.length() - 1);
						Element root = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_promo_voucher", SP.sParams.getStoreIdx() + "," + peridx + ","+ vhidx + "," + skuprice).getXML();
						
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
