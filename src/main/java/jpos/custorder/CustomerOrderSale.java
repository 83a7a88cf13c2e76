/*
 * Copies an order transaction into a completed sale of type 239 holding only the quantities taken:
 * first the header is copied from the order, then the item lines with their TAKEN quantity, then
 * each copied line's share of its order line's discounts. The new header index is then passed to
 * yTabInsert, and when tax lookup is on the tax for the taken lines is committed and the header
 * flagged. createSaleTransaction must run before getSaleVhidx and getTaxLookupError mean anything;
 * saleVhidx stays -1 whenever no sale was written.
 */
package jpos.custorder;

import java.util.Vector;

import jpos.FrSales;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StyleLine;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupDeliveryInfo;
import jpos.taxlookup.TaxLookupFactory;
import jpos.taxlookup.TaxLookupPerson;

/**
 * The sale of the items of a customer order that the customer takes (picks up, or that are despatched) in a
 * customer order transaction: a completed sale (TR_TYPE 239) of those items, made from the order transaction.
 */
public class CustomerOrderSale {

    private final FrSales frame;
    private final long orderVhidx;
    private final Vector<Object> lines;
    private final boolean useTaxLookup;
    private final long ownerWidx;
    private final String ownerDocketNumber;
    private final long saleTypeIdx;
    private long saleVhidx = -1;
    private String taxLookupError = "";

    public CustomerOrderSale(FrSales frame, long orderVhidx, Vector<Object> lines, boolean useTaxLookup, long ownerWidx,
            String ownerDocketNumber, long saleTypeIdx) {
        this.frame = frame;
        this.orderVhidx = orderVhidx;
        this.lines = lines;
        this.useTaxLookup = useTaxLookup;
        this.ownerWidx = ownerWidx;
        this.ownerDocketNumber = ownerDocketNumber;
        this.saleTypeIdx = saleTypeIdx;
    }

    /** Writes the sale when the order transaction takes any items; false when writing failed. */
    public boolean createSaleTransaction() {
        Vector<StyleLine> takenLines = new Vector<>();
        for (Object line : lines) {
            // Only StyleLine entries with a non-zero pick-up quantity count. This in-memory check
            // decides whether anything is written, while the SQL below picks lines by the TAKEN
            // column.
            if (line instanceof StyleLine && ((StyleLine) line).getPickUpQty() != 0) {
                takenLines.add((StyleLine) line);
            }
        }
        if (takenLines.isEmpty()) {
            // Nothing taken is not a failure: true is returned with no sale written and saleVhidx
            // left at -1.
            return true;
        }
        // The sale goes to the owning store, with the owner's docket number, only when an owner is
        // set (above 0) and differs from this store; otherwise this store and the frame's docket
        // number are used.
        boolean forOwner = ownerWidx > 0 && ownerWidx != SP.sParams.getStoreIdx();
        String docketNumber = forOwner ? ownerDocketNumber : frame.docknum;
        try {
            // The index is drawn first so all three inserts can refer to it.
            saleVhidx = SP.sParams.nextVal("XRET_TRANH");
            SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO RET_TRANH(VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, TRAND, TILL_NUMBER, "
                    + "STAFF_SALE_FLAG, NOTES2, CORDER, SREPIDX, MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, COMPLETE, CLIENTIDX, "
                    + "FROM_WIDX, DOCKET_NUMBER, SALE_DATE, SALE_TYPE_IDX, ORIG_TRANIDX, ORIGIN) "
                    + "SELECT ?, 239, 1, WIDX, TRANS_NUMBER, CURRENT_TIMESTAMP, TILL_NUMBER, STAFF_SALE_FLAG, NOTES2, CORDER, SREPIDX, "
                    + "MEMBER_GENERATEDIDX, TRANSSREPIDX, TRANSMEMIDX, 1, CLIENTIDX, ?, ?, TRUNC_DATE(CURRENT_TIMESTAMP), ?, VHIDX, ORIGIN "
                    + "FROM RET_TRANH WHERE VHIDX = ?",
                    saleVhidx, forOwner ? ownerWidx : SP.sParams.getStoreIdx(), docketNumber, saleTypeIdx, orderVhidx);
            SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", SKUIDX, QTY, GROSS, NET, PRICE, "
                    + "SEQUENCE_NUMBER, LINE_CODE, LINE_TYPE, STKFLAG, TAXPER, EXT_TAXRATE, ORIG_PRICE, ORIG_VSHIDX) "
                    + "SELECT " + PosUtils.nextValSyntax("XRET_TRAND") + ", ?, 1, SKUIDX, TAKEN, PRICE * TAKEN, PRICE * TAKEN, PRICE, "
                    + "SEQUENCE_NUMBER * 2, LINE_CODE, LINE_TYPE, STKFLAG, TAXPER, EXT_TAXRATE, ORIG_PRICE, VSHIDX "
                    + "FROM RET_TRAND WHERE VHIDX = ? AND TAKEN <> 0",
                    saleVhidx, orderVhidx);
            // each line taken carries its share of the discounts on the order's line, after it
            SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", SKUIDX, QTY, DESCRIP1, NET, DISCOUNT_PER, "
                    + "DISCOUNT_REASIDX, LINE_TYPE, TAXPER, PROMOIDX, FROM_VSHIDX, SEQUENCE_NUMBER) "
                    + "SELECT " + PosUtils.nextValSyntax("XRET_TRAND") + ", L.VHIDX, 1, D.SKUIDX, 0, D.DESCRIP1, ROUND(D.NET * T.TAKEN / O.QTY, 2), "
                    + "D.DISCOUNT_PER, D.DISCOUNT_REASIDX, D.LINE_TYPE, D.TAXPER, D.PROMOIDX, L.VSHIDX, L.SEQUENCE_NUMBER + 1 "
                    + "FROM RET_TRAND L JOIN RET_TRAND T ON T.VSHIDX = L.ORIG_VSHIDX JOIN RET_TRAND O ON O.VSHIDX = COALESCE(T.ORIG_VSHIDX, T.VSHIDX) "
                    + "JOIN RET_TRAND D ON D.FROM_VSHIDX = O.VSHIDX AND D.LINE_TYPE IN (6, 7) WHERE L.VHIDX = ? AND O.QTY <> 0",
                    saleVhidx);
            // Reached only when all three inserts succeeded; any exception is logged, sets
            // saleVhidx back to -1 and returns false.
            SP.sParams.yTabInsert("RET_TRANH", "VHIDX", String.valueOf(saleVhidx));
        } catch (Exception e) {
            PosUtils.logError(e);
            saleVhidx = -1;
            return false;
        }
        // Tax is committed outside the try, so a tax failure never makes the method return false;
        // it only leaves a message in taxLookupError.
        commitTax(docketNumber, takenLines);
        return true;
    }

    private void commitTax(String docketNumber, Vector<StyleLine> takenLines) {
        // When tax lookup is off, or the factory gives null, no tax is committed and the header is
        // not flagged.
        ITaxLookup taxLookup = useTaxLookup ? TaxLookupFactory.getTaxLookup() : null;
        if (taxLookup == null) {
            return;
        }
        if (taxLookup.commitTax(docketNumber, true, SP.getRS("Customer_Order"), frame.getUser().getMemName(), takenLines,
                new TaxLookupPerson(frame.getPerson()), new TaxLookupDeliveryInfo(frame.deliveryInfo, frame.despatchInfo), true)) {
            try {
                // The flag is set only when the commit succeeded; a failure to set it is logged
                // and otherwise ignored.
                SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE RET_TRANH SET TAX_LOOKUP = 1 WHERE VHIDX = ?", saleVhidx);
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        } else {
            // taxLookupError stays empty unless a commit fails.
            taxLookupError = taxLookup.getLastErrorMessage();
        }
    }

    public long getSaleVhidx() {
        return saleVhidx;
    }

    public String getTaxLookupError() {
        return taxLookupError;
    }
}
