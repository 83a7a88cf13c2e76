package ReceiptPrinter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SqlQuery;
import jpos.StoreParams;

public class ThreadReceipt extends Thread
{

	private long nTransIdx = 0L;
	private Connection conn = null;
	private String sDocNum = null;
	private String sTillNum = null;
	private String sTillNumText = null;
	private String servedByJoin = "H.TRANSSREPIDX";
	private String sTransferNum = null;
	private DecimalFormat dfQty;
	private boolean reprint;
	
	private boolean printTransferHeader(PrintReceipt r, boolean unexpected)
		{
		long nTrType = 0L;
		long nToWidx = 0L;
		long nFromWidx = 0L;
		String sSalesRep = null;
		String sDate = null;
		long nCarrIdx = 0L;
		String sCarrier = null;
		String sDelivInst = null;
		String sConNum = null;
		String sTransferRequest = null;
		long nSupplierIdx = 0L;
		
		String sPad = "          ";                
		
		try
		{
			SqlQuery sql = new SqlQuery(conn, "SELECT H.TR_TYPE, H.WIDX, H.TO_WIDX, H.FROM_WIDX, H.TRANS_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, COALESCE(P.FIRSTNAME, ''), H.CARRIERIDX, H.NOTES1, H.SUPPLIERIDX, H.NOTES2, H.CORDER FROM RET_TRANH H LEFT JOIN PERSON P ON " + servedByJoin + " = P.PERIDX WHERE H.\"ACTIVE\" = 1 AND H.VHIDX = " + nTransIdx);
			try (SqlQuery sqlconn = sql) 
			{				
                if(sql.next())
                {
                	nTrType = sql.getLong(1);
                    
                    if(sql.getString(3) != null) { nToWidx = sql.getLong(3); }
                    else { nToWidx = 0L; }
                    
                    if(sql.getString(4) != null) { nFromWidx = sql.getLong(4); }
                    else { nFromWidx = 0L; }
                    
                    sTransferNum = Gen.NVLString(sql.getString(5), " ");
                    
                    if(sql.getString(13) != null && (nTrType == 249L || nTrType == 252L)) { sConNum = sql.getString(13); }
					
					if(sql.getString(14) != null && nTrType == 249L) { sTransferRequest = sql.getString(14); }

					PosDateFormatter dateFormatter = new PosDateFormatter(sql.getTimestamp(7));  //DATETIME 
					try
					{
						dateFormatter.setFormat(3, 3, 2);
						sDate = dateFormatter.toString();				
					} 
					catch (Exception e)
					{
						sDate = "";
					} 
					
					sSalesRep = sql.getString(9);
					
					nCarrIdx = sql.getLong(10);
					
					sDelivInst = sql.getString(11);
					
					nSupplierIdx = sql.getLong(12);
					
					sCarrier = Gen.getRefName(nCarrIdx, conn);
				}								
			}
			
		}
		catch (Exception e) { PosUtils.logError(e); }
		
		// Address of location doing printing.
        String sLocnidxUS = null;
		String sWhseNumUS = null;
		String sTradeNameUS = null;
		String sAddress1US = null;
        String sAddress2US = null;
		String sCityUS = null;
		String sStateUS = null;
        String sPostcodeUS = null;
        String sPhoneUS = null;
        String sFaxUS = null;
        
        // Address of other party.
		String sLocnidxTHEM = null;
        String sWhseNumTHEM = null;
        String sTradeNameTHEM = null;
        String sAddress1THEM = null;
        String sAddress2THEM = null;
        String sCityTHEM = null;
        String sStateTHEM = null;
        String sPostcodeTHEM = null;
        String sPhoneTHEM = null;
        String sFaxTHEM = null;
		String[] sSupAddress = {"", "", "", "", "", "", "", ""};

		// Find the other party's warehouse, or load the supplier's address
		long nTheirWhse = 0L;
		if(nTrType == 249L) { nTheirWhse = nToWidx; }										
		else if(nTrType == 250L) { nTheirWhse = nFromWidx; }			

		else if(nTrType == 248L || nTrType == 251L || nTrType == 252L)
		{
			try
			{
				SqlQuery sql = new SqlQuery(conn, "SELECT LOCNIDX FROM LOCN WHERE SUPLIDX = " + nSupplierIdx + " AND LOCNTYIDX IN (1,6) AND \"ACTIVE\" = 1 ORDER BY LOCNTYIDX DESC ");
				try (SqlQuery sqlconn = sql) 
				{				
					if(sql.next())
					{
						sLocnidxTHEM = sql.getString(1);

						if(sLocnidxTHEM != null) { Gen.getAddress(conn, PosUtils.longVal(sLocnidxTHEM), sSupAddress); }						
					}
				}
			}
			catch (Exception e) { PosUtils.logError(e); }
		}

		// My address
		sWhseNumUS = StoreDetails.getString("storeno");
		sLocnidxUS = StoreDetails.getString("linkidx");
		sTradeNameUS = StoreDetails.getString("tradename");
		sAddress1US = StoreDetails.getString("adrs1");
		sAddress2US = StoreDetails.getString("adrs2");
		sCityUS = StoreDetails.getString("city");
		sStateUS = StoreDetails.getString("state");
		sPostcodeUS = StoreDetails.getString("postcode");
		
		if(sLocnidxUS != null) {
		PhNums pn = new PhNums(sLocnidxUS);
		pn.loadPhoneNumbers(conn);
		sPhoneUS = pn.getString(154L);
		if(sPhoneUS != null) { sPhoneUS = StoreParams.res.getString("Ph_") + " " + sPhoneUS; }
		sFaxUS = pn.getString(373L);
		if(sFaxUS != null) { sFaxUS = StoreParams.res.getString("Fax") + " " + sFaxUS; }
		}

		// Address of other party.
		if(nTrType == 249L || nTrType == 250L)
        {
			Warehouse wh = new Warehouse(nTheirWhse);
			wh.loadWarehouse(conn);

			sWhseNumTHEM = wh.getString("storeno");
            sLocnidxTHEM = wh.getString("locnidx");
            sTradeNameTHEM = wh.getString("tradename");
            sAddress1THEM = wh.getString("adrs1");
            sAddress2THEM = wh.getString("adrs2");
            sCityTHEM = wh.getString("city");
            sStateTHEM = wh.getString("state");
            sPostcodeTHEM = wh.getString("postcode");
        }

        else if(nTrType == 248L || nTrType == 251L || nTrType == 252L)
        {
			sWhseNumTHEM = "";
            sTradeNameTHEM = sSupAddress[0];
            sAddress1THEM = sSupAddress[1];
            sAddress2THEM = sSupAddress[2];
            sCityTHEM = sSupAddress[3];
            sStateTHEM = sSupAddress[4];
            sPostcodeTHEM = sSupAddress[5];
		}

		if(sLocnidxTHEM != null) {
		PhNums pn = new PhNums(sLocnidxTHEM);
		pn.loadPhoneNumbers(conn);
		sPhoneTHEM = pn.getString(154L);
		if(sPhoneTHEM != null) { sPhoneTHEM = StoreParams.res.getString("Ph_") + " " + sPhoneTHEM; }
		sFaxTHEM = pn.getString(373L);
		if(sFaxTHEM != null) { sFaxTHEM = StoreParams.res.getString("Fax") + " " + sFaxTHEM; }
		}

		r.PrintString("\u001b\u0006");
			
		// Print document type and reprint and conote #
		r.PrintString("\u001b\u0001");
		
		if(reprint)
		{
			r.PrintString(r.FormatCentre(StoreParams.res.getString("REPRINT"),42));                           // only if reprinted
            r.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
		}
		if(nTrType == 249L)                
            r.PrintString(r.FormatCentre(StoreParams.res.getString("TRANSFER_OUT"),42));
        else if(nTrType == 250L || nTrType == 251L)
		{
            r.PrintString(r.FormatCentre(StoreParams.res.getString("TRANSFER_IN"),42));
			if(unexpected)
			{
		        r.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
				r.PrintString(r.FormatCentre(StoreParams.res.getString("Unexpected_Items"),42));
			}
		}
        else if(nTrType == 248L)                
            r.PrintString(r.FormatCentre(StoreParams.res.getString("AD-HOC_STOCK_RECEIPT"),42));
        else if(nTrType == 252L)                
			r.PrintString(r.FormatCentre(StoreParams.res.getString("RETURN_TO_SUPPLIER"),42));

		r.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
		r.PrintString("\u001b\u0001");
				
		// Print transfer #
		r.PrintString("\u001b\u0005");
		r.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);
		r.PrintString("\u001b\u0007");
		r.PrintString(r.FormatCentre(StoreParams.res.getString("Transfer_No_") + " " + sTransferNum,56));        // Transfer no.
		
		if(sConNum != null) { r.PrintString(r.FormatCentre(StoreParams.res.getString("Connote_No_") + " " + sConNum,56)); }        // Connote no.
		
		r.Feed(1);
		r.PrintString("\u001b\u0005");
		r.PrintString(r.FormatDetailHdr(StoreParams.res.getString("Docket_No_"), StoreParams.res.getString("Processed_By"), sTillNumText, StoreParams.res.getString("Date_Time")) + "\n");
		r.PrintString(r.FormatDetailHdr(sDocNum, sSalesRep, sTillNum, sDate) + "\n");
		r.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);
        r.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY); 
		
		if(nTrType == 249L || nTrType == 252L) // source address (this location)
		{
			
			r.PrintString("\u001b\u0007");
			Object[] objs = {"\n"};
			r.PrintString(MessageFormat.format(StoreParams.res.getString("Sent_from_n"), objs));
			r.PrintString("\u001b\u0005");
			r.PrintString("\u001b\u0007");
			r.PrintString(sPad+Gen.NVLString(sWhseNumUS,"")+" "+Gen.NVLString(sTradeNameUS,"")+"\n");
			r.PrintString("\u001b\u0005");
			r.PrintString("\u001b\u0005");
			if(sAddress1US != null) { r.PrintString(sPad+sAddress1US+"\n"); }   //ADRS1
			if(sAddress2US != null) { r.PrintString(sPad+sAddress2US+"\n"); }   //ADRS2
			String sCityStateAndPCUS = "";
			if(sCityUS != null) { sCityStateAndPCUS = sCityUS; }   //CITY
			if(sStateUS != null) { sCityStateAndPCUS += (sCityStateAndPCUS.equals("") ? "" : " ") + sStateUS; }   //STATE
			if(sPostcodeUS != null) { sCityStateAndPCUS += (sCityStateAndPCUS.equals("") ? "" : " ") + sPostcodeUS; }   //POSTCODE
			if(sCityStateAndPCUS.length() > 0) { r.PrintString(sPad+sCityStateAndPCUS + "\n"); }
			if(sPhoneUS != null) { r.PrintString(sPad+sPhoneUS + "\n"); }   
			if(sFaxUS != null) { r.PrintString(sPad+sFaxUS + "\n"); }   
		
			// Authorised by and date
			r.PrintString("\u001b\u0007");
			r.Feed(1);
			r.PrintString(StoreParams.res.getString("Authorised_By_") + "\n");
			r.Feed(1);
			r.PrintString(StoreParams.res.getString("Date_1") + "\n");
			r.Feed(1,PrintReceipt.DocketFormat.SHORT_ONLY);
			r.PrintString("\u001b\u0005");
		}
		else if(nTrType == 250L || nTrType == 248L || nTrType == 251L) // source address (other party)
		{
			
			r.PrintString("\u001b\u0007");
			Object[] objs = {"\n"};
			r.PrintString(MessageFormat.format(StoreParams.res.getString("Sent_by_n"), objs));
			r.PrintString("\u001b\u0005");
			r.PrintString("\u001b\u0007");
			if(nTrType != 248L && nTrType != 251L) { r.PrintString(sPad+Gen.NVLString(sWhseNumTHEM,"")+" "+Gen.NVLString(sTradeNameTHEM,"")+"\n"); }
			else { r.PrintString(sPad+Gen.NVLString(sTradeNameTHEM,"")+"\n"); }
			r.PrintString("\u001b\u0005");
			r.PrintString("\u001b\u0005");
			if(sAddress1THEM != null) { r.PrintString(sPad+sAddress1THEM+"\n"); }   //ADRS1
			if(sAddress2THEM != null) { r.PrintString(sPad+sAddress2THEM+"\n"); }   //ADRS2
			String sCityStateAndPCTHEM = "";
			if(sCityTHEM != null) { sCityStateAndPCTHEM = sCityTHEM; }   //CITY
			if(sStateTHEM != null) { sCityStateAndPCTHEM += (sCityStateAndPCTHEM.equals("") ? "" : " ") + sStateTHEM; }   //STATE
			if(sPostcodeTHEM != null) { sCityStateAndPCTHEM += (sCityStateAndPCTHEM.equals("") ? "" : " ") + sPostcodeTHEM; }   //POSTCODE
			if(sCityStateAndPCTHEM.length() > 0) { r.PrintString(sPad+sCityStateAndPCTHEM + "\n"); }
			if(sPhoneTHEM != null) { r.PrintString(sPad+sPhoneTHEM + "\n"); }   
			if(sFaxTHEM != null) { r.PrintString(sPad+sFaxTHEM + "\n"); }   
		}

		r.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);
		r.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
				
		if(nTrType == 249L || nTrType == 252L) // destination address
		{
			
			r.PrintString("\u001b\u0007");
			Object[] objs = {"\n"};
			r.PrintString(MessageFormat.format(StoreParams.res.getString("Deliver_to_n"), objs));
			r.PrintString("\u001b\u0005");
			r.PrintString("\u001b\u0007");
			if(nTrType == 252L) { r.PrintString(sPad+Gen.NVLString(sTradeNameTHEM,"")+"\n"); }
			else { r.PrintString(sPad+Gen.NVLString(sWhseNumTHEM,"")+" "+Gen.NVLString(sTradeNameTHEM,"")+"\n"); }
			r.PrintString("\u001b\u0005");
			r.PrintString("\u001b\u0005");
			if(sAddress1THEM != null) { r.PrintString(sPad+sAddress1THEM+"\n"); }   //ADRS1
			if(sAddress2THEM != null) { r.PrintString(sPad+sAddress2THEM+"\n"); }   //ADRS2
			String sCityStateAndPCTHEM = "";
			if(sCityTHEM != null) { sCityStateAndPCTHEM = sCityTHEM; }   //CITY
			if(sStateTHEM != null) { sCityStateAndPCTHEM += (sCityStateAndPCTHEM.equals("") ? "" : " ") + sStateTHEM; }   //STATE
			if(sPostcodeTHEM != null) { sCityStateAndPCTHEM += (sCityStateAndPCTHEM.equals("") ? "" : " ") + sPostcodeTHEM; }   //POSTCODE
			if(sCityStateAndPCTHEM.length() > 0) { r.PrintString(sPad+sCityStateAndPCTHEM + "\n"); }
			if(sPhoneTHEM != null) { r.PrintString(sPad+sPhoneTHEM + "\n"); }   
			if(sFaxTHEM != null) { r.PrintString(sPad+sFaxTHEM + "\n"); }   
		} 
		else if(nTrType == 250L || nTrType == 248L || nTrType == 251L) // receiving location
		{
			
			r.PrintString("\u001b\u0007");
			Object[] objs = {"\n"};
			r.PrintString(MessageFormat.format(StoreParams.res.getString("Received_by_n"), objs));
			r.PrintString("\u001b\u0005");
			r.PrintString("\u001b\u0007");
			r.PrintString(sPad+Gen.NVLString(sWhseNumUS,"")+" "+Gen.NVLString(sTradeNameUS,"")+"\n");
			r.PrintString("\u001b\u0005");
		}

		r.PrintString("\u001b\u0005");
		r.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);
		r.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

		if(nTrType == 249L || nTrType == 252L) // carrier, instructions and signature
		{
			if(sCarrier != null && sCarrier.length() > 0) { r.PrintString("\u001b\u0007" + StoreParams.res.getString("Carrier_") + "\u001b\u0005" + "  " + sCarrier + "\n"); }
			if(sDelivInst != null && sDelivInst.length() > 0)
			{
				r.PrintString("\u001b\u0007");
				r.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
				Object[] objs = {"\n"};
				r.PrintString(MessageFormat.format(StoreParams.res.getString("Delivery_Instructions1"), objs));
				r.PrintString("\u001b\u0005");
				r.PrintString(sDelivInst + "\n");
			}

			if(sTransferRequest != null && sTransferRequest.length() > 0 && nTrType == 249L)
			{
				r.Feed(1);
				r.PrintString("\u001b\u0007" + StoreParams.res.getString("Transfer_Request_No_") + "\u001b\u0005" + "  " + sTransferRequest+"\n");
			}
		
			r.Feed(1);
			r.PrintString("\u001b\u0007");
			r.PrintString(StoreParams.res.getString("Signature_1") + "\n");

			r.Feed(1);
			r.PrintString(StoreParams.res.getString("Date_1") + "\n");

			r.PrintString("\u001b\u0005");
				
			r.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);
			r.Feed(1);
		}
		
		return true;
		}
		
	private boolean printTransferDetails(PrintReceipt r, boolean unexpected)
	{                    
		try
		{
			double nQty = 0d;
			double nTotal = 0d;
			String sTmp = null;
			String sStyleTmp = null;
			String lineTypes = "0, 2";
			if(unexpected)
			{
				lineTypes = Integer.toString(99);
			}

			r.PrintString("\u001b\u0007");
			r.PrintString(r.FormatLeft(StoreParams.res.getString("Product_Description_n"), 40)); 
			r.PrintString(r.FormatRight(StoreParams.res.getString("Qty_Units"), 16)+"\n"); 
			r.PrintString("\u001b\u0005");
			
			SqlQuery sql = new SqlQuery(conn, "SELECT COALESCE(S.STYLECODE,''), COALESCE(S.NAME,''), COALESCE(C.CLRNAME,''), COALESCE(K.SIZEVAL,''), D.QTY FROM RET_TRAND D LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE in (" + lineTypes + ") AND D.VHIDX = " + nTransIdx + " ORDER BY S.STYLECODE, C.CLRCODE, K.SIZESEQ ");
			
			try (SqlQuery sqlconn = sql) 
            {
				while(sql.next())
                {      
					nQty = sql.getDouble(5); 
					sTmp = dfQty.format(nQty);

					// Style No + Name + Colour + Size
					sStyleTmp = TruncateTransferDetails((sql.getString(1) != null ? sql.getString(1) : ""), (sql.getString(2) != null ? " "+sql.getString(2) : ""), (sql.getString(3) != null ? " "+sql.getString(3) : ""), (sql.getString(4) != null ? " "+sql.getString(4) : ""), 50);

					r.PrintString(r.FormatLeft(sStyleTmp, 50));
					r.PrintString(r.FormatRight(sTmp,6)+"\n"); 

					nTotal += nQty;
				}
				
				r.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
				
				sTmp = dfQty.format(nTotal);

				r.PrintString("\u001b\u0007");
				r.PrintString(r.FormatRight(StoreParams.res.getString("Total_1"), 40));
				r.PrintString(r.FormatRight(sTmp, 16));
				r.PrintString("\u001b\u0005");
				r.Feed(1);
			}
		}
		catch (Exception e) { PosUtils.logError(e); }
		
		return true;
	}
	
}
