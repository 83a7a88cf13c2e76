/*
 * Every public Print method maps to one Gen.DocketType and goes through print, which gives
 * printOnThread a factory that builds a new ThreadReceipt for each attempt, since a Java thread
 * can be started only once and a retry needs a fresh one. The connection, transaction index, owner
 * warehouse and reprint flag are fixed by the constructor, while setPrintCustAddr and
 * setPrintedByUser affect only dockets printed after they are called.
 */
package ReceiptPrinter;

import java.awt.Window;
import java.sql.Connection;

import jpos.PosUtils;
import jpos.SqlQuery;
import jpos.User;

import org.jdom.Element;

//----------------------------------------------------------------------------
//What the screens call to print a transaction's dockets: each Print method
//prints one docket type of the transaction on a ThreadReceipt while the
//"printing" window shows.
//----------------------------------------------------------------------------
public class Receipt extends PrintingDialog implements AutoCloseable {

    private Connection conn;
    private long nVhIdx;
    private long nOwnerWidx;
    private boolean bReprint;
    private boolean bPrintCustAddr = false;
    private User printedByUser = null;

    public Receipt(Window owner, String sTitle, boolean bModal, Connection conn, long nVhIdx, boolean bReprint) {
        this(owner, sTitle, bModal, conn, nVhIdx, 0L, bReprint);
    }

    //nOwnerWidx is the warehouse of the original transaction, for its currency
    public Receipt(Window owner, String sTitle, boolean bModal, Connection conn, long nVhIdx, long nOwnerWidx, boolean bReprint) {
        super(owner, sTitle, bModal);
        this.conn = conn;
        this.nVhIdx = nVhIdx;
        this.nOwnerWidx = nOwnerWidx;
        this.bReprint = bReprint;
    }

    //true when the transaction is there to print
    public boolean isValidReceipt() {
        // Only an active header row counts; selecting a constant means just the row's existence is
        // tested.
        try (SqlQuery sql = new SqlQuery(conn, "SELECT 1 FROM RET_TRANH H WHERE H.\"ACTIVE\" = 1 AND H.VHIDX = ?", nVhIdx)) {
            return sql.next();
        } catch (Exception ex) {
            PosUtils.logError(ex);
            return false;
        }
    }

    /**
     * Set this before calling a Print method; the value then applies to every later docket printed
     * through this instance.
     */
    public void setPrintCustAddr(boolean bPrintCustAddr) {
        this.bPrintCustAddr = bPrintCustAddr;
    }

    public void setPrintedByUser(User printedByUser) {
        this.printedByUser = printedByUser;
    }

    /**
     * Blocks the caller until the user stops retrying. The factory reads the fields at each
     * attempt, and the fourth setParams argument is always null from here.
     */
    private void print(Gen.DocketType docketType, Element element, long nVshIdx) {
        printOnThread(errorHandler -> {
            ThreadReceipt thread = new ThreadReceipt(conn, nVhIdx, nOwnerWidx, bReprint, errorHandler);
            thread.setParams(docketType, element, nVshIdx, null, bPrintCustAddr, printedByUser);
            return thread;
        });
    }

    public void PrintSale(Element person) {
        print(Gen.DocketType.SALE, person, 0L);
    }

    public void PrintGiftPurchDoc(Element person) {
        print(Gen.DocketType.GIFT_PURCHASE_DOCKET, person, 0L);
    }

    public void PrintLayBy(Element trans) {
        print(Gen.DocketType.LAYBY, trans, 0L);
    }

    public void PrintSpecialOrder(Element trans) {
        print(Gen.DocketType.SPECIAL_ORDER, trans, 0L);
    }

    public void PrintCustOrder(Element trans) {
        print(Gen.DocketType.CUST_ORDER, trans, 0L);
    }

    //the customer's or the store's copy of a stock reservation
    public void PrintReservation(Element person, boolean bCustCopy) {
        print(bCustCopy ? Gen.DocketType.CUSTRES : Gen.DocketType.STORERES, person, 0L);
    }

    /**
     * This and the dockets below, except printTransferChecklist, pass a null element.
     */
    public void PrintTransferIn() {
        print(Gen.DocketType.TRANSFER_IN, null, 0L);
    }

    public void PrintStockReceiptUnexpected() {
        print(Gen.DocketType.STOCK_RECEIPT_UNEXPECTED, null, 0L);
    }

    public void PrintWithDrawal() {
        print(Gen.DocketType.WITHDRAWAL, null, 0L);
    }

    public void PrintExpense() {
        print(Gen.DocketType.EXPENSE, null, 0L);
    }

    //the counts of one stock take location (RET_STTH.VSHIDX)
    public void PrintStkTakeLocn(long nVshIdx) {
        // The only docket that passes a location index other than 0.
        print(Gen.DocketType.STOCKTAKE, null, nVshIdx);
    }

    public void printTransferChecklist(Element trans) {
        print(Gen.DocketType.TRANSFER_CHECKLIST, trans, 0L);
    }

    public void PrintOpenTillDocket() {
        print(Gen.DocketType.OPEN_TILL_DOCKET, null, 0L);
    }

    /**
     * Disposes the window; AutoCloseable lets a caller print inside try-with-resources and have
     * the window released afterwards.
     */
    @Override
    public void close() {
        dispose();
    }
}
