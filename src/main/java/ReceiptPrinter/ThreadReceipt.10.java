package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.text.DecimalFormat;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SqlQuery;
import jpos.StoreParams;

public class ThreadReceipt extends Thread
{
    private enum FooterType
    {
    	SALE,CREDIT,LAYBY,TRANSFER,STK_TAKE,WITHDRAWAL,EXPENSE,
    	RESERVATION,SPECIAL_ORDER,ACCOUNT_PAYMENT,CUST_ORDER, STOCK_RECEIPT_UNEXPECTED;
    }

    private Connection conn = null;
    private String sTillNum = null;
    private String sTillNumText = null;
    private String sPrinterPort = null;
    private String sPrinterFont = null;
    private String sImagePath = null;
    private DecimalFormat dfQty;

    private boolean reprint;
    private int maxProdCodeLen;

    private IOErrorHandler errorHandler;

		public boolean printTransferIn(boolean unexpected) {
		for (int i = 0; i < Gen.TRANSFERS_IN_COPIES; i++) {
			try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
				if (!printTransferHeader(receipt, unexpected)) {
				return false;
				}
				if (!printTransferDetails(receipt, unexpected)) {
				return false;
				}
				if (unexpected) {
				printFooter(FooterType.STOCK_RECEIPT_UNEXPECTED, receipt);
				} else {
				printFooter(FooterType.TRANSFER, receipt);
				}
			} catch (IOException ex) {                   
			errorHandler.setError(ex);
			return false;
			}
			Gen.PrintImage(sPrinterPort, sImagePath);
			reprint = true;
		}
		resetReprint();
		return true;
	}

	public boolean printTransferOut(boolean unexpected) {
		for (int i = 0; i < Gen.TRANSFERS_OUT_COPIES; i++) {
			try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
				if (!printTransferHeader(receipt, unexpected)) {
				return false;
				}
				if (!printTransferDetails(receipt, unexpected)) {
				return false;
				}
				if (unexpected) {
				printFooter(FooterType.STOCK_RECEIPT_UNEXPECTED, receipt);
				} else {
				printFooter(FooterType.TRANSFER, receipt);
				}
			} catch (IOException ex) {                   
			errorHandler.setError(ex);
			return false;
			}
			Gen.PrintImage(sPrinterPort, sImagePath);
			reprint = true;
		}
		resetReprint();
		return true;
	}

    // Print stock take location
    public boolean printStkTakeLocn(long vshidx)
    {
      try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {

        // Print header
        receipt.PrintString("\u001b\u0006");
        receipt.PrintString("\u001b\u0001");
        receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Stk_Take_Report"), 42));
        receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
        receipt.PrintString("\u001b\u0005");
        receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

        // Print details
        if (!printLocnDetails(receipt, vshidx))
          return false;

        // Print Footer
        printFooter(FooterType.STK_TAKE, receipt);

      } catch (IOException ex) {
        errorHandler.setError(ex);
        return false;
      }

      // Print Image
      Gen.PrintImage(sPrinterPort, sImagePath);
      return true;
    }

    // Print Location Details
    private boolean printLocnDetails(PrintReceipt receipt, long vshidx)
    {
      try {
        // Get location details
        try (SqlQuery sql = new SqlQuery(conn, "SELECT COALESCE(H.LOCATION, ''), H.TRAND, H.TRAND, COALESCE(P.FIRSTNAME, '') FROM RET_STTH H LEFT JOIN PERSON P ON H.SREPIDX = P.PERIDX "
        + " WHERE H.VSHIDX = " + vshidx)) {
        if (sql.next())
        {
          // Location, user
          PosDateFormatter dateFormatter = new PosDateFormatter(sql.getTimestamp(2));
          try {
            dateFormatter.setFormat(3,3,2);
          } catch (Exception ex) {};
          receipt.PrintString("\u001b\u0001");
          receipt.PrintString("\u001b\u0005");
          receipt.PrintString(receipt.FormatDetailHdr(StoreParams.res.getString("Location"), 
          StoreParams.res.getString("Processed_By"), sTillNumText, StoreParams.res.getString("Date_Time")) + "\n");
          receipt.PrintString(receipt.FormatDetailHdr(sql.getString(1), sql.getString(4), sTillNum, dateFormatter.toString()) + "\n");
          receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
        }
        }

        // Get details
        double nQty = 0;
        double nTotal = 0;
        String sStyleCode = null, sStyleName = null, sClrName = null, sSizeVal = null, sTmp = null, sStyleTmp = null;
        receipt.PrintString("\u001b\u0007");
        receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Count_Details"), 56));
        receipt.PrintString(receipt.FormatLeft(StoreParams.res.getString("Product_Description_n"), 40));
        receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Qty_Units"), 16) + "\n");
        receipt.PrintString("\u001b\u0005");
        try (SqlQuery sql = new SqlQuery(conn, "SELECT COALESCE(S.STYLECODE,''), COALESCE(S.NAME,''), COALESCE(C.CLRNAME,''), COALESCE(K.SIZEVAL,''), D.QTY, D.LINE_CODE, K.SKUIDX FROM RET_STTD D "
        + "LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX "
        + "LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX "
        + "LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX "
        + "WHERE D.ST_VSHIDX = " + vshidx + " ORDER BY D.SEQUENCE_NUMBER ")) {
        while (sql.next())
        {
          sStyleCode = sql.getString(1);
          sStyleName = sql.getString(2); 
          sStyleName = sStyleName.substring(0, getMaxProdDescLen(sStyleName));
          sClrName = sql.getString(3);
          sSizeVal = sql.getString(4);
          nQty = sql.getDouble(5);
          sTmp = dfQty.format(nQty);
          int length = (sStyleCode.length())+(sStyleName.length())+(sClrName.length())+(sSizeVal.length())+(sTmp.length())+(5-1);

		  sStyleTmp = null;
		  if ((length > 49) && (sStyleCode.length() > maxProdCodeLen))
		  {
			sStyleCode = sStyleCode.substring(0, maxProdCodeLen);
			length = (sStyleCode.length())+(sStyleName.length())+(sClrName.length())+(sSizeVal.length())+(sTmp.length())+(5-1);
		  }
		  int disLength = (maxProdCodeLen>10 ? 10:15 );
		  if ((length > 49) && (sStyleName.length() > disLength))
		  {
			sStyleName = sStyleName.substring(0, disLength);
			length = (sStyleCode.length())+(sStyleName.length())+(sClrName.length())+(sSizeVal.length())+(sTmp.length())+(5-1);
		  }
		  if ((length > 49) && (sClrName.length() > disLength))
		  {
			sClrName = sClrName.substring(0, disLength);
			length = (sStyleCode.length())+(sStyleName.length())+(sClrName.length())+(sSizeVal.length())+(sTmp.length())+(5-1);
		  }
		  if ((length > 49) && (sSizeVal.length() > 6))
		  { 
				sSizeVal = sSizeVal.substring(0, 6);
				length = (sStyleCode.length())+(sStyleName.length())+(sClrName.length())+(sSizeVal.length())+(sTmp.length())+(5-1);
		  }
			if (sql.getString(7) == null)
			{
				sStyleTmp = "**" + StoreParams.res.getString("INVALID_APN") + "**";
			}
			else
        {
				sStyleTmp = sStyleCode + " " + sStyleName + " " + sClrName + " " + sSizeVal + " ";
		  }

          receipt.PrintString(receipt.FormatLeft(sStyleTmp, 50));
        	receipt.PrintString(receipt.FormatRight(sTmp, 6) + "\n");
          receipt.PrintString("  " + sql.getString(6) + "\n");
          nTotal += nQty;
        }
        }
        receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
        sTmp = dfQty.format(nTotal);
        receipt.PrintString("\u001b\u0007");
        receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_1"), 40));
        receipt.PrintString(receipt.FormatRight(sTmp, 16));
        receipt.PrintString("\u001b\u0005");
      } catch (Exception e)
      {
        PosUtils.logError(e);
      }
      return true;
    }

}
