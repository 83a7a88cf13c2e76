package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.Security;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.User;
import jpos.voucher.VoucherUtils;
import org.jdom.Element;

/**
 * Receipt printing routines, run on their own thread.
 */
public class ThreadReceipt extends Thread{

    private enum HeaderType {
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

    private enum FooterType {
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

    private DecimalFormat dfTot;
    private int nPrec;
    private boolean reprint;

    private boolean printCustAddr = false;

    /**
     * User who asked for the print; reprints need security rights.
     */
    private User printedByUser = null;

    private IOErrorHandler errorHandler;

    /**
     * Prints the credit notes of the transaction.
     * Returns false if the header could not be printed or the printer failed.
     */
    private boolean printCreditNote(boolean bStandAlone, Element cust, long trtype) {
    	if (printedByUser != null && reprint && !Security.hasSecurity(11163L, printedByUser.getMemidx(), 0)) {
    		return false;
    	}
        try {
            String query = null;
			if (trtype == 556){
				query = "SELECT P.VSHIDX FROM RET_TRANP P WHERE P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX = 420 " +
				"AND P.PAYMENT_AMOUNT < 0 AND P.VHIDX = " + nTransIdx + " ORDER BY P.SEQUENCE_NUMBER ";	
			}			
			else {
			    String paymentExtraWhere = "";
		        // Also include credit notes of a payment transaction made for this one
		        try (SqlQuery payTransQuery = new SqlQuery(conn, "SELECT VHIDX FROM RET_TRANH WHERE PAYMENT_FOR_VHIDX = ? AND ACTIVE = 1", nTransIdx)) {
		            if (payTransQuery.next()) {
		                paymentExtraWhere = " OR P.VHIDX = "+payTransQuery.getString("VHIDX");
		            }
		        }
		        query = "SELECT P.VSHIDX FROM RET_TRANP P, RET_PAY_TYPES T WHERE P.PAYMENT_TYPEIDX = T.RCIDX AND P.\"ACTIVE\" = 1 " +
			            "AND T.IS_CREDIT_NOTE = 1 AND P.PAYMENT_AMOUNT < 0 AND (P.VHIDX = " + nTransIdx + paymentExtraWhere+") ORDER BY P.VHIDX, P.SEQUENCE_NUMBER ";	
			}		
			
			
			try (SqlQuery sql = new SqlQuery(conn, query)) {
			    while (sql.next()) {
			        for (int i = 0; i < Gen.CREDIT_NOTES_COPIES; i++) {
			            try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
			                if (i == 0 && bStandAlone) {
			                    if (Gen.openTillRequired(conn, nTransIdx) && !reprint){
			                        receipt.OpenCashDrawer();
			                    }
			                }
			                if (!printHeader(HeaderType.CREDIT, receipt)) {
			                    errorHandler.setError("");
			                    return false;
			                }
			                printCreditDetails(receipt, sql.getLong(1), cust);
			                printFooter(FooterType.CREDIT, receipt);
			            } catch (IOException e) {
			                errorHandler.setError(e);
			                return false;
			            }
			            Gen.PrintImage(sPrinterPort, sImagePath);
			            reprint = true;
			        }
			        resetReprint();
			    }
			}
            return true;
        } catch (Exception e) {
            PosUtils.logError(e);
            return true;
        }
    }

    private void printCreditDetails(PrintReceipt receipt, long nPaymentIdx, Element cust) {
        Object[] objs;
        String sTransIdx = String.valueOf(nTransIdx);
        PosDateFormatter dateFormatter = new PosDateFormatter(null);
        double nTotalCredit = 0.0;
        String sTotalCredit = null;

        try {
            try (SqlQuery sql = new SqlQuery(conn, "SELECT P.PAYMENT_NUMBER, P.PAYMENT_AMOUNT, H.TR_TYPE, H.TRANS_NUMBER, P.EXPIRY_DATE, H.WIDX FROM RET_TRANP P, RET_TRANH H " +
            		"WHERE H.VHIDX = P.VHIDX AND P.VSHIDX = " + nPaymentIdx + " ")) {
                if (sql.next()) {
                    // Type 556 takes the transaction number, otherwise the store number and payment number
                    if(sql.getLong(3) == 556) {
                        sCreditNoteNum = "A" + Gen.NVLString(sql.getString(4), " ");
                    } else {
                        sCreditNoteNum = "C" + SP.sParams.getStore(sql.getLong("WIDX")).getStoreNo() + Gen.NVLString(sql.getString(1), " ");
                        
                    }

                    String sExpDate = "";
                    if (sql.getString(5) != null) {
                        dateFormatter.setTimestamp(sql.getTimestamp(5));
                        try {
                            dateFormatter.setFormat(3, 3, 0);
                        } catch (Exception e) {
                            PosUtils.logError(e);
                        }
                        sExpDate = " " + StoreParams.res.getString("Expires") + " " + dateFormatter.toString();
                    }
                    nTotalCredit = Gen.RoundNumber(sql.getDouble(2), nPrec);
                    if(nTotalCredit != 0)
                        nTotalCredit = nTotalCredit*-1;
                    sTotalCredit = dfTot.format(nTotalCredit);
                    receipt.PrintString("\u001b\u0001");
                    receipt.PrintString("\u001b\u0007");
                    receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Credit_Note_No_")+" "+sCreditNoteNum + sExpDate, 56) + "\n");
                    receipt.PrintString("\u001b\u0005");
                }
            }

            String sTranDate;
            String sSalesRep;

            long transType = 0;

            try (SqlQuery headerQuery = new SqlQuery(conn,
                    "SELECT H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, COALESCE(P.FIRSTNAME, ''), H.TR_TYPE FROM RET_TRANH H " +
                    "LEFT JOIN PERSON P ON " + servedByJoin + " = P.PERIDX " +
                    " WHERE H.\"ACTIVE\" = 1 AND H.VHIDX = " + sTransIdx)) {
                if (headerQuery.next()) {
                    transType = headerQuery.getLong(7);
                    dateFormatter.setTimestamp(headerQuery.getTimestamp(4));
                    try {
                        dateFormatter.setFormat(3, 3, 2);
                    } catch (Exception e) {
                        PosUtils.logError(e);
                    }
                    sTranDate = dateFormatter.toString();
                    sSalesRep = headerQuery.getString(6);
                    receipt.PrintString("\u001b\u0005");
                    receipt.PrintString("\u001b\u0001");
                    receipt.PrintString(receipt.FormatDetailHdr(StoreParams.res.getString("Docket_No_"), StoreParams.res.getString("Served_By"), sTillNumText, StoreParams.res.getString("Date_Time")) + "\n");
                    receipt.PrintString(receipt.FormatDetailHdr(sDocNum, sSalesRep, sTillNum, sTranDate) + "\n");
                    receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

                    if (cust != null) {
                        printCustDets(receipt, cust, false, null, printCustAddr);
                        receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
                    }
                }
            }

            // Reasons of return from the transaction details
	        boolean bPrintHeading = true;
	        try (SqlQuery reasonQuery = new SqlQuery(conn, "SELECT DISTINCT R.NAME FROM REFCODE R, RET_TRAND D WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE in (0,2) " +
	        		"AND D.RET_REASIDX = R.RCIDX AND D.VHIDX = " + sTransIdx)) {
		        while (reasonQuery.next()) {
		            if (bPrintHeading) {
		                objs = new Object[]{"\n"};
		                receipt.PrintString("\u001b\u0007" + MessageFormat.format(StoreParams.res.getString("Return_Reason_s_n"), objs) + "\u001b\u0005");
		                bPrintHeading = false;
		            }
		    
		            receipt.PrintString(receipt.FormatLeft(Gen.NVLString(reasonQuery.getString(1), " "), 56) + "\n");
			    }
	        }

	        // Feed only when reasons were printed
	        if (!bPrintHeading)
	        	receipt.Feed(2, PrintReceipt.DocketFormat.LONG_ONLY);

	        //Print Main Total Field
	        receipt.PrintString("\u001b\u0007");
	        receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_Credit_Inc_Tax"), 40));
	        receipt.PrintString(receipt.FormatRight(sTotalCredit, 16) + "\n");
	        receipt.PrintString("\u001b\u0005");

	        // Signature section for type 556
	        if(transType == 556) {
		        receipt.Feed(1);
		        receipt.PrintString("\u001b\u0007");
		        receipt.PrintString(StoreParams.res.getString("Signature_1") + "\n");
		        receipt.Feed(1);

		        //Print Date Lables
		        receipt.PrintString(StoreParams.res.getString("Date_1") + "\n");
		        receipt.Feed(1);
		        receipt.PrintString("\u001b\u0005");
	        }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Prints the credit note gift vouchers of the transaction.
     * Returns false if the header could not be printed or the printer failed.
     */
    private boolean printCreditNoteGiftVoucher(boolean bStandAlone, Element cust, long trtype) {
    	if (printedByUser != null && reprint && !Security.hasSecurity(11163L, printedByUser.getMemidx(), 0)) {
    		return false;
    	}
        try {
    	    String query = "SELECT D.VSHIDX FROM RET_TRAND D WHERE D.ACTIVE = 1 AND D.LINE_TYPE = 2 AND D.VHIDX = " + nTransIdx +
    	                    " AND D.SKUIDX = " + VoucherUtils.getCreditNoteGiftVoucherSKU() + " ORDER BY D.SEQUENCE_NUMBER";
            try (SqlQuery sql = new SqlQuery(conn, query)) {
                while (sql.next()) {
                    for (int i = 0; i < Gen.CREDIT_NOTES_COPIES; i++) {
                        try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
                            if (i == 0 && bStandAlone) {
                                if (Gen.openTillRequired(conn, nTransIdx) && !reprint){
                                    receipt.OpenCashDrawer();
                                }
                            }
                            if (!printHeader(HeaderType.CREDIT, receipt)) {
                                errorHandler.setError("");
                                return false;
                            }
                            printCNGVDetails(receipt, sql.getLong(1), cust);
                            printFooter(FooterType.CREDIT, receipt);
                        } catch (IOException e) {
                            errorHandler.setError(e);
                            return false;
                        }
                        Gen.PrintImage(sPrinterPort, sImagePath);
                        reprint = true;
                    }
                    resetReprint();
                }
            }
            return true;
        } catch (Exception e) {
            PosUtils.logError(e);
            return true;
        }
    }
}
