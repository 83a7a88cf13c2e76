package ReceiptPrinter;

//a discount on a docket line
class Disc {
    /**
     * Text fields start empty, so unset values print as nothing.
     */
    String sDiscName = "";
    String sDiscReason = "";
    long nDiscReasIdx = 0;
    long nPromoIdx = 0;
    double nDiscPerc = 0.0;
    double nDiscAmt = 0.0;
    boolean bLoyalty = false;
}
