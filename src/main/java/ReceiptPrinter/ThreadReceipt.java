package ReceiptPrinter;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import jpos.PosUtils;
import jpos.Reference;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.SystemSettings;
import jpos.User;
import jpos.pay.PayUtils;
import org.jdom.Element;

public class ThreadReceipt extends Thread
{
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
    private long nTrType = -1;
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

}
