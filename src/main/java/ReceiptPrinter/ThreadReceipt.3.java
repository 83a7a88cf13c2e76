package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.pay.PayUtils;
import jpos.voucher.IVoucherGateway;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherUtils;
import jpos.voucher.vii.ViiGateway;
import org.jdom.Element;

public class ThreadReceipt extends Thread {

	private enum HeaderType {SALE, CREDIT, LAYBY_STORE, LAYBY_CUST, WITHDRAWAL, EXPENSE, RESERVATION_CUST, 
		RESERVATION_STORE, GIFT_PURCHASE, SPECIAL_ORDER_STORE, SPECIAL_ORDER_CUST, ACCOUNT_PAYMENT,
		CUST_ORDER_STORE, CUST_ORDER_CUST, RETURN_STORE, RETURN_CUST, PROMO_VOUCHER};
	private enum FooterType {SALE, CREDIT, LAYBY, TRANSFER, STK_TAKE, WITHDRAWAL, EXPENSE, RESERVATION, 
		SPECIAL_ORDER, ACCOUNT_PAYMENT, CUST_ORDER, STOCK_RECEIPT_UNEXPECTED};
	
	private long nTransIdx = 0L;
	private Connection conn = null;
	private String sTillNum = null;
	private String sTillNumText = null;
	private String sPrinterPort = null;
	private String sPrinterFont = null;
	private String sImagePath = null;
	private boolean bSaleHasACreditNote = false;
	private boolean bPrintPromoVoucher = false;
	private Comments comments;
	private DecimalFormat dfTot;
	private boolean reprint;
	private PayUtils.ReceiptDeliveryMethod deliveryMethod = PayUtils.ReceiptDeliveryMethod.PRINT_ONLY;
	private long nRetTrType = -1L;

	private IOErrorHandler errorHandler;

	@SuppressWarnings({ "resource", "IncompatibleEquality" })
	//
	// Print Promotional Voucher
	//
	private boolean printPromoVoucher(PrintReceipt receipt) {
		
		String sDisclaimer, sTranDate="", sSalesRep="", sDocketNumber="";
		
		String sFooter = comments.getString(Comments.DocketTextType.PROMO_VOUCHER_FOOTER);
		
		String sqlQuery = "SELECT H.DOCKET_NUMBER, H.TRAND, COALESCE(P.FIRSTNAME, ''),"
				+ "\r\n\tPV.VoucherNumber, PV.VoucherHeading, PV.moneyValue, PV.VoucherPin, PV.ExpiryDate"
				+ "\r\n\tFROM RET_TRANH H "
				+ "\r\n\tLEFT JOIN PERSON P ON H.TRANSSREPIDX = P.PERIDX"
				+ "\r\n\tLEFT JOIN online_q_promo_voucher_res PV on H.VHIDX = PV.VHIDX"
				+ "\r\n\tWHERE H.ACTIVE = 1 AND H.VHIDX =" + nTransIdx;
		
		try (SqlQuery sql = new SqlQuery(conn, sqlQuery)) {
			if (sql.next()) {
				sDocketNumber = sql.getString(1);					

				if(StringUtils.isNullOrEmpty(sql.getString(4))) {
					return false;
				}
				//**** EXTRACT DATA FROM DATABASE
				PosDateFormatter dateFormatter = new PosDateFormatter(null);
				try {
					dateFormatter.setFormat(3, 3, 2);
				} catch (Exception ex) {
					PosUtils.logError(ex);
				}
				dateFormatter.setTimestamp(sql.getTimestamp(2));
				sTranDate = dateFormatter.toString();

				sSalesRep = sql.getString(3);
				
				//**** PRINT HEADER
				if(!PayUtils.isNonPrint(deliveryMethod)) {
					receipt.PrintString("\u001b\u0005");
					receipt.PrintString(receipt.FormatCentre("-------------------------------------------------------", 56));
					receipt.Feed(2);
				}
								
				receipt.PrintString("\u001b\u0006");
				receipt.PrintString(receipt.FormatCentre(sql.getString(5) + "\n", 42));
				receipt.Feed(1);

				printHeader(HeaderType.PROMO_VOUCHER, receipt);

				receipt.PrintString("\u001b\u0005");
				receipt.PrintString("\u001b\u0001");

				receipt.PrintString(receipt.FormatDetailHdr(
										StoreParams.res.getString("Served_By"), 	// served by
										sTillNumText, 								// terminal
										StoreParams.res.getString("Date_Time")		// date
										) + "\n");
						
				receipt.PrintString(
						receipt.FormatDetailHdr(
								sSalesRep,				// sales rep name 
								sTillNum, 	// terminal num
								sTranDate 			// date
								) + "\n");
				
				receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

				receipt.PrintString("\u001b\u0005");
				sDisclaimer = "Issued with Docket " + sDocketNumber;
				
				receipt.PrintString(receipt.FormatCentre(sDisclaimer, 56));
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

				receipt.PrintString("\u001b\u0006");
				receipt.PrintString(receipt.FormatCentre("Value: " + dfTot.format(sql.getDouble(6)), 42));
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				
				
				// Barcode
				receipt.PrintBarcode("\u0004", sql.getString(4), "B", false);
				receipt.Feed(1);
				
				receipt.PrintString("\u001b\u0006");
				receipt.PrintString(receipt
							.FormatCentre("Voucher number:" + sql.getString(4) + "        " + "PIN " + VoucherUtils.decryptPin(sql.getString(7)), 42));

				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				receipt.PrintString(receipt.FormatCentre("Expires: " + sql.getString(8), 42));
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				
				if(!StringUtils.isNullOrEmpty(sFooter)) {
					receipt.PrintCommentString(sFooter);
				}
				
				return true;
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
			return false;
		}
		return false;
	}
    
	//
	// Print the sale receipt copies, then any credit notes sold with it
	//
	public boolean printSale(Element root, boolean bGiftPurchDoc) {
		bSaleHasACreditNote = false;

		if (sPrinterPort == null) {
			errorHandler.setError("Printer not setup");
			return false;
		}
		
		int nNumOfCopies = 0;
		if ((root != null) && (!root.getName().equals("person"))) {
			nNumOfCopies = Gen.DEBTOR_SALES_COPIES;
		} else {
		  	nNumOfCopies = Gen.SALES_COPIES;
		  	
		  	long saleType = getSaleType();
			if (saleType == 842) {
				nNumOfCopies = Gen.CUST_ORD_COMPL_PICKUP_SALES_COPIES;
			} else if (saleType == 841) {
				nNumOfCopies = Gen.CUST_ORD_COMPL_DISPATCH_SALES_COPIES;
			}
		}

		if(bGiftPurchDoc) {
			nNumOfCopies = 1; // Gift purchase document is one-copy document
		}
		
		
		boolean bAccountPayment = isAccountPayment();
		
		nRetTrType = -1L;
		HeaderType headerType = HeaderType.SALE;
		if (bAccountPayment) {
			headerType = HeaderType.ACCOUNT_PAYMENT;
		} else if (bGiftPurchDoc) {
			headerType = HeaderType.GIFT_PURCHASE;
		}

		boolean bReturns = false;
		try (SqlQuery sql = new SqlQuery(conn, "SELECT D.QTY FROM RET_TRAND D WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE IN(0,2,6,7) AND D.VHIDX = " + nTransIdx + " AND D.QTY < 0")) {
			if (sql.next()) {
				bReturns = true;
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
		
		
		//
		// Exch / Return reciepts start
		//
		if (!bReturns) {
			if (!printSaleCopies(headerType, nNumOfCopies, bAccountPayment, bGiftPurchDoc, root))
				return false;
		} else {

			// Sale is a return or exchange
			headerType = HeaderType.RETURN_CUST;
			nNumOfCopies = Gen.RETURNS_CUST_COPIES;
			if (!printSaleCopies(headerType, nNumOfCopies, bAccountPayment, bGiftPurchDoc, root))
				return false;
			resetReprint();

			headerType = HeaderType.RETURN_STORE;
			nNumOfCopies = Gen.RETURNS_STORE_COPIES;
			if (!printSaleCopies(headerType, nNumOfCopies, bAccountPayment, bGiftPurchDoc, root))
				return false;
		}
		
		resetReprint();
		if (!bGiftPurchDoc) {
			// get the customer xml element
			Element perCust = root;
			if (perCust != null) {
				if (perCust.getName().equals("transaction")) {
					perCust = root.getChild("cust");
				}
				if (perCust == null) {
					perCust = root.getChild("person");
				}
			}
		
			if (bSaleHasACreditNote) {
				printCreditNote(false, perCust, nRetTrType);
			}
		
			if(saleHasCredNoteGiftVouch()) 
			{
				printCreditNoteGiftVoucher(false, perCust, nRetTrType);
			}
		}
		
		//*** END EXCH / RETURN
		return true;
	}



	private boolean saleHasCredNoteGiftVouch() {
		boolean hasNote = false;
		String vouchSku = VoucherUtils.getCreditNoteGiftVoucherSKU();
		
		if (!(vouchSku == null || vouchSku == "")) 
		{
			try (SqlQuery sql 
				= new SqlQuery(conn,"SELECT * FROM RET_TRAND D where d.active = 1 and d.skuidx = " + vouchSku + " and d.vhidx = " + nTransIdx)) {
	
				if (sql.next()) {
					hasNote = true;
				}
			} catch (Exception ex) {
				PosUtils.logError(ex);
			}
		}
		
		return hasNote;
	}
	
	private boolean saleHasViiRefundVoucher() {
		boolean hasVouch = false;
		IVoucherGateway viiGatewayCheck = VoucherGatewayManager.getInstance().getGateway();
		if(viiGatewayCheck instanceof ViiGateway ) 
		{
			String barcode = ((ViiGateway) viiGatewayCheck).getDigitalRefundBarcode();
			if(!(barcode == "") && !(barcode == null)) 
			{
				 // quotes in the barcode are doubled so they stay inside the SQL literal
				 try(SqlQuery sql = new SqlQuery(conn, "SELECT SKUIDX FROM BARCODE WHERE CODE = '" + barcode.trim().replace("'", "''") + "'")) 
				 {
					 if(sql.next()) {
						 int sku = sql.getInt("SKUIDX");
					 
					
						try(SqlQuery skuSql = new SqlQuery(conn, "SELECT sum(d.gross)FROM RET_TRAND D WHERE D.VHIDX = " + nTransIdx + " AND d.skuidx = " + sku + " AND d.active = 1 HAVING SUM(d.gross) <> 0"))
						{
							if(skuSql.next())
								hasVouch = true;
						 }catch(Exception ex) {PosUtils.logError(ex);}
					}
				 }catch(Exception ex) {PosUtils.logError(ex);}
			
			}
		}
		
		return hasVouch;
	}
	
	private boolean isAccountPayment() {
		boolean bAccountPayment = false;
		try (SqlQuery sql = new SqlQuery(conn, "SELECT COUNT(D.VSHIDX)FROM RET_TRAND D WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE IN(0,2,6,7) AND D.VHIDX = " + nTransIdx)) {
			if (sql.next() && sql.getInt(1) == 0) {
				try (SqlQuery sqlPay = new SqlQuery(conn, "SELECT COUNT(P.VSHIDX)FROM RET_TRANP P WHERE P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX = 647 AND P.VHIDX = " + nTransIdx)) {
					if (sqlPay.next() && sqlPay.getInt(1) > 0) {
						bAccountPayment = true;
					}
				}
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
		return bAccountPayment;
	}

	private long getSaleType() {
    	
		try (SqlQuery sql = new SqlQuery(conn, "SELECT H.SALE_TYPE_IDX FROM RET_TRANH H WHERE H.VHIDX = " + nTransIdx)) {
			if (sql.next()) {
				long saleType = sql.getLong(1);
				return saleType;
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
		
		return 0;
	}

	private boolean isCustOrderCompletion() {
		try (SqlQuery sql = new SqlQuery(conn, "SELECT H.TR_TYPE, SUM(D.TAKEN) FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.VHIDX = " + nTransIdx + " GROUP BY TR_TYPE, TAKEN")) {
			if (sql.next()) {
				long trtype = sql.getLong(1);
				long taken = sql.getLong(2);
				return trtype == 715L && taken > 0;
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
		return false;
	}
	
	private boolean printSaleCopies(HeaderType headerType, int nNumOfCopies, boolean bAccountPayment,
			boolean bGiftPurchDoc, Element root) 
	{//nNumOfCopies = number of copies

		// non-printed delivery: only open the till and print any promo voucher
		if (!reprint && PayUtils.isNonPrint(deliveryMethod) && ((headerType == HeaderType.SALE) || (headerType == HeaderType.RETURN_CUST))) {
			if (Gen.openTillRequired(conn, nTransIdx) && !bGiftPurchDoc)
				// open the till to give change
				try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
					receipt.OpenCashDrawer();
				} catch (IOException ex) {
					errorHandler.setError(ex);
					return false;
				}

			if (headerType == HeaderType.SALE) {
				boolean voucherPrinted = false;
				try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
					voucherPrinted = printPromoVoucher(receipt);
					if (voucherPrinted)
						receipt.FeedAndCut();
				} catch (IOException ex) {
					errorHandler.setError(ex);
					return false;
				}
				if (voucherPrinted)
					Gen.PrintImage(sPrinterPort, sImagePath);
			}
			
			return true;
		}

		//print number of copied
		for (int i = 0; i < nNumOfCopies; i++) {
			
			//create a new copy each iteration and close it
			try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
				if (i == 0 && Gen.openTillRequired(conn, nTransIdx)) {
					if (!reprint && !bGiftPurchDoc) {
						// open the till to give change
						receipt.OpenCashDrawer();
					}
				}

				if (!printHeader(headerType, receipt)) {
					errorHandler.setError("");
					return false;
				}

				if (bAccountPayment) {
					nRetTrType = printAccountPaymentDetails(receipt, root);
				} else {
					nRetTrType = printSaleDetails(receipt, root, bGiftPurchDoc, headerType);
				}

				// print loaded vouchers
				printLoadedVouchers(receipt, nTransIdx);

				if (bAccountPayment) {
					printFooter(FooterType.ACCOUNT_PAYMENT, receipt, bGiftPurchDoc);
				} else {
					printFooter(FooterType.SALE, receipt, bGiftPurchDoc);
				}

				if (headerType == HeaderType.SALE) {
					if (bPrintPromoVoucher) {
						printPromoVoucher(receipt);
						receipt.FeedAndCut();
					} else
						receipt.FeedAndCut();
				} else
					receipt.FeedAndCut();
				
	        } catch (IOException ex) {
	        	errorHandler.setError(ex);
	        	return false;
	        }
			Gen.PrintImage(sPrinterPort, sImagePath);
			reprint = true;
	        
		}
		
		return true;
	}
	
}
