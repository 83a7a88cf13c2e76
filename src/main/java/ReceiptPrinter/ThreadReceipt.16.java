package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.pay.PayTypes;
import jpos.voucher.VoucherLoadAdapter;
import jpos.voucher.VoucherType;
import org.jdom.Element;

public class ThreadReceipt extends Thread
{
  private long nTransIdx = 0;
  private Connection conn = null;
  private  String sDocNum = null;
  private  String sTillNum = null;
  private  String sTillNumText = null;
  private long nTrType = -1;
  
  private String servedByJoin = "H.TRANSSREPIDX";
  private String sPrinterPort = null;
  private String sPrinterFont = null;
  private String sImagePath = null;
  
  private boolean bSaleHasACreditNote = false;

  private DecimalFormat dfDet;
  private DecimalFormat dfTot;
  private int nPrec;  
  
  private boolean reprint;
  private boolean printCustAddr = false;
  
  private IOErrorHandler errorHandler;


  private long printAccountPaymentDetails(PrintReceipt receipt, Element root) {


    String sTransIdx = String.valueOf(nTransIdx);
    long trtype = -1;
    String sLoyaltyCards = "";

    try {

      Element custPrinter;
      try (SqlQuery sql = new SqlQuery(conn, ""
    		  + "SELECT H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, "
    		  + "COALESCE(P.FIRSTNAME, ''), H.TRANS_NUMBER, "
    		  + "SUM(PH.PAYMENT_AMOUNT), H.TR_TYPE, H.TRANS_NUMBER, OS.CODE, OSW.STORENO "
    		  + "FROM RET_TRANH H "
    		  + "LEFT JOIN PERSON P ON " + servedByJoin + " = P.PERIDX "
    		  + "LEFT JOIN REFCODE OS ON H.FROM_WIDX = OS.RCIDX "
    		  + "LEFT JOIN WHSE OSW ON OS.RCIDX = OSW.WIDX "
    		  + "LEFT OUTER JOIN RET_TRANP PH ON PH.VHIDX = H.VHIDX AND PH.\"ACTIVE\" = 1 " 
    		  + " WHERE H.\"ACTIVE\" = 1 AND H.VHIDX = " + sTransIdx + " "
    		  + "GROUP BY H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, "
    		  + "COALESCE(P.FIRSTNAME, ''), H.TRANS_NUMBER, H.TR_TYPE, H.TRANS_NUMBER, OS.CODE, OSW.STORENO  ")) {
    		  if (sql.next()) {

    			  PosDateFormatter df = new PosDateFormatter(sql.getTimestamp(4));
    			  String sTranDate;
    			  try {
    				  df.setFormat(3, 3, 2);
    				  sTranDate = df.toString();
    			  }
    			  catch (Exception e) {
    				  sTranDate = "";
    			  }
    			  String sSalesRep = sql.getString(6);

    			  trtype = sql.getLong(9);
    			  String sOrigDoc     = sql.getString(10);
    			  String sOrigStore   = sql.getString(11);
    			  String sOrigStoreNo = sql.getString(12);

    			  // Print the original store and docket number when the transaction has one
    			  if (! Gen.NVLString(sOrigDoc,"").equals("") &&
    					  sOrigStore != null) {

    				  receipt.PrintString("\u001b\u0001");

    				  receipt.PrintString("\u001b\u0007");

    				  receipt.PrintString(receipt.FormatCentre(
    						  StoreParams.res.getString("Original_Store_") + " " + sOrigStore, 56));

    				  receipt.PrintString(receipt.FormatCentre(
    						  StoreParams.res.getString("Original_Docket_No_") + " D" + sOrigStoreNo + sOrigDoc, 56) + "\n");
    			  }


                      Element person = root;
                      if (root != null) {
                        if (root.getChild("person") != null) {
                          person = root.getChild("person");
                        } else if (root.getChild("cust") != null) {
                          if (root.getChild("cust").getChild("person") != null) {
                            person = root.getChild("cust").getChild("person");
                          }
                        }
                      }

                        sLoyaltyCards = this.getLoyaltyCards(PosUtils.longVal(sTransIdx), person);

                        
    			  receipt.PrintString("\u001b\u0005");

    			  receipt.PrintString("\u001b\u0001");

    			  receipt.PrintString(receipt.FormatDetailHdr(
    					  StoreParams.res.getString("Docket_No_"),
    					  StoreParams.res.getString("Served_By"),
    					  sTillNumText,
    					  StoreParams.res.getString("Date_Time"))
    					  + "\n");

    			  receipt.PrintString(receipt.FormatDetailHdr(
    					  sDocNum,
    					  sSalesRep,
    					  sTillNum,
    					  sTranDate) + "\n");

    			  receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

    			  if (root != null) {

    				  custPrinter = root;
    				  if (root.getName().equals("transaction")) {
    					  custPrinter = root.getChild("cust");
    				  }

    				  boolean printTerms = sql.getDouble(8) > 0 && (custPrinter != null) && custPrinter.getName().equals("cust");
    				  printCustDets(receipt, custPrinter, sql.getDouble(8) > 0 && printTerms, sLoyaltyCards, printCustAddr);
    				  receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
    			  }

    		  }
    	      }
          
          


      boolean bfoundAccPayment = false;
      try (SqlQuery sql = new SqlQuery(conn, "" 
    		  + "SELECT "
    		  + " P.PAYMENT_AMOUNT, "
    		  + "COALESCE(P.EFTPOS_CARDTYPE || ' ' || P.EFTPOS_ACTYPE, COALESCE(PT.ALT_CODE, R.NAME)) "
    		  + "FROM RET_TRANP P, REFCODE R LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
    		  + "WHERE P.PAYMENT_TYPEIDX = 647 "
    		  + "AND P.\"ACTIVE\" = 1 "
    		  + "AND P.PAYMENT_TYPEIDX = R.RCIDX "
    		  + "AND P.VHIDX = " + sTransIdx + " "
    		  + "ORDER BY P.SEQUENCE_NUMBER ")) {
    		  while (sql.next()) {
    			  if (! bfoundAccPayment) {
    				  receipt.PrintString("\u001b\u0007");
    				  bfoundAccPayment = true;
    			  }
    			  receipt.PrintString(receipt.FormatLeft(sql.getString(2), 40));
    			  receipt.PrintString(receipt.FormatRight(dfTot.format(sql.getDouble(1) * -1), 16) + "\n");
    		  }
    	      }
          
          

      receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

      receipt.PrintString("\u001b\u0007");
      receipt.PrintString(receipt.FormatLeft(StoreParams.res.getString("Payment_Details_"),40)+"\n");
      receipt.PrintString("\u001b\u0005");
      
      String eftDets = "";
      String sRemainingValue = "";
      String sVoucherName = "";
      try (SqlQuery sql = new SqlQuery(conn, "" 
    		  + "SELECT "
    		  + " P.PAYMENT_AMOUNT, "
    		  + "COALESCE(P.EFTPOS_CARDTYPE || ' ' || P.EFTPOS_ACTYPE, COALESCE(PT.ALT_CODE, R.NAME)), "
    		  + "R.RCIDX, "
    		  + "P.PAYMENT_NUMBER, "
    		  + "T.BLOBTEXT "
    		  + "FROM RET_TRANP P "
    		  + "LEFT JOIN EFT_TRANDETS E ON E.VSHIDX = P.VSHIDX "
    		  + " LEFT JOIN BLOBTEXT T ON T.BLOBIDX = E.DOCKET_BLOBIDX, "
    		  + "REFCODE R LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
    		  + "WHERE P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX = R.RCIDX AND "
    		  + "P.PAYMENT_TYPEIDX <> 647 "
    		  + "AND P.VHIDX = " + sTransIdx + " "
    		  + "ORDER BY P.SEQUENCE_NUMBER ")) {
    		  while (sql.next()) {
    			  long nPayIdx = sql.getLong(3);
    			  double nPayAmt = sql.getDouble(1);
    			  String sPayType = sql.getString(2);
    			  String sPayNumber = sql.getString(4);

    			  if (nPayIdx != 518 &&
    					  ! PayTypes.getPayType(nPayIdx).isCreditNote &&
    					  nPayAmt < 0) {
    				  sPayType = StoreParams.res.getString("Change_") + sPayType + StoreParams.res.getString("KEY3");
    			  }

    			  if (PayTypes.getPayType(nPayIdx).isCreditNote) {
    				  if (sPayNumber != null) {
    					  sPayType = sPayType + ": " + sPayNumber;
    				  }
    				  if (nPayAmt < 0) {
    					  bSaleHasACreditNote = true;
    				  }
    			  }

    			  sRemainingValue = "";
    			  if (PayTypes.getPayType(nPayIdx).isVoucher &&
    					  sPayNumber != null) {
    				  VoucherLoadAdapter vl = new VoucherLoadAdapter();
    				  vl.processNumber(sPayNumber);
        			  if (vl.getVoucher() != null) {
        				  sVoucherName = vl.getVoucher().getVoucherType().getName();
        				  if (sVoucherName.length() > 25) {
        					  sVoucherName = sVoucherName.substring(0,25);
        				  }
        				  sPayType = sVoucherName + ": " + vl.getVoucher().getDisplayNumber();
        				  if (vl.getVoucher().getVoucherType().getBalanceRules() == VoucherType.BalanceRules.RETAIN_VALUE) {
        					  Object[] objs = {dfDet.format(vl.getVoucher().getAvailableAmount())};
        					  sRemainingValue = MessageFormat.format(StoreParams.res.getString("remaining_voucher_amount"), objs); 
        				  }
        			  }
        			  else {
        				  sPayType = sPayType + ": " + sPayNumber;
        			  }
        		  }

    			  if (nPayIdx == 518) {
    				  nPayAmt = Gen.RoundNumber(nPayAmt, nPrec);
    				  if (nPayAmt != 0)
                nPayAmt *= -1.0D;
    			  }
    			  if (sql.getString(5) != null) {
    				  eftDets = eftDets + sql.getString(5);
    			  }

    			  if ((nTrType == 558) && (nPayIdx == 420)) {
    				  // this payment line is not printed for this transaction type
    			  }
    			  else {

    				  String sPayAmt = dfDet.format(nPayAmt);

    				  receipt.PrintString(receipt.FormatLeft("  " + sPayType, 40));
    				  receipt.PrintString(receipt.FormatRight(sPayAmt, 16) + "\n");
    				  if (!sRemainingValue.equals("")) {
    					  receipt.PrintString(receipt.FormatLeft("  " + sRemainingValue, 40) + "\n");
    				  }
    			  }
    		  }
    	      }
          

      printEftDets(receipt, eftDets);

      printSignature(receipt);

    }
    catch (Exception ex) {
      PosUtils.logError(ex);
    }
    return trtype;

  }

  private void printOpenTillDocket(long transNum) {

    if (transNum == 0) return;

    try {

      String sql = ""
        + "SELECT W.STORENO, R_WHSE.NAME, H.TRAND, H.TILL_NUMBER, "
        +        "H.DOCKET_NUMBER, COALESCE(P.FIRSTNAME, ' ') || ' ' || COALESCE(P.SURNAME, ' '), "
        +        "REASON.NAME, H.NOTES1 "
        + " FROM RET_TRANH H, WHSE W, REFCODE R_WHSE, PERSON P, REFCODE REASON "
        + "WHERE R_WHSE.RCIDX = W.WIDX AND W.WIDX = H.WIDX AND "
            + servedByJoin + " = P.PERIDX AND H.FREASIDX = REASON.RCIDX AND "
            + "H.\"ACTIVE\" = 1 AND H.VHIDX = ?";

      try (PreparedStatement stmt = conn.prepareStatement(sql)) {
    	  stmt.setLong(1, transNum);
          try (ResultSet rs = stmt.executeQuery()) {

          if (rs.next()) {

            String sStoreNum  = Gen.NullToEmpty(rs.getString(1));
            String sStoreName = Gen.NullToEmpty(rs.getString(2));

            String sDate = null;
            PosDateFormatter df = new PosDateFormatter(rs.getTimestamp(3));
            try {
              df.setFormat(3, 3, 2);
              sDate = Gen.NullToEmpty(df.toString());
            }
            catch (Exception e) {
              sDate = "";
            }

            String sTillNumber   = Gen.NullToEmpty(rs.getString(4));
            String sDocketNumber = "D" + Gen.NullToEmpty(sStoreNum) + Gen.NullToEmpty(rs.getString(5));
            String sOperator     = Gen.NullToEmpty(rs.getString(6)).trim();
            String sReason       = Gen.NullToEmpty(rs.getString(7));
            String sNotes        = Gen.NullToEmpty(rs.getString(8));

            try {
              try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
                receipt.PrintString("\u001b\u0001");

                receipt.PrintString("\u001b\u0006");
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                if (reprint) {
                  receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("REPRINT"),42));
                  receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
                }

                receipt.PrintString(receipt.FormatCentre(SP.getRS("Open_Till_Docket_Header"),42));
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString("\u001b\u0005");

                receipt.PrintString("\u001b\u0001");

                receipt.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString(receipt.FormatLeft(SP.getRS("Store_Number"),28));
                receipt.PrintString(receipt.FormatLeft(sStoreNum,28));
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString(receipt.FormatLeft(SP.getRS("Store_Name"),28));
                receipt.PrintString(receipt.FormatLeft(sStoreName,28));
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString(receipt.FormatLeft(SP.getRS("Date_Time"),28));
                receipt.PrintString(receipt.FormatLeft(sDate,28));
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString(receipt.FormatLeft(SP.getRS("Till_Number"),28));
                receipt.PrintString(receipt.FormatLeft(sTillNumber,28));
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString(receipt.FormatLeft(SP.getRS("Docket_Number"),28));
                receipt.PrintString(receipt.FormatLeft(sDocketNumber,28));
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString(receipt.FormatLeft(SP.getRS("Operator"),28));
                receipt.PrintString(receipt.FormatLeft(sOperator,28));
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString(receipt.FormatLeft(SP.getRS("Reason"),28));
                receipt.PrintString(receipt.FormatLeft(sReason,28));
                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);

                receipt.PrintString(receipt.FormatLeft(SP.getRS("Notes"),28));
                receipt.PrintString(sNotes);

                receipt.Feed(3);

                // Signature
                receipt.PrintString("\u001b\u0007");
                receipt.PrintString(StoreParams.res.getString("Operator_Signature") + "\n");

                receipt.FeedAndCut();

              }

              Gen.PrintImage(sPrinterPort, sImagePath);
            }
            catch (IOException e) {
              errorHandler.setError(e);
            }

          }
        }
      }

    }
    catch (Exception ex) {
      PosUtils.logError(ex);
    }

  }

  public boolean printText(String sText) {

    if (sText != null &&
        ! sText.equals("")) {

      if (sPrinterPort == null) {
        errorHandler.setError("Printer not set up");
        return false;
      }

      try {
        try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {

          receipt.PrintString("\u001b\u0001");
          receipt.PrintString("\u001b\u0004");

          receipt.PrintString(sText);
          receipt.Feed(1);

          receipt.FeedAndCut();
        }
      }
      catch (IOException e) {
        errorHandler.setError(e);
        return false;
      }

      Gen.PrintImage(sPrinterPort, sImagePath);

    }

    return true;

  }

  private void printSignature(PrintReceipt receipt) {
    receipt.Feed(1);
    receipt.PrintString("\u001b\u0007");
    
    String s = SP.getRS("Signature_1");
    receipt.PrintString(s + " " + receipt.repeatChar('.', receipt.getLineWidth() - s.length() - 1) + "\n");
    receipt.Feed(1);
    s = SP.getRS("Date_1");
    receipt.PrintString(s + " " + receipt.repeatChar('.', receipt.getLineWidth() - s.length() - 1) + "\n");
    receipt.Feed(1);
    
    receipt.PrintString("\u001b\u0005");
  }
  
}
