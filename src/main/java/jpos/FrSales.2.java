package jpos;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Vector;

import jpos.Promotions.PromotionUtils;
import jpos.basscom.utils.Utils;
import jpos.custorder.CurrentOrder;
import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;
import jpos.pay.eftpos.EftposUtils;
import jpos.pointspartner.PointsPartnerManager;
import jpos.rewards.RewardsUtils;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherUtils;
import jpos.voucher.vii.ViiGateway;
import org.jdom.Element;

public class FrSales extends PosFrame {
    
    public java.sql.Date dueDate = null;
    protected String dateCalc;
    
    public Element transRoot;
    
    public DespatchInfo despatchInfo = new DespatchInfo();
    public DeliveryInfo deliveryInfo = new DeliveryInfo();
    
    public PointsPartnerManager pointsPartners = new PointsPartnerManager();
    

    public String [] refs = null;

    protected Element person = new Element ("person");
    
    AttachedLoyaltyManager attachedLoyaltyCards = new AttachedLoyaltyManager();
    
    public SalesRep salesRep;


    
    @Override
    public boolean completeTrans(boolean pcomplete) {
        try {
            if (transType == 556) {
                String numType = ((PaSales)paBody).tblStyles.getDue()>=0.00 ? "2" : "3";
            	sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("num",numType).getXML();
                
                
                if (sParams.root == null) {
        
                    Object[] objs={"\n"};           
            	    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("no_invnum"), objs),StoreParams.res.getString("Error"), 0);
                    return false;
                }
                
                if (!sParams.root.getName().equals("num")) {
                    
             	    Object[] objs={"\n"};
                    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("no_invnum"), objs), StoreParams.res.getString("Error"), 0);
                    return false;
                }
        	    transnum = sParams.root.getText();
        	    
            } else if (transType == 241 && ((PaSales)paBody).tblStyles.getQty() == 0 ) {
                ((PaSales)paBody).tblStyles.setReason("569");
            } else if (transType == 244 && ((PaSales)paBody).tblStyles.getQty() == 0 ) {
                ((PaSales)paBody).tblStyles.setReason("645");                
            }
            
            String db_peridx = person.getAttribute("peridx")!=null?person.getAttribute("peridx").getValue():"null";
            String db_tax_exemptidx = person.getAttribute("tax_exemptidx")!=null?person.getAttribute("tax_exemptidx").getValue():"null";
            if (db_tax_exemptidx.isEmpty()) {
                db_tax_exemptidx = "null";
            }
            String db_tax_exempt_certificate = (person.getAttribute("tax_exempt_certificate")!=null?person.getAttribute("tax_exempt_certificate").getValue():"");
            
            String db_from_widx = getFromWidx() != -1 ? String.valueOf(getFromWidx()) : transType == 556 || transType == 714 ? String.valueOf(sParams.getStoreIdx()) : "null";

            String notes2 = "null";
            String custOrderNum = "null";
            // LAYBY
            if (TransTypes.isLayby(transType)) {
                notes2 = PosUtils.StringToSqlString(dateCalc);     
            } else if (transType == 556
                    || transType == 558
                    || transType == 714
                    || transType == 715) {

                // delivery and split orders get a store-prefixed order number
                if (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY ||
                        deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT ) {    
                    notes2 = PosUtils.StringToSqlString("O" + sParams.getStore().getStoreNo() + transnum );
                } else {
                    notes2 = PosUtils.StringToSqlString(((PaSales)paBody).tfCustOrderNum.getText());
                }
                custOrderNum = notes2;
                if (custOrderNum.length() > 30) {
                    custOrderNum = custOrderNum.substring(0, 30);
                }
            } else if(transType == 239 && isReturningSale()) {
                notes2 = PosUtils.StringToSqlString(((PaSales)paBody).tfCustOrderNum.getText());
                custOrderNum = StringUtils.truncate(notes2, 30);
            }
            
            String db_sordidx = (transRoot!= null && transRoot.getAttribute("sordidx") != null) ? transRoot.getAttribute("sordidx").getValue() : "null";

            PosUtils.startTrans(sParams.conn);
            
            vhidx = sParams.nextVal("XRET_TRANH");
            
            PosDateFormatter.truncateTime (dueDate);
            
            String due = dueDate == null ? "null" : PosUtils.StringToSqlString(dueDate.toString());
                
            boolean labySpecOrdCancel = (transType == 241 || transType == 244) && ((PaSales)paBody).tblStyles.getQty() == 0; 

            boolean completeCustOrder = TransTypes.isCustOrder(transType) && ((PaSales)paBody).tblStyles.getOutstandingQty() - ((PaSales)paBody).tblStyles.getPickUpQty() == 0.0;
            boolean custOrderPacked = TransTypes.isCustOrder(transType) && ((PaSales)paBody).tblStyles.getQty() - ((PaSales)paBody).tblStyles.getPackedQty() == 0.0;            
            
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
            if (sParams.bAccuralAccounting && (TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType))) {
                sSaleDate = "NULL";
            } else if (TransTypes.isCustOrder(transType)) {
                sSaleDate = "NULL";
            }

            String deliveryLocnidx = despatchInfo.getDeliveryLocnidx() != null ? PosUtils.StringToSqlString(despatchInfo.getDeliveryLocnidx()) : "NULL";
            String billingLocnidx   = despatchInfo.getBillingLocnidx() != null ? PosUtils.StringToSqlString(despatchInfo.getBillingLocnidx()) : "NULL";
			
			// delivery and split orders get origin 'WEB', 
			// all other orders keep the origin from the despatch info
			String origin = "NULL";
            if (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY ||
                    deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT ) {
			
				origin = "'WEB'";
            } else {
                origin = despatchInfo.getOrigin() != null ? PosUtils.StringToSqlString(despatchInfo.getOrigin()) : "NULL";
            }

            String saleTypeIdx = "NULL";
            if (transType == 239) {
                long saleTypeLong = XMLUtils.getLongValue(transRoot, "sale_type_idx");
                if (saleTypeLong == 0) {
                    saleTypeLong = 840L;
                }
                saleTypeIdx = String.valueOf(saleTypeLong);
            }
            
            String shipFromWidx = "NULL";
            if (despatchInfo.getShipFromCurrent()) {
                shipFromWidx = String.valueOf(sParams.getStoreIdx());
            }

            // send Capillary points balance if present.
            EftposUtils.debugPoint(this,  "Inserting into RET_TRANH table\nVHIDX: " + vhidx);

            try (Statement stmt = sParams.conn.createStatement()) {
                String header_capillary_redemption = "";
                String value_capillary_redemption_id = "";
                String value_capillary_redemption_points = "";
                if (!pcomplete && RewardsUtils.usingCapillaryRewards() && ((PaSales)paBody).frParent.getCapillaryCustomer() != null) {
                    header_capillary_redemption = ", CAPILLARY_REDEMPTION_ID, CAPILLARY_POINTS_BALANCE";
                    value_capillary_redemption_id = ", '" + ((PaSales)paBody).frParent.getCapillaryCustomer().getExternalId() + "'";
                    value_capillary_redemption_points = ", " + ((PaSales)paBody).frParent.getCapillaryCustomer().getPointsBalance(); 
                }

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

                if (RewardsUtils.usingCapillaryRewards() && ((PaSales)paBody).frParent.getCapillaryCustomer() != null) {
                    String sql = "UPDATE RET_TRANH SET CAPILLARY_POINTS_BALANCE = " + ((PaSales)paBody).frParent.getCapillaryCustomer().getPointsBalance() + " WHERE VHIDX = " + vhidx + " AND CAPILLARY_POINTS_BALANCE IS NULL";
                    stmt.executeUpdate(sql);
                }
            }
            
            Utils.CopyLikeReferences(sParams.conn, 18, "WHSE", "WIDX", sParams.getStoreIdx(), 23L, "RET_TRANH", "VHIDX",  vhidx);
            
            ((PaSales)paBody).tblStyles.model.vDetailNotesSaved = new Vector<>();
            ((PaSales)paBody).tblStyles.db_insertLines(transType);
            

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

            setSaleDate();
            
            if (attachedLoyaltyCards.size() > 0) {  
                try (Statement stmt = sParams.conn.createStatement()) {
                    for (AttachedLoyaltyManager.LoyaltyInfo info : attachedLoyaltyCards.getLoyalties()) {
                        if (info.getLoyaltyDetails().getLoyalty().getIdx() != 787L) {
                            stmt.executeUpdate("INSERT INTO RET_LOYALTY(VHIDX, CARDNO) VALUES (" + vhidx + ", " + PosUtils.StringToSqlString(info.getCardNo()) + ")");
                        }
                    }  
                }
            }

            if (completeCustOrder) {
                markCustOrderAsComplete();
            }

            if (pcomplete && TransTypes.isCustOrder(transType)) {
                markCustOrderAsPacked(custOrderPacked);
            }
            
            if (!sParams.bDoingNewSave) { 
                finishTransaction(pcomplete, false);
            }

            PromotionUtils.checkPromotionVersion();

            return true;    
        } catch (Exception e) {
            
            vhidx = -1;
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            return false;
        }
    }
    
 
    public boolean addCreditNoteGiftVoucher(double value) {
        try {
            String barcode = "";
            String vouchSKU = VoucherUtils.getCreditNoteGiftVoucherSKU();
            SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT CODE FROM BARCODE WHERE SKUIDX = " + vouchSKU);
            if(!sql.next()) return false;
            barcode = sql.getString(1);
            if("".equals(barcode)) return false;

            StyleTable tbl = ((PaSales)paBody).tblStyles;
            int line = ((PaSales)paBody).tblStyles.addEAN(barcode, true, true,true);
            if (line == -2) {
                DlgMessage.showMessage(this, "No voucher range set up for Credit Note Gift Vouchers. Please contact Head Office");
                return false;
            }
            StyleLine style = (StyleLine) ((PaSales)paBody).tblStyles.model.getRow(line);       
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
        if (VoucherGatewayManager.getInstance().getGateway() instanceof ViiGateway) {
            try {
                ViiGateway gateway = (ViiGateway) VoucherGatewayManager.getInstance().getGateway();
                String barcode = gateway.getDigitalRefundBarcode();
                if(barcode.equals("")) {
                    DlgMessage.showMessage(this, "There is no barcode configured for the Product being used for Vii Return Vouchers. \n Please contact head office");
                    return false;
                }

                StyleTable tbl = ((PaSales)paBody).tblStyles;
                ((PaSales)paBody).tblStyles.setReturnVoucherAmount(value);
                int line = ((PaSales)paBody).tblStyles.addEAN(barcode, true, true, false);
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

}
