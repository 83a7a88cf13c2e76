package jpos;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import jpos.custorder.DespatchInfo;
import jpos.custorder.ServiceLevelAgreement;
import jpos.custorder.UnattendedDeliveryOptions;
import jpos.person.Country;
import jpos.person.PersonUtils;
import jpos.pointspartner.PointsPartnerManager;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class FrSales extends PosFrame
{

	public double totPaidOrder = 0.0;

	@Override
	public boolean populate(Element trans)
    {
        try
        {
            if(!super.populate(trans))
                return false;

            transRoot = trans;

            if(frameType == 1 && transType != 239 && !TransTypes.isLayby(transType) && !TransTypes.isSpecialOrder(transType) && transType != 614)
                return false;

            if(frameType == 10 && transType != 556)
                return false;

            if(frameType == 12 && transType != 714 && transType != 715)
                return false;

            if(transType == 714)
                if (XMLUtils.getValue(trans, "loaded_offline").equals("true"))
                    if (XMLUtils.getValue(trans, "origin").equals("WEB"))
                    {
                        DlgMessage.showMessage(this, StoreParams.res.getString("Floor_to_Door_Offline"), StoreParams.res.getString("Stop"), 0);
                        return false;
                    }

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
                if(transRoot.getAttribute("widx").getLongValue() != sParams.getStoreIdx())
                {
                    DlgMessage.showMessage(this, StoreParams.res.getString("reservation_from_different_store"), StoreParams.res.getString("Reservation_")+" "+transnum, 0);
                    return false;
                }
                long skuidx;
                SkuReservation thisReservation = null;
                Vector<SkuReservation> reservations = new Vector<>();
                List<?> transStyles = trans.getChildren("styles");
                for (int i = 0; i < transStyles.size(); i++) // for each styles
                                                             // group
                {
                    List<?> styles = ((Element) transStyles.get(i)).getChildren("style");
                    for (int j = 0; j < styles.size(); j++) // for each style in
                                                            // this group
                    {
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
                            if (thisReservation.getVhidx() == -1L)
                                return false;
                            reservations.add(thisReservation);
                        }
                        thisReservation.setPerson(trans.getChild("person"));
                    }
                }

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
                    if (complete) // fully picked, set up full quantity
                        reservation.getStyleLine().setQty(reservation.getOrigQty());
                    if (reservation.getStyleLine().getQty() != 0.0)
                        addReservation(reservation);
                }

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
                if(!((PaSales)paBody).tblStyles.populate(trans))
                {
                    Object[] objs = { "\n" };
                    DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("Missing_style"), objs), StoreParams.res.getString("Error"), 0);
                    return false;
                }
                // delete style lines with a zero quantity
                for(int i = ((PaSales)paBody).tblStyles.getRowCount()-1;i>=0;i--)
                {
                    if(((PaSales)paBody).tblStyles.getQty(i) == 0.0 && ((PaSales)paBody).tblStyles.getItemAt(i) instanceof StyleLine)
                    {
                        ((PaSales)paBody).tblStyles.delLine(i, false, false);
                    }
                }
            }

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
                if(trans.getAttribute("notes2") != null)
                    dateCalc = trans.getAttribute("notes2").getValue();

                Iterator<?> i = trans.getChildren("payments").iterator();
                while(i.hasNext())
                {
                    Iterator<?> j = ((Element)i.next()).getChildren("tender").iterator();
                    while(j.hasNext())
                    {
                        Element tender = (Element)j.next();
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
                        lbsoComplete = true;
                    }
                    setEditable(false);
                }

                ((PaSalesFoot) paFoot).setButtons(transType);

                if(!lockTransaction(transNumber, transNumber, 240))
                    return(false);

	        	//check that our local copy holds the latest change of this layby
	            boolean bUpToDate = false;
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

	                despatchInfo = new DespatchInfo();
	                despatchInfo.setOrigin(trans.getAttribute("origin") != null ? trans.getAttribute("origin").getValue() : null);

	                setEditable(false);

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

                String storeno = "000";
                if(trans.getAttribute("widx") != null)
                    storeno = sParams.getStore(trans.getAttribute("widx").getLongValue()).getStoreNo();
                String transNumber = "O"+storeno+trans.getAttribute("trans_number").getValue();

                setTransType(715);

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

                if (trans.getAttribute("docket_number") != null && trans.getAttribute("docket_number").getValue() != null && ! trans.getAttribute("docket_number").getValue().equals("-1"))
                    despatchInfo.setOriginalDocketNumber(storeno+trans.getAttribute("docket_number").getValue());

                long slaidx = XMLUtils.getLongValue(trans, "sla_idx");
                if(slaidx > 0L)
                    despatchInfo.setServiceLevelAgreement(new ServiceLevelAgreement(slaidx));
                despatchInfo.setUnattendedDeliveryOption(trans.getAttribute("unattended_delivery_option") != null ? UnattendedDeliveryOptions.getUnattendedDeliveryOptionsType(trans.getAttribute("unattended_delivery_option").getIntValue()) : UnattendedDeliveryOptions.None);


                //
                // Delivery location information
                //
                Element deliveryLocn = trans.getChild("delivery_location");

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

                if (trans.getAttribute("store_despatch") != null)
                    despatchInfo.setDespatchType(DespatchInfo.DespatchType.mapDespatchType(trans.getAttribute("store_despatch").getIntValue()));

                //
                // Setup the window for the type of despatch selected
                //
                if (isRefundFloorToDoorOrder())
                {
                    custOrderTitle = SP.getRS("Customer_Order_Refund");
                    ((PaSales)paBody).tblStyles.setColumnName(7, SP.getRS("Shipped"));
                }
                else if (despatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH)
                {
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
                    if(subtrans.getAttribute("cust_order_complete") != null && subtrans.getAttribute("cust_order_complete").getIntValue() == 1)
                        custOrderComplete = true;
                    if (subtrans.getAttribute("post_status") != null && subtrans.getAttribute("post_status").getValue().equals("false")) // not posted yet
                        custOrderPosted = false;
                }

                totOrder = sParams.rnd(((PaSales)paBody).tblStyles.getDue());
                totPaidOrder = sParams.rnd(totPaidOrder);

                // balance outstanding
                ((PaSales)paBody).tfOSBalance.setText(((PaSales)paBody).tblStyles.getDue() - totPaidOrder);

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

            if((transType == 242 || transType == 245 || transType == 715) && getFromWidx() != sParams.getStoreIdx())
                ((PaSales)paBody).tblStyles.setEditable(false);

            return (true);
        }
        catch(DataConversionException x)
        {
            PosUtils.logError(x);
            return false;
        }
    }

	public Date dueDate = null;

	protected String dateCalc;

	public Element transRoot;

	public DespatchInfo despatchInfo = new DespatchInfo();

	public PointsPartnerManager pointsPartners = new PointsPartnerManager();

	protected Element person = new Element("person");

	Vector<SkuReservation> reservations = new Vector<>();

	Vector<NoteType> custNoteTypes = new Vector<>();

	public double totOrder = 0.0;

	protected boolean lbsoCancel = false;

	protected boolean lbsoComplete = false;

	// Become true when a customer order/web order is marked as complete
	protected boolean custOrderComplete = false;

	private boolean isRecallSale = false;
}
