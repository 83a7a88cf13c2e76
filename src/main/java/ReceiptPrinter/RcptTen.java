package ReceiptPrinter;

//a tender (payment) on a docket
class RcptTen {
    /**
     * The tenders of a transaction are held in Trans.vTenders.
     */
    long nPayType = 0;
    String sPayTypeName = "";
    double nPayAmt = 0.0;
    String sPayNumber = "";
    String sStan = "";
}
