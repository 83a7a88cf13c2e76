package ReceiptPrinter;

import java.util.List;
import java.util.Vector;

//a product line of a docket with its discounts and notes
class Detail {
    long nSkuIdx = 0;
    double nQty = 0.0;
    double nPickupQty = 0.0;
    double nSohQty = 0.0;
    boolean bSohQtyAvailable = false;
    double nPrice = 0.0;
    double nNet = 0.0;
    double nTaxPer = 0.0;
    double nOrigPrice = 0.0;
    boolean bPrintOrigPrice = false;
    boolean giftProduct = false;
    String sOrigPrice = "";
    String sMkdMsg = "";
    String sStyleCode = "";
    String sStyleName = "";
    String sAltStyleCode = "";
    String sClrName = "";
    String sSizeVal = "";
    String sCustomisation = "";
    Vector<Disc> vDiscounts = new Vector<>();
    List<?> vNotes = new Vector<>();

    //makes missing text empty and drops the original price when the line is not marked down
    void fixValues() {
        // After this the printing code can use the text fields without null checks.
        sOrigPrice = Gen.NullToEmpty(sOrigPrice);
        sMkdMsg = Gen.NullToEmpty(sMkdMsg);
        sStyleCode = Gen.NullToEmpty(sStyleCode);
        sStyleName = Gen.NullToEmpty(sStyleName);
        sAltStyleCode = Gen.NullToEmpty(sAltStyleCode);
        sClrName = Gen.NullToEmpty(sClrName);
        sSizeVal = Gen.NullToEmpty(sSizeVal);
        sCustomisation = Gen.NullToEmpty(sCustomisation);
        // An original price at or below the selling price is not a markdown, so it is never
        // printed, whatever bPrintOrigPrice was set to.
        if (nPrice >= nOrigPrice) {
            bPrintOrigPrice = false;
        }
    }
}
