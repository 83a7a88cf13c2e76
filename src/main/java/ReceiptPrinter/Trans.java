package ReceiptPrinter;

import java.util.Vector;

import jpos.PosDateFormatter;

//one transaction of an order docket with its lines and tenders
class Trans {
    long nVhidx = 0;
    long nTrType = 0;
    String sDocketNumber = "";
    PosDateFormatter dateFormatter = new PosDateFormatter(null);
    /**
     * Vector methods are synchronized.
     */
    Vector<Detail> vDetails = new Vector<>();
    Vector<RcptTen> vTenders = new Vector<>();
}
