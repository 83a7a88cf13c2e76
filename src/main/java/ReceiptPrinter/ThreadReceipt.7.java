package ReceiptPrinter;

import java.io.IOException;
import java.sql.Connection;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class ThreadReceipt extends Thread {
    private enum HeaderType { // the type of receipt this header is for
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

    private enum FooterType { // the type of receipt this footer is for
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
    private String sPrinterPort = null;
    private String sPrinterFont = null;
    private String sImagePath = null;

    private boolean bSaleHasACreditNote = false;
    private boolean bSaleHasCredNoteGiftVouch = false;

    private boolean reprint;

    private IOErrorHandler errorHandler;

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

}
