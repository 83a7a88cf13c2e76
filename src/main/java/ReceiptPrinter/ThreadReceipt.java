package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import jpos.Note;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.Promotions.PromotionUtils;
import jpos.Reference;
import jpos.SP;
import jpos.Security;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.User;
import jpos.XMLUtils;
import jpos.basscom.utils.PeriodCalc;
import jpos.basscom.utils.Utils;
import jpos.custorder.DeliveryInfo;
import jpos.pay.PayType;
import jpos.pay.PayTypes;
import jpos.pay.PayUtils;
import jpos.stockreceipt.Carton;
import jpos.stockreceipt.CartonItem;
import jpos.stockreceipt.NonASNTransaction;
import jpos.stockreceipt.TransactionItem;
import jpos.voucher.IVoucherGateway;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherLoadAdapter;
import jpos.voucher.VoucherType;
import jpos.voucher.VoucherUtils;
import jpos.voucher.vii.ViiGateway;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A class that allows printing to occur on a thread of its own
 */
public class ThreadReceipt extends Thread {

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

    private long nTrType = -1L;

    private String sStoreNum = null;

    private String servedByJoin = "H.TRANSSREPIDX";

    private boolean floorToDoor = false;

    private String sPerIdx = null;

    private long nOwnerWidx = 0L;         // The warehouse number of the original transaction

    private Reference pointsPartner = null; // Points partner of the transaction

    private String pointsPartnerNumber = null; // Points partner number

    private String sCreditNoteNum = null;

    private String sTransferNum = null;

    private String sPrinterPort = null;

    private String sPrinterFont = null;

    private String sImagePath = null;

    private boolean bSaleHasACreditNote = false;

    private boolean bPrintPromoVoucher = false;

    private boolean bSaleHasCredNoteGiftVouch = false;

    private Comments comments;

    private DecimalFormat dfQty;

    private DecimalFormat dfDet;

    private DecimalFormat dfTot;

    private int nPrec;

    private boolean reprint;   // This flag is set for printing a docket a second time.

    private boolean origReprintValue;

    private String sEftDocket = "";

    private PayUtils.ReceiptDeliveryMethod deliveryMethod = PayUtils.ReceiptDeliveryMethod.PRINT_ONLY;

    private int maxProdCodeLen;      // Width for the product code column

    private int maxProdDescriptLen;  // Width for the product description column

    private Gen.DocketType param_docketType;

    private Element param_element = null;

    private long param_vshidx = 0;

    private String param_text = null;

    private boolean printCustAddr = false;

    private User printedByUser = null;             // The user on the docket

    private final String TAX_ID = "*";

    public boolean bLargeFontForTotals = false;

    // Display Till name on receipts
    public boolean bPrintTillName = false;

    // Display Total Units sold on receipts
    private boolean bPrintTotUnits = false;

    // Should the discount percent be printed?
    private boolean bPrintDiscountPercent = false;

    // Tax settings: external tax and whether the tax rate is shown
    private boolean bUsingExtTax = StoreDetails.getString("ext_tax").equals("1");

    private boolean showTaxRate = !StoreDetails.getString("tax_lookup").equals("1");

    private long nRetTrType = -1L;

    private boolean bPrintCapillaryPoints = false;

    private IOErrorHandler errorHandler;

    public ThreadReceipt( Connection conn, long nTrIdx, long ownerWidx, boolean preprint, IOErrorHandler errorHandler)
    {
        this.conn = conn;
        nTransIdx = nTrIdx;
        reprint = preprint;
        origReprintValue = preprint;
        this.errorHandler = errorHandler;

        nOwnerWidx = ownerWidx;

        commonConstruct();

        try {
          jbInit();
        } catch(Exception e) {
          PosUtils.logError(e);
        }
    }

    private void resetReprint() {
        reprint = origReprintValue;
    }

    public void setParams(Gen.DocketType docketType, Element element, long vshidx, String spText, boolean printCustAddr, User printedByUser) {
        param_docketType = docketType;
        param_element = element;
        param_vshidx = vshidx;
        param_text = spText;
        this.printCustAddr = printCustAddr;
        this.printedByUser = printedByUser;
    }

    @Override
    public void run() {
        try {
            switch (param_docketType) {
                case SALE:
                    printSale(param_element, false);
                    break;
                case LAYBY:
                    printLayBy(param_element);
                    break;
                case TRANSFER_IN:
                    printTransferIn(false);
                    break;
                case TRANSFER_OUT:
                    printTransferOut(false);
                    break;
                case STOCKTAKE:
                    printStkTakeLocn(param_vshidx);
                    break;
                case WITHDRAWAL:
                    printWithDrawal();
                    break;
                case EXPENSE:
                    printExpense();
                    break;
                case CUSTRES:
                    printReservation(param_element, true);
                    break;
                case STORERES:
                    printReservation(param_element, false);
                    break;
                case GIFT_PURCHASE_DOCKET:
                    printSale(param_element, true);
                    break;
                case TRANSFER_CHECKLIST:
                    printTransferChecklist(param_element);
                    break;
                case SPECIAL_ORDER:
                    printSpecialOrder(param_element);
                    break;
                case CUST_ORDER:
                    printCustOrder(param_element);
                    break;
                case CUST_ORDER_PICKLIST:
                    printCustOrderPickList(param_element);
                    break;
                case OPEN_TILL_DOCKET:
                    printOpenTillDocket(nTransIdx);
                    break;
                case PRINT_TEXT:
                    printText(param_text);
                    break;

                case STOCK_RECEIPT_UNEXPECTED:
                    printTransferIn(true);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Initialisation common to all receipts.
     */
    private void commonConstruct() {

        try {
            Gen.populateNumCopies( conn );

            StringBuffer sDet = new StringBuffer();
            StringBuffer sTot = new StringBuffer();
            StringBuffer sPrec = new StringBuffer();

            // Owner is whse of original transaction if needed
            if( nOwnerWidx > 0 )
                Gen.getCurrencyFmt( conn, nOwnerWidx, sTot, sDet, sPrec );
            else
                Gen.getCurrencyFmt( conn, sTot, sDet, sPrec );

            dfQty = new DecimalFormat( "" );
            if( dfQty.getDecimalFormatSymbols().getGroupingSeparator() == '\u00A0' )
            {
                DecimalFormatSymbols symbols = dfQty.getDecimalFormatSymbols();
                symbols.setGroupingSeparator( ' ' );
                dfQty.setDecimalFormatSymbols( symbols );
            }

            dfDet = new DecimalFormat( sDet.toString() );
            if( dfDet.getDecimalFormatSymbols().getGroupingSeparator() == '\u00A0' )
            {
                DecimalFormatSymbols symbols = dfDet.getDecimalFormatSymbols();
                symbols.setGroupingSeparator( ' ' );
                dfDet.setDecimalFormatSymbols( symbols );
            }

            dfTot  = new DecimalFormat( sTot.toString() );
            if( dfTot.getDecimalFormatSymbols().getGroupingSeparator() == '\u00A0' )
            {
                DecimalFormatSymbols symbols = dfTot.getDecimalFormatSymbols();
                symbols.setGroupingSeparator( ' ' );
                dfTot.setDecimalFormatSymbols( symbols );
            }

            nPrec = PosUtils.intVal( sPrec.toString() );

            comments = new Comments( conn );

            // Set the printer port/name and image path.
            sPrinterPort = StoreDetails.getString( "printerport" );
            sPrinterFont = Gen.NVLString( StoreDetails.getString( "printerfont" ), "" );
            sImagePath = StoreDetails.getString( "imagepath" );

            // The prodcode length and prod descript length need to be adjusted
            // for the char width of the receipt
            try (SqlQuery sql = new SqlQuery(conn, "SELECT MAX(CHARACTER_LENGTH(stylecode)) FROM STYLE")) {
                if (sql.next())
                    maxProdCodeLen = sql.getInt(1);
                else
                    maxProdCodeLen = 10;
            }
            maxProdDescriptLen  = 30; // TODO: base the amount of prod descript text on the width of the receipt

        } catch (Exception e ) {
            PosUtils.logError( e );
        }
    }

    /**
     * Loads the transaction header details and the docket print settings.
     * @throws Exception
     */
    private void jbInit() throws Exception {
        try {
            pointsPartner = null;
            pointsPartnerNumber = "";
            sTillNumText = StoreParams.res.getString("Till_No");

            if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.SHOW_SALES_REP_ON_DOCKET)) {
                servedByJoin = "H.SREPIDX";
            }

            if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CAPILLARY_LOYALTY_SETUP)) {
                try {
                    try (SqlQuery sql = new SqlQuery(conn, "SELECT CLIENTIDX, CAPILLARY_POINTS_BALANCE FROM RET_TRANH WHERE CAPILLARY_POINTS_BALANCE IS NOT NULL AND VHIDX = " + nTransIdx)) {
                        if (sql.next()) {
                            String clientIdx = sql.getString("CLIENTIDX");
                            double currentBalance = sql.getDouble("CAPILLARY_POINTS_BALANCE");
                            if (clientIdx != null && currentBalance >= 0) {
                                bPrintCapillaryPoints = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    PosUtils.logError(e);
                }
            }


            // Get the doc number, store number and trtype.
            if( nTransIdx != 0 ) {
                try (SqlQuery sql = new SqlQuery( conn, "SELECT W.STORENO, H.DOCKET_NUMBER, H.TR_TYPE, H.TILL_NUMBER, B.BLOBTEXT, COALESCE(H.DELIVERY_METHOD, 2), H.POINTS_PARTNER_RCIDX, H.POINTS_PARTNER_NUM, H.DEL_METHOD_IDX, CLIENTIDX " +
                                              "FROM RET_TRANH H LEFT JOIN BLOBTEXT B ON H.EFTPOS_BLOBIDX = B.BLOBIDX, WHSE W " +
                                              "WHERE W.WIDX = H.WIDX AND H.\"ACTIVE\" = 1 AND H.VHIDX = " + nTransIdx + " " )) {
                    if( sql.next() ) {
                        sDocNum = "D" + sql.getString( 1 ) + sql.getString( 2 );
                        sStoreNum = sql.getString( 1 );
                        nTrType = sql.getLong( 3 );
                        sTillNum = sql.getString( 4 );
                        sEftDocket = Gen.NVLString( sql.getString( 5 ), "" );
                        deliveryMethod = PayUtils.intToReceiptDeliveryMethod(sql.getInt(6));
                        if (sql.getLong(7) != 0) {
                            pointsPartner = new Reference(sql.getLong(7), true, conn);
                            pointsPartnerNumber = sql.getString(8);
                        }

                        // If the delivery method is not the default then delivery must be required
                        floorToDoor = sql.getLong("DEL_METHOD_IDX") > 0;

                        // Then get the customer number if one was selected
                        sPerIdx = sql.getString("CLIENTIDX");
                    } else {
                        sDocNum = "";
                        sStoreNum = "";
                        nTransIdx = 0;
                        sTillNum = "";
                        sEftDocket = "";
                        sTillNumText = "";
                    }
                }

                // The EFTPOS docket may also be stored on the pay trans.
                if( sDocNum.length() > 0 ) {
                    // TODO: If a header has multiple RET_TRANP records with EFTPOS_BLOBIDXs assigned
                    // to them, this will print out multiple EFTPOS receipts, one after the other.
                    // This should be changed so that if there are multiple EFTPOS blobs then the EFTPOS
                    // dockets are printed on separate pages.
                    try (SqlQuery sql1 = new SqlQuery( conn, "SELECT B.BLOBTEXT FROM RET_TRANH H, RET_TRANP P LEFT JOIN BLOBTEXT B ON P.EFTPOS_BLOBIDX = B.BLOBIDX, WHSE W " +
                                                        "WHERE W.WIDX = H.WIDX AND H.\"ACTIVE\" = 1 and P.VHIDX = H.VHIDX AND H.VHIDX = " + nTransIdx + " ORDER BY P.SEQUENCE_NUMBER" )) {
                        if( sql1.next() ) {
                            sEftDocket = Gen.NVLString( sql1.getString( 1 ), "" );
                            while( sql1.next() ) {
                                if (Gen.NVLString( sql1.getString( 1 ), "" ).length() > 0) {
                                    sEftDocket += "\n" + Gen.NVLString( sql1.getString( 1 ), "" );
                                }
                            }
                        }
                    }
                }

                try (SqlQuery sql = new SqlQuery( conn, "SELECT S.LARGE_FONT, S.PRINT_TILLNAME FROM STOREPARAMS S" )) {
                    if( sql.next() ) {
                        bLargeFontForTotals = sql.getBoolean( 1 );
                        bPrintTillName = sql.getBoolean( 2 );

                        if (!bPrintTillName) {
                            sTillNum = "";
                            sTillNumText = "";
                        }
                    }
                }

                try (SqlQuery sql = new SqlQuery( conn, "SELECT COALESCE(PARLNKIDX,0) FROM SYSPARAM WHERE PARIDX = 620" )) {
                    if( sql.next() ) {
                        bPrintTotUnits = sql.getBoolean( 1 );
                    }
                }

                try (SqlQuery sql = new SqlQuery( conn, "SELECT COALESCE(PARLNKIDX,0) FROM SYSPARAM WHERE PARIDX = 657" )) {
                    if( sql.next() ) {
                        bPrintDiscountPercent = sql.getBoolean( 1 );
                    }
                }

                try (SqlQuery sql = new SqlQuery( conn, "SELECT COALESCE(PARLNKIDX,0) FROM SYSPARAM WHERE PARIDX = 758" )) {
                    if( sql.next() ) {
                        bPrintPromoVoucher = sql.getBoolean( 1 );
                    }
                }

            } else {
                sDocNum = "";
                sStoreNum = "";
                nTransIdx = 0;
                sTillNum = "";
                sEftDocket = "";
                sTillNumText = "";
            }

        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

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
		try (SqlQuery sql = new SqlQuery(conn, "SELECT H.TR_TYPE, SUM(D.TAKEN) FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.VHIDX = " + nTransIdx + " GROUP BY H.TR_TYPE")) {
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

	private long printSaleDetails(PrintReceipt receipt, Element root, boolean bGiftPurchDoc, HeaderType headerType) {

		String sSql = "";
		String sTransIdx = String.valueOf(nTransIdx);
		String sSalesRep = "";
		String sRetReason = null;
		String sAltStyleCode = null;
		String sCode = "";
		String sStyleName = "";
		String sClrName = "";
		String sSizeVal = "";
		String sOrigDoc = null;
		String sOrigStore = null;
		String sOrigStoreNo = null;
		String sDiscReason = "";
		String custRef = null;
		long nDiscReasIdx = 0;
		long nPromoIdx = 0;
		long nRetReasIdx = 0;
		double nTotalCost = 0;
		double nTotalTax = 0;
		double nTotalUnits = 0;
		double nTotalReturns = 0;
		double nNet = 0;
		double nGross = 0;
		double nQty = 0;
		double nDiscPer = 0;
		double nTaxPer = 0;
		double nTotalDiscount = 0;
		int nStrLen;
		double nPrice = 0;
		double nOrigPrice = 0;
		double nPaymentAmount = 0.0;
		double nRewardsRedemptionValue = 0.0;
		int nLineType = 0;
		long trtype = -1;

		boolean bPrintOrigPrice = false;
		String sOrigPrice = "";
		String sMkdMsg = "";
		boolean giftProduct = false;
		boolean bPrintSignature = false;
		final String sEOL = "\n";

		String sLoyaltyCards = "";

		try {

			// Header SQL
			sSql = "SELECT H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, "
                    + " H.TRAND, H.TRAND, "
                    + " COALESCE(P.FIRSTNAME, ''), H.TRANS_NUMBER, SUM(PH.PAYMENT_AMOUNT), H.TR_TYPE, "
                    + " H.TRANS_NUMBER, OS.CODE, OSW.STORENO, H.TILL_NUMBER, COALESCE(H.OMNEO_REDEMPTION_VALUE,0) + COALESCE(H.REWARDS_REDEMPTION_VALUE,0), H.CORDER, "
                    + " H.WIDX AS OWNER_WIDX, OWNERWHSE.STORENO AS OWNER_STORENO, OWNER.NAME AS OWNER_NAME "
                    + " FROM RET_TRANH H "
                    + " LEFT JOIN PERSON P ON "
                    + servedByJoin +" = P.PERIDX "
                    + " LEFT JOIN REFCODE OS ON H.FROM_WIDX = OS.RCIDX "
                    + " LEFT JOIN WHSE OSW ON OS.RCIDX = OSW.WIDX "
                    + " LEFT JOIN REFCODE OWNER ON H.WIDX = OWNER.RCIDX "
                    + " LEFT JOIN WHSE OWNERWHSE ON H.WIDX = OWNERWHSE.WIDX "
                    + " LEFT OUTER JOIN RET_TRANP PH ON PH.VHIDX = H.VHIDX AND PH.\"ACTIVE\" = 1 "
                    + " WHERE H.\"ACTIVE\" = 1 AND H.VHIDX = " + sTransIdx
                    + " GROUP BY H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, "
                    + " H.TRAND, H.TRAND, "
                    + " COALESCE(P.FIRSTNAME, ''), H.TRANS_NUMBER, H.TR_TYPE, "
                    + " H.TRANS_NUMBER, OS.CODE, OSW.STORENO, H.TILL_NUMBER, COALESCE(H.OMNEO_REDEMPTION_VALUE,0) + COALESCE(H.REWARDS_REDEMPTION_VALUE,0), H.CORDER, "
                    + " H.WIDX, OWNERWHSE.STORENO, OWNER.NAME";

            try (SqlQuery q = new SqlQuery(conn, sSql)) {
                if (q.next()) {
                    String sTranDate;
					PosDateFormatter df = new PosDateFormatter(null);
					df.setTimestamp(q.getTimestamp(4));
					try {
						df.setFormat(3, 3, 2);
					} catch (Exception e) {
						PosUtils.logError(e);
					}
					sTranDate = df.toString();
					sSalesRep = q.getString(6);
					trtype = q.getLong(9);
					sOrigDoc = q.getString(10);
					sOrigStore = q.getString(11);
					sOrigStoreNo = q.getString(12);
					custRef = q.getString("CORDER"); 
					nRewardsRedemptionValue = q.getDouble(14);
					if (!Gen.NVLString(sOrigDoc, "").equals("")
							&& trtype != 556 && trtype != 558 && sOrigStore != null) {
						receipt.PrintString("\u001b\u0001");
						receipt.PrintString("\u001b\u0007");
						receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Original_Store_") + " "
								+ sOrigStore, 56));
						receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Original_Docket_No_") + " D"
								+ sOrigStoreNo + sOrigDoc, 56));
					}
					if (!StringUtils.isNullOrEmpty(custRef)) {
						receipt.PrintString("\u001b\u0001");
						receipt.PrintString("\u001b\u0007");
						receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Customer_Reference_No") + " " + custRef, 56));
					}

					Element person = root;
					if (root != null) {
						if (root.getChild("person") != null)
							person = root.getChild("person");
						else if (root.getChild("cust") != null && root.getChild("cust").getChild("person") != null)
							person = root.getChild("cust").getChild("person");
					}

					sLoyaltyCards = getLoyaltyCards(PosUtils.longVal(sTransIdx), person);

					if (q.getString(7) != null && (trtype == 556 || trtype == 558)) {
						receipt.PrintString("\u001b\u0001");
						receipt.PrintString("\u001b\u0007");
						receipt.PrintString(receipt.FormatCentre((q.getDouble(8) >= 0 ? StoreParams.res
								.getString("Invoice_No") : StoreParams.res.getString("")) + ": "
								+ q.getString(7), 56));
					}
					receipt.PrintString("\u001b\u0005");

					receipt.PrintString("\u001b\u0001");
					receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
					receipt.PrintString(receipt.FormatDetailHdr(StoreParams.res.getString("Docket_No_"),
							StoreParams.res.getString("Served_By"), sTillNumText, StoreParams.res.getString("Date_Time"))
							+ sEOL);
					receipt.PrintString(receipt.FormatDetailHdr(sDocNum, sSalesRep, sTillNum, sTranDate) + sEOL);
					if (q.getLong("OWNER_WIDX") != SP.sParams.getStoreIdx())
						receipt.PrintString(receipt.FormatLeft(SP.getRS("On_behalf_of") + " " + q.getString("OWNER_STORENO")
								+ " " + q.getString("OWNER_NAME"), 56) + sEOL);
					receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

					if (root != null && (!bGiftPurchDoc || headerType == HeaderType.RETURN_STORE)) { // Show Cust: details
						Element custPrinter = root.getName().equals("transaction") ? root.getChild("cust") : root; // When root is "transaction", take "cust" from it.
						boolean printTerms = q.getDouble(8) > 0 && (custPrinter != null && custPrinter.getName().equals("cust"));
						if (headerType == HeaderType.RETURN_STORE)
							printCustDets(receipt, custPrinter, q.getDouble(8) > 0 && printTerms, sLoyaltyCards, true);
						else
							printCustDets(receipt, custPrinter, q.getDouble(8) > 0 && printTerms, sLoyaltyCards, printCustAddr);
						receipt.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
					}
					receipt.PrintString("\u001b\u0007");
					receipt.PrintString(StoreParams.res.getString("Product_Description_n"));
					receipt.PrintString("\u001b\u0005\n");

					nPaymentAmount = q.getDouble(8);
				}
			}

			// Items sold SQL
			double nStyleTotalTax = 0;

			sSql = "SELECT D.QTY, D.NET, D.TAXPER, S.STYLECODE, S.NAME, C.CLRNAME, K.SIZEVAL, "
                    + " D.PRICE, D.GROSS, D.RET_REASIDX, D.DESCRIP1, "
                    + " D.LINE_TYPE, D.DISCOUNT_REASIDX, D.DISCOUNT_PER, D.VSHIDX, D.ORIG_PRICE, "
                    + " M.MSG, M.ORIG_FLAG, D.EXT_TAXRATE, D.PROMOIDX, D.GIFT_IDX "
                    + " FROM RET_TRAND D "
                    + " LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX "
                    + " LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX "
                    + " LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX "
                    + " LEFT JOIN POS_MKDMSG M ON D.POS_MKDMSGIDX = M.MKDIDX "
                    + " WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE IN(0,2,6,7) AND D.VHIDX = "
                    + sTransIdx + " "
                    + " ORDER BY D.SEQUENCE_NUMBER ";
			try (SqlQuery q = new SqlQuery(conn, sSql)) {
                while (q.next()) {
					nQty = q.getDouble("QTY");
					nLineType = q.getInt("LINE_TYPE");

					if (nLineType == 0 || nLineType == 2) {

						if (bUsingExtTax && !bGiftPurchDoc && !giftProduct && (nStyleTotalTax != 0)) {
							nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
							nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
							if (showTaxRate)
								receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " "
										+ dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
							else
								receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));

							receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + sEOL);
							nStyleTotalTax = 0;
						}

						giftProduct = q.getLong("GIFT_IDX") > 0;
						if (giftProduct) {
							nTaxPer = 0;
						} else {
							if (bUsingExtTax) {
								nTaxPer = q.getDouble("EXT_TAXRATE");
							} else {
								nTaxPer = q.getDouble("TAXPER");
							}
						}
					}

					nNet = giftProduct ? 0 : q.getDouble("NET");
					nPrice = giftProduct ? 0 : q.getDouble("PRICE");
					nGross = giftProduct ? 0 : q.getDouble("GROSS");
					nOrigPrice = giftProduct ? 0 : q.getDouble("ORIG_PRICE");
					sMkdMsg = giftProduct ? "" : Gen.NVLString(q.getString("MSG"), "");
					bPrintOrigPrice = q.getBoolean("ORIG_FLAG");

					if (nPrice >= nOrigPrice || bGiftPurchDoc || giftProduct)
						bPrintOrigPrice = false;

					if (!giftProduct && !bUsingExtTax && root != null) {
						if (!root.getName().equals("person") && (nLineType == 0 || nLineType == 2)) {
							nNet += Gen.RoundNumber(nNet * (nTaxPer / 100), nPrec);
							nPrice += Gen.RoundNumber(nPrice * (nTaxPer / 100), nPrec);
							nGross += Gen.RoundNumber(nGross * (nTaxPer / 100), nPrec);
							nOrigPrice += Gen.RoundNumber(nOrigPrice * (nTaxPer / 100), nPrec);
						}
					}

					nRetReasIdx = q.getLong("RET_REASIDX");
					sAltStyleCode = q.getString("DESCRIP1");
					nDiscReasIdx = giftProduct ? 0 : q.getLong("DISCOUNT_REASIDX");
					nDiscPer = giftProduct ? 0 : q.getDouble("DISCOUNT_PER");
					nPromoIdx = giftProduct ? 0 : q.getLong("PROMOIDX");
					sRetReason = "";
					if (nRetReasIdx != 0)
						sRetReason = Gen.getRefName(nRetReasIdx, conn);
					sDiscReason = "";
					if (nPromoIdx != 0 && (nDiscReasIdx == 720 || nDiscReasIdx == 849))
						sDiscReason = PromotionUtils.getPromoName(nPromoIdx, conn);
					else if (nDiscReasIdx != 0)
						sDiscReason = Gen.getRefName(nDiscReasIdx, conn);

					String sQty = dfQty.format(nQty);
					String sPrice = dfDet.format(nPrice);
					sOrigPrice = dfDet.format(nOrigPrice);
					String sCost = giftProduct ? SP.getRS("GIFT") : dfDet.format(nNet);

					nTotalCost += nNet;

					if (bUsingExtTax) {
						nTotalTax += nNet * nTaxPer / 100;
						nStyleTotalTax += nNet * nTaxPer / 100;
					} else
						nTotalTax += nNet - (nNet / (1 + nTaxPer / 100));
					if (nQty > 0)
						nTotalUnits += nQty;
					else
						nTotalReturns += nQty;

					sCode = Gen.NVLString(q.getString("STYLECODE"), "");
					sStyleName = Gen.NVLString(q.getString("NAME"), "");
					// Get rid of truncation problems on longer style names.
					sStyleName = sStyleName.substring(0, getMaxProdDescLen(sStyleName));
					sClrName = Gen.NVLString(q.getString("CLRNAME"), "");
					sSizeVal = Gen.NVLString(q.getString("SIZEVAL"), "");

					if (nLineType != 0 && nLineType != 2) {
						if ((nLineType == 7)) {
							if ((nTrType == 556) || (nTrType == 558))
								sAltStyleCode = StoreParams.res.getString("Loyalty");
						}
						if (sAltStyleCode != null) {
							if (sAltStyleCode.length() > 33) {
								sAltStyleCode = sAltStyleCode.substring(0, 33);
							}
						}
						String sDiscPer = "";
						if (bPrintDiscountPercent) {
							if (Gen.RoundNumber(nDiscPer, 2) != 0)
								sDiscPer = " " + dfQty.format(Gen.RoundNumber(nDiscPer, 2)) + "%";
						}
						nTotalDiscount += nNet;
						sAltStyleCode = Gen.NVLString(sAltStyleCode, StoreParams.res.getString("Discount1"));
						nStrLen = sAltStyleCode.length() + 4;
						nStrLen += 2; // For the left truncate, when justified.
						if (!(bGiftPurchDoc || giftProduct)) {
							receipt.PrintString(""
									+ sAltStyleCode
									+ ": "
									+ ""
									+ receipt.FormatLeft(sDiscReason,
											Math.max(0, 39 - nStrLen)) + receipt.FormatLeft(sDiscPer, 7));
							receipt.PrintString(receipt.FormatRight(sCost, 10) + sEOL);
						}
					} else {
						if (!bUsingExtTax && nTaxPer != 0) {
							sStyleName = "* " + sStyleName;
							if (sAltStyleCode != null) {
								sAltStyleCode = "* " + sAltStyleCode;
							}
						} else {
							sStyleName = "  " + sStyleName;
							if (sAltStyleCode != null) {
								sAltStyleCode = "  " + sAltStyleCode;
							}
						}

						if (sAltStyleCode == null) {
							receipt.PrintString(receipt.FormatLeft(
									sStyleName
											+ (sClrName.length() > 0 ? " "
													+ sClrName : "")
											+ (sSizeVal.length() > 0 ? " "
													+ sSizeVal : ""), 56)
									+ sEOL);
						} else {
							receipt.PrintString(receipt.FormatLeft(sAltStyleCode, 56) + sEOL);
						}

						if (!(bGiftPurchDoc || giftProduct)) {
							sPrice += " ";
						} else {
							sPrice = "";
						}

						if (!bPrintOrigPrice) {
							sOrigPrice = "";
							sMkdMsg = "";
						} else {
							Object[] objs = { sOrigPrice };
							sOrigPrice = MessageFormat.format(StoreParams.res.getString("orig_price_text"), objs);
						}

						receipt.PrintString(receipt.FormatLeft("  " + sCode + " " + sPrice + ""
								+ sQty + StoreParams.res.getString("units"), 40));
						if (!bGiftPurchDoc)
							receipt.PrintString(receipt.FormatRight(sCost, 16) + sEOL);
						else
							receipt.PrintString(sEOL);

						if (sMkdMsg.length() > 0)
							receipt.PrintString("  " + sMkdMsg + sEOL);
						if (bPrintOrigPrice && !giftProduct)
							receipt.PrintString("  " + sOrigPrice + sEOL);

						if ((sRetReason != null) && (sRetReason.length() > 0)) {
							nStrLen = StoreParams.res.getString("Return_Reason_").length();
							nStrLen += 4;
							nStrLen += 1; // For the left truncate, when
							// justified.
							receipt.PrintString(""
									+ StoreParams.res.getString("Return_Reason_") + " " + ""
									+ receipt.FormatLeft(sRetReason, 56 - nStrLen) + sEOL);
						}

						if (root != null && !root.getName().equals("person"))
							printNotes(receipt, Note.getNotes(q.getLong("VSHIDX"), "RET_TRAND", conn), false);
                    }
                }
			}
			
			
			// Print the tax of the last style.
			if (bUsingExtTax && !bGiftPurchDoc && !giftProduct && (nStyleTotalTax != 0)) {
				nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
				nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
				if (showTaxRate)
					receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " "
							+ dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
				else
					receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));

				receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + sEOL);
			}
			nStyleTotalTax = 0;

			if (root != null && nTrType == 558) {
				@SuppressWarnings("unchecked")
				Iterator<Element> styles = root.getChildren("styles").iterator();
				while (styles.hasNext()) {
					Element nextStyles = styles.next();

					Element style;
					Iterator<Element> stylelines = nextStyles.getChildren()
							.iterator();
					nNet = 0;
					while (stylelines.hasNext()) {
						style = stylelines.next();

						try {
							if (style.getName().equals("style")) {
								sSql = "SELECT S.STYLECODE, S.NAME, COALESCE(C.CLRNAME, ''), COALESCE(K.SIZEVAL, '') "
										+ "FROM SKU K, CLR C, STYLE S "
										+ "WHERE K.CLRIDX = C.CLRIDX "
										+ "AND C.STYLEIDX = S.STYLEIDX "
										+ "AND K.SKUIDX = ?";
                                try (SqlQuery q = new SqlQuery(conn, sSql, style.getAttribute("skuidx").getValue())) {
                                    if (q.next()) {
                                        if (!bUsingExtTax)
                                            nTaxPer = style.getAttribute("taxper").getDoubleValue() / 100;
                                        else
                                            nTaxPer = 0;

                                        nPrice = style.getAttribute("price").getDoubleValue()
                                                + Gen.RoundNumber(style
                                                .getAttribute("price").getDoubleValue()
                                                * nTaxPer, nPrec);

                                        nNet = nPrice
                                                * PosUtils.doubleValInternal(style.getText());

                                        String prefix = (style.getAttribute("taxper").getDoubleValue() > 0 && !bUsingExtTax) ? "* "
                                                : "  ";

                                        if (style.getAttribute("descrip1") == null) {
                                            receipt.PrintString(receipt
                                                    .FormatLeft(prefix + q.getString(2)
                                                            + " " + q.getString(3)
                                                            + " " + q.getString(4), 56)
                                                    + sEOL);
                                        } else {
                                            receipt.PrintString(receipt
                                                    .FormatLeft(prefix
                                                            + style.getAttribute("descrip1")
                                                            .getValue(), 56)
                                                    + sEOL);
                                        }

                                        String sPrice =
                                                bGiftPurchDoc ? "" : dfDet.format(nPrice) + " ";
                                        receipt.PrintString(receipt.FormatLeft(
                                                "  "
                                                        + q.getString(1)
                                                        + " "
                                                        + sPrice
                                                        + ""
                                                        + dfQty.format(PosUtils
                                                        .doubleValInternal(style
                                                                .getText()))
                                                        + StoreParams.res
                                                        .getString("units"), 40));
                                        if (!bGiftPurchDoc)
                                            receipt.PrintString(receipt
                                                    .FormatRight(
                                                            dfDet.format(nNet),
                                                            16) + sEOL);
                                        else
                                            receipt.PrintString(sEOL);
                                    }
                                }

								printNotes(receipt,
										style.getChildren("note"),
										false);
							} else if (style.getName().equals("discount")) {
								nNet = -nNet
										* (PosUtils.doubleValInternal(style.getText())
												/ 100);
								String sDiscPer = "";

								if (bPrintDiscountPercent) {
									if (Gen.RoundNumber(PosUtils.doubleValInternal(style.getText()), 2) != 0)
										sDiscPer = " "
												+ dfQty.format(Gen
														.RoundNumber(PosUtils.doubleValInternal(style.getText()), 2))
												+ "%";
								}

								nStrLen = StoreParams.res.getString(
										"Discount1").length();
								nStrLen += 4;
								nStrLen += 2; // For the left truncate, when
												// justified.
								if (!bGiftPurchDoc) {
									sSql = "SELECT NAME FROM REFCODE WHERE RCIDX = ?";
                                    try (SqlQuery q = new SqlQuery(conn, sSql,
                                            style.getAttribute("reasonidx").getValue())) {
                                        if (q.next())
                                            receipt.PrintString(""
                                                    + StoreParams.res
                                                    .getString("Discount1")
                                                    + ": "
                                                    + ""
                                                    + receipt
                                                    .FormatLeft(
                                                            q.getString(1),
                                                            33 - nStrLen)
                                                    + receipt.FormatLeft(
                                                    sDiscPer, 7));
                                        else
                                            receipt.PrintString(""
                                                    + receipt
                                                    .FormatLeft(
                                                            "    "
                                                                    + StoreParams.res
                                                                    .getString("Discount1"),
                                                            33)
                                                    + ""
                                                    + receipt.FormatLeft(
                                                    sDiscPer, 7));
                                    }
									receipt.PrintString(receipt.FormatRight(
											dfDet.format(nNet), 16)
											+ sEOL);
								}
								nTotalDiscount += nNet;
							}
							nTotalCost += nNet;

							if (!bUsingExtTax)
								nTotalTax += nNet - (nNet / (1 + nTaxPer));
							if (PosUtils.doubleValInternal(style.getText()) > 0)
								nTotalUnits += PosUtils.doubleValInternal(style.getText());
							else
								nTotalReturns += PosUtils.doubleValInternal(style.getText());
						} catch (Exception e) {
							PosUtils.logError(e);
						}
					}
				}
			}

			if (bPrintTotUnits) {
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				receipt.PrintString("\u001b\u0007");
				if (nTotalUnits > 0) {
					Object[] values = { dfQty.format(nTotalUnits) };
					receipt.PrintString(receipt
							.FormatLeft("  "
									+ MessageFormat.format(
											StoreParams.res
													.getString("total_units"),
											values), 40)
							+ sEOL);
				}
				if (nTotalReturns < 0) {
					Object[] values = { dfQty.format(nTotalReturns * -1) };
					receipt.PrintString(receipt
							.FormatLeft("  "
									+ MessageFormat.format(
											StoreParams.res
													.getString("total_returns"),
											values), 40)
							+ sEOL);
				}
				receipt.PrintString("\u001b\u0005");
			}

			// Totals SQL
			if (!bGiftPurchDoc) {
				double totalIncTax;
				if (bUsingExtTax) {
					totalIncTax = nTotalCost + nTotalTax;
				} else {
					totalIncTax = nTotalCost;
				}
				String sTotalCost = dfTot.format(totalIncTax);
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				int nLeftLength;
				int nRightLength;
				if (bLargeFontForTotals) {
					receipt.PrintString("\u001b\u0006");
					nLeftLength = 30;
					nRightLength = 12;
				} else {
					receipt.PrintString("\u001b\u0007");
					nLeftLength = 40;
					nRightLength = 16;
				}

				// A negative payment amount prints the total as a credit.
                if ((root != null && !root.getName().equals("person")) && (nPaymentAmount < 0))
					receipt.PrintString(receipt.FormatRight(StoreParams.res
							.getString("Total_Credit_Inc_Tax"), nLeftLength));
				else
					receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_Inc_Tax"), nLeftLength));

				receipt.PrintString(receipt.FormatRight(sTotalCost, nRightLength));
				receipt.PrintString("\n\u001b\u0005");

				if (!bUsingExtTax) {
					// Get amount of tax amount to account for promotional vouchers.
					double totalPromoVoucherPayments = getTotalPromoVoucherPayments(PosUtils.longVal(sTransIdx));
					totalPromoVoucherPayments = Gen.RoundNumber(totalPromoVoucherPayments, nPrec);
					if (totalPromoVoucherPayments > 0) {
						nTotalTax = adjustTaxForPromoVouchers(Gen.RoundNumber(totalIncTax, nPrec), nTotalTax, totalPromoVoucherPayments);
					}
				}

				nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);

				if (nTotalTax != 0) {
					receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Tax"), 40));
					receipt.PrintString(receipt.FormatRight(dfTot.format(nTotalTax), 16) + sEOL);
				}

				nTotalDiscount = Gen.RoundNumber(nTotalDiscount + nRewardsRedemptionValue, nPrec);
				if (nTotalDiscount != 0) {
					receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_Discount"), 40));
					receipt.PrintString(receipt.FormatRight(dfTot.format(nTotalDiscount), 16) + sEOL);
				}

				nRewardsRedemptionValue = Gen.RoundNumber(nRewardsRedemptionValue * -1, nPrec);
				if (nRewardsRedemptionValue != 0) {
					receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Rewards_Redeemed"), 40));
					receipt.PrintString(receipt.FormatRight(dfTot.format(nRewardsRedemptionValue), 16) + sEOL);
				}

				boolean bfoundAccPayment = false;
				
				sSql = "SELECT P.PAYMENT_AMOUNT, COALESCE(P.EFTPOS_CARDTYPE || ' ' || P.EFTPOS_ACTYPE, COALESCE(PT.ALT_CODE, R.NAME)) "
						+ " FROM RET_TRANP P, REFCODE R LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
						+ " WHERE P.PAYMENT_TYPEIDX = 647 AND P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX = R.RCIDX AND P.VHIDX = " + sTransIdx 
						+ " ORDER BY P.SEQUENCE_NUMBER ";

                try (SqlQuery q = new SqlQuery(conn,sSql)) {
                    while (q.next()) {
                        if (!bfoundAccPayment) {
                            receipt.PrintString("\u001b\u0007");
                            receipt.PrintString(sEOL);
                            bfoundAccPayment = true;
                            bPrintSignature = true;
                        }
                        receipt.PrintString(receipt.FormatRight(
                                q.getString(2), 40));
                        receipt.PrintString(receipt.FormatRight(
                                dfTot.format(q.getDouble(1) * -1), 16) + sEOL);
                    }
                }

				receipt.PrintString("\u001b\u0005");

				// Payment Details
				receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
				receipt.PrintString("\u001b\u0007");
				receipt.PrintString(receipt.FormatLeft(StoreParams.res.getString("Payment_Details_"), 40)
						+ sEOL);
				receipt.PrintString("\u001b\u0005");
				
				String eftDets = "";
				String sRemainingValue = "";
				String sVoucherName = "";
				String sVoucherPin = "";
				// Use the payments of the paying transaction, if there is one.
				String paymentVhIdx = sTransIdx;
				String paymentWhere = " AND P.VHIDX = ? ";
				try (SqlQuery q = new SqlQuery(conn, "SELECT VHIDX FROM RET_TRANH WHERE PAYMENT_FOR_VHIDX = ? AND ACTIVE = 1", sTransIdx)) {
					if (q.next()) {
						paymentVhIdx = q.getString("VHIDX");
						paymentWhere = " AND P.PAYMENT_TYPEIDX <> 716 AND P.VHIDX = ? ";
					}
				}

				boolean isGatewayVoucher;
				sSql = "SELECT  P.PAYMENT_AMOUNT, "
						+ " COALESCE(P.EFTPOS_CARDTYPE || ' ' || P.EFTPOS_ACTYPE, COALESCE(PT.ALT_CODE, R.NAME)), "
						+ " COALESCE(R.RCIDX,0), "
						+ " P.PAYMENT_NUMBER, T.BLOBTEXT, "
						+ " P.EFTPOS_STAN, P.EFTPOS_REFERENCE, P.VOUCHER_BALANCE, P.EXPIRY_DATE "
						+ " FROM RET_TRANP P JOIN REFCODE R ON P.PAYMENT_TYPEIDX = R.RCIDX "
						+ " LEFT JOIN EFT_TRANDETS E ON E.VSHIDX = P.VSHIDX "
						+ " LEFT JOIN BLOBTEXT T ON T.BLOBIDX = E.DOCKET_BLOBIDX "
						+ " LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
						+ " WHERE P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX <> 647"
						+ paymentWhere
						+ "ORDER BY P.SEQUENCE_NUMBER ";
				try (SqlQuery q = new SqlQuery(conn, sSql, paymentVhIdx)) {
					while (q.next()) {
						double nPayAmt;

                        long nPayIdx = q.getLong(3);

						if (nPayIdx == 420 || PayTypes.getPayType(nPayIdx).isAccount)
							bPrintSignature = true;

						nPayAmt = q.getDouble(1);
						String sPayType = q.getString(2);
						String sPayNumber = q.getString(4);

						if (nPayIdx != 518 && !PayTypes.getPayType(nPayIdx).isCreditNote && nPayAmt < 0)
							sPayType = StoreParams.res.getString("Change_")
									+ sPayType
									+ StoreParams.res.getString("KEY3");
						if (PayTypes.getPayType(nPayIdx).isCreditNote) {
							if (sPayNumber != null)
								sPayType += (": " + sPayNumber);

							if (nPayAmt < 0)
								bSaleHasACreditNote = true;
						}
						if (nPayIdx == 776) {
							String stan = q.getString(6);
							if (stan.length() > 20) {
								stan = stan.substring(0, 20);
							}
							sPayType += " " + StoreParams.res.getString("afterpay_order_receipt") + ": " + stan;
						}
						if (nPayIdx == 795) {
							String stan = q.getString(6);
							if (stan.length() > 20) {
								stan = stan.substring(0, 20);
							}
							sPayType += " " + StoreParams.res.getString("zippay_ref_receipt") + ": " + stan;
						}
						if (nPayIdx == 850) {
							String stan = q.getString(6);
							if (stan.length() > 20) {
								stan = stan.substring(0, 20);
							}
							sPayType += " " + StoreParams.res.getString("openpay_ref_receipt") + ": " + stan;
						}
						sRemainingValue = "";
						sVoucherPin = "";
						isGatewayVoucher = false;

						if (PayTypes.getPayType(nPayIdx).isVoucher && sPayNumber != null) {
							VoucherLoadAdapter vla = new VoucherLoadAdapter();
							vla.processNumber(sPayNumber);

							if (vla.getVoucher() != null) {
								sVoucherName = vla.getVoucher().getVoucherType().getName();

								if (sVoucherName.length() > 25)
									sVoucherName = sVoucherName.substring(0, 25);
								if (String.valueOf(vla.getVoucher().getVoucherType().getRcidx()).equals(
										VoucherUtils.getCreditNoteGiftVoucherType()))
									sPayType = sVoucherName + "" + vla.getVoucher().getDisplayNumber();
								else
									sPayType = sVoucherName + ": " + vla.getVoucher().getDisplayNumber();

								// Vouchers that retain their value show the remaining amount and PIN.
								if (vla.getVoucher().getVoucherType().getBalanceRules() == VoucherType.BalanceRules.RETAIN_VALUE) {
									Object[] objs = { dfDet.format(vla.getVoucher().getAvailableAmount()) };
									sRemainingValue = MessageFormat.format(StoreParams.res.getString("remaining_voucher_amount"), objs);
									sVoucherPin = VoucherUtils.getVoucherPin(vla.getVoucher().getNumber());
								}
							} else {
								sPayType += ": " + sPayNumber;
								if (VoucherGatewayManager.getInstance().getGateway() != null) {
									isGatewayVoucher = true;
								}
							}
						}

						if (nPayIdx == 518) {
							nPayAmt = Gen.RoundNumber(nPayAmt, nPrec);
							if (nPayAmt != 0)
								nPayAmt *= -1;
						}

						if (q.getString(5) != null)
							eftDets += q.getString(5);

						if (nTrType == 558 && nPayIdx == 420)
							continue;

						String sPayAmt = dfDet.format(nPayAmt);
						receipt.PrintString(receipt.FormatLeft("  " + sPayType, 40));
						receipt.PrintString(receipt.FormatRight(sPayAmt, 16)
								+ sEOL);
						if (isGatewayVoucher) {
							PosDateFormatter pos = new PosDateFormatter(null);
							pos.setFormat(3, 0);
							receipt.PrintString(receipt.FormatLeft("    " + SP.getRS("voucher_receipt_balance"), 20));
							receipt.PrintString(receipt.FormatLeft(dfDet.format(q.getDouble("VOUCHER_BALANCE")), 36) + sEOL);
							if (q.getDate("EXPIRY_DATE") != null) {
								pos.setTimestamp(q.getTimestamp("EXPIRY_DATE"));
								receipt.PrintString(receipt.FormatLeft("    " + SP.getRS("voucher_receipt_expiry_date"), 20));
								receipt.PrintString(receipt.FormatLeft(pos.toString(), 36) + sEOL);
							}
						}

						if (!sVoucherPin.equals(""))
							receipt.PrintString(receipt.FormatLeft("  PIN: " + sVoucherPin, 40) + sEOL);
						if (!sRemainingValue.equals(""))
							receipt.PrintString(receipt.FormatLeft("  " + sRemainingValue, 40) + sEOL);

                    } // while next

                    printEftDets(receipt, eftDets);

					// Print the signature line, if any payment was a credit account payment.
					if (headerType == HeaderType.RETURN_STORE)
						printReturnSignature(receipt);
					else if (bPrintSignature)
						printSignature(receipt);

                }
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return (trtype);
	}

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

    public boolean printCustOrder(Element root) {
        int nNumOfCustCopies = Gen.CUST_ORDERS_CUST_COPIES;
        int nNumOfStoreCopies = Gen.CUST_ORDERS_STORE_COPIES;

        if (isCustOrderCompletion()) {
            // Use the setting for the type of completion...
            try {
                if (root.getAttribute("store_despatch") != null && root.getAttribute("store_despatch").getIntValue() == 1) {
                    // Store despatch...
                    nNumOfCustCopies = Gen.CUST_ORD_COMPL_DISPATCH_CUST_COPIES;
                    nNumOfStoreCopies = Gen.CUST_ORD_COMPL_DISPATCH_STORE_COPIES;
                }
                else {
                    // Pick up by customer...
                    nNumOfCustCopies = Gen.CUST_ORD_COMPL_PICKUP_CUST_COPIES;
                    nNumOfStoreCopies = Gen.CUST_ORD_COMPL_PICKUP_STORE_COPIES;
                }
            }
            catch (DataConversionException e) {
                errorHandler.setError(e);
                return false;
            }
        }

        bSaleHasACreditNote = false;
        for (int i = 0; i < nNumOfCustCopies; i++) {
            try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
                if (i == 0
                        && Gen.openTillRequired(conn, nTransIdx)
                        && !reprint) {
                    receipt.OpenCashDrawer();
                }

                if (!printHeader(HeaderType.CUST_ORDER_CUST, receipt)) {
                    errorHandler.setError("");
                    return false;
                }
                printOrderDetails(receipt, root, Gen.DocketType.CUST_ORDER, true);
                printFooter(FooterType.CUST_ORDER, receipt);
            } catch (IOException e) {
                errorHandler.setError(e);
                return false;
            }
            // Print an image if required..
            Gen.PrintImage(sPrinterPort, sImagePath);
            reprint = true; // Copies after the first are reprints.
        }
        resetReprint();

        for (int i = 0; i < nNumOfStoreCopies; i++) {
            try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
                if (!printHeader(HeaderType.CUST_ORDER_STORE, receipt)) {
                    errorHandler.setError("");
                    return false;
                }
                printOrderDetails(receipt, root, Gen.DocketType.CUST_ORDER, false);
                printFooter(FooterType.CUST_ORDER, receipt);
            } catch (IOException e) {
                errorHandler.setError(e);
                return false;
            }
            // Print an image if required..
            Gen.PrintImage(sPrinterPort, sImagePath);
            reprint = true; // Copies after the first are reprints.
        }
        resetReprint();

        if (bSaleHasACreditNote) {
            // Root may not be person, depending on type of order...
            Element cust = root.getName().equals("person") ? root : root.getChild("person");
            printCreditNote(false, cust, -1);
        }
        if (bSaleHasCredNoteGiftVouch) {
            // Root may not be person, depending on type of order...
            Element cust = root.getName().equals("person") ? root : root.getChild("person");
            printCreditNoteGiftVoucher(false, cust, -1);
        }

        return true;
    }

    public boolean printCustOrderPickList(Element root) {
        try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
            try {
                if (root != null) {
                    // Order number, customer reference no and customer name...
                    receipt.PrintString("\u001B\u0006");
                    receipt.PrintString("\u001B\u0001");
                    receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("CUST_ORDER_PICKLIST"),
                            42));
                    receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

                    receipt.PrintString("\u001B\u0005");
                    receipt.PrintString("\u001B\u0001");
                    receipt.PrintString("________________________________________________________\n",
                            PrintReceipt.DocketFormat.LONG_ONLY);
                    receipt.PrintString("\u001B\u0007");

                    String orderNum = XMLUtils.getValue(root, "trans_number");
                    String storeno = "000";
                    if (root.getAttribute("widx") != null) {
                        storeno = SP.sParams.getStore(root.getAttribute("widx").getLongValue()).getStoreNo();
                    }
                    receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("CustomerOrder_No_") + " O" + storeno + orderNum,
                            56));


                    // Check to see if a customer reference no has been given to us. Can have been entered in two places....
                    String custRef = XMLUtils.getValue(root, "corder");
                    if (StringUtils.isNullOrEmpty(custRef))
                        custRef = XMLUtils.getValue(root, "notes2");

                    if (!StringUtils.isNullOrEmpty(custRef))
                        receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Customer_Reference_No") + " " + custRef,
                                56));


                    // If on hold then stress it...
                    if ((root.getAttribute("is_on_hold") != null) && root.getAttribute("is_on_hold").getValue().equals("1")) {
                        receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Order_On_Hold_Title"),
                                56));
                        receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
                    }


                    receipt.PrintString("\u001B\u0005");
                    receipt.PrintString("\u001B\u0001");

                    receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

                    // The customer. Root may not be person, depending on type of order...
                    Element person = root.getName().equals("person") ? root : root.getChild("person");
                    printCustDets(receipt, person, false, "", true);

                    if (root.getAttribute("store_despatch") != null && root.getAttribute("store_despatch").getIntValue() == 1) {
                        // The delivery location...
                        Element delivery_location = root.getName().equals("delivery_location") ? root : root.getChild("delivery_location");
                        printDeliveryLocation(delivery_location, receipt);
                    }

                    // The delivery details
                    long carrierIdx = PosUtils.longVal(XMLUtils.getValue(root, "carrier"));
                    long serviceTypeIdx = PosUtils.longVal(XMLUtils.getValue(root, "service_type"));
                    if (carrierIdx > 0 || serviceTypeIdx > 0) {
                        receipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);


                        if (carrierIdx > 0)
                            receipt.PrintString(SP.getRS("Carrier_") + " " + Gen.getRefName(carrierIdx, conn) + "\n");


                        if (serviceTypeIdx > 0)
                            receipt.PrintString(SP.getRS("Serv_Type_") + " " + Gen.getRefName(serviceTypeIdx, conn) + "\n");
                    }

                    // Delivery Instructions if set...
                    if (root.getAttribute("delivery_instructions") != null && !StringUtils.isNullOrEmpty(root.getAttribute("delivery_instructions").getValue())) {
                        String instructions = receipt.wordWrap(SP.getRS("Delivery_Instructions_") + " " + root.getAttribute("delivery_instructions").getValue(), 56);
                        receipt.PrintString(instructions + "\n");
                    }


                    printNotesSection(root, receipt);
                    printProductUnitsSection(root, receipt, false, null);

                    // Now print the docket barcode, and the docket number.
                    String docketNumber = "D" + storeno + root.getAttribute("docket_number").getValue();
                    receipt.PrintBarcode("\u0004", docketNumber, "B", false);
                    receipt.PrintString(receipt.FormatCentre(docketNumber, 56));
                    receipt.PrintString("________________________________________________________\n",
                            PrintReceipt.DocketFormat.LONG_ONLY);

                    receipt.FeedAndCut();
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        } catch (IOException e) {
            errorHandler.setError(e);
            return false;
        }
        Gen.PrintImage(sPrinterPort, sImagePath);
        return true;
    }

    public boolean printReservation(Element root, boolean custCopy) {
        bSaleHasACreditNote = false;

        int nNumOfCopies = custCopy ? Gen.RESERVATIONS_CUST_COPIES : Gen.RESERVATIONS_STORE_COPIES;
        for (int i = 0; i < nNumOfCopies; i++) {
            try (PrintReceipt receipt = new PrintReceipt(sPrinterPort, sPrinterFont)) {
                if (!printHeader(custCopy ? HeaderType.RESERVATION_CUST : HeaderType.RESERVATION_STORE, receipt)) {
                    errorHandler.setError("");
                    return false;
                }
                printReservationDetails(receipt, root, custCopy);
                printFooter(FooterType.RESERVATION, receipt);
            } catch (IOException e) {
                errorHandler.setError(e);
                return false;
            }
            // Print an image if required..
            Gen.PrintImage(sPrinterPort, sImagePath);
            reprint = true; // Copies after the first are reprints.
        }
        resetReprint();

        return true;
    }

    private void printOrderDetails(PrintReceipt hmReceipt, Element elt, Gen.DocketType nTrType, boolean bCustCopy)
    {

        long nCancSku = 0, nAdminSku = 0;
        if (nTrType == Gen.DocketType.LAYBY)
        {
            nCancSku = SP.sParams.lbCancFeeSku;
            nAdminSku = SP.sParams.lbAdminFeeSku;
        }
        else if (nTrType == Gen.DocketType.SPECIAL_ORDER)
        {
            nCancSku = SP.sParams.specOrdCancFeeSku;
            nAdminSku = SP.sParams.specOrdAdminFeeSku;
        }

        // Trans number
        String sTransNum = null;

        // fetching the layby due date.
        String sLayByDue = null;

        // fetching the layby next payment due date.
        String sLayByNextPayDue = null;

        // fetching the original store number
        String sOrigStoreNo = "";

        // fetching any customers order reference
        String custRef = null;

        // the eftpos docket text of the payments
        String eftDets = "";

        PosDateFormatter dateFormatter = new PosDateFormatter(null);

        double nRewardsRedemptionValue = 0;

        // Run a SqlQuery to fetch the details.
        try (SqlQuery sq = new SqlQuery(
            conn, "SELECT H.TRANS_NUMBER, H.FROM_WIDX, H.LAYBY_DUE, "
                + "COALESCE(H.CLIENTIDX, 0), L.PAYMENT_DUE, H.TR_TYPE, " + "H.WIDX, H.TRAND, H.DOCKET_NUMBER, "
                + "W.STORENO, COALESCE(H.OMNEO_REDEMPTION_VALUE,0) + COALESCE(H.REWARDS_REDEMPTION_VALUE,0), H.CORDER "
                + "FROM RET_TRANH H LEFT JOIN LAYBY_PAYDUEDATES L "
                + "ON H.TRANS_NUMBER = L.TRANS_NUMBER AND H.FROM_WIDX = L.FROM_WIDX "
                + "LEFT JOIN WHSE W ON H.FROM_WIDX = W.WIDX "
                + "WHERE " + "VHIDX = " + nTransIdx
                + " ORDER BY L.LBIDX DESC"))
        {
            if (sq.next())
            {
                sTransNum = Gen.NVLString(sq.getString(1), " ");

                if (nTrType == Gen.DocketType.LAYBY)
                {
                    // Set the format for the layby due dates.
                    try
                    {
                        dateFormatter.setFormat(3, 0);
                    }
                    catch (Exception ex)
                    {
                        PosUtils.logError(ex);
                    }
                    dateFormatter.setTimestamp(sq.getTimestamp(3));
                    sLayByDue = dateFormatter.toString();

                    dateFormatter.setTimestamp(sq.getTimestamp(5));
                    sLayByNextPayDue = dateFormatter.toString();
                }
                else if (nTrType == Gen.DocketType.SPECIAL_ORDER || nTrType == Gen.DocketType.CUST_ORDER)
                {
                    // No due dates for special and customer orders
                    sLayByDue = "";
                    sLayByNextPayDue = "";
                }

                // get origin locn
                sOrigStoreNo = sq.getString(10);

                nRewardsRedemptionValue = sq.getDouble(11);

                custRef = sq.getString("CORDER");

                hmReceipt.PrintString("\u001b\u0001");

                hmReceipt.PrintString("\u001b\u0007");

                if (nTrType == Gen.DocketType.LAYBY)
                {
                    hmReceipt.PrintString(hmReceipt.FormatCentre(
                        StoreParams.res.getString("Lay_by_No_") + " L" + sOrigStoreNo + sTransNum,
                        56) + "\n");
                }
                else if (nTrType == Gen.DocketType.SPECIAL_ORDER)
                {
                    hmReceipt.PrintString(hmReceipt.FormatCentre(
                        StoreParams.res.getString("SpecialOrder_No_") + " S" + sOrigStoreNo + sTransNum,
                        56) + "\n");
                }
                else if (nTrType == Gen.DocketType.CUST_ORDER)
                {
                    hmReceipt.PrintString(hmReceipt.FormatCentre(
                        StoreParams.res.getString("CustomerOrder_No_") + " O" + sOrigStoreNo + sTransNum,
                        56));

                    // Only print customer's reference if has content.
                    if (!StringUtils.isNullOrEmpty(custRef))
                    {
                        hmReceipt.PrintString(hmReceipt.FormatCentre(
                            StoreParams.res.getString("Customer_Reference_No") + " " + custRef,
                            56));
                    }

                    hmReceipt.Feed(1);
                }

                hmReceipt.PrintString("\u001b\u0005");
            }
            else
            {
                sLayByDue = "";
                sLayByNextPayDue = "";
            }
        }
        catch (Exception ex)
        {
            PosUtils.logError(ex);
        }

        Vector<String> vSkuIdxs = new Vector<>();
        Vector<Trans> vTransactions = new Vector<>();
        Vector<String> vVhIdxs = new Vector<>();

        // The earlier transactions of the order come from the XML
        if (elt != null)
        {
            // SUBTRANS
            Iterator<?> NodesIterator = elt.getChildren("subtrans").iterator();

            while (NodesIterator.hasNext())
            {
                try
                {
                    Element nextSubTrans = (Element) NodesIterator.next();

                    Attribute vhidx = nextSubTrans.getAttribute("vhidx");
                    Attribute trand = nextSubTrans.getAttribute("trand");
                    Attribute tr_type = nextSubTrans.getAttribute("tr_type");
                    Attribute docket_number = nextSubTrans.getAttribute("docket_number");

                    Trans t = new Trans();

                    t.nVhidx = vhidx.getLongValue();
                    t.dateFormatter.setTimestampInternal(trand.getValue());
                    t.nTrType = tr_type.getLongValue();
                    t.sDocketNumber = docket_number.getValue();

                    vVhIdxs.addElement(vhidx.getValue());
                    vTransactions.addElement(t);

                }
                catch (Exception ex)
                {
                    PosUtils.logError(ex);
                }
            }

            // PAYMENTS
            NodesIterator = elt.getChildren("payments").iterator();

            while (NodesIterator.hasNext())
            {
                try
                {
                    Element nextPayments = (Element) NodesIterator.next();

                    Attribute vhidx = nextPayments.getAttribute("vhidx");

                    int index = vVhIdxs.indexOf(vhidx.getValue());

                    Trans cTrans = vTransactions.elementAt(index);

                    Iterator<?> tender = nextPayments.getChildren().iterator();

                    while (tender.hasNext())
                    {
                        Element nextTender = (Element) tender.next();

                        Attribute rcidx = nextTender.getAttribute("payment_typeidx");
                        String sPayIdx = "";
                        if (rcidx != null)
                            sPayIdx = rcidx.getValue();

                        Attribute payment_number = nextTender.getAttribute("payment_number");
                        String sPaymentNumber = "";
                        if (payment_number != null)
                            sPaymentNumber = payment_number.getValue();

                        Attribute eftpos_cardtype = nextTender.getAttribute("eftpos_cardtype");
                        String sCardtype = "";
                        if (eftpos_cardtype != null)
                            sCardtype = eftpos_cardtype.getValue();

                        Attribute eftpos_actype = nextTender.getAttribute("eftpos_actype");
                        String sEftAcType = "";
                        if (eftpos_actype != null)
                            sEftAcType = eftpos_actype.getValue();

                        RcptTen cRcpTen = new RcptTen();
                        cRcpTen.nPayType = PosUtils.longVal(sPayIdx);
                        cRcpTen.sPayTypeName = Gen.getPayTypeName(sPayIdx, conn);
                        cRcpTen.nPayAmt = PosUtils.doubleValInternal(nextTender.getText());
                        cRcpTen.sPayNumber = sPaymentNumber;

                        if (sCardtype != null && sCardtype.length() > 0 && sEftAcType != null && sEftAcType.length() > 0)
                            cRcpTen.sPayTypeName = sCardtype + " " + sEftAcType;

                        cTrans.vTenders.addElement(cRcpTen);
                    }

                }
                catch (Exception ex)
                {
                    PosUtils.logError(ex);
                }
            }

            // STYLES
            NodesIterator = elt.getChildren("styles").iterator();

            while (NodesIterator.hasNext())
            {
                try
                {
                    Element nextStyles = (Element) NodesIterator.next();

                    Attribute vhidx = nextStyles.getAttribute("vhidx");

                    int index = vVhIdxs.indexOf(vhidx.getValue());

                    Trans cTrans = vTransactions.elementAt(index);

                    Iterator<?> details = nextStyles.getChildren().iterator();

                    int nStyleCount = 0;

                    while (details.hasNext())
                    {
                        Element nextDetails = (Element) details.next();

                        String sTagName = nextDetails.getName();

                        if (sTagName.equals("discount"))
                        {
                            Detail cDetail = cTrans.vDetails.elementAt(nStyleCount - 1);

                            Attribute reasonidx = nextDetails.getAttribute("reasonidx");
                            Attribute promoidx = nextDetails.getAttribute("promoidx");
                            Attribute loyalty = nextDetails.getAttribute("loyalty");
                            Attribute descrip1 = nextDetails.getAttribute("descrip1");

                            double nDiscPerc = PosUtils.doubleValInternal(nextDetails.getText());

                            String sReason = "";

                            if (promoidx != null && promoidx.getLongValue() != 0 && reasonidx != null
                                && (reasonidx.getLongValue() == 720 || reasonidx.getLongValue() == 849))
                            {
                                sReason = PromotionUtils.getPromoName(promoidx.getLongValue(), conn);
                            }
                            else if (reasonidx != null && reasonidx.getLongValue() != 0)
                            {
                                sReason = Gen.getRefName(reasonidx.getLongValue(), conn);
                            }

                            String sLoyalty = loyalty.getValue();

                            Disc cDiscount = new Disc();

                            if (sLoyalty.equals("true"))
                            {
                                // Reason 786 takes its name from descrip1
                                if (reasonidx != null && reasonidx.getLongValue() == 786 && descrip1 != null
                                    && !descrip1.getValue().isEmpty())
                                {
                                    cDiscount.sDiscName = descrip1.getValue();
                                }
                                else
                                {
                                    cDiscount.sDiscName = StoreParams.res.getString("Loyalty");
                                }
                                cDiscount.bLoyalty = true;
                            }
                            else
                            {
                                cDiscount.sDiscName = StoreParams.res.getString("Discount1");
                            }

                            cDiscount.nDiscReasIdx = reasonidx != null ? reasonidx.getLongValue() : 0;
                            cDiscount.nPromoIdx = promoidx != null ? promoidx.getLongValue() : 0;
                            cDiscount.sDiscReason = sReason;
                            cDiscount.nDiscPerc = nDiscPerc;
                            if (nextDetails.getAttribute("net") != null)
                                cDiscount.nDiscAmt = nextDetails.getAttribute("net").getDoubleValue();

                            cDetail.vDiscounts.addElement(cDiscount);
                        }
                        else
                        {
                            Attribute skuidx = nextDetails.getAttribute("skuidx");
                            Attribute price = nextDetails.getAttribute("price");
                            Attribute taxper = nextDetails.getAttribute("taxper");
                            Attribute descrip1 = nextDetails.getAttribute("descrip1");
                            Attribute origPrice = nextDetails.getAttribute("orig_price");
                            Attribute mkdMsgIdx = nextDetails.getAttribute("pos_mkdmsgidx");
                            Attribute pickupQty = nextDetails.getAttribute("taken");
                            Attribute sohQty = nextDetails.getAttribute("soh_qty");
                            Attribute sCustomisation = nextDetails.getAttribute("customisation");

                            String sSkuIdx = skuidx.getValue();

                            double nPrice = price.getDoubleValue();

                            double nQty = PosUtils.doubleValInternal(nextDetails.getText());

                            double nPickupQty = pickupQty == null ? 0 : pickupQty.getDoubleValue();

                            double nNet = nPrice * nQty;
                            double nTaxPer = taxper.getDoubleValue();
                            double nOrigPrice = origPrice == null ? 0 : origPrice.getDoubleValue();
                            String sMkdMsg = "";
                            boolean bPrintOrigPrice = false;

                            if (mkdMsgIdx != null && !(nPrice >= nOrigPrice))
                            {
                                try (SqlQuery sql = new SqlQuery(
                                    conn,
                                    "SELECT MSG, ORIG_FLAG FROM "
                                        + "POS_MKDMSG WHERE MKDIDX = "
                                        + mkdMsgIdx.getLongValue()))
                                {
                                    if (sql.next())
                                    {
                                        sMkdMsg = Gen.NVLString(sql.getString(1), "");
                                        bPrintOrigPrice = sql.getBoolean(2);
                                    }
                                }
                            }

                            String sAltStyleCode = "";
                            // descrip1 holds the alternative style code
                            if (descrip1 != null)
                            {
                                sAltStyleCode = descrip1.getValue();
                            }

                            Detail cDetail = new Detail();
                            cDetail.vNotes = nextDetails.getChildren("note");
                            cDetail.nSkuIdx = PosUtils.longVal(sSkuIdx);
                            cDetail.nPrice = nPrice;
                            cDetail.nSohQty = sohQty != null ? sohQty.getDoubleValue() : 0;
                            cDetail.nQty = nQty;
                            cDetail.nPickupQty = nPickupQty;
                            cDetail.nNet = nNet;
                            cDetail.nTaxPer = nTaxPer;
                            cDetail.sAltStyleCode = sAltStyleCode;
                            cDetail.nOrigPrice = nOrigPrice;
                            cDetail.bPrintOrigPrice = bPrintOrigPrice;
                            cDetail.giftProduct = nextDetails.getAttribute("gift_idx") != null
                                && nextDetails.getAttribute("gift_idx").getValue().length() > 0;
                            cDetail.sMkdMsg = sMkdMsg;
                            if (sCustomisation != null)
                            {
                                cDetail.sCustomisation = sCustomisation.getValue();
                            }

                            try (SqlQuery sql = new SqlQuery(
                                conn, "SELECT S.STYLECODE, S.NAME, "
                                    + "C.CLRNAME, K.SIZEVAL FROM STYLE "
                                    + "S, CLR C, SKU K WHERE "
                                    + "K.CLRIDX = C.CLRIDX AND "
                                    + "C.STYLEIDX = S.STYLEIDX AND "
                                    + "K.SKUIDX = " + PosUtils.longVal(sSkuIdx)))
                            {
                                if (sql.next())
                                {
                                    cDetail.sStyleCode = Gen.NVLString(sql.getString(1), "");
                                    cDetail.sStyleName = Gen.NVLString(sql.getString(2), "");
                                    cDetail.sStyleName = cDetail.sStyleName
                                        .substring(0, getMaxProdDescLen(cDetail.sStyleName));
                                    cDetail.sClrName = Gen.NVLString(sql.getString(3), "");
                                    cDetail.sSizeVal = Gen.NVLString(sql.getString(4), "");
                                }
                            }

                            int nSkuExists = vSkuIdxs.indexOf(sSkuIdx);

                            if (nSkuExists < 0)
                            {
                                vSkuIdxs.addElement(sSkuIdx);
                            }

                            cTrans.vDetails.addElement(cDetail);

                            nStyleCount++;
                        }
                    }

                }
                catch (Exception ex)
                {
                    PosUtils.logError(ex);
                }
            }

            // CURRENT SALE
            try
            {

                Trans cTrans = new Trans();

                try (SqlQuery sq = new SqlQuery(
                    conn, "SELECT DOCKET_NUMBER, TRAND, TR_TYPE FROM RET_TRANH WHERE VHIDX = " + nTransIdx))
                {

                    if (sq.next())
                    {
                        cTrans.nVhidx = nTransIdx;
                        cTrans.dateFormatter.setTimestamp(sq.getTimestamp(2));
                        cTrans.nTrType = sq.getLong(3);
                        cTrans.sDocketNumber = sq.getString(1);

                        vVhIdxs.addElement(String.valueOf(nTransIdx));

                        vTransactions.addElement(cTrans);
                    }
                }

                int nStyleCount = 0;

                try (SqlQuery sq = new SqlQuery(
                    conn, "SELECT D.QTY, D.NET, D.TAXPER, S.STYLECODE, "
                        + "S.NAME, C.CLRNAME, K.SIZEVAL, D.PRICE, "
                        + "D.RET_REASIDX, D.DESCRIP1, D.LINE_TYPE, "
                        + "D.DISCOUNT_REASIDX, D.DISCOUNT_PER, "
                        + "K.SKUIDX, D.LINE_CODE, D.VSHIDX, D.ORIG_PRICE, "
                        + "M.MSG, M.ORIG_FLAG, D.TAKEN, D.PROMOIDX, D.GIFT_IDX FROM RET_TRAND D LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX LEFT JOIN POS_MKDMSG M ON D.POS_MKDMSGIDX = M.MKDIDX WHERE D.\"ACTIVE\" = 1 AND D.LINE_TYPE IN(0,2,6,7) "
                        + "AND D.VHIDX = " + nTransIdx + " ORDER BY D.SEQUENCE_NUMBER "))
                {

                    while (sq.next())
                    {
                        int nLineType = sq.getInt(11);

                        if (nLineType == 6 || nLineType == 7)
                        {
                            // discount lines belong to the preceding item line
                            Disc cDiscount = new Disc();

                            Detail cDetail = cTrans.vDetails.elementAt(nStyleCount - 1);

                            cDiscount.nDiscPerc = sq.getDouble(13);
                            cDiscount.nDiscReasIdx = sq.getLong(12);
                            cDiscount.nPromoIdx = sq.getLong(21);

                            cDiscount.sDiscReason = cDiscount.nPromoIdx != 0
                                && (cDiscount.nDiscReasIdx == 720 || cDiscount.nDiscReasIdx == 849)
                                    ? PromotionUtils.getPromoName(cDiscount.nPromoIdx, conn)
                                    : Gen.getRefName(cDiscount.nDiscReasIdx, conn);
                            cDiscount.sDiscName = sq.getString(10);
                            cDiscount.nDiscAmt = sq.getDouble(2);

                            cDetail.vDiscounts.addElement(cDiscount);

                            if (nLineType == 7)
                            {
                                cDiscount.bLoyalty = true;
                                // Reason 786 takes its name from descrip1
                                if (cDiscount.nDiscReasIdx == 786 && !sq.getString(10).isEmpty())
                                {
                                    cDiscount.sDiscName = sq.getString(10).substring(0,
                                        Math.min(29, sq.getString(10).length()));
                                }
                                else
                                {
                                    cDiscount.sDiscName = StoreParams.res.getString("Loyalty");
                                }
                            }

                        }
                        else
                        {
                            Detail cDetail = new Detail();
                            cDetail.vNotes = Note.getNotes(sq.getLong(16), "RET_TRAND", conn);
                            cDetail.nSkuIdx = sq.getLong(14);
                            cDetail.nPrice = sq.getDouble(8);
                            cDetail.nQty = sq.getDouble(1);
                            cDetail.nPickupQty = sq.getDouble(20);
                            cDetail.nNet = sq.getDouble(2);
                            cDetail.nTaxPer = sq.getDouble(3);
                            cDetail.nOrigPrice = sq.getDouble(17);
                            cDetail.sMkdMsg = Gen.NVLString(sq.getString(18), "");
                            cDetail.bPrintOrigPrice = sq.getBoolean(19);
                            cDetail.giftProduct = sq.getLong("GIFT_IDX") > 0;

                            if (cDetail.nPrice >= cDetail.nOrigPrice)
                            {
                                cDetail.bPrintOrigPrice = false;
                            }

                            cDetail.sStyleCode = Gen.NVLString(sq.getString(4), "");
                            cDetail.sStyleName = Gen.NVLString(sq.getString(5), "");
                            cDetail.sStyleName = cDetail.sStyleName.substring(0,
                                getMaxProdDescLen(cDetail.sStyleName));
                            cDetail.sClrName = Gen.NVLString(sq.getString(6), "");
                            cDetail.sSizeVal = Gen.NVLString(sq.getString(7), "");
                            // descrip1 holds the alternative style code
                            cDetail.sAltStyleCode = Gen.NVLString(sq.getString(10), "");

                            int nSkuExists = vSkuIdxs.indexOf(String.valueOf(cDetail.nSkuIdx));

                            if (nSkuExists < 0)
                            {
                                vSkuIdxs.addElement(String.valueOf(cDetail.nSkuIdx));
                            }

                            cTrans.vDetails.addElement(cDetail);

                            nStyleCount++;
                        }
                    }
                }

                try (SqlQuery sq = new SqlQuery(
                    conn,
                    "SELECT  P.PAYMENT_AMOUNT, COALESCE(P.EFTPOS_CARDTYPE || ' ' || P.EFTPOS_ACTYPE, COALESCE(PT.ALT_CODE, R.NAME)), R.RCIDX, "
                        + "P.PAYMENT_NUMBER, P.EFTPOS_STAN, T.BLOBTEXT FROM RET_TRANP P LEFT JOIN EFT_TRANDETS E ON E.VSHIDX = P.VSHIDX LEFT JOIN BLOBTEXT T ON T.BLOBIDX = E.DOCKET_BLOBIDX, REFCODE R LEFT OUTER JOIN RET_PAY_TYPES PT ON R.RCIDX = PT.RCIDX "
                        + "WHERE P.\"ACTIVE\" = 1 AND P.PAYMENT_TYPEIDX = "
                        + "R.RCIDX AND R.RCIDX NOT IN (456,457,642,643, 716) AND P.VHIDX = " + nTransIdx
                        + " ORDER BY P.SEQUENCE_NUMBER "))
                {
                    while (sq.next())
                    {
                        RcptTen cTender = new RcptTen();
                        cTender.nPayType = sq.getLong(3);
                        cTender.sPayTypeName = Gen.NVLString(sq.getString(2), "");
                        cTender.nPayAmt = sq.getDouble(1);
                        cTender.sPayNumber = sq.getString(4);
                        cTender.sStan = sq.getString(5);

                        cTrans.vTenders.addElement(cTender);

                        // Save eftpos details for eftpos payments
                        if (sq.getString(6) != null)
                        {
                            eftDets += sq.getString(6);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                PosUtils.logError(ex);
            }
        }

        for (Trans t : vTransactions)
        {
            for (Detail d : t.vDetails)
            {
                d.fixValues();
            }
        }

        try
        {
            // initialising.
            String sTranDate = null;
            String sSalesRep = null;

            try (SqlQuery sq = new SqlQuery(conn, "SELECT H.TRAND, COALESCE(P.FIRSTNAME, '') " + "FROM RET_TRANH H "
                + "LEFT JOIN PERSON P ON " + servedByJoin + " = P.PERIDX " + "WHERE H.\"ACTIVE\" = 1 "
                + "AND H.VHIDX = " + nTransIdx))
            {

                if (sq.next())
                {
                    try
                    {
                        dateFormatter.setFormat(3, 3, 2);
                        dateFormatter.setTimestamp(sq.getTimestamp(1));
                        sTranDate = dateFormatter.toString();
                    }
                    catch (Exception ex)
                    {
                        sTranDate = "";
                    }
                    sSalesRep = sq.getString(2);

                    hmReceipt.PrintString("\u001b\u0005");

                    hmReceipt.PrintString("\u001b\u0001");

                    hmReceipt.PrintString(
                        hmReceipt.FormatDetailHdr(
                            StoreParams.res.getString("Docket_No_"), StoreParams.res.getString("Served_By"),
                            sTillNumText, StoreParams.res.getString("Date_Time"))
                            + "\n");

                    hmReceipt.PrintString(hmReceipt.FormatDetailHdr(sDocNum, sSalesRep, sTillNum, sTranDate) + "\n");
                }
            }

            hmReceipt.PrintString(
                "________________________________________________________\n",
                PrintReceipt.DocketFormat.LONG_ONLY);

            hmReceipt.PrintString("\u001b\u0001");
            // Without order details only the heading of the customer details is printed
            if (elt == null)
            {
                hmReceipt.PrintString("\u001b\u0007");
                hmReceipt.PrintString(StoreParams.res.getString("Customer_Details_") + "\n");

                hmReceipt.PrintString("\u001b\u0005");
            }
            else
            {
                // customer details

                // 'elt' either is the person itself or holds the person as a
                // child, in which case the vhidx attribute names the sub
                // transaction used for the loyalty cards.
                Element person = elt.getName().equals("person") ? elt : elt.getChild("person");

                long vhidx = elt.getName().equals("person") ? nTransIdx : elt.getAttribute("vhidx").getLongValue();

                // fromtransin = 1 uses the current sale instead
                if (elt.getAttribute("fromtransin") != null && elt.getAttribute("fromtransin").getValue().equals("1"))
                    vhidx = nTransIdx;

                printCustDets(hmReceipt, person, false, getLoyaltyCards(vhidx, person), !bCustCopy || printCustAddr);
            }

            hmReceipt.PrintString(
                "________________________________________________________\n",
                PrintReceipt.DocketFormat.LONG_ONLY);

            // Retrieving delivery address.
            printDeliveryAddress(hmReceipt, nTransIdx);

            // titles for the products.
            hmReceipt.PrintString("\u001b\u0007");
            hmReceipt.PrintString(StoreParams.res.getString("Product_Description_n") + "\n");

            hmReceipt.PrintString("\u001b\u0005");

            // initialising the discount percentage.
            String sDiscPer = null;
            // length of the discount name prefix.
            int nStrLen = 0;

            double nTotalUnits = 0;
            double nTotalReturns = 0;
            double nTotalNet = 0, nTotalTax = 0, nTotalDiscount = 0;

            boolean bOrderHasQtys = false;

            // Print the products details.
            for (int nMainCnt = 0; nMainCnt < vSkuIdxs.size(); nMainCnt++)
            {
                Detail cFinalDetail = new Detail();

                double nDiscNet = 0;

                for (int nTransCnt = 0; nTransCnt < vTransactions.size(); nTransCnt++)
                {
                    Trans cTrans = vTransactions.elementAt(nTransCnt);

                    for (int nDetsCnt = 0; nDetsCnt < cTrans.vDetails.size(); nDetsCnt++)
                    {
                        Detail cDetail = cTrans.vDetails.elementAt(nDetsCnt);

                        if (cDetail.nSkuIdx == PosUtils.longVal(vSkuIdxs.elementAt(nMainCnt)))
                        {
                            cFinalDetail.nSkuIdx = cDetail.nSkuIdx;
                            cFinalDetail.nPrice = cDetail.nPrice;
                            cFinalDetail.nQty += cDetail.nQty;
                            cFinalDetail.nPickupQty += cDetail.nPickupQty;
                            cFinalDetail.nNet += cDetail.nNet;
                            cFinalDetail.nTaxPer = cDetail.nTaxPer;
                            cFinalDetail.sStyleCode = cDetail.sStyleCode;
                            cFinalDetail.sStyleName = cDetail.sStyleName;
                            cFinalDetail.sClrName = cDetail.sClrName;
                            cFinalDetail.sSizeVal = cDetail.sSizeVal;
                            cFinalDetail.sAltStyleCode = cDetail.sAltStyleCode;
                            cFinalDetail.vNotes = cDetail.vNotes;
                            cFinalDetail.nOrigPrice = cDetail.nOrigPrice;
                            cFinalDetail.sMkdMsg = cDetail.sMkdMsg;
                            cFinalDetail.bPrintOrigPrice = cDetail.bPrintOrigPrice;
                            cFinalDetail.giftProduct = cFinalDetail.giftProduct || cDetail.giftProduct;

                            // Formatting the original price.
                            cFinalDetail.fixValues();

                            if (cFinalDetail.bPrintOrigPrice == false)
                            {
                                cFinalDetail.sOrigPrice = "";
                                cFinalDetail.sMkdMsg = "";
                            }
                            else
                            {
                                cFinalDetail.sOrigPrice = dfDet.format(cFinalDetail.nOrigPrice);
                                // Pick up the original price text and
                                // insert the original price into it.
                                {
                                    Object[] objs = { cFinalDetail.sOrigPrice };
                                    cFinalDetail.sOrigPrice =
                                        java.text.MessageFormat.format(StoreParams.res.getString("orig_price_text"),
                                            objs);
                                }
                            }

                            if (!cFinalDetail.giftProduct)
                            {
                                // ADDING THE DISCOUNT AMOUNT
                                double initialDisc = 0;
                                for (int nDiscCnt = 0; nDiscCnt < cDetail.vDiscounts.size(); nDiscCnt++)
                                {
                                    Disc cDiscount = cDetail.vDiscounts.elementAt(nDiscCnt);

                                    if (cDiscount.nDiscAmt == 0.0)
                                    {
                                        if (cDiscount.bLoyalty)
                                        {
                                            nDiscNet += Gen.RoundNumber(
                                                cDiscount.nDiscPerc * ((cDetail.nNet + initialDisc)) / 100 * -1.0, nPrec);
                                        }
                                        else
                                        {
                                            nDiscNet += Gen.RoundNumber(cDiscount.nDiscPerc * cDetail.nNet / 100 * -1.0,
                                                nPrec);
                                        }

                                        // a first non-loyalty discount reduces the base of loyalty discounts
                                        if (nDiscCnt == 0 && !cDiscount.bLoyalty)
                                        {
                                            initialDisc = nDiscNet;
                                        }
                                    }
                                    else
                                    {
                                        nDiscNet += cDiscount.nDiscAmt;
                                    }
                                }
                            }
                        }
                        if (String.valueOf(cDetail.nSkuIdx).equals(VoucherUtils.getCreditNoteGiftVoucherSKU()))
                        {
                            bSaleHasCredNoteGiftVouch = true;
                        }
                    }
                }

                nTotalDiscount += nDiscNet;

                nTotalNet = nTotalNet + cFinalDetail.nNet + nDiscNet;

                // Positive quantities other than the fee skus count as units.
                if ((cFinalDetail.nQty > 0 && (cFinalDetail.nSkuIdx != nCancSku)
                    && (cFinalDetail.nSkuIdx != nAdminSku)))
                {
                    nTotalUnits += cFinalDetail.nQty;
                }
                else
                {
                    nTotalReturns += cFinalDetail.nQty;
                }

                // Tax is the tax inclusive amount less the amount excluding tax.
                nTotalTax = nTotalTax + (cFinalDetail.nNet - cFinalDetail.nNet / (1 + cFinalDetail.nTaxPer / 100))
                    + (nDiscNet - nDiscNet / (1 + cFinalDetail.nTaxPer / 100));

                if (Gen.RoundNumber(cFinalDetail.nQty, nPrec) != 0.0)
                {
                    bOrderHasQtys = true;

                    if (cFinalDetail.nTaxPer != 0)
                    {
                        // Add asterisk to taxable item descriptions
                        cFinalDetail.sStyleName = "* " + cFinalDetail.sStyleName;
                        if (!Gen.NVLString(cFinalDetail.sAltStyleCode, "").equals(""))
                            cFinalDetail.sAltStyleCode = "* " + cFinalDetail.sAltStyleCode;
                    }
                    else
                    {
                        // Add spaces to tax exempt items to space out the
                        // details.
                        cFinalDetail.sStyleName = "  " + cFinalDetail.sStyleName;
                        if (!Gen.NVLString(cFinalDetail.sAltStyleCode, "").equals(""))
                            cFinalDetail.sAltStyleCode = "  " + cFinalDetail.sAltStyleCode;
                    }

                    if (Gen.NVLString(cFinalDetail.sAltStyleCode, "").equals(""))
                    {
                        hmReceipt.PrintString(hmReceipt.FormatLeft(cFinalDetail.sStyleName
                            + (cFinalDetail.sClrName.length() > 0 ? " " + cFinalDetail.sClrName : "")
                            + (cFinalDetail.sSizeVal.length() > 0 ? " " + cFinalDetail.sSizeVal : ""),
                            56) + "\n");
                    }
                    else
                    {
                        hmReceipt.PrintString(hmReceipt.FormatLeft(cFinalDetail.sAltStyleCode, 56)
                            + "\n");
                    }

                    // The fee skus show the style code only
                    String price;

                    // Print the style details.
                    if ((nTrType == Gen.DocketType.LAYBY || nTrType == Gen.DocketType.SPECIAL_ORDER)
                        && (cFinalDetail.nSkuIdx == nCancSku || cFinalDetail.nSkuIdx == nAdminSku))
                    {
                        hmReceipt.PrintString(hmReceipt.FormatLeft("  " + cFinalDetail.sStyleCode, 40));
                    }
                    else
                    {
                        price = cFinalDetail.giftProduct ? "" : " " + dfDet.format(cFinalDetail.nPrice);
                        hmReceipt.PrintString(hmReceipt.FormatLeft("  " + cFinalDetail.sStyleCode
                            + price + " x " + dfQty.format(Gen.RoundNumber(cFinalDetail.nQty, nPrec))
                            + StoreParams.res.getString("units"), 40));
                    }

                    // Hide amount in case of free gift product.
                    String net = cFinalDetail.giftProduct ? SP.getRS("GIFT") : dfDet.format(cFinalDetail.nNet);
                    hmReceipt.PrintString(hmReceipt.FormatRight(net, 16) + "\n");

                    if (cFinalDetail.sMkdMsg.length() > 0)
                    {
                        hmReceipt.PrintString("  " + cFinalDetail.sMkdMsg + "\n");
                    }

                    if (cFinalDetail.bPrintOrigPrice)
                    {
                        hmReceipt.PrintString("  " + cFinalDetail.sOrigPrice + "\n");
                    }

                    // Printing the discount details.
                    if (Gen.RoundNumber(nDiscNet, nPrec) != 0.0)
                    {
                        hmReceipt.PrintString(hmReceipt.FormatLeft(StoreParams.res.getString("Discount"), 40));
                        hmReceipt.PrintString(hmReceipt.FormatRight(dfDet.format(nDiscNet), 16) + "\n");
                    }

                    // Print note without any title
                    printNotes(hmReceipt, cFinalDetail.vNotes, false);
                }
            }

            if (bPrintTotUnits)
            {
                hmReceipt.PrintString("\u001b\u0007");

                hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

                if (nTotalUnits > 0)
                {
                    Object[] objs = { dfQty.format(nTotalUnits) };
                    hmReceipt.PrintString(
                        hmReceipt.FormatLeft(
                            "  "
                                + java.text.MessageFormat.format(StoreParams.res.getString("total_units"), objs),
                            40)
                            + "\n");
                }

                if (nTotalReturns < 0)
                {
                    Object[] objs = { dfQty.format(nTotalReturns * -1) };
                    hmReceipt.PrintString(
                        hmReceipt.FormatLeft(
                            "  "
                                + java.text.MessageFormat.format(StoreParams.res.getString("total_returns"),
                                    objs),
                            40)
                            + "\n");
                }

                hmReceipt.PrintString("\u001b\u0005");
            }

            boolean bPrintSignature = false;

            int nLeftLength, nRightLength;

            if (bOrderHasQtys == false)
            {
                Object[] objs = { "\n" };

                if (nTrType == Gen.DocketType.LAYBY)
                {
                    hmReceipt.PrintString(
                        java.text.MessageFormat.format(StoreParams.res.getString("Lay_by_Cancelled_n"), objs));
                }
                else if (nTrType == Gen.DocketType.SPECIAL_ORDER)
                {
                    hmReceipt.PrintString(
                        java.text.MessageFormat.format(StoreParams.res.getString("SpecialOrder_Cancelled_n"),
                            objs));
                }
                else if (nTrType == Gen.DocketType.CUST_ORDER)
                {
                    hmReceipt.PrintString(
                        java.text.MessageFormat.format(StoreParams.res.getString("CustomerOrder_Cancelled_n"),
                            objs));
                }
            }
            else
            {
                hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

                if (bLargeFontForTotals)
                {
                    hmReceipt.PrintString("\u001b\u0006");
                    nLeftLength = 30;
                    nRightLength = 12;
                }
                else
                {
                    hmReceipt.PrintString("\u001b\u0007");
                    nLeftLength = 40;
                    nRightLength = 16;
                }

                hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Total_Inc_Tax"), nLeftLength));
                hmReceipt.PrintString(hmReceipt.FormatRight(dfTot.format(nTotalNet), nRightLength));

                hmReceipt.PrintString("\u001b\u0005");

                nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);

                if (nTotalTax != 0.0)
                {
                    hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Tax"), 40));
                    hmReceipt.PrintString(hmReceipt.FormatRight(dfTot.format(nTotalTax), 16));
                }

                nTotalDiscount = Gen.RoundNumber(nTotalDiscount + nRewardsRedemptionValue, nPrec);

                if (nTotalDiscount != 0.0)
                {
                    hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Total_Discount"), 40));
                    hmReceipt.PrintString(hmReceipt.FormatRight(dfTot.format(nTotalDiscount), 16));
                }

                nRewardsRedemptionValue = Gen.RoundNumber(nRewardsRedemptionValue * -1, nPrec);

                if (nRewardsRedemptionValue != 0.0)
                {
                    hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Rewards_Redeemed"), 40));
                    hmReceipt.PrintString(hmReceipt.FormatRight(dfTot.format(nRewardsRedemptionValue), 16));
                }
            }

            hmReceipt.PrintString(
                "________________________________________________________\n",
                PrintReceipt.DocketFormat.LONG_ONLY);

            hmReceipt.Feed(1, PrintReceipt.DocketFormat.SHORT_ONLY);
            hmReceipt.PrintString("\u001b\u0007");
            hmReceipt.PrintString(
                hmReceipt.FormatLeft(
                    StoreParams.res.getString("Transaction_History_Details_"),
                    56)
                    + "\n");

            hmReceipt.PrintString("\u001b\u0005");

            double nTotPaid = 0;
            double nTotDue = 0;
            String sPickUpTitle = "", sOrderTitle = "";

            if (nTrType == Gen.DocketType.CUST_ORDER)
            {
                sPickUpTitle = StoreParams.res.getString("PickUp") + " ";
                sOrderTitle = StoreParams.res.getString("Order") + " ";
            }

            for (int nTrCnt = 0; nTrCnt < vTransactions.size(); nTrCnt++)
            {
                Trans cTrans = vTransactions.elementAt(nTrCnt);

                hmReceipt.PrintString(hmReceipt.FormatLeft(
                    cTrans.dateFormatter.toString() + " Transaction " + (nTrCnt + 1), 56) + "\n");

                for (int nSkuCnt = 0; nSkuCnt < cTrans.vDetails.size(); nSkuCnt++)
                {
                    Detail cDetail = cTrans.vDetails.elementAt(nSkuCnt);

                    if (Gen.RoundNumber(cDetail.nQty, nPrec) != 0.0)
                    {
                        // Print the style details.
                        // The fee skus of laybys and special orders show the
                        // style code only
                        if ((nTrType == Gen.DocketType.LAYBY || nTrType == Gen.DocketType.SPECIAL_ORDER)
                            && (cDetail.nSkuIdx == nCancSku || cDetail.nSkuIdx == nAdminSku))
                        {
                            hmReceipt.PrintString(hmReceipt.FormatLeft("    " + cDetail.sStyleCode, 36));
                        }
                        else
                        {
                            hmReceipt.PrintString(hmReceipt.FormatLeft(
                                ("    " + sOrderTitle + cDetail.sStyleCode
                                    + (cDetail.sClrName.length() > 0 ? " " + cDetail.sClrName : "")
                                    + (cDetail.sSizeVal.length() > 0 ? " " + cDetail.sSizeVal : "")
                                    + " x "
                                    + dfQty.format(Gen.RoundNumber(cDetail.nQty, nPrec))),
                                36));
                        }

                        // Hide amount in case of free gift product.
                        String net = cDetail.giftProduct ? SP.getRS("GIFT") : dfDet.format(cDetail.nNet);
                        hmReceipt.PrintString(hmReceipt.FormatRight(net, 16) + "\n");

                        nTotDue += cDetail.nNet;
                    }

                    // If the pickup qty is not zero, print the pickup details
                    if (nTrType == Gen.DocketType.CUST_ORDER && Gen.RoundNumber(cDetail.nPickupQty, nPrec) != 0.0)
                    {
                        // Print the style details.
                        hmReceipt.PrintString(
                            hmReceipt.FormatLeft(
                                ("    " + sPickUpTitle + cDetail.sStyleCode
                                    + (cDetail.sClrName.length() > 0 ? " " + cDetail.sClrName : "")
                                    + (cDetail.sSizeVal.length() > 0 ? " " + cDetail.sSizeVal : "")
                                    + " x "
                                    + dfQty.format(Gen.RoundNumber(cDetail.nPickupQty, nPrec))),
                                36));

                        hmReceipt.Feed(1);
                    }

                    // Print the product's discounts.
                    // ADDING THE DISCOUNT AMOUNT
                    double initialDisc = 0;

                    for (int nDiscCnt = 0; nDiscCnt < cDetail.vDiscounts.size(); nDiscCnt++)
                    {
                        Disc cDiscount = cDetail.vDiscounts.elementAt(nDiscCnt);

                        double nDiscNet = cDiscount.nDiscAmt;

                        if (nDiscNet == 0.0)
                        {
                            if (cDiscount.bLoyalty)
                            {
                                nDiscNet = Gen.RoundNumber(
                                    cDiscount.nDiscPerc * (cDetail.nNet + initialDisc) / 100 * -1.0, nPrec);
                            }
                            else
                            {
                                nDiscNet = Gen.RoundNumber(cDiscount.nDiscPerc * cDetail.nNet / 100 * -1.0, nPrec);
                            }

                            if (nDiscCnt == 0)
                            {
                                if (!cDiscount.bLoyalty)
                                {
                                    initialDisc = nDiscNet;
                                }
                            }
                        }

                        nTotDue += nDiscNet;

                        if (bPrintDiscountPercent && Gen.RoundNumber(cDiscount.nDiscPerc, 2) != 0.0)
                        {
                            sDiscPer = " " + dfQty.format(Gen.RoundNumber(cDiscount.nDiscPerc, 2)) + "%";
                        }
                        else
                        {
                            sDiscPer = "";
                        }

                        // Length of the discount name with the 4 leading
                        // spaces and the following ': '.
                        nStrLen = (cDiscount.sDiscName.length() + 4) + 2;

                        hmReceipt.PrintString("\u001b\u0007" + "    " + cDiscount.sDiscName + ": "
                            + "\u001b\u0005"
                            + hmReceipt.FormatLeft(cDiscount.sDiscReason,
                                Math.max(35 - nStrLen, 0))
                            + hmReceipt.FormatLeft(sDiscPer, 7));

                        hmReceipt.PrintString(hmReceipt.FormatRight(dfDet.format(nDiscNet), 10) + "\n");
                    }

                    printNotes(hmReceipt, cDetail.vNotes, false, "  ");
                }

                // Account payments are printed first, in double height.
                boolean bfoundAccPayment = false;

                for (int nPayCnt = 0; nPayCnt < cTrans.vTenders.size(); nPayCnt++)
                {
                    RcptTen cTender = cTrans.vTenders.elementAt(nPayCnt);

                    if (cTender.nPayType == 647)
                    {
                        if (!bfoundAccPayment)
                        {
                            hmReceipt.PrintString("\u001b\u0007");
                            bfoundAccPayment = true;
                            bPrintSignature = true;
                        }

                        hmReceipt.PrintString(hmReceipt.FormatLeft("    " + cTender.sPayTypeName, 36));
                        hmReceipt.PrintString(hmReceipt.FormatRight(dfDet.format(cTender.nPayAmt * -1.0),
                            16) + "\n");

                        nTotPaid += cTender.nPayAmt;
                    }
                }

                hmReceipt.PrintString("\u001b\u0005");

                // Print the payments.
                String sRemainingValue = "";
                String sVoucherName = "";
                // the payment that picks the order up is its final payment, not a deposit
                String sDepositLabel = StoreParams.res.getString(cTrans.nTrType == 242 || cTrans.nTrType == 245 || cTrans.nTrType == 715
                    ? "Payment" : "Deposit_");

                for (RcptTen cTen : cTrans.vTenders)
                {
                    PayType payType = PayTypes.getPayType(cTen.nPayType);

                    // These payment types are not printed on the
                    // transaction history; 647 was printed above.
                    if (cTen.nPayType != 456 &&
                        cTen.nPayType != 457 &&
                        cTen.nPayType != 642 &&
                        cTen.nPayType != 643 &&
                        cTen.nPayType != 647 &&
                        cTen.nPayType != 716)
                    {

                        String sPayTypeName = cTen.sPayTypeName;
                        double nPayAmt = cTen.nPayAmt;
                        String sStan = cTen.sStan;
                        if (payType.isAccount)
                        {
                            bPrintSignature = true;
                        }

                        // label negative payments as change
                        if (cTen.nPayType != 518 &&
                            !payType.isCreditNote && nPayAmt < 0)
                        {
                            sPayTypeName = StoreParams.res.getString("Change_") + sPayTypeName + ")";
                        }
                        else if (cTen.nPayType != 518 &&
                            nPayAmt > 0)
                        {
                            if (cTen.nPayType == 795)
                            {
                                sPayTypeName = (sStan != null && !sStan.equals(""))
                                    ? sDepositLabel + " " + sPayTypeName + " "
                                        + StoreParams.res.getString("zippay_ref_receipt") + ": "
                                        + sStan
                                    : sDepositLabel + " " + sPayTypeName;
                            }
                            else if (cTen.nPayType == 850)
                            {
                                sPayTypeName = (sStan != null && !sStan.equals(""))
                                    ? sDepositLabel + " " + sPayTypeName + " "
                                        + StoreParams.res.getString("openpay_ref_receipt") + ": "
                                        + sStan
                                    : sDepositLabel + " " + sPayTypeName;
                            }
                            else
                            {
                                sPayTypeName = sDepositLabel + " " + sPayTypeName;
                            }
                        }

                        // Only append a num to a CN if a num is entered
                        if (payType.isCreditNote)
                        {
                            if (!Gen.NVLString(cTen.sPayNumber, "").equals(""))
                            {
                                sPayTypeName += ": " + cTen.sPayNumber;
                            }

                            // nPayAmt is +ve for deposits and -ve for change.
                            if (nPayAmt < 0 && cTrans.nVhidx == nTransIdx)
                            {
                                bSaleHasACreditNote = true;
                            }
                        }
                        sRemainingValue = "";

                        // Only append a num to a Voucher if a num is entered
                        if (PayTypes.getPayType(cTen.nPayType).isVoucher
                            && !Gen.NVLString(cTen.sPayNumber, "").equals(""))
                        {
                            VoucherLoadAdapter voucherAdapter = new VoucherLoadAdapter();

                            voucherAdapter.processNumber(cTen.sPayNumber);

                            if (voucherAdapter.getVoucher() != null)
                            {
                                sVoucherName = sDepositLabel
                                    + " " + voucherAdapter.getVoucher().getVoucherType().getName();

                                if (sVoucherName.length() > 20)
                                {
                                    sVoucherName = sVoucherName.substring(0, 20);
                                }

                                sPayTypeName = sVoucherName + ": " + voucherAdapter.getVoucher().getDisplayNumber();

                                if (voucherAdapter.getVoucher().getVoucherType()
                                    .getBalanceRules() == VoucherType.BalanceRules.RETAIN_VALUE)
                                {
                                    Object[] objs = { dfDet
                                        .format(voucherAdapter.getVoucher().getAvailableAmount()) };
                                    sRemainingValue = java.text.MessageFormat.format(
                                        StoreParams.res.getString("remaining_voucher_amount"), objs);
                                }
                            }
                            else
                            {
                                sPayTypeName += ": " + cTen.sPayNumber;
                            }
                        }

                        // a non-zero amount of payment type 518 is shown negated
                        double nDisplayPayAmt = nPayAmt;

                        if (cTen.nPayType == 518)
                        {
                            nDisplayPayAmt = Gen.RoundNumber(nDisplayPayAmt, nPrec);
                            if (nDisplayPayAmt != 0)
                                nDisplayPayAmt *= -1;
                        }

                        nTotPaid += nPayAmt;

                        hmReceipt.PrintString(hmReceipt.FormatLeft("    " + sPayTypeName, 36));
                        hmReceipt.PrintString(
                            hmReceipt.FormatRight(dfDet.format(nDisplayPayAmt), 16)
                                + "\n");

                        if (!sRemainingValue.equals(""))
                        {
                            hmReceipt.PrintString(hmReceipt.FormatLeft("    " + sRemainingValue, 36) + "\n");
                        }

                    }
                }
            }

            hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

            // Print the totals.
            hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Total_Deposits_"), 40));
            hmReceipt.PrintString(
                hmReceipt.FormatRight(
                    dfTot.format(Gen.RoundNumber(nTotPaid, nPrec)),
                    16));

            String sBalanceOutstanding = dfTot.format(Gen.RoundNumber(nTotDue - nTotPaid, nPrec));

            hmReceipt.PrintString("\u001b\u0007");
            hmReceipt.PrintString(hmReceipt.FormatRight(StoreParams.res.getString("Balance_Outstanding_"), 40));
            hmReceipt
                .PrintString(hmReceipt.FormatRight(sBalanceOutstanding, 16) + "\n");

            hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

            // Print the next payment due date and time (if exists)
            if (nTrType == Gen.DocketType.LAYBY)
            {
                if (Gen.RoundNumber(nTotDue - nTotPaid, nPrec) != 0.0 && !sLayByNextPayDue.equals(""))
                {
                    hmReceipt.PrintString(
                        hmReceipt.FormatRight(
                            StoreParams.res.getString("Next_Payment_Due_"),
                            40));
                    hmReceipt
                        .PrintString(hmReceipt.FormatRight(sLayByNextPayDue, 16) + "\n");
                }
                // Due dates are only printed while a balance remains.
                if (Gen.RoundNumber(nTotDue - nTotPaid, nPrec) != 0.0 && !sLayByDue.equals(""))
                {
                    hmReceipt.PrintString(
                        hmReceipt.FormatRight(
                            StoreParams.res.getString("Final_Payment_Due_"),
                            40));
                    hmReceipt.PrintString(hmReceipt.FormatRight(sLayByDue, 16) + "\n");
                }
            }
            printEftDets(hmReceipt, eftDets);
            hmReceipt.PrintString("\u001b\u0005");
            hmReceipt.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

            if (bPrintSignature)
                printSignature(hmReceipt);
        }
        catch (Exception ex)
        {
            PosUtils.logError(ex);
        }
    }

    /*****************************************************************************************
     * Print a reservation.
     * @param receipt the printer to be used
     * @param person the customer to print, or null for none
     * @param custCopy true prints every line in full; false prints the reserved stock and
     *                 the goods in transit as separate sections
     */
    private void printReservationDetails(PrintReceipt receipt, Element person, boolean custCopy)
    {
        double nTaxPer = 0.0;           //Line tax rate
        boolean bPrintOrigPrice;        //Flag to print the orig price
        String sQty;                    //Line quantity
        String sPrice;                  //Line price
        String sOrigPrice;              //Line orig price
        String sCost;                   //Line cost
        String sStyleCode = null;          //Style code
        String sAltStyleCode = null;             //Line description
        String sStyleName;              //Style Name
        int nLineType = 0;                  //Line type
        double nAvailQty = 0.0;             //Quantity available
        PosDateFormatter dtFmt = new PosDateFormatter(null); //Date formatting object

        try
        {
            //Print the main details
            try(SqlQuery sql = new SqlQuery(conn, "SELECT" + " H.VHIDX, H.DOCKET_NUMBER, H.TRANSSREPIDX, H.TRAND, H.TRAND, " +
                    " COALESCE(P.FIRSTNAME, '')" +
                    ", H.TRANS_NUMBER, H.TR_TYPE, H.NOTES1 " +
                    " FROM RET_TRANH H " +
                    " LEFT JOIN PERSON P ON " + servedByJoin + " = P.PERIDX " +
                    " WHERE " + "H.\"ACTIVE\" = 1" +
                    " AND H.VHIDX = " + nTransIdx))
            {
                if (sql.next())
                {
                    String sSalesRep;


                    // Top of page
                    receipt.PrintString("\u001b\u0001");
                    receipt.PrintString("\u001b\u0007");

                    // Docket no in centre ====================
                    receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Reservation_No") + " R" +
                            sStoreNum + sql.getString(2), 56) + "\n");
                    receipt.PrintString("\u001b\u0005");

                    // Format date ====================
                    String sTranDate;
                    try
                    {
                        dtFmt.setFormat(3, 3, 2);
                        dtFmt.setTimestamp(sql.getTimestamp(4));
                        sTranDate=dtFmt.toString();
                    }
                    catch(Exception e2)
                    {
                        sTranDate="";
                    }

                    sSalesRep = sql.getString(6);

                    receipt.PrintString("\u001b\u0005");
                    // Headers/details ====================
                    receipt.PrintString("\u001b\u0001");
                    receipt.PrintString(receipt.FormatDetailHdr(StoreParams.res.getString("Docket_No_"),
                            StoreParams.res.getString("Served_By"),
                            sTillNumText,
                            StoreParams.res.getString("Date_Time")) + "\n");
                    receipt.PrintString(receipt.FormatDetailHdr(sDocNum,
                            sSalesRep,
                            sTillNum,
                            sTranDate) + "\n");

                    receipt.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);

                    // customer
                    if(person != null){
                        //Print customer details
                        printCustDets(receipt, person, false, null, !custCopy);
                        receipt.PrintString("________________________________________________________\n",PrintReceipt.DocketFormat.LONG_ONLY);
                    }

                    // Print order details (notes) ====================
                    printNotes(receipt, Note.getNotes(sql.getLong(1), "RET_TRANH", conn), true);
                }
            }

            //Print the detail lines
            String qtyDesc = "COALESCE(D.QTY,0)";
            if(!custCopy)
            {
                // Only the available quantity here; the rest is printed as goods in transit
                qtyDesc = "COALESCE(D.QTY_AVAIL,0)";
            }
            double nTotalCost = 0.0;
            double nTotalTax = 0.0;
            double nTotalUnits = 0.0;
            double nStyleTotalTax = 0.0;
            try(SqlQuery sql = new SqlQuery(conn, "SELECT" + " D.QTY, D.NET, D.TAXPER, S.STYLECODE, S.NAME, " +
                    //Clr name, size val, line price
                    " C.CLRNAME, K.SIZEVAL, D.PRICE, " +
                    //Line gross, line return reason idx, 1st line desc
                    " D.GROSS, D.RET_REASIDX, D.DESCRIP1, D.LINE_TYPE, D.DISCOUNT_REASIDX, D.QTY_AVAIL, D.ORIG_PRICE, M.MSG, M.ORIG_FLAG, D.EXT_TAXRATE " +
                    " FROM RET_TRAND D " +
                    " LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX " +
                    " LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX " +
                    " LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX " +
                    " LEFT JOIN POS_MKDMSG M ON D.POS_MKDMSGIDX = M.MKDIDX " +
                    " WHERE " + "D.\"ACTIVE\" = 1" +
                    " AND D.VHIDX = " + nTransIdx + " AND " + qtyDesc + ">0 ORDER BY D.SEQUENCE_NUMBER "))
            {
                while (sql.next())
                {
                    if (sql.getRow() == 1)
                    {
                        // Print the reserved stock heading
                        if(!custCopy)
                        {
                            receipt.PrintString("\u001b\u0007");
                            receipt.PrintString("\u001b\u0001");
                            receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Reserved_Stock"), 56));
                            receipt.PrintString("\u001b\u0005");
                        }
                        // Print column titles
                        receipt.PrintString("\u001b\u0007" +
                                StoreParams.res.getString("Product_Description_n") +
                                "\u001b\u0005" + "\n");
                    }

                    // Quantity/price/costs
                    double nQty = sql.getDouble(1);
                    nAvailQty = sql.getDouble(14);
                    //If this is a new line type
                    nLineType = sql.getInt(12);

                    if (nLineType == 0 || nLineType == 2) {
                        if (bUsingExtTax)
                        {
                            //If the style tax total is not zero
                            if (nStyleTotalTax != 0)
                            {
                                // Print the tax total (for the previous style)
                                nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
                                nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
                                if(showTaxRate){
                                    receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " " + dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
                                }else{
                                    receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));
                                }
                                receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + "\n");
                                //Reset the tax counter
                                nStyleTotalTax = 0.0;
                            }
                        }

                        //Fetch the line's tax rate
                        if (bUsingExtTax)
                        {
                            //Retrieve it from ret_trand table
                            nTaxPer = sql.getDouble(18);
                        }
                        else
                        {
                            nTaxPer = sql.getDouble(3);
                        }
                    }


                    double nNet = sql.getDouble(2);
                    double nPrice = sql.getDouble(8);
                    double nOrigPrice = sql.getDouble(15);
                    String sMkdMsg = Gen.NVLString(sql.getString(16), "");
                    bPrintOrigPrice = sql.getBoolean(17);
                    if (nPrice >= nOrigPrice)
                    {
                        bPrintOrigPrice = false;
                    }
                    // Not the customer copy: only the available part is printed here
                    if (!custCopy && nQty > nAvailQty)
                    {
                        nNet = ((nNet * nAvailQty) / nQty);
                        nQty = nAvailQty;
                    }

                    //Line description from column 11
                    sAltStyleCode = sql.getString(11);


                    sQty = dfQty.format(nQty);
                    sPrice = dfDet.format(nPrice);
                    sOrigPrice = dfDet.format(nOrigPrice);
                    sCost = dfDet.format(nNet);

                    nTotalCost += nNet;
                    nTotalUnits += nQty;

                    if (bUsingExtTax)
                    {
                        nTotalTax += ((nNet * nTaxPer) / 100.0);
                        nStyleTotalTax += ((nNet * nTaxPer) / 100.0);
                    }
                    else
                    {
                        nTotalTax += nNet - (nNet / (1.0 + (nTaxPer / 100.0)));
                    }

                    // Get other product details
                    sStyleCode = Gen.NVLString(sql.getString(4), "");
                    sStyleName = Gen.NVLString(sql.getString(5), "");
                    sStyleName = sStyleName.substring(0, getMaxProdDescLen(sStyleName));
                    String sClrName = Gen.NVLString(sql.getString(6), "");
                    String sSizeVal = Gen.NVLString(sql.getString(7), "");

                    if(!bPrintOrigPrice)
                    {
                        sOrigPrice = "";
                        sMkdMsg = "";
                    }
                    else
                    {
                        Object[] objs = {sOrigPrice};
                        sOrigPrice = MessageFormat.format(StoreParams.res.getString("orig_price_text"), objs);
                    }

                    // Without extended tax, taxed items are marked with an asterisk
                    if (bUsingExtTax)
                    {
                        sStyleName = "  " + sStyleName;
                        if(sAltStyleCode != null){
                            sAltStyleCode = "  " + sAltStyleCode;
                        }
                    }
                    else
                    {
                        if (nTaxPer == 0.0)
                        {
                            sStyleName = "  " + sStyleName;
                            if(sAltStyleCode != null){
                                sAltStyleCode = "  " + sAltStyleCode;
                            }
                        }
                        else
                        {
                            sStyleName = "* " + sStyleName;
                            if(sAltStyleCode != null){
                                sAltStyleCode = "* " + sAltStyleCode;
                            }
                        }
                    }
                    //Print the style description unless the line has its own description
                    if(sAltStyleCode == null){
                        //Style Decription
                        receipt.PrintString(receipt.FormatLeft(sStyleName +
                                    (sClrName.length() > 0 ? " " + sClrName : "") +
                                    (sSizeVal.length() > 0 ? " " + sSizeVal : ""),
                                    56) + "\n");
                    }else{
                        //Line description
                        receipt.PrintString(receipt.FormatLeft(sAltStyleCode,56) + "\n");
                    }


                    

                    // Style code, price, qty, cost
                    receipt.PrintString(receipt.FormatLeft("  " + sStyleCode + " " + sPrice + " x " +
                        sQty + StoreParams.res.getString("units"), 40));
                    receipt.PrintString(receipt.FormatRight(sCost, 16) + "\n");

                    // Markdown message
                    if (sMkdMsg.length() > 0)
                    {
                        receipt.PrintString("  " + sMkdMsg + "\n");
                    }

                    //Print original price
                    if(bPrintOrigPrice)
                    {
                        receipt.PrintString("  " + sOrigPrice + "\n");
                    }
                }
            }
            //IF this is a extended tax receipt printing
            if (bUsingExtTax)
            {
                //If the style tax total is not zero
                if (nStyleTotalTax != 0)
                {
                    // Print the tax total (for the style)
                    nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
                    nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
                    if(showTaxRate){
                        receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " " + dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
                    }else{
                        receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));
                    }
                    receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + "\n");
                    nStyleTotalTax = 0.0;
                }
            }

            //Print the quantities that are not yet available (goods in transit)
            if(!custCopy){

                double nAllQty = 0.0;
                nStyleTotalTax = 0.0;

                //Print the qty outstanding
                try (SqlQuery sql = new SqlQuery(conn, "SELECT" + " COALESCE(D.QTY,0)-COALESCE(D.QTY_AVAIL,0), D.NET, D.TAXPER, S.STYLECODE, S.NAME, " +
                        //Clr name, size val, line price
                        " C.CLRNAME, K.SIZEVAL, D.PRICE, " +
                        //Line gross, line return reason idx, 1st line desc
                        " D.GROSS, D.RET_REASIDX, D.DESCRIP1, D.LINE_TYPE, D.DISCOUNT_REASIDX, D.QTY, D.ORIG_PRICE, M.MSG, M.ORIG_FLAG, " +
                        "D.EXT_TAXRATE " +
                        " FROM RET_TRAND D " +
                        " LEFT JOIN SKU K ON D.SKUIDX = K.SKUIDX " +
                        " LEFT JOIN CLR C ON K.CLRIDX = C.CLRIDX " +
                        " LEFT JOIN STYLE S ON C.STYLEIDX = S.STYLEIDX " +
                        " LEFT JOIN POS_MKDMSG M ON D.POS_MKDMSGIDX = M.MKDIDX " +
                        " WHERE " + "D.\"ACTIVE\" = 1" +
                        " AND D.VHIDX = " + nTransIdx + " AND (COALESCE(D.QTY,0)-COALESCE(D.QTY_AVAIL,0))>0 ORDER BY D.SEQUENCE_NUMBER "))
                {
                    while (sql.next())
                    {
                        nAllQty = sql.getDouble(14);
                        if (sql.getRow() == 1)
                        {
                            // Print the goods in transit heading and column titles
                            receipt.PrintString("\u001b\u0007");
                            receipt.PrintString(receipt.FormatCentre(StoreParams.res.getString("Goods_In_Transit"), 56));
                            receipt.PrintString("\u001b\u0005");
                            receipt.PrintString("\u001b\u0007" +
                                    StoreParams.res.getString("Product_Description_n") +
                                    "\u001b\u0005" + "\n");
                        }

                        // Quantity/price/costs
                        double nQty = sql.getDouble(1);

                        //If this is a new line type
                        nLineType = sql.getInt(12);

                        if (nLineType == 0 || nLineType == 2)
                        {
                            if (bUsingExtTax)
                            {
                                //If the style tax total is not zero
                                if (nStyleTotalTax != 0)
                                {
                                    // Print the tax total (for the previous style)
                                    nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
                                    nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
                                    if(showTaxRate){
                                        receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " " + dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
                                    }else{
                                        receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));
                                    }
                                    receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + "\n");
                                    nStyleTotalTax = 0.0;
                                }
                            }

                            //Fetch the line's tax rate
                            if (bUsingExtTax)
                            {
                                //Retrieve it from ret_trand table
                                nTaxPer = sql.getDouble(18);
                            }
                            else
                            {
                                nTaxPer = sql.getDouble(3);
                            }
                        }


                        double nNet = sql.getDouble(2);
                        //calculate individual cost for those actually out
                        nNet = ((nNet * nQty) / nAllQty);
                        double nPrice = sql.getDouble(8);
                        double nOrigPrice = sql.getDouble(15);
                        String sMkdMsg = Gen.NVLString(sql.getString(16), "");
                        bPrintOrigPrice = sql.getBoolean(17);

                        //Line description from column 11
                        sAltStyleCode = sql.getString(11);


                        sQty = dfQty.format(nQty);
                        sPrice = dfDet.format(nPrice);
                        sOrigPrice = dfDet.format(nOrigPrice);
                        sCost = dfDet.format(nNet);

                        nTotalCost += nNet;
                        nTotalUnits += nQty;

                        if (bUsingExtTax)
                        {
                            nTotalTax += ((nNet * nTaxPer) / 100.0);
                            nStyleTotalTax += ((nNet * nTaxPer) / 100.0);
                        }
                        else
                        {
                            nTotalTax += nNet - (nNet / (1.0 + (nTaxPer / 100.0)));
                        }

                        // Get other product details
                        sStyleCode = Gen.NVLString(sql.getString(4), "");
                        sStyleName = Gen.NVLString(sql.getString(5), "");
                        sStyleName = sStyleName.substring(0, getMaxProdDescLen(sStyleName));
                        String sClrName = Gen.NVLString(sql.getString(6), "");
                        String sSizeVal = Gen.NVLString(sql.getString(7), "");

                        // Blank the orig price and markdown message when the orig price is not printed
                        if(!bPrintOrigPrice)
                        {
                            sOrigPrice = "";
                            sMkdMsg = "";
                        }
                        else
                        {
                            Object[] objs = {sOrigPrice};
                            sOrigPrice = MessageFormat.format(StoreParams.res.getString("orig_price_text"), objs);
                        }

                        // Without extended tax, taxed items are marked with an asterisk
                        if (bUsingExtTax)
                        {
                            sStyleName = "  " + sStyleName;
                            if(sAltStyleCode != null){
                                sAltStyleCode = "  " + sAltStyleCode;
                            }
                        }
                        else
                        {
                            if (nTaxPer == 0.0)
                            {
                                sStyleName = "  " + sStyleName;
                                if(sAltStyleCode != null){
                                    sAltStyleCode = "  " + sAltStyleCode;
                                }
                            }
                            else
                            {
                                sStyleName = "* " + sStyleName;
                                if(sAltStyleCode != null){
                                    sAltStyleCode = "* " + sAltStyleCode;
                                }
                            }
                        }
                        //Print the style description unless the line has its own description
                        if(sAltStyleCode == null){
                            //Style Decription
                            receipt.PrintString(receipt.FormatLeft(sStyleName +
                                        (sClrName.length() > 0 ? " " + sClrName : "") +
                                        (sSizeVal.length() > 0 ? " " + sSizeVal : ""),
                                        56) + "\n");
                        }else{
                            //Line description
                            receipt.PrintString(receipt.FormatLeft(sAltStyleCode,56) + "\n");
                        }



                        

                        // Style code, price, qty, cost
                        receipt.PrintString(receipt.FormatLeft("  " + sStyleCode + " " + sPrice + " x " +
                            sQty + StoreParams.res.getString("units"), 40));
                        receipt.PrintString(receipt.FormatRight(sCost, 16) + "\n");

                        // Markdown message
                        if (sMkdMsg.length() > 0)
                        {
                            receipt.PrintString("  " + sMkdMsg + "\n");
                        }

                        //Print original price
                        if(bPrintOrigPrice)
                        {
                            receipt.PrintString("  " + sOrigPrice + "\n");
                        }
                    }
                }
                //IF this is a extended tax receipt printing
                if (bUsingExtTax)
                {
                    //If the style tax total is not zero
                    if (nStyleTotalTax != 0)
                    {
                        // Print the tax total (for the style)
                        nStyleTotalTax = Gen.RoundNumber(nStyleTotalTax, nPrec);
                        nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
                        if(showTaxRate){
                            receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("tax_at") + " " + dfQty.format(Gen.RoundNumber(nTaxPer, 4)) + "%", 40));
                        }else{
                            receipt.PrintString(receipt.FormatLeft("    " + StoreParams.res.getString("Tax"), 40));
                        }
                        receipt.PrintString(receipt.FormatRight(dfDet.format(nStyleTotalTax), 16) + "\n");
                        nStyleTotalTax = 0.0;
                    }
                }
            }

            // Print no units total if requested
            if(bPrintTotUnits)
            {
                receipt.PrintString("\u001b\u0007");

                receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
                //Display total number of units purchased
                if (nTotalUnits > 0.0)
                {
                    Object[] objs = {dfQty.format(nTotalUnits)};
                    receipt.PrintString(receipt.FormatLeft("  " + MessageFormat.format(StoreParams.res.getString("total_units"),
                                                   objs), 40) + "\n");
                }
                receipt.PrintString("\u001b\u0005");
            }

            //==============	TOTALS 	===================

            String sTotalTax = dfTot.format(nTotalTax);
            String sTotalCost = bUsingExtTax ? dfTot.format(nTotalCost + nTotalTax) :
                                dfTot.format(nTotalCost);


            // Print totals
            receipt.Feed(2,PrintReceipt.DocketFormat.LONG_ONLY);
            int nLeftLength;
            int nRightLength;
            if (bLargeFontForTotals)
            {
                receipt.PrintString("\u001b\u0006");
                nLeftLength = 30;
                nRightLength = 12;
            }
            else
            {
                receipt.PrintString("\u001b\u0007");
                nLeftLength = 40;
                nRightLength = 16;
            }
            receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Total_Inc_Tax"), nLeftLength));
            receipt.PrintString(receipt.FormatRight(sTotalCost, nRightLength) + "\n");
            receipt.PrintString("\u001b\u0005");
            nTotalTax = Gen.RoundNumber(nTotalTax, nPrec);
            if (nTotalTax != 0.0)
            {
                receipt.PrintString(receipt.FormatRight(StoreParams.res.getString("Tax"), 40));
                receipt.PrintString(receipt.FormatRight(sTotalTax, 16) + "\n");
            }
            
            receipt.Feed(1,PrintReceipt.DocketFormat.LONG_ONLY);
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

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

	public void printDeliveryLocation(Element deliveryLocation, PrintReceipt printer) {
		if (deliveryLocation == null) return;
		
		printer.PrintString("\u001b\u0007");
		printer.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
		printer.PrintString(StoreParams.res.getString("Delivery_Details_")+"\n");
		
		printer.PrintString("\u001b\u0005");
		
		if (deliveryLocation.getAttribute("contact") != null)
			printer.PrintString(deliveryLocation.getAttribute("contact").getValue()+"\n");
		if (deliveryLocation.getAttribute("tradename")!=null)
			printer.PrintString(deliveryLocation.getAttribute("tradename").getValue()+"\n");
		if (deliveryLocation.getAttribute("adrs1")!=null)
			printer.PrintString(deliveryLocation.getAttribute("adrs1").getValue()+"\n");
		if (deliveryLocation.getAttribute("adrs2")!=null)
			printer.PrintString(deliveryLocation.getAttribute("adrs2").getValue()+"\n");
		if (deliveryLocation.getAttribute("city")!=null || deliveryLocation.getAttribute("postcode")!=null ||
			deliveryLocation.getAttribute("country")!=null || deliveryLocation.getAttribute("state")!=null) {
			if (deliveryLocation.getAttribute("city")!=null) {
				printer.PrintString(deliveryLocation.getAttribute("city").getValue());
				if (deliveryLocation.getAttribute("postcode")!=null ||
					deliveryLocation.getAttribute("country")!=null ||
					deliveryLocation.getAttribute("state")!=null)
					printer.PrintString(", ");
			}
			if (deliveryLocation.getAttribute("state")!=null) {
				printer.PrintString(deliveryLocation.getAttribute("state").getValue());
				if (deliveryLocation.getAttribute("postcode")!=null && 
					deliveryLocation.getAttribute("country")!=null) {
					printer.PrintString(", ");
				}
			}
			if (deliveryLocation.getAttribute("postcode")!=null)
				printer.PrintString(deliveryLocation.getAttribute("postcode").getValue());
			if (deliveryLocation.getAttribute("postcode")!=null && 
				deliveryLocation.getAttribute("country")!=null) {
				printer.PrintString(" ");
			}
			if (deliveryLocation.getAttribute("country")!=null)
				printer.PrintString(deliveryLocation.getAttribute("country").getValue());
			printer.Feed(1);
		}
		if (deliveryLocation.getAttribute("main_phone")!=null)
			printer.PrintString("Home Ph. "+deliveryLocation.getAttribute("main_phone").getValue()+"\n");
		if (deliveryLocation.getAttribute("mobile")!=null)
			printer.PrintString("Mobile Ph. "+deliveryLocation.getAttribute("mobile").getValue()+"\n");
		if (deliveryLocation.getAttribute("email")!=null)
			printer.PrintString(deliveryLocation.getAttribute("email").getValue()+"\n");
	}

	public boolean isValidReceipt() {
		return nTransIdx != 0;
	}

	private boolean printNotes(PrintReceipt printer, List<?> notesXml, boolean bPrintHeader) {
		return printNotes(printer, notesXml, bPrintHeader, "");
	}

	private boolean printNotes(PrintReceipt printer, List<?> notesXml, boolean bPrintHeader, String sExtraPadding) {
		try {
			if (notesXml.size() <= 0)
				return false;
			
			for (int i=0 ; i < notesXml.size(); i++) {
				Element note = (Element)notesXml.get(i);
				if (bPrintHeader) {
					printer.PrintString("\u001b\u0007");
					if (note.getAttribute("typeidx") != null)
						printer.PrintString(Gen.getRefName(note.getAttribute("typeidx").getLongValue(), conn)+"\n");
					printer.PrintString("\u001b\u0005");
					if (note.getAttribute("rcidx") != null)
						printer.PrintString(Gen.getRefName(note.getAttribute("rcidx").getLongValue(), conn)+" : ");
					String notes = printer.wordWrap(note.getText(), 56);
					printer.PrintString(notes+"\n");
				} else {
					printer.PrintString("\u001b\u0005");
					if (note.getAttribute("rcidx") != null)
						printer.PrintString(sExtraPadding+"  "+Gen.getRefName(note.getAttribute("rcidx").getLongValue(), conn)+" : ");
					String notes = Utils.stringReplace(printer.wordWrap((sExtraPadding+"  "+note.getText()), 38), "\n", "\n  "+sExtraPadding);
					printer.PrintString(notes+"\n");
				}
			}
			// add small final line to separate following contents
			if (bPrintHeader) {
				printer.PrintString("\u001b\u0005");
				printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
			}
		} catch(Exception e) {
			PosUtils.logError(e);
			return false;
		}
		return true;
	}

	private String getLoyaltyCards(long nVhidx, Element person) {

		String sLoyaltyCards = "";		
		long widx = SP.sParams.getStoreIdx();

		try (SqlQuery sql = new SqlQuery(conn, "SELECT CARDNO FROM RET_LOYALTY WHERE VHIDX = ? OR VHIDX IN ( "
					+ "  SELECT D2.VHIDX "
					+ "  FROM RET_TRAND D1 "
					+ "  JOIN RET_TRANH H1 ON D1.VHIDX = H1.VHIDX "
					+ "  JOIN RET_TRAND D2 ON D2.VSHIDX = D1.ORIG_VSHIDX "
					+ "  WHERE D1.VHIDX = ? "
					+ "  AND COALESCE(H1.FROM_WIDX, ?) = ? "
					+ ")", nVhidx, nVhidx, widx, widx)) {
			while (sql.next()) {
				String sqlWhere = null;
				List<Object> params = new ArrayList<>();
				String cardNo = sql.getString(1);
				if (cardNo.startsWith("L") && !cardNo.startsWith("LM")) {
					sqlWhere = " R.RGIDX = " + 366 + " AND R.CODE = ?";
					params.add(cardNo.substring(1, 3));
				} else if (person != null) {
					String rcidxs = "";
					List<?> loyalties = person.getChildren("perloyalty");
					for (int i=0; i<loyalties.size(); i++) {
						if (cardNo.equals(((Element)loyalties.get(i)).getAttribute("cardno").getValue())) {
							params.add(((Element)loyalties.get(i)).getAttribute("rcidx").getLongValue());
							if (rcidxs.equals("")) {
								rcidxs = "?";
							} else {
								rcidxs = rcidxs + ",?";
							}
						}
					}
					if (rcidxs.indexOf(",")>-1) {
						sqlWhere = " R.RCIDX IN (" + rcidxs + ")";							
					} else if (!rcidxs.equals("")) {
						sqlWhere = " R.RCIDX = " + rcidxs;							
					}
				}
				if (sqlWhere != null) {
					try (SqlQuery refQuery = new SqlQuery(conn, "SELECT R.CODE || ' - ' || R.NAME FROM REFCODE R WHERE " + sqlWhere, params.toArray())) {
						while (refQuery.next()) {
							String sRef = refQuery.getString(1);
							sLoyaltyCards += (sRef == null ? null : sRef + " - " + StoreParams.res.getString("Card_") + " " + cardNo) + "\n";
						}
					}
				} else {
					sLoyaltyCards = sLoyaltyCards + StoreParams.res.getString("Card_") + " " + cardNo + "\n";											
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		return sLoyaltyCards;
	}

    private boolean printTransferChecklist( Element root )
    {
        Warehouse whFrom = null;
        String sSupplierName = null;
        
        String sPad = "          ";
        
        try
        {			
            try (PrintReceipt printer = new PrintReceipt( sPrinterPort, sPrinterFont ))
            {
                if ( root != null )
                {            
                    // Stock receipt xml is parsed into a carton or a non-ASN transaction
                    boolean newReceiptType = false;
                    Carton carton = null;
                    boolean isCarton = false;
                    NonASNTransaction nonASN = null;
                    boolean isNonASN = false;
                 
                    XMLOutputter outputter = new XMLOutputter();
        	    String xmlString = outputter.outputString(root);
                    
                    try
                    {
                        if (root.getName().equals("Carton"))
                        {
                            carton = Carton.createCartonFromXmlString(xmlString);
                            isCarton = true;
                        }
                        else if (root.getName().equals("NonASNTransaction"))
                        {
                            nonASN = NonASNTransaction.createTransactionFromXmlString(xmlString);
                            isNonASN = true;
                        }
                        
                        newReceiptType = isCarton || isNonASN;
                    }
                    catch (Exception ex)
                    {
                        PosUtils.logError(ex);
                    }

                    boolean bFromPurchaseOrder = false;
                    boolean bTransferReq = false;

                    String fromIdxStr = "";

                    if (newReceiptType)  
                    {
                        if (isCarton)
                        {
                            fromIdxStr = Long.toString(carton.getFromIdx());
                            bFromPurchaseOrder = carton.getTranType().equals("PO"); 
                        }
                        else if (isNonASN)
                        {
                            fromIdxStr = Long.toString(nonASN.getFromIdx());
                            bFromPurchaseOrder = nonASN.GetTranType().equals("PO"); 
                        }
                    }
                    else
                    {
                        fromIdxStr = root.getAttribute( "widx" ).getValue();
                        if ( root.getName().equals( "porder" ) )
                        {
                            bFromPurchaseOrder = true;
                        }            
                        else if ( root.getName().equals( "trans_req" ) )
                        {
                            bTransferReq = true;
                        }
                    }
                    
                    if ( bFromPurchaseOrder )
                    {
                        try ( SqlQuery query = new SqlQuery( conn, "SELECT NAME FROM SUPPLIER WHERE SUPIDX = " + Long.parseLong( fromIdxStr.trim() ) ) )
                        {
                            if ( query.next() )
                            {
                                sSupplierName = query.getString( 1 );
                            }
                        }
                        catch ( Exception ex )
                        {
                            PosUtils.logError( ex );
                        }
                    }

                    String sFromWhseNum = null;
                    if ( !bFromPurchaseOrder )
                    {
                        whFrom = new Warehouse( PosUtils.longVal( fromIdxStr ) );
                        whFrom.loadWarehouse( conn );

                        sFromWhseNum = whFrom.getString( "storeno" );
                    }
                    
                    /************************** HEADER *****************************/

                    printer.PrintString("\033\006"); 

                    printer.PrintString("\033\001");
                    
                    if (bTransferReq)
                    {    
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("TRANSFER__REQUEST_PICKLIST"), 42 ) );
                    }
                    else
                    {    
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("TRANSFER_CHECKLIST"), 42 ) );
                    }
                    
                    printer.Feed( 1, PrintReceipt.DocketFormat.LONG_ONLY );
                    
                    printer.PrintString("\033\005");
                    printer.PrintString("\033\001");
                    
                    printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

                    /*************************** SUB TITLE *****************************/

                    printer.PrintString("\033\007");
                    
                    String sTransferNum = "";
                    
                    if (newReceiptType)
                    {
                        if (isCarton)
                            sTransferNum = carton.getTranNum();
                        else if (isNonASN)
                            sTransferNum = nonASN.GetTranNum();
                    }
                    
                    else if ( root.getAttribute("trans_number") != null )
                    {    
                        sTransferNum = root.getAttribute("trans_number").getValue();
                    }
                    
                    if (bTransferReq)
                    {    
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("Transfer_Request_No_")+ " " + sTransferNum, 56 ) );
                    }
                    else
                    {    
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("Transfer_No_")+ " " + sTransferNum, 56 ) );
                    }
                    
                    String connum = "";
                    
                    if (newReceiptType)
                    {
                        if (isCarton)
                            connum = carton.GetConNote();
                        else if (isNonASN)
                            connum = nonASN.GetConNote();
                    }
                    else if ( root.getAttribute( "notes2" ) != null )
                        connum = root.getAttribute( "notes2" ).getValue();
                    
                    if ( connum != null && !connum.isEmpty() )
                        printer.PrintString( printer.FormatCentre( StoreParams.res.getString("Connote_No_")+ " " + connum, 56 ) );
                    
                    printer.PrintString("\033\005");
                    printer.PrintString("\033\001");
                    printer.Feed(1); 

                    /******************** TRANSFER DETAIL HEADER *******************/
                    
                    String sDocNum = "";
                    String sSalesRep = "";
                    String sDate = ""; 
                    
                    if ( root.getAttribute("docket_number") != null )
                        sDocNum = "D" + sFromWhseNum + root.getAttribute("docket_number").getValue();
                    if ( root.getAttribute("srepidx") != null )
                        try ( SqlQuery query = new SqlQuery( conn, "SELECT FIRSTNAME FROM PERSON WHERE PERIDX = " + Long.parseLong( root.getAttribute("srepidx").getValue().trim() ) ) )
                        {
                            if ( query.next() )
                            {
                                sSalesRep = query.getString( 1 );
                            }
                        }
                        catch ( Exception ex )
                        {
                            PosUtils.logError( ex );
                        }
	
                    PosDateFormatter dateFormatter = null;
                    
                    try 
                    {
                        dateFormatter = new PosDateFormatter( null, 3, 3, 0 );
                        
                        if (newReceiptType)
                        {
                            if (isCarton)
                                dateFormatter.setTimestamp( new Timestamp( carton.GetShipDate().getTime() ) );
                            else if (isNonASN)
                                dateFormatter.setTimestamp( new Timestamp( nonASN.GetShipDate().getTime() ) );
                        }
                        else if ( root.getAttribute("trand") != null )
                            dateFormatter.setTimestampInternal( root.getAttribute("trand").getValue() );
                        
                        sDate = dateFormatter.toString();
                    }
                    catch ( Exception ex )
                    {
                        sDate = "";
                    }
                
                    if (!bTransferReq)
                    {
                        printer.PrintString( printer.FormatDetailHdr( StoreParams.res.getString("Docket_No_"), StoreParams.res.getString("Processed_By"), sTillNumText, StoreParams.res.getString("Date"))+"\n" );

                        printer.PrintString( printer.FormatDetailHdr( 
                                                    (Gen.NVLString(sDocNum, "").equals("") ? StoreParams.res.getString("not_applicable") : sDocNum ), 
                                                    (Gen.NVLString(sSalesRep, "").equals("") ? StoreParams.res.getString("head_office") : sSalesRep ),
                                                    sTillNum, 
                                                    sDate ) + "\n" );
                    
                        printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
                        
                        printer.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
                        
                        /*************************** FROM ADDRESS *****************************/
                        
                        String sFromLocnidx = bFromPurchaseOrder ? "" : whFrom.getString( "locnidx" );
                        String sFromTradeName = bFromPurchaseOrder ? "" : whFrom.getString( "tradename" );
                        String sFromAddress1 = bFromPurchaseOrder ? "" : whFrom.getString( "adrs1" );
                        String sFromAddress2 = bFromPurchaseOrder ? "" : whFrom.getString( "adrs2" );
                        String sFromCity = bFromPurchaseOrder ? "" : whFrom.getString( "city" );
                        String sFromState = bFromPurchaseOrder ? "" : whFrom.getString( "state" );
                        String sFromPostcode = bFromPurchaseOrder ? "" : whFrom.getString( "postcode" );
                        String sFromPhone = "";
                        String sFromFax = "";
                        if ( sFromLocnidx != null && !bFromPurchaseOrder )
                        {
                            PhNums phones = new PhNums( sFromLocnidx );
                            phones.loadPhoneNumbers( conn );
                            sFromPhone = phones.getString( 154L );
                            if ( sFromPhone != null )
                            {
                                sFromPhone = StoreParams.res.getString("Ph_") + " " + sFromPhone;
                            }
                            sFromFax = phones.getString( 373L );
                            if ( sFromFax != null )
                            {
                                sFromFax = StoreParams.res.getString("Fax") + " " + sFromFax;
                            }
                        }

                        printer.PrintString("\033\007");
                        Object[] args = { "\n" };
                        printer.PrintString( MessageFormat.format( StoreParams.res.getString("Sent_from_n"), args ) );
                        printer.PrintString("\033\005");

                        if ( bFromPurchaseOrder )
                        {
                            printer.PrintString("\033\007");
                            printer.PrintString( sPad + sSupplierName + "\n" );
                            printer.PrintString("\033\005");
                        }
                        else
                        {
                            if ( sFromTradeName != null )
                            {
                                printer.PrintString("\033\007");
                                printer.PrintString( sPad + sFromWhseNum + " " + sFromTradeName + "\n" );
                                printer.PrintString("\033\005");
                            }
                            printer.PrintString("\033\005");
                            if ( sFromAddress1 != null ) printer.PrintString( sPad + sFromAddress1 + "\n" );
                            if ( sFromAddress2 != null ) printer.PrintString( sPad + sFromAddress2 + "\n" );
                            String sFromCityStateAndPC = "";
                            if ( sFromCity != null ) sFromCityStateAndPC = sFromCity;
                            if ( sFromState != null ) sFromCityStateAndPC += ( sFromCityStateAndPC.equals( "" ) ? "" : " " ) + sFromState;
                            if ( sFromPostcode != null ) sFromCityStateAndPC += ( sFromCityStateAndPC.equals( "" ) ? "" : " " ) + sFromPostcode;
                            if ( sFromCityStateAndPC.length() > 0 ) printer.PrintString( sPad + sFromCityStateAndPC + "\n" );
                            if ( sFromPhone != null ) printer.PrintString( sPad + sFromPhone + "\n" );
                            if ( sFromFax != null ) printer.PrintString( sPad + sFromFax + "\n" );
                        }
                        
                        printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
                        
                        printer.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);
                    }
                    
                    /*************************** TO ADDRESS ****************************/
                    
                    Warehouse whTo;

                    if ( bTransferReq )
                    {
                        whTo = new Warehouse( PosUtils.longVal( root.getAttribute( "to_widx" ).getValue() ) );
                    }
                    else
                    {
                        whTo = new Warehouse( PosUtils.longVal( SP.sParams.getStoreIdx() ) );
                    }

                    whTo.loadWarehouse( conn );
                    String sToWhseNum = whTo.getString( "storeno" );
                    String sToLocnidx = whTo.getString( "locnidx" );
                    String sToTradeName = whTo.getString( "tradename" );
                    String sToAddress1 = whTo.getString( "adrs1" );
                    String sToAddress2 = whTo.getString( "adrs2" );
                    String sToCity = whTo.getString( "city" );
                    String sToState = whTo.getString( "state" );
                    String sToPostcode = whTo.getString( "postcode" );
                    String sToPhone = "";
                    String sToFax = "";
                    if ( sToLocnidx != null )
                    {
                        PhNums phones = new PhNums( sToLocnidx );
                        phones.loadPhoneNumbers( conn );
                        sToPhone = phones.getString( 154L );
                        if ( sToPhone != null )
                        {
                            sToPhone = StoreParams.res.getString("Ph_") + " " + sToPhone;
                        }
                        sToFax = phones.getString( 373L );
                        if ( sToFax != null )
                        {
                            sToFax = StoreParams.res.getString("Fax") + " " + sToFax;
                        }
                    }

                    printer.PrintString("\033\007");
                    Object[] args2 = { "\n" };
                    if (bTransferReq)
                    {    
                        printer.PrintString( MessageFormat.format( StoreParams.res.getString("Transfer_to_n"), args2 ) );
                    }
                    else
                    {
                        printer.PrintString( MessageFormat.format( StoreParams.res.getString("Deliver_to_n"), args2 ) );
                    }
                    printer.PrintString("\033\005");

                    if ( sToTradeName != null )
                    {
                        printer.PrintString("\033\007");
                        printer.PrintString( sPad + sToWhseNum + " " + sToTradeName + "\n" );
                        printer.PrintString("\033\005");
                    }
                    printer.PrintString("\033\005");
                    if ( sToAddress1 != null ) printer.PrintString( sPad + sToAddress1 + "\n" );
                    if ( sToAddress2 != null ) printer.PrintString( sPad + sToAddress2 + "\n" );
                    String sToCityStateAndPC = "";
                    if ( sToCity != null ) sToCityStateAndPC = sToCity;
                    if ( sToState != null ) sToCityStateAndPC += ( sToCityStateAndPC.equals( "" ) ? "" : " " ) + sToState;
                    if ( sToPostcode != null ) sToCityStateAndPC += ( sToCityStateAndPC.equals( "" ) ? "" : " " ) + sToPostcode;
                    if ( sToCityStateAndPC.length() > 0 ) printer.PrintString( sPad + sToCityStateAndPC + "\n" );
                    if ( sToPhone != null ) printer.PrintString( sPad + sToPhone + "\n" );
                    if ( sToFax != null ) printer.PrintString( sPad + sToFax + "\n" );

                    /**************************** NOTES ********************************/
                    
                    Object receipt = null;
                    
                    if (isCarton)
                        receipt = carton;
                    else if (isNonASN)
                        receipt = nonASN;
                    
                    printNotesSection( root, printer, newReceiptType, receipt );
                    
                    /*************************** PRODUCTS ******************************/
                    
                    printProductUnitsSection( root, printer, newReceiptType, receipt );
                    
                    /****************** BARCODE AND FOOTER INFORMATION *****************/
                        
                    if (newReceiptType)
                    {
                        if (bFromPurchaseOrder)
                        {
                            printer.PrintBarcode("\004", "P" + sTransferNum, "B", false); 
                            printer.PrintString( printer.FormatCentre( "P" + sTransferNum, 56 ));
                        }
                        else
                        {
                            printer.PrintBarcode("\004", "T" + sTransferNum, "B", false); 
                            printer.PrintString( printer.FormatCentre( "T" + sTransferNum, 56 ));
                        }
                    }
                    
                    else if ( root.getName().equals("transaction"))
                    {
                        printer.PrintBarcode("\004", sDocNum, "B", false); 
                        printer.PrintString( printer.FormatCentre( sDocNum, 56 ));
                    }
                    
                    else if ( root.getName().equals("transfer"))
                    {
                        printer.PrintBarcode("\004", "T" + sTransferNum, "B", false); 
                        printer.PrintString( printer.FormatCentre( "T" + sTransferNum, 56 ));
                    }
                    
                    else if ( root.getName().equals("porder")) 
                    {
                        printer.PrintBarcode("\004", "P" + sTransferNum, "B", false); 
                        printer.PrintString( printer.FormatCentre( "P" + sTransferNum, 56 ));
                    }
                    
                    printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

                    printer.FeedAndCut();
                }		
            }
        }
        catch ( IOException ex )
        { 
            errorHandler.setError( ex );
            return false;
        } 
        
        Gen.PrintImage(sPrinterPort, sImagePath);
        
        return true;
    }

    private void printProductUnitsSection(Element root,
        PrintReceipt printer, boolean newReceiptType, Object receipt) {

        try {

            // New Receipt Type
            Carton carton = null;
            NonASNTransaction nonASN = null;
            if (newReceiptType) {
                if (receipt instanceof Carton) {
                    carton = (Carton) receipt;
                } else if (receipt instanceof NonASNTransaction) {
                    nonASN = (NonASNTransaction) receipt;
                }
            }

            printer.PrintString("\u001b\u0007");

            printer.PrintString(printer.FormatLeft(
                    StoreParams.res.getString("Product_Description_n"), 44));

            if (SP.sParams.bUsingSOHInCustOrders) {
                printer.PrintString(printer.FormatRight(
                        StoreParams.res.getString("Soh_Units"), 6));
                printer.PrintString(printer.FormatRight(
                        StoreParams.res.getString("Qty_Units"), 6) + "\n");
            } else {
                printer.PrintString(printer.FormatRight(
                        StoreParams.res.getString("Qty_Units"), 12) + "\n");
            }

            printer.PrintString("\u001b\u0005");

            double total = 0;

            Vector<Detail> details = new Vector<Detail>();

            boolean sohQtyAvailable;
            double  sohQty;
            double  qty;
            double  packed;

            // Collect Product Quantities (New Receipt Type)
            if (newReceiptType) {

                if (carton != null) {
                    for (CartonItem item : carton.getItems()) {
                        if (item.getQty() >= 0) {
                            Detail d = new Detail();
                            d.nSkuIdx = item.getSkuidx();
                            d.nQty = item.getQty();
                            details.add(d);
                        }
                    }
                } else if (nonASN != null) {
                    for (TransactionItem item : nonASN.getItems()) {
                        if ((item.getQty() - item.getPrevReceivedQty()) >= 0) {
                            Detail d = new Detail();
                            d.nSkuIdx = item.getSkuidx();
                            d.nQty = item.getQty() - item.getPrevReceivedQty();
                            details.add(d);
                        }
                    }
                }

            // Consolidate Identical Product/Customisation Pairs (Custom Order)
            } else {

                Iterator<?> styles = root.getChildren("styles").iterator();
                while (styles.hasNext()) {
                    Element nextStyles = (Element) styles.next();

                    Iterator<?> stylelines = nextStyles.getChildren().iterator();
                    while (stylelines.hasNext()) {
                        Element style = (Element) stylelines.next();
                        if (style.getName().equals("style")) {
                            long skuidx = PosUtils.longVal(style.getAttribute("skuidx").getValue());
                            sohQtyAvailable = style.getAttribute("soh_qty") != null;
                            sohQty = sohQtyAvailable
                                ? PosUtils.doubleValInternal(style.getAttribute("soh_qty").getValue())
                                : 0;
                            qty = PosUtils.doubleValInternal(style.getText());
                            packed = style.getAttribute("packed") != null
                                ? PosUtils.doubleValInternal(style.getAttribute("packed").getValue())
                                : 0;
                            String sCustomisation = style.getAttribute("customisation") != null
                                ? SP.getRS("Customisation_Text", style.getAttribute("customisation").getValue())
                                : "";

                            boolean found = false;
                            for (Detail d : details) {
                                if (d.nSkuIdx == skuidx && d.sCustomisation.contentEquals(sCustomisation)) {
                                    d.nQty += (qty - packed);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Detail d = new Detail();
                                d.nSkuIdx = skuidx;
                                d.bSohQtyAvailable = SP.sParams.bUsingSOHInCustOrders && sohQtyAvailable;
                                d.nSohQty = sohQty;
                                d.nQty = qty - packed;
                                d.sCustomisation = sCustomisation;
                                details.add(d);
                            }
                        }
                    }
                }
            }

            String detailsSql = null;
            String pickListParam = SystemSettings.getInstance().
                getText(SystemSettings.SystemSetting.PICKLIST_REFERENCE);
            pickListParam = StringUtils.nullToEmpty(pickListParam);

            // Setting format is "TABLE@COLUMN"
            String[] orderRefParam = pickListParam.split("@");
            if (orderRefParam.length >= 2) {
                String spTableName = orderRefParam[0];
                String spColumnName = orderRefParam[1];
                detailsSql = "SELECT COALESCE(STYLE.STYLECODE, ''), COALESCE(STYLE.NAME, ''), " +
                             "COALESCE(CLR.CLRNAME, ''), COALESCE(SKU.SIZEVAL, ''), " +
                             "COALESCE(REFCODE.NAME, '') " +
                             "FROM SKU JOIN CLR ON SKU.CLRIDX = CLR.CLRIDX " +
                             "JOIN STYLE ON CLR.STYLEIDX = STYLE.STYLEIDX " +
                             "LEFT JOIN REFCODE ON REFCODE.RCIDX = " + spTableName + "." + spColumnName +
                             " WHERE SKU.SKUIDX = ";
            } else {
                detailsSql = "SELECT COALESCE(STYLE.STYLECODE, ''), COALESCE(STYLE.NAME, ''), " +
                             "COALESCE(CLR.CLRNAME, ''), COALESCE(SKU.SIZEVAL, ''), " +
                             "'' " +
                             "FROM SKU JOIN CLR ON SKU.CLRIDX = CLR.CLRIDX " +
                             "JOIN STYLE ON CLR.STYLEIDX = STYLE.STYLEIDX " +
                             "WHERE SKU.SKUIDX = ";
            }

            for (Detail d : details) {
                if (d.nQty != 0) {
                    try (SqlQuery sql = new SqlQuery(conn, detailsSql + d.nSkuIdx)) {
                        if (sql.next()) {
                            int descriptionWidth = SP.sParams.bUsingSOHInCustOrders ? 44 : 50;

                            String lines[];
                            try {
                                String description = WrapText(
                                    String.format("%s %s %s %s %s", sql.getString(1), sql.getString(2), sql.getString(3), sql.getString(4), sql.getString(5)).trim()
                                    ,descriptionWidth - 14
                                    ,descriptionWidth);
                                description += (StringUtils.isNullOrEmpty(d.sCustomisation)
                                    ? ""
                                    : String.format("\n%s", d.sCustomisation));
                                lines = description.split("\n");
                            }catch(Exception ex){
                                String description = TruncateTransferDetails(sql.getString(1),sql.getString(2) ,sql.getString(3) ,sql.getString(4) ,descriptionWidth);
                                lines = new String[] {description};
                            }                            

                            printer.PrintString(printer.FormatLeft(lines[0], descriptionWidth));

                            if (SP.sParams.bUsingSOHInCustOrders) {
                                if (d.bSohQtyAvailable) {
                                    printer.PrintString(printer.FormatRight(dfQty.format(d.nSohQty), 6));
                                } else {
                                    printer.PrintString(printer.FormatRight(" ", 6));
                                }
                            }

                            printer.PrintString(printer.FormatRight(dfQty.format(d.nQty), 6) + "\n");

                            for (int i=1; i<lines.length; i++){
                                printer.PrintString(printer.FormatLeft(lines[i], descriptionWidth) + "\n");
                            }

                            total += d.nQty;
                        }
                    }
                }
            }

            printer.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

            printer.PrintString("\u001b\u0007");
            printer.PrintString(printer.FormatRight(
                StoreParams.res.getString("Total_1"), 40));
            printer.PrintString(printer.FormatRight(dfQty.format(total), 16) + "\n");
            printer.PrintString("\u001b\u0005");

            printer.Feed(1);

        } catch (SQLException ex) {
            PosUtils.logError(ex);
        }

    }

    private void printNotesSection(Element root, PrintReceipt printer) {
        printNotesSection(root, printer, false, null);
    }

    private void printNotesSection(Element root, PrintReceipt printer, boolean newReceiptType, Object receipt) {

        // New Receipt Type
        NonASNTransaction nonASN = null;
        Carton carton = null;

        if (newReceiptType) {
            if (receipt instanceof Carton) {
                carton = (Carton) receipt;
            } else if (receipt instanceof NonASNTransaction) {
                nonASN = (NonASNTransaction) receipt;
            }
        }

        printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

        printer.Feed(1);

        printer.PrintString("\u001b\u0007");

        printer.PrintString(StoreParams.res.getString("Date_1") + "\n");

        printer.Feed(1);

        Object[] po = new Object[1];
        po[0] = "\n";
        printer.PrintString(MessageFormat.format(StoreParams.res.getString("Notes_n"), po));

        printer.PrintString("\u001b\u0005");

        if (newReceiptType) {

            if (nonASN != null && nonASN.getDelIns() != null && !nonASN.getDelIns().isEmpty()) {
                printer.PrintString(nonASN.getDelIns());
            } else if (carton != null && carton.getDelIns() != null && !carton.getDelIns().isEmpty()) {
                printer.PrintString(carton.getDelIns());
            }

        } else if (root.getAttribute("notes1") != null) {
            printer.PrintString(root.getAttribute("notes1").getValue());
        }

        printer.Feed(3);

        printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);

        printer.Feed(1, PrintReceipt.DocketFormat.LONG_ONLY);

    }

    public boolean printSpecialOrder(Element root) {

        bSaleHasACreditNote = false;

        for(int i = 0; i < Gen.SPECIAL_ORDERS_CUST_COPIES; ++i){
            try (PrintReceipt printer = new PrintReceipt(sPrinterPort, sPrinterFont)) {

                // Open The Till?
                if (i == 0 && Gen.openTillRequired(conn, nTransIdx) && !reprint)
                    printer.OpenCashDrawer();

                if (!printHeader(HeaderType.SPECIAL_ORDER_CUST, printer)) {
                    errorHandler.setError("");
                    return false; // Return Immediately
                }

                printOrderDetails(printer, root, Gen.DocketType.SPECIAL_ORDER, true);

                printFooter(FooterType.SPECIAL_ORDER, printer);

            } catch (IOException ex) {
                errorHandler.setError(ex);
                return false; // Return Immediately
            }
            Gen.PrintImage(sPrinterPort, sImagePath);
            reprint = true;
        }
        resetReprint();

        for(int i = 0; i < Gen.SPECIAL_ORDERS_STORE_COPIES; ++i){
            try (PrintReceipt printer = new PrintReceipt(sPrinterPort, sPrinterFont)) {

                if (!printHeader(HeaderType.SPECIAL_ORDER_STORE, printer)) {
                    errorHandler.setError("");
                    return false; // Return Immediately
                }

                printOrderDetails(printer, root, Gen.DocketType.SPECIAL_ORDER, false);

                printFooter(FooterType.SPECIAL_ORDER, printer);

            } catch (IOException ex) {
                errorHandler.setError(ex);
                return false; // Return Immediately
            }
            Gen.PrintImage(sPrinterPort, sImagePath);
            reprint = true;
        }
        resetReprint();

        if (bSaleHasACreditNote) {
            printCreditNote(false, root.getName().equals("person") ? root : root.getChild("person"), -1); // Not Standalone
        }

        if (bSaleHasCredNoteGiftVouch) {
            printCreditNoteGiftVoucher(false, root.getName().equals("person") ? root : root.getChild("person"), -1); // Not Standalone
        }

        return true;
    }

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

  private void printReturnSignature(PrintReceipt printer) {
    if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.EXTENDED_SIGNATURE_PANEL_ON_RETURN_DOCKETS)) {
      printer.Feed(1);
      printer.PrintString("\u001B\u0007");
      String label = SP.getRS("Customer_Signature");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Customer_Address");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);
      printer.PrintString(printer.repeatChar('.', printer.getLineWidth()) + "\n");
      printer.Feed(1);

      label = SP.getRS("Contact_Phone_Number");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Date_1");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Salesperson_Sign_Print");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Authorised_Sign_Print");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);
      printer.PrintString("\u001B\u0005");
    } else {
      printer.Feed(1);
      printer.PrintString("\u001B\u0007");
      String label = SP.getRS("Customer_Signature");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Salesperson_Signature");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Date_1");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);
      printer.PrintString("\u001B\u0005");
    }
  }

  private void printEftDets(PrintReceipt printer, String eftDets) {
    if (!eftDets.equals("")) {
      printer.PrintString("\u001B\u0005");
      printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
      printer.Feed(1);
      printer.PrintString(eftDets);
      printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
    }
  }

  /**
   * Wrap the specified {@link String} to fit within the allowed
   * width. By specifying the maximum and minimum width, the method
   * can step back along the length of the text until it finds a
   * space where a newline should be inserted. When no space is
   * found, the word is broken with a hyphen.
   *
   * @param text
   *          The String to wrap
   *
   * @param minWidth
   *          The minimum position within the String to wrap when
   *          seeking a space
   *
   * @param maxWidth
   *          The position to wrap the String
   *
   * @return A copy of the original String where newlines have
   *         been added prior to maxWidth, or the original String
   *         when it already fits or the parameters are invalid.
   */
  private String WrapText(String text, int minWidth, int maxWidth) {
    if (minWidth < 0 || maxWidth < 1 || maxWidth < minWidth || StringUtils.nullToEmpty(text).length() <= maxWidth) {
      return text; // Nothing to wrap or invalid parameters
    }

    StringBuilder sb = new StringBuilder();
    int pos = 0;
    while (pos < text.length()) {
      boolean wordWrapped = false; // Whether a space was found to break at
      for (int i = maxWidth; i >= minWidth; i--) { // Scan backwards along the text
        if (text.charAt(pos + i) == ' ') {
          // Text goes to next line at next character
          sb.append(text.substring(pos, pos + i) + "\n");
          pos += (i + 1); // Skip the space
          wordWrapped = true;
          break;
        }
      } // of for

      if (!wordWrapped) {
        // Wrap will be applied in the middle of a word
        sb.append(text.substring(pos, pos + maxWidth - 1) + "-\n");
        pos = pos + maxWidth - 1;
      }

      // Append the rest once it fits on one line
      if ((text.length() - pos) <= maxWidth) {
        sb.append(text.substring(pos, text.length()));
        break;
      }
    }
    return sb.toString();
  }

  private String TruncateTransferDetails(String sStyleCode, String sStyleName, String sClrName, String sSizeVal, int width) {

    int length = sStyleCode.length() + sStyleName.length() + sClrName.length() + sSizeVal.length();

    if (length > width && sStyleCode.length() > maxProdCodeLen) {
      length = (length - sStyleCode.length()) + maxProdCodeLen;
      sStyleCode = sStyleCode.substring(0, maxProdCodeLen);
    }

    int disLength = maxProdCodeLen > 10 ? 10 : 15;

    if (length > width && sStyleName.length() > disLength) {
      length = (length - sStyleName.length()) + disLength;
      sStyleName = sStyleName.substring(0, disLength);
    }

    if (length > width && sClrName.length() > disLength) {
      length = (length - sClrName.length()) + disLength;
      sClrName = sClrName.substring(0, disLength);
    }

    if (length > width) {
      sSizeVal = sSizeVal.substring(0, sSizeVal.length() - length + width);
    }

    return sStyleCode + sStyleName + sClrName + sSizeVal + " ";
  }

  private void printDeliveryAddress(PrintReceipt printer, long vhidx) {
    String sCityStateAndPC;
    DeliveryInfo deliveryInfo = new DeliveryInfo();
    deliveryInfo.populateFromDatabase(vhidx);

    if (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY || deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT) {
      printer.PrintString("\u001B\u0001");
      printer.PrintString("\u001B\u0007");
      printer.PrintString(SP.getRS("Deliver_To") + "\n");
      printer.PrintString("\u001B\u0005");

      if (deliveryInfo.getContactName().length() > 0) {
        printer.PrintString(printer.FormatLeft(deliveryInfo.getContactName(), 56));
      }

      if (deliveryInfo.getAddressLine1().length() > 0) {
        printer.PrintString(printer.FormatLeft(deliveryInfo.getAddressLine1(), 56));
      }

      if (deliveryInfo.getAddressLine2().length() > 0) {
        printer.PrintString(printer.FormatLeft(deliveryInfo.getAddressLine2(), 56));
      }

      sCityStateAndPC = "";

      if (deliveryInfo.getCity().length() > 0) {
        sCityStateAndPC = deliveryInfo.getCity();
      }

      if (deliveryInfo.getState().length() > 0) {
        sCityStateAndPC = sCityStateAndPC + (sCityStateAndPC.equals("") ? "" : " ") + deliveryInfo.getState();
      }

      if (deliveryInfo.getPostcode().length() > 0) {
        sCityStateAndPC = sCityStateAndPC + (sCityStateAndPC.equals("") ? "" : " ") + deliveryInfo.getPostcode();
      }

      if (sCityStateAndPC.length() > 0) {
        printer.PrintString(printer.FormatLeft(sCityStateAndPC, 56));
      }

      if (deliveryInfo.getCountry().getName().length() > 0) {
        printer.PrintString(printer.FormatLeft(deliveryInfo.getCountry().getName(), 56));
      }

      if (deliveryInfo.getPhone().length() > 0) {
        printer.PrintString(printer.FormatLeft(SP.getRS("Ph_") + " " + deliveryInfo.getPhone(), 56));
      }

      if (deliveryInfo.getDeliveryMethod() != null && deliveryInfo.getDeliveryMethod().getName().length() > 0) {
        printer.PrintString(printer.FormatLeft(MessageFormat.format(SP.getRS("Delivery_Method_x"), deliveryInfo.getDeliveryMethod().getName()), 56));
      }

      printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
    }
  }

  private double getTotalPromoVoucherPayments(long vhidx) {
    try (SqlQuery sql = new SqlQuery(conn, "SELECT P.PAYMENT_NUMBER, P.PAYMENT_AMOUNT, P.PAYMENT_TYPEIDX " +
      "FROM RET_TRANP P WHERE P.\"ACTIVE\" = 1 and P.PAYMENT_NUMBER IS NOT NULL AND P.VHIDX = " + vhidx)) {
      PayType payType;
      double promoPayments = 0;
      while (sql.next()) {
        payType = null;
        try {
          payType = PayTypes.getPayType(sql.getLong("PAYMENT_TYPEIDX"));
        } catch (Exception ignored) {
        }

        if (payType != null && payType.isVoucher) {
          VoucherType type = VoucherUtils.getVoucherType(sql.getString("PAYMENT_NUMBER"));
          if (type != null && type.getIssueType() == VoucherType.IssueType.PROMO) {
            promoPayments += sql.getDouble("PAYMENT_AMOUNT");
          }
        }
      }
      return promoPayments;
    } catch (SQLException e) {
      errorHandler.setError(e);
    }
    return 0.0;
  }

  private double adjustTaxForPromoVouchers(double totalSaleIncTax, double totalTax, double totalPromoVoucher) {
    if (totalSaleIncTax == 0.0) {
      return totalTax;
    }

    return totalTax - ((totalTax / totalSaleIncTax) * totalPromoVoucher);
  }

  private int getMaxProdDescLen(String input) {
    return Math.min(maxProdDescriptLen, input.length());
  }
}
