package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Creates a thread which outputs the receipt docket to the printer
 *
 */
public class ThreadReceipt extends Thread
{
	private enum HeaderType
	{
		SALE,
		CREDIT,
		LAYBY_STORE,
		LAYBY_CUST,
		WITHDRAWAL,
		EXPENSE,
		RESERVATION_CUST,
		RESERVATION_STORE,
		GIFT_PURCHASE,
		SPECIAL_ORDER_STORE,
		SPECIAL_ORDER_CUST,
		ACCOUNT_PAYMENT,
		CUST_ORDER_STORE,
		CUST_ORDER_CUST,
		RETURN_STORE,
		RETURN_CUST,
		PROMO_VOUCHER
	}

	private enum FooterType
	{
		SALE,
		CREDIT,
		LAYBY,
		TRANSFER,
		STK_TAKE,
		WITHDRAWAL,
		EXPENSE,
		RESERVATION,
		SPECIAL_ORDER,
		ACCOUNT_PAYMENT,
		CUST_ORDER,
		STOCK_RECEIPT_UNEXPECTED
	}

	private long nTransIdx = 0;
	private Connection conn = null;
	private String sDocNum = null;
	private String sTillNum = null;
	private String sTillNumText = null;
	private String servedByJoin = "H.TRANSSREPIDX";

	private String sCreditNoteNum = null;

	private String sPrinterPort = null;
	private String sPrinterFont = null;
	private String sImagePath = null;

	private boolean bSaleHasACreditNote = false;
	private boolean bSaleHasCredNoteGiftVouch = false;

	private Comments comments;	
	private DecimalFormat dfDet;
	private DecimalFormat dfTot;
	private int nPrec;
	private boolean reprint;
	private boolean printCustAddr = false;
	private IOErrorHandler errorHandler;

	/**
	 * This method prints the credit note details: number, expiry date,
	 * docket details, return reasons and the total credit, followed by a barcode.
	 */
	private void printCNGVDetails(PrintReceipt receipt, long nDetailIdx, Element cust) {

		String sTransIdx = String.valueOf(nTransIdx);

		String sExpDate;
		String sTranDate;
		String sSalesRep;

		PosDateFormatter dateFormatter = new PosDateFormatter(null);

		// As there may be more than 1 credit note specified in the sale, only retrieve the first one with
		// that VSHIDX which should be the one that we want
		
		double nTotalCredit = 0.00;
		String sTotalCredit = null;
		
		try {

			SqlQuery query = new SqlQuery(conn, "SELECT D.GVNUM, D.GROSS, EXPIRY_DATE, D.ORIG_EXPIRY_DATE "
					  + "FROM RET_TRAND D, RET_TRANH H WHERE D.ACTIVE = 1 AND D.LINE_TYPE = 2 "
					  + "AND D.VSHIDX = " + nDetailIdx + " ORDER BY D.SEQUENCE_NUMBER");
			
			try
			{
				if (query.next()) {
					
					sCreditNoteNum = "CN" + Gen.NVLString(query.getString(1), " ");
					
					// Get the credit note total
					nTotalCredit = Gen.RoundNumber(query.getDouble(2), nPrec);

					sExpDate = "";
					if (query.getString(3) != null) {
						dateFormatter.setTimestamp(query.getTimestamp(3));
						try {
							dateFormatter.setFormat(3, 3, 0);
						} catch (Exception e) {
							PosUtils.logError(e);
						}
						sExpDate = " " + StoreParams.res.getString("Expires") + " " + dateFormatter.toString();
					}

					sTotalCredit = dfTot.format(nTotalCredit);

					receipt.PrintString("\u001b\u0001");
					receipt.PrintString("\u001b\u0007");
					receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Credit_Note_No_") + " " + sCreditNoteNum + sExpDate, 56) + "\n");
					receipt.PrintString("\u001b\u0005");

				}
			}
			finally {
				if (query != null)
					query.close();
			}

			// Get Date/Time of sale etc...
			
			long transType = 0;
			
			query = new SqlQuery(conn, "SELECT H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, "
					+ "COALESCE(P.FIRSTNAME, ''), H.TR_TYPE FROM RET_TRANH H LEFT JOIN PERSON P ON " + servedByJoin + " = P.PERIDX  "
					+ "WHERE H.\"ACTIVE\" = 1 AND H.VHIDX = " + sTransIdx);
			
			try
			{
				if (query.next()) {
					
					transType = query.getLong(7);
									
					dateFormatter.setTimestamp(query.getTimestamp(4));
					try {
						dateFormatter.setFormat(3, 3, 2);
					} catch (Exception ex) {
						PosUtils.logError(ex);
					}
					sTranDate = dateFormatter.toString();
						
					sSalesRep = query.getString(6);

					receipt.PrintString("\u001b\u0005");
					receipt.PrintString("\u001b\u0001");
					receipt.PrintString(receipt.FormatDetailHdr( StoreParams.res.getString("Docket_No_"),
							StoreParams.res.getString("Served_By"), sTillNumText, StoreParams.res.getString("Date_Time")) + "\n");
					receipt.PrintString(receipt.FormatDetailHdr(sDocNum, sSalesRep,
							sTillNum, sTranDate) + "\n");
					receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
					
					//Fetch customer details to go below docket number and above credit note info
					if (cust != null) {
						printCustDets(receipt, cust, false, null, printCustAddr);
						receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
					}
				}
			}
			finally {
				if (query != null)
					query.close();
			}
			
			boolean bPrintHeading = true;
			
			query = new SqlQuery(conn, "SELECT DISTINCT R.NAME FROM REFCODE R, RET_TRAND D WHERE D.\"ACTIVE\" = 1 "
					+ "AND D.LINE_TYPE in (0,2) AND D.RET_REASIDX = R.RCIDX AND D.VHIDX = " + sTransIdx);
			
			try
			{
				//print reasons
				while (query.next()) {
					if (bPrintHeading) {
						Object[] objs = {"\n"};
						receipt.PrintString("\u001b\u0007" + MessageFormat.format(StoreParams.res.getString("Return_Reason_s_n"), objs) + "\u001b\u0005");
						bPrintHeading = false;
					}
					receipt.PrintString(receipt.FormatLeft(Gen.NVLString(query.getString(1), " "), 56)+"\n");
				}
				
			}
			finally {
				if (query != null)
					query.close();
			}
			
			if (!bPrintHeading)
				receipt.Feed(2, PrintReceipt.DocketFormat.LONG_ONLY);

			receipt.PrintString("\u001b\u0007");
			receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_Credit_Inc_Tax"), 40));
			receipt.PrintString(receipt.FormatRight(sTotalCredit, 16) + "\n");
			receipt.PrintString("\u001b\u0005");

			// Transaction type 556 also gets signature and date lines
			if ((transType == 556)) {
				receipt.Feed(1);
				receipt.PrintString("\u001b\u0007");
				receipt.PrintString(StoreParams.res.getString("Signature_1")+ "\n");
				receipt.Feed(1);
				receipt.PrintString(StoreParams.res.getString("Date_1") + "\n");
				receipt.Feed(1);
				receipt.PrintString("\u001b\u0005");
			}
			
			receipt.PrintBarcode("\u0002", sCreditNoteNum, "B", false);
							
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}
	/**
	 * Prints any new vouchers created during this sale. 
	 * @param receipt the receipt being printed
	 * @param vhidx the transaction index
	 */
	private void printLoadedVouchers(PrintReceipt receipt, long vhidx)
	{
		// For each new voucher, print the cardnum (if one exists), AND either the balance (if it's a real voucher) 
		// OR "Deferred"
		try (SqlQuery query = new SqlQuery(conn, "SELECT D.GVNUM, D.GROSS, D.GVGATE_DEFERRED_FLAG, " 
					 + "D.GVGATE_BALANCE, D.GVGATE_RECEIPT_NUM, D.GVGATE_AUTHCODE, D.GVGATE_ISSUE_DATE, "
					 + "D.GVGATE_EXPIRY_DATE, D.GVGATE_REFERENCE, D.GVGATE_ISDIGITAL "
					 + "FROM RET_TRAND D WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE = 2 "
					 + "AND D.VOUCHER_GATEWAY_IDX > 0 "
					 + "AND D.VHIDX = ? ORDER BY D.SEQUENCE_NUMBER", vhidx)) {
			boolean headerPrinted = false;
			PosDateFormatter dateFormatter = null;
			boolean isDigital = false;

			while (query.next())
			{	
				isDigital = query.getBoolean("GVGATE_ISDIGITAL");
								
				if (headerPrinted == false)
				{
					headerPrinted = true;
					dateFormatter = new PosDateFormatter(null);
					dateFormatter.setFormat(3, 0);					
					
					receipt.PrintString("________________________________________________________\n");
					receipt.PrintString("\u001b\u0007");
					if (isDigital == true)
						receipt.PrintString(receipt.FormatCentre(MessageFormat.format(SP.getRS("digital_voucher_receipt_title"), "\n"), 56));
					else
						receipt.PrintString(receipt.FormatCentre(MessageFormat.format(SP.getRS("voucher_receipt_title"), "\n"), 56));
					receipt.PrintString("\u001b\u0005");
					receipt.PrintString("________________________________________________________\n");
				}
				
				if (!StringUtils.isNullOrEmpty(query.getString("GVNUM")))
				{
					if (isDigital == true)
						receipt.PrintString(receipt.FormatLeft(SP.getRS("voucher_receipt_orderdo"), 20));
					else						
						receipt.PrintString(receipt.FormatLeft(SP.getRS("voucher_receipt_cardno"), 20));
					receipt.PrintString(receipt.FormatLeft(query.getString("GVNUM"), 36) + "\n");
				}
				
				if (query.getInt("GVGATE_DEFERRED_FLAG") > 0)
				{
					if (isDigital == true)
					{
						receipt.PrintString("\u001b\u0007");
						receipt.PrintString(receipt.FormatCentre(SP.getRS("voucher_receipt_deferred_order"), 56));
						receipt.PrintString("\u001b\u0005");
					}
					else
					{
						receipt.PrintString(receipt.FormatLeft(SP.getRS("voucher_receipt_load_amount"), 20));
						receipt.PrintString(receipt.FormatLeft(dfDet.format(Gen.RoundNumber(query.getDouble("GROSS"), nPrec)), 36) + "\n");
						
						receipt.PrintString("\u001b\u0007");
						receipt.PrintString(receipt.FormatCentre(SP.getRS("voucher_receipt_deferred"), 56));
						receipt.PrintString("\u001b\u0005");
					}
				}
				else
				{
					if (isDigital == true)
					{
						receipt.PrintString(receipt.FormatLeft(SP.getRS("voucher_ref"), 20));
						receipt.PrintString(receipt.FormatLeft(query.getString("GVGATE_REFERENCE"), 36) + "\n");
					}
					else
					{
						receipt.PrintString(receipt.FormatLeft(SP.getRS("voucher_receipt_balance"), 20));
						receipt.PrintString(receipt.FormatLeft(dfDet.format(query.getDouble("GVGATE_BALANCE")), 36) + "\n");
					}
					
					if (query.getTimestamp("GVGATE_ISSUE_DATE") != null)
					{
						dateFormatter.setTimestamp(query.getTimestamp("GVGATE_ISSUE_DATE"));
						receipt.PrintString(receipt.FormatLeft(SP.getRS("voucher_receipt_issue_date"), 20));
						receipt.PrintString(receipt.FormatLeft(dateFormatter.toString(), 36) + "\n");						
					}
					if (query.getDate("GVGATE_EXPIRY_DATE") != null)
					{						
						dateFormatter.setTimestamp(query.getTimestamp("GVGATE_EXPIRY_DATE"));
						receipt.PrintString(receipt.FormatLeft(SP.getRS("voucher_receipt_expiry_date"), 20));
						receipt.PrintString(receipt.FormatLeft(dateFormatter.toString(), 36) + "\n");						
					}			
				}
				receipt.PrintString("________________________________________________________\n");
			}
			
			if (headerPrinted)
			{
				String footer = comments.getString(isDigital? (saleHasViiRefundVoucher() ? Comments.DocketTextType.VOUCHER_GATEWAY_DIGITAL_REFUND : Comments.DocketTextType.VOUCHER_GATEWAY_DIGITAL_FOOTER) :  Comments.DocketTextType.VOUCHER_GATEWAY_LOAD_FOOTER);
				
				if (!StringUtils.isNullOrEmpty(footer))
				{
					receipt.PrintCommentString(footer);
					receipt.PrintString("\u001b\u0001");
					receipt.PrintString("________________________________________________________\n");
				}
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}			
	}
	
	/**
	 * This method will trigger the printing of the customer and store layby dockets
	 * @param root the layby document
	 * @throws DataConversionException
	 */
	public boolean printLayBy(Element root) throws DataConversionException {

		bSaleHasACreditNote = false; // reset, this is a check for a credit note or gift voucher refund which will be part of
		//this docket, but will have a separate credit note docket printed too.

		for (int i = 0; i < Gen.LAYBYS_CUST_COPIES; i++) {

			boolean print = true;

			try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
				
				if (root.getChild("printCustCopy") != null) {
					print = root.getChild("printCustCopy").getAttribute("print").getBooleanValue();
				}
				
				if (i == 0 && Gen.openTillRequired(conn, nTransIdx) && !reprint) {
					receipt.OpenCashDrawer();
				}

				if (print) {
					if (printHeader(HeaderType.LAYBY_CUST, receipt)) {
						printOrderDetails(receipt, root, Gen.DocketType.LAYBY, true);
						printFooter(FooterType.LAYBY, receipt);
					} else {
						errorHandler.setError("");
						return false;
					}
				}
			} catch (IOException e) {
				errorHandler.setError(e);
				return false;
			}

			if (print) {
				Gen.PrintImage(sPrinterPort, sImagePath);
				reprint = true;
			}
		}
		resetReprint();
		
		for (int i = 0; i < Gen.LAYBYS_STORE_COPIES; i++) {
			try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
				// print header
				if (printHeader(HeaderType.LAYBY_STORE, receipt)) {
					printOrderDetails(receipt, root, Gen.DocketType.LAYBY, false);
					printFooter(FooterType.LAYBY, receipt);
				} else {
					errorHandler.setError("");
					return false;
				}
			} catch (IOException e) {
				errorHandler.setError(e);
				return false;
			}

			Gen.PrintImage(sPrinterPort, sImagePath);
			reprint = true;
		}
		resetReprint();
		
		if (bSaleHasACreditNote) {
			printCreditNote(false, root.getName().equals("person") ? root : root.getChild("person"), -1);
		}

		if (bSaleHasCredNoteGiftVouch) {
			printCreditNoteGiftVoucher(false, root.getName().equals("person") ? root : root.getChild("person"), -1);
		}
		
		return true;
	}
}
