package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.stockreceipt.Carton;
import jpos.stockreceipt.CartonItem;
import jpos.stockreceipt.NonASNTransaction;
import jpos.stockreceipt.TransactionItem;
import org.jdom.Element;

public class ThreadReceipt extends Thread {

    private long    nTransIdx = 0;
    private Connection conn = null;

    private String sPrinterPort = null;
    private String sPrinterFont = null;
    private String sImagePath = null;

    private DecimalFormat dfQty;

    private boolean reprint;

    private IOErrorHandler errorHandler;

    private enum HeaderType {SALE, CREDIT,
        LAYBY_STORE, LAYBY_CUST, WITHDRAWAL, EXPENSE,
        RESERVATION_CUST, RESERVATION_STORE, GIFT_PURCHASE,
        SPECIAL_ORDER_STORE, SPECIAL_ORDER_CUST, ACCOUNT_PAYMENT,
        CUST_ORDER_STORE, CUST_ORDER_CUST,
        RETURN_STORE, RETURN_CUST,
        PROMO_VOUCHER};

    private enum FooterType {SALE, CREDIT, LAYBY, TRANSFER, STK_TAKE, WITHDRAWAL,
        EXPENSE, RESERVATION, SPECIAL_ORDER, ACCOUNT_PAYMENT, CUST_ORDER, STOCK_RECEIPT_UNEXPECTED};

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

    private boolean bSaleHasACreditNote = false;
    private boolean bSaleHasCredNoteGiftVouch = false;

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

}
