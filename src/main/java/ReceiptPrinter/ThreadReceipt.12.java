package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Iterator;

import jpos.Note;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.basscom.utils.PeriodCalc;
import org.jdom.Element;

public class ThreadReceipt extends Thread
{
	private static enum HeaderType
	{
		SALE, CREDIT, LAYBY_STORE, LAYBY_CUST, WITHDRAWAL, EXPENSE, RESERVATION_CUST, RESERVATION_STORE, GIFT_PURCHASE, SPECIAL_ORDER_STORE, SPECIAL_ORDER_CUST, ACCOUNT_PAYMENT, CUST_ORDER_STORE, CUST_ORDER_CUST, RETURN_STORE, RETURN_CUST, PROMO_VOUCHER
	}

	private static enum FooterType
	{
		SALE, CREDIT, LAYBY, TRANSFER, STK_TAKE, WITHDRAWAL, EXPENSE, RESERVATION, SPECIAL_ORDER, ACCOUNT_PAYMENT, CUST_ORDER, STOCK_RECEIPT_UNEXPECTED
	}
	
	private long nTransIdx = 0L;
	private Connection conn = null;
	private String sDocNum = null;
	private String sTillNum = null;
	private String sTillNumText = null;
	private String servedByJoin = "H.TRANSSREPIDX";
	private String sPrinterPort = null;
	private String sPrinterFont = null;
	private String sImagePath = null;

	private DecimalFormat dfDet, dfTot;

	private int nPrec;
	
	private boolean reprint;

	private IOErrorHandler errorHandler;

	public boolean printWithDrawal()
	{
		if (sPrinterPort==null)
		{
			errorHandler.setError("Printer not set up");
			return false;
		}
		else
		{
			
			try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont))
			{					
				if (!reprint) receipt.OpenCashDrawer();

				if (!printHeader(HeaderType.WITHDRAWAL, receipt)) return false;							
				printWithDrawalDetails(receipt);
				printFooter(FooterType.WITHDRAWAL, receipt);
			} 
			catch (IOException ex)
			{
				errorHandler.setError(ex);
				return false;
			}
		}	
		Gen.PrintImage(sPrinterPort, sImagePath);
		return true;
	}

	private void printWithDrawalDetails(PrintReceipt receipt)
	{
		String sTransIdx = String.valueOf(nTransIdx);
		try (SqlQuery sql = new SqlQuery(conn, "SELECT H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, COALESCE(P.FIRSTNAME, ''), H.NOTES1, RP.PAYMENT_AMOUNT FROM RET_TRANH H LEFT JOIN PERSON P ON "+servedByJoin+" = P.PERIDX, RET_TRANP RP WHERE H.\"ACTIVE\" = 1 AND RP.\"ACTIVE\" = 1 AND RP.PAYMENT_TYPEIDX = 548 AND RP.VHIDX = H.VHIDX AND H.VHIDX = " + sTransIdx))
		{
			if (sql.next())
			{
				PosDateFormatter dateFormatter = new PosDateFormatter(sql.getTimestamp(4));
				String sTranDate = "";
				try
				{
					dateFormatter.setFormat(3, 3, 2);
					sTranDate = dateFormatter.toString();
				}
				catch (Exception ex) { }

				String sSalesRep = sql.getString(6);

				//-----------------Header for Printed Detail---------------------------
				receipt.PrintString("\u001b\u0005");
				receipt.PrintString("\u001b\u0001");
				receipt.PrintString( receipt.FormatDetailHdr(StoreParams.res.getString("Docket_No_"),
											 					StoreParams.res.getString("Sales_Rep"),
																sTillNumText,
																StoreParams.res.getString("Date_Time")) + "\n");

				receipt.PrintString( receipt.FormatDetailHdr(sDocNum, sSalesRep, sTillNum, sTranDate) + "\n");
				receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
				printNotes(receipt, Note.getNotes(sql.getLong(1),"RET_TRANH", conn), true) ;

				//-----------------Description and Amount-------------------------------------
				receipt.PrintString("\u001b\u0007" + StoreParams.res.getString("Description_n") + "\u001b\u0005" + "\n");
				receipt.PrintString( receipt.FormatLeft(StoreParams.res.getString("Amount_Withdrawn"), 40) +
									 receipt.FormatRight(dfTot.format(sql.getDouble(8)) , 16) + "\n");

				//-----------------Totals-------------------------------------
				receipt.PrintString("\u001b\u0005");
				receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

				//-----------------Signature Box-------------------------------------
				receipt.Feed(1);

				receipt.PrintString("\u001b\u0007");
				receipt.PrintString(StoreParams.res.getString("Signature_1") + "\n");
				receipt.Feed(1);

				receipt.PrintString(StoreParams.res.getString("Date_1") + "\n");
				receipt.Feed(1);

				receipt.PrintString("\u001b\u0005");
			}
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}
	}

	public boolean printExpense()
	{
		if (sPrinterPort==null)
		{
			errorHandler.setError("Printer not setup");
			return false;
		}
		else
		{
			try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont))
			{
				if (!printHeader(HeaderType.EXPENSE, receipt))
				{
					errorHandler.setError("");
					return false;
				}
				printExpenseDetails(receipt);
				printFooter(FooterType.EXPENSE, receipt);
			} 
			catch (IOException ex)
			{
				errorHandler.setError(ex);
				return false;
			}
		}
		
		Gen.PrintImage(sPrinterPort, sImagePath);
		return true;
	}

	private void printExpenseDetails(PrintReceipt receipt)
	{
		String sTransIdx = String.valueOf(nTransIdx);
		double nPayAmt = 0;
		long nVhIdx = 0;
		try (SqlQuery sql = new SqlQuery(conn, "SELECT H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, COALESCE(P.FIRSTNAME, ''), RD.DESCRIP1, W.STORENO, O.DOCKET_NUMBER, OP.PAYMENT_AMOUNT, E.NAME, RD.NET-(RD.NET/((RD.TAXPER/100.00000000)+1)), RD.NET FROM RET_TRANH H LEFT JOIN PERSON P ON "+servedByJoin+" = P.PERIDX LEFT JOIN RET_TRAND RD ON H.VHIDX = RD.VHIDX LEFT JOIN REFCODE E ON RD.LINE_CODE = CAST(E.RCIDX AS VARCHAR(50)), WHSE W, RET_TRANH O, RET_TRANP OP WHERE H.\"ACTIVE\" = 1 AND OP.\"ACTIVE\" = 1 AND OP.PAYMENT_TYPEIDX = 548 AND H.WIDX = W.WIDX AND  O.DOCKET_NUMBER = H.TRANS_NUMBER AND O.VHIDX = OP.VHIDX AND OP.PAYMENT_TYPEIDX = 548 AND H.VHIDX = ? AND  O.WIDX = ? ORDER BY RD.SEQUENCE_NUMBER", sTransIdx, SP.sParams.getStoreIdx()))
		{
			if (sql.next())
			{
				nVhIdx = sql.getLong(1);
				nPayAmt = sql.getDouble(10);

				String sDetails = sql.getString(7);

				PosDateFormatter dateFormatter = new PosDateFormatter(sql.getTimestamp(4));
				String sTranDate = "";
				try
				{
					dateFormatter.setFormat(3, 3, 2);
					sTranDate = dateFormatter.toString();
				}
				catch (Exception ex) { }
				String sSalesRep = sql.getString(6);
				//-----------------Header for Printed Detail---------------------------
				receipt.PrintString("\u001b\u0005");
				receipt.PrintString("\u001b\u0001");
				receipt.PrintString( receipt.FormatDetailHdr(StoreParams.res.getString("Docket_No_"),
																StoreParams.res.getString("Sales_Rep"),
																sTillNumText,
																StoreParams.res.getString("Date_Time")) + "\n");
				receipt.PrintString( receipt.FormatDetailHdr(sDocNum, sSalesRep, sTillNum, sTranDate) + "\n");
				receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

				//-----------------Details-------------------------------------
				receipt.PrintString( receipt.FormatLeft(StoreParams.res.getString("Withdrawal_D") + " D" + sql.getString(8) + sql.getString(9), 40) +
									 receipt.FormatRight(dfTot.format(nPayAmt) , 16));
				//-----------------Column Headings-------------------------------------
				receipt.Feed(2, PrintReceipt.DocketFormat.LONG_ONLY);
				receipt.PrintString("\u001b\u0007");
				receipt.PrintString( receipt.FormatLeft(StoreParams.res.getString("Description_n"), 24) +
									 receipt.FormatRight(StoreParams.res.getString("Tax"), 16) +
								 	 receipt.FormatRight(StoreParams.res.getString("Amount"), 16));
				receipt.PrintString("\u001b\u0005");

				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

				//-----------------Description, Tax and Amount-------------------------------------
				receipt.PrintString( receipt.FormatLeft(sql.getString(11), 24) +
									 receipt.FormatRight(dfDet.format(sql.getDouble(12)) , 16) +
									 receipt.FormatRight(dfDet.format(sql.getDouble(13)) , 16) );
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				if (sDetails!=null && sDetails.length()>0) receipt.PrintString( receipt.FormatLeft("  " + sDetails, 56) + "\n");

				double tot = sql.getDouble(13);
				double tax = sql.getDouble(12);
				while (sql.next())
				{
					sDetails = sql.getString(7);

					receipt.PrintString( receipt.FormatLeft(sql.getString(11), 24) +
										 receipt.FormatRight(dfDet.format(sql.getDouble(12)) , 16) +
										 receipt.FormatRight(dfDet.format(sql.getDouble(13)) , 16) );

					receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
					if (sDetails!=null && sDetails.length()>0) receipt.PrintString( receipt.FormatLeft("  " + sDetails, 56) + "\n");

					tot += sql.getDouble(13);
					tax += sql.getDouble(12);
				}
				//-----------------Totals-------------------------------------
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				receipt.PrintString("\u001b\u0007");
				receipt.PrintString( receipt.FormatLeft(StoreParams.res.getString("Totals_"), 24) +
								 	 receipt.FormatRight(dfDet.format(tax), 16) +
								 	 receipt.FormatRight(dfDet.format(tot), 16));
				receipt.PrintString("\u001b\u0005");
				receipt.Feed(2, PrintReceipt.DocketFormat.LONG_ONLY);

				//-----------------Return To Till--------------------------------------------
				if (Gen.RoundNumber(nPayAmt-tot, nPrec)!=0)
				{
					if (!reprint) receipt.OpenCashDrawer();
				}

				receipt.PrintString( receipt.FormatLeft(StoreParams.res.getString("Return_To_Till"), 40) +
						 			 receipt.FormatRight(dfTot.format(nPayAmt-tot) , 16) + "\n");

				receipt.PrintString("\u001b\u0005");
				receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
				printNotes(receipt, Note.getNotes(nVhIdx,"RET_TRANH", conn), true);

				//-----------------Signature Box-------------------------------------
				receipt.Feed(1);
				receipt.PrintString("\u001b\u0007");
				receipt.PrintString(StoreParams.res.getString("Signature_1") + "\n");
				receipt.Feed(1);
				receipt.PrintString(StoreParams.res.getString("Date_1") + "\n");
				receipt.Feed(1);
				receipt.PrintString("\u001b\u0005");
			}
		}
		catch (Exception ex)
		{
			PosUtils.logError(ex);
		}
	}
	
	private void printCustDets(PrintReceipt receipt, Element cust, boolean printTradeTerms, String sLoyaltyCards, boolean bPrintLocn)
	{
		if (cust != null)
		{
			boolean bIsAccountCust = false;
			boolean bIsDebtorSale = false;
			
			try
			{
				Element person = null;
				if (cust.getName().equals("cust")) bIsDebtorSale = true;
				
				if (cust.getChild("person") != null || cust.getName().equals("person"))
				{
					person = (cust.getName().equals("person") ? cust : cust.getChild("person"));
				}

				// ------------------Customer Details-------------------------------
				receipt.PrintString("\u001b\u0007");
				if (printTradeTerms)
					// Print trading terms.
					receipt.PrintString( 
							receipt.FormatLeft(StoreParams.res.getString("Customer_Details_"), 32) +
							receipt.FormatRight(StoreParams.res.getString("Trading_Terms"), 24) + "\n");
				else if (person != null && person.getAttribute("custidx") != null)
				{
					// Print settlement due if this is an account customer
					bIsAccountCust = true;
					receipt.PrintString( 
							receipt.FormatLeft(StoreParams.res.getString("Customer_Details_"), 32) +
							receipt.FormatRight(StoreParams.res.getString("Settlement_Due"), 24) + "\n");
				}
				else // No trading terms for non-account customers.
					receipt.PrintString( StoreParams.res.getString("Customer_Details_") + "\n");

				receipt.PrintString("\u001b\u0005");
				// Print Customer Details.
				if (!Gen.NVLString(sLoyaltyCards, "").equals("")) {
					receipt.PrintString( sLoyaltyCards);
				}

				if (person != null)
				{
					if (bIsAccountCust)
					{
						String sSettlementDue = "";

						SqlQuery sql =  new SqlQuery(conn, "SELECT C.PSDWMY, COALESCE(C.PDAY,-1), COALESCE(C.PWEEK,-1), COALESCE(C.PMONTH,-1), COALESCE(C.PNEXT_TYPE,0) FROM CUST C WHERE C.CUSTIDX = ?", person.getAttribute("custidx").getValue());
						try (sql)
						{
							if (sql.next())
							{
								if (sql.getString(1)!=null)
								{
									sSettlementDue = PeriodCalc.getPeriodDesc(sql.getString(1),
											sql.getInt(2),
											sql.getInt(3),
											sql.getInt(4),
											sql.getInt(5));
								}
							}
						}
						
						String custCode = person.getAttribute("custcode") != null ? StringUtils.nullToEmpty(person.getAttribute("custcode").getValue()) : "";
						String custName = person.getAttribute("custname") != null ? StringUtils.nullToEmpty(person.getAttribute("custname").getValue()) : "";
						
						receipt.PrintString( receipt.FormatLeft(StoreParams.res.getString("Account") + ": " +
						custCode + 
						" - " + 
						custName, 32) +
						receipt.FormatRight(sSettlementDue, 24) + "\n");
					}
					String name = "";
					name = person.getAttribute("name") != null ? StringUtils.nullToEmpty(person.getAttribute("name").getValue()) : "";
					if (name.length() > 0 && name.charAt(0) == ' ')
						name = name.substring(1);
					if (name.equals(""))
					{
						if (person.getAttribute("title") != null) name += StringUtils.nullToEmpty(person.getAttribute("title").getValue()) + " ";
						if (person.getAttribute("firstname") != null) name += StringUtils.nullToEmpty(person.getAttribute("firstname").getValue()) + " ";
						if (person.getAttribute("surname") != null) name += StringUtils.nullToEmpty(person.getAttribute("surname").getValue());
					}
					if (printTradeTerms) 
						// Customer name and Trading Terms on the same line.
						receipt.PrintString( 
								receipt.FormatLeft(name, 24) + 
								receipt.FormatRight(PeriodCalc.getPeriodDesc(cust.getAttribute("trterms").getValue()), 32) + "\n");
					else // Just customer name (no trading terms)
						receipt.PrintString( name + "\n");
				}
				else if (printTradeTerms) 
					// Only trading terms.
					receipt.PrintString( receipt.FormatRight(PeriodCalc.getPeriodDesc(cust.getAttribute("trterms").getValue()), 56) + "\n");

				if ((bIsDebtorSale || bPrintLocn) && cust.getChild("locn") != null)
				{
					Element locn = cust.getChild("locn");
					if (locn.getAttribute("tradename") != null) receipt.PrintString( locn.getAttribute("tradename").getValue() + "\n");
					if (locn.getAttribute("adrs1") != null) receipt.PrintString( locn.getAttribute("adrs1").getValue() + "\n");
					if (locn.getAttribute("adrs2") != null) receipt.PrintString( locn.getAttribute("adrs2").getValue() + "\n");
					if (locn.getAttribute("city") != null || locn.getAttribute("postcode") != null || locn.getAttribute("country") != null)
					{
						if (locn.getAttribute("city") != null) receipt.PrintString( locn.getAttribute("city").getValue());
						if (locn.getAttribute("city") != null && (locn.getAttribute("postcode") != null || locn.getAttribute("country") != null)) receipt.PrintString( ", ");
						if (locn.getAttribute("postcode") != null) receipt.PrintString( locn.getAttribute("postcode").getValue());
						if (locn.getAttribute("postcode") != null && locn.getAttribute("country") != null) receipt.PrintString( " ");
						if (locn.getAttribute("country") != null) receipt.PrintString( locn.getAttribute("country").getValue());
						receipt.Feed(1);
					}

					for (Iterator<?> phones = locn.getChildren("phonenum").iterator();phones.hasNext();)
					{
						Element phone = (Element)phones.next();
						if (phone.getAttribute("phonetyidx").getLongValue()==154 && !phone.getText().equals("")) receipt.PrintString( StoreParams.res.getString("Ph_") + " " + phone.getText() + "\n");
						else if (phone.getAttribute("phonetyidx").getLongValue()==373 && !phone.getText().equals("")) receipt.PrintString( StoreParams.res.getString("Fax") + " " + phone.getText() + "\n");
					}
					if (cust.getAttribute("abn") != null) receipt.PrintString( StoreParams.res.getString("ABN") + " " + cust.getAttribute("abn").getValue() + "\n");
				}

			}
			catch (Exception ex)
			{
				PosUtils.logError(ex);
			}
		}
	}
}
