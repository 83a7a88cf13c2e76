package ReceiptPrinter;
import java.sql.Connection;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.basscom.utils.Utils;
import jpos.voucher.VoucherUtils;

/**
 * A class that allows printing to occur on a thread of its own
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

    private long nTransIdx = 0L;
    private Connection conn = null;
    private String sDocNum = null;
    private long nTrType = -1L;
    private boolean floorToDoor = false;
    private String sPerIdx = null;
    private Reference pointsPartner = null;
    private String pointsPartnerNumber = null;
    private String sCreditNoteNum = null;
    private Comments comments;
    private boolean reprint;
    private String sEftDocket = "";
    private boolean bUsingExtTax = StoreDetails.getString("ext_tax").equals("1");
    private boolean bPrintCapillaryPoints = false;
    
    private boolean printHeader(HeaderType headerType, PrintReceipt receipt)
    {
        String sLocnidx = null;
        String sTradeName = null;
        String sAddress1 = null;
        String sAddress2 = null;
        String sCity = null;
        String sState = null;
        String sPostcode = null;
        String sABN = null;
        String sPhone = null;
        String sFax = null;
        String sEmail = null;
        String sWeb = null;
        String sDocketHdr = null;
        String sLegalComment = null;
        String sCityStateAndPC;
        String sSpace;
        
        sLocnidx = StoreDetails.getString("linkidx");
        sTradeName = StoreDetails.getString("tradename");
        sAddress1 = StoreDetails.getString("adrs1");
        sAddress2 = StoreDetails.getString("adrs2");
        sCity = StoreDetails.getString("city");
        sState = StoreDetails.getString("state");
        sPostcode = StoreDetails.getString("postcode");
        sABN = StoreDetails.getString("abn");
        if (sABN != null)
            sABN = StoreParams.res.getString("ABN") + " " + sABN;
            
        if (sLocnidx != null)
        {
            PhNums pn = new PhNums(sLocnidx);
            pn.loadPhoneNumbers(conn);
            sPhone = pn.getString(154L);
            if (sPhone != null)
                sPhone = StoreParams.res.getString("Ph_") + " " + sPhone;
            sFax = pn.getString(373L);
            if (sFax != null)
                sFax = StoreParams.res.getString("Fax") + " " + sFax;
            sEmail = pn.getString(159L);
            sWeb = pn.getString(467L);
        }
        
        // Docket header is omitted on a withdrawal and an expense
        if (headerType != HeaderType.WITHDRAWAL && headerType != HeaderType.EXPENSE)
            sDocketHdr = comments.getString(Comments.DocketTextType.DOCKET_HDR);
        
        double nTotCost = Gen.getTotalCost(nTransIdx, conn);
        
        switch (headerType)
        {
            case SALE:
                if (nTotCost < 0) // A negative total is treated as a credit
                    sLegalComment = comments.getString(Comments.DocketTextType.CREDIT_LEGAL);
                else
                    sLegalComment = comments.getString(Comments.DocketTextType.SALE_LEGAL);

                // Add "'payment'" to legal comment if the transaction type is a rec a/c payment
                if (nTrType == 558L)
                    sLegalComment += " "+StoreParams.res.getString("payment");
                break;
                
            case CREDIT:
                sLegalComment = comments.getString(Comments.DocketTextType.CREDIT_LEGAL);
                break;
                
            case LAYBY_CUST:
                sLegalComment = comments.getString(Comments.DocketTextType.LAYBY_LEGAL) + '\n' + StoreParams.res.getString("Customer_Copy");
                break;
            case LAYBY_STORE:
                sLegalComment = comments.getString(Comments.DocketTextType.LAYBY_LEGAL) + '\n' + StoreParams.res.getString("Store_Copy");
                break;
                
            case WITHDRAWAL:
                sLegalComment = StoreParams.res.getString("Cash_Withdrawal");
                break;
                
            case EXPENSE:
                sLegalComment = StoreParams.res.getString("Expense_Detail");
                break;
                
            case RESERVATION_CUST:
                sLegalComment = StoreParams.res.getString("Stock_Reservation") + '\n' + StoreParams.res.getString("Customer_Copy");
                break;
            case RESERVATION_STORE:
                sLegalComment = StoreParams.res.getString("Stock_Reservation") + '\n' + StoreParams.res.getString("Store_Copy");
                break;
                
            case GIFT_PURCHASE:
                sLegalComment = StoreParams.res.getString("GIFT_PURCHASE_DOCKET");
                break;
                
            case SPECIAL_ORDER_CUST:
                sLegalComment = comments.getString(Comments.DocketTextType.SPECIAL_ORDER_LEGAL) + '\n' + StoreParams.res.getString("Customer_Copy");
                break;
            case SPECIAL_ORDER_STORE:
                sLegalComment = comments.getString(Comments.DocketTextType.SPECIAL_ORDER_LEGAL) + '\n' + StoreParams.res.getString("Store_Copy");
                break;
                
            case CUST_ORDER_CUST:
                sLegalComment = comments.getString(floorToDoor ? Comments.DocketTextType.FLOOR_TO_DOOR_LEGAL : Comments.DocketTextType.CUST_ORDER_LEGAL) 
                              + '\n' + StoreParams.res.getString("Customer_Copy");
                break;
            case CUST_ORDER_STORE:
                sLegalComment = comments.getString(floorToDoor ? Comments.DocketTextType.FLOOR_TO_DOOR_LEGAL : Comments.DocketTextType.CUST_ORDER_LEGAL) 
                              + '\n' + StoreParams.res.getString("Store_Copy");
                break;
                
            case ACCOUNT_PAYMENT:
                sLegalComment = StoreParams.res.getString("ACCOUNT_PAYMENT_DOCKET");
                break;
            case RETURN_CUST:
                if (nTotCost < 0) // A negative total is treated as a credit
                    sLegalComment = comments.getString(Comments.DocketTextType.CREDIT_LEGAL);
                else
                    sLegalComment = comments.getString(Comments.DocketTextType.SALE_LEGAL);

                // Add "'payment'" to legal comment if the transaction type is a rec a/c payment
                if (nTrType == 558L)
                    sLegalComment += " "+StoreParams.res.getString("payment");

                sLegalComment = sLegalComment + '\n' + StoreParams.res.getString("Customer_Copy");
                break;
            case RETURN_STORE:
                if (nTotCost < 0) // A negative total is treated as a credit
                    sLegalComment = comments.getString(Comments.DocketTextType.CREDIT_LEGAL);
                else
                    sLegalComment = comments.getString(Comments.DocketTextType.SALE_LEGAL);

                // Add "'payment'" to legal comment if the transaction type is a rec a/c payment
                if (nTrType == 558L)
                    sLegalComment += " "+StoreParams.res.getString("payment");
                sLegalComment = sLegalComment + '\n' + StoreParams.res.getString("Store_Copy");
                break;
                
           case PROMO_VOUCHER:
                // No header
                sDocketHdr = "";
                sLegalComment = "";
                break;
        }
        
        // If this is a reprint be sure to mark it as such
        receipt.PrintString("\033\001");
        receipt.PrintString("\033\006");
        if (reprint)
        {
            receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("REPRINT"), 42));
            receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
        }
        
        // Print the docket header (does nothing if none)        
        if (sDocketHdr != null && sDocketHdr.length() > 0)
        {
            receipt.PrintCommentString(sDocketHdr);
            receipt.PrintString("\033\001"); // switch back to default font
            receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
        }
        
        // Print the legal comment (does nothing if none)
        if (sLegalComment != null && sLegalComment.length() > 0)
        {
            receipt.PrintString("\033\006");
            receipt.PrintCommentString(sLegalComment);
            receipt.PrintString("\033\001"); // switch back to default font
            receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);  // single linefeed will do
        }
        
        if (sTradeName != null && sTradeName.length() > 0)
        {
            receipt.PrintString("\033\007");
            receipt.PrintString(receipt.FormatCentre(sTradeName, 56));
        }
        
        receipt.PrintString("\033\005");
        if (sAddress1 != null && sAddress1.length() > 0)
            receipt.PrintString(receipt.FormatCentre(sAddress1, 56));
        
        if (sAddress2 != null && sAddress2.length() > 0)
            receipt.PrintString(receipt.FormatCentre(sAddress2, 56));

        sCityStateAndPC = "";
        if (sCity != null && sCity.length() > 0)
            sCityStateAndPC = sCity;

        if (sState != null && sState.length() > 0)
        {
            sCityStateAndPC += (sCityStateAndPC.equals("") ? "" : " ");
            sCityStateAndPC += sState;
        }
        if (sPostcode != null && sPostcode.length() > 0)
        {
            sCityStateAndPC += (sCityStateAndPC.equals("") ? "" : " ");
            sCityStateAndPC += sPostcode;
        }
        if (sCityStateAndPC.length() > 0)
            receipt.PrintString(receipt.FormatCentre(sCityStateAndPC, 56));
        
        sSpace = "  ";
        if (sPhone == null || sFax == null || sPhone.length() == 0 || sFax.length() == 0)
            sSpace = "";
        if ((sPhone != null && sPhone.length() > 0) || (sFax != null && sFax.length() > 0))
            receipt.PrintString(receipt.FormatCentre(Gen.NVLString(sPhone, "") + sSpace + Gen.NVLString(sFax, ""), 56));

        if (sEmail != null && sEmail.length() > 0)
            receipt.PrintString(receipt.FormatCentre(sEmail, 56));
        
        if (sWeb != null && sWeb.length() > 0)
            receipt.PrintString(receipt.FormatCentre(sWeb, 56));
        
        if (sABN != null && sABN.length() > 0)
            receipt.PrintString(receipt.FormatCentre(sABN, 56));

        receipt.PrintString("\033\001"); // back to normal

        receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
        return true;
    }
    
    
    private boolean printFooter(FooterType footerType, PrintReceipt receipt)
    {
        return printFooter(footerType, receipt, false);
    }
    
    private boolean printFooter(FooterType footerType, PrintReceipt receipt, boolean bGiftPurchDoc)
    {
        boolean bPrintTaxableItemsBlurb = false;
        boolean bPrintEFTPOS = false;
        String sDocketFtr = null;
        
        switch (footerType)
        {
            case SALE:
                bPrintTaxableItemsBlurb = true;
                bPrintEFTPOS = true;
                sDocketFtr = comments.getString(Comments.DocketTextType.DOCKET_FTR);
                break;
                
            case CREDIT:
                sDocketFtr = comments.getString(Comments.DocketTextType.CREDIT_TERMS);
                break;
                
            case LAYBY:
                bPrintTaxableItemsBlurb = true;
                bPrintEFTPOS = true;
                sDocketFtr = comments.getString(Comments.DocketTextType.LAYBY_TERMS);
                break;
                
            case TRANSFER:
                sDocketFtr = comments.getString(Comments.DocketTextType.TRANSFER);
                break;
                
            case STK_TAKE:
                sDocketFtr = comments.getString(Comments.DocketTextType.STK_TAKE);
                break;
                
            case RESERVATION:
                bPrintTaxableItemsBlurb = true;
                sDocketFtr = comments.getString(Comments.DocketTextType.RESERVATION);
                break;
                
            case SPECIAL_ORDER:
                bPrintTaxableItemsBlurb = true;
                bPrintEFTPOS = true;
                sDocketFtr = comments.getString(Comments.DocketTextType.SPECIAL_ORDER_TERMS);
                break;
                
            case CUST_ORDER:
                bPrintTaxableItemsBlurb = true;
                bPrintEFTPOS = true;
                sDocketFtr = comments.getString(floorToDoor ? Comments.DocketTextType.FLOOR_TO_DOOR_TERMS : 
                        Comments.DocketTextType.CUST_ORDER_TERMS);
                break;
                
            case ACCOUNT_PAYMENT:
                bPrintTaxableItemsBlurb = false;
                bPrintEFTPOS = true;
                sDocketFtr = comments.getString(Comments.DocketTextType.DOCKET_FTR); // The same as the default SALE footer
                break;
        }
        
        // Dont print EFTPOS info on a gift purchase docket
        if (bPrintEFTPOS && ! bGiftPurchDoc && sEftDocket.length() > 0)
        {
            receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
            receipt.PrintString("\033\004");
            receipt.PrintString(sEftDocket);
            receipt.PrintString("\033\005"); // Normal

            receipt.Feed(1);
        }
        
        if (pointsPartner != null && ! StringUtils.isNullOrEmpty(pointsPartnerNumber))
        {
            boolean docketTextOverride = false;
            String docketText = "";
            long idx = pointsPartner.getIdx();

            try 
            {
                try (SqlQuery sql = new SqlQuery(conn,
                        "SELECT OVERRIDE_DOCKET_FLAG, OVERRIDE_DOCKET_TEXT " + 
                        "FROM POINTS_PARTNER " +
                        "WHERE RCIDX = " + idx)) {
                    if (sql.next())
                    {
                        docketTextOverride = sql.getBoolean("OVERRIDE_DOCKET_FLAG");
                        docketText = StringUtils.nullToEmpty(sql.getString("OVERRIDE_DOCKET_TEXT"));
                        docketText = receipt.wordWrap(docketText, 56);
                    }
                }
            }
            catch (Exception e)
            {
                PosUtils.logError(e);
            }

            receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
            if (docketTextOverride && ! StringUtils.isNullOrEmpty(docketText))
                receipt.PrintString(docketText + "\n");
            else
                receipt.PrintString(receipt.FormatLeft(SP.getRS("points_partner_number", 
                        pointsPartner.getName(), pointsPartnerNumber), 56) + "\n");
            receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
        }

        if (bPrintCapillaryPoints)
        {
            printCapillaryRewardsPointsBalance(receipt);
        }
        if (bPrintTaxableItemsBlurb && ! bUsingExtTax)
        {
            receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
            receipt.PrintString(receipt.FormatCentre("* " + StoreParams.res.getString("REFERS_TO_TAXABLE_ITEMS"), 56));
        }
        receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
        
        // Print the barcode number
        if (footerType == FooterType.CREDIT)
        {
            receipt.PrintBarcode("\004", sCreditNoteNum, "B", false);
            receipt.PrintString(receipt.FormatCentre(sCreditNoteNum, 56));
            if (saleHasCredNoteGiftVouch() == true) {
                String vouchPin = VoucherUtils.getVoucherPin(sCreditNoteNum);
                receipt.PrintString(receipt.FormatCentre("PIN:" + vouchPin, 56));
            }
        }
        else if (footerType != FooterType.STK_TAKE)
        {
            receipt.PrintBarcode("\004", sDocNum, "B", false);
            receipt.PrintString(receipt.FormatCentre(sDocNum, 56));
        }
        
        receipt.PrintString("\033\005");
        receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
        
        // Print QR Code link for person signup if required
        String qrText = comments.getString(Comments.DocketTextType.QR_CODE_PERSON_SIGNUP);
        if (! StringUtils.isNullOrEmpty(qrText) && StringUtils.isNullOrEmpty(sPerIdx)) // No Person on the transaction
        {
            try
            {
                try (SqlQuery sql = new SqlQuery(conn, 
                        "SELECT SUM(NET) AS TRANS_TOTAL " + 
                        "FROM RET_TRAND D " +
                        "WHERE D.\"ACTIVE\" = 1 AND D.VHIDX = " + nTransIdx + " ")) {
                    if (sql.next())  // Always return a row
                    {
                        if (sql.getLong("TRANS_TOTAL") > 0L) // Only transactions with a positive total get the QR text
                        {
                            qrText = Utils.stringReplace(qrText, "{docket}", sDocNum);

                            receipt.PrintString("\033\001");
                            receipt.PrintCommentString(qrText);
                            receipt.PrintString("________________________________________________________\n");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                PosUtils.logError(e);
            }
        }

        
        // Print the docket footer (does nothing if none)        
        receipt.PrintString("\033\001");
        if (sDocketFtr != null && sDocketFtr.length() > 0)
        {
            receipt.PrintCommentString(sDocketFtr);
            receipt.PrintString("\033\001");
        }
        
        if (footerType != FooterType.SALE)
            receipt.FeedAndCut();
        return true;
    }

    private boolean printCapillaryRewardsPointsBalance(PrintReceipt receipt)
    {
        final String sqlQuery = "Select "
                + "COALESCE(H.CAPILLARY_POINTS_BALANCE, 0) AS POINTS_BALANCE, "
                + "COALESCE(H.CAPILLARY_REDEMPTION_POINTS, 0) AS POINTS_REDEEMED "
                + "FROM RET_TRANH H "
                + "WHERE H.VHIDX = " + nTransIdx;

        double pointsBalance = 0.0, redeemedPoints = 0.0;
        try (SqlQuery sql = new SqlQuery(conn, sqlQuery))
        {
            if (sql.next())
            {
                pointsBalance = sql.getDouble("POINTS_BALANCE");
                redeemedPoints = sql.getDouble("POINTS_REDEEMED");
                receipt.PrintString("");
                receipt.PrintString(receipt.FormatCentre(SP.getRS("Pre_Transaction_Points_Balance", pointsBalance), 56));

                receipt.PrintString("");
                receipt.PrintString(receipt.FormatCentre(SP.getRS("Redeemed_Points", redeemedPoints), 56));

                receipt.PrintString(receipt.FormatCentre(SP.getRS("Post_Transaction_Points_Balance", pointsBalance - redeemedPoints), 56));

                receipt.PrintString(receipt.FormatCentre(SP.getRS("End_Transaction_Points_Text"), 56));
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
            return false;
        }
        return true;
    }
}
