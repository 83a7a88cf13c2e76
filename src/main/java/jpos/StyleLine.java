/*
 * Holds one product line (a SKU with its quantities, price, tax, discount lines, voucher and
 * special-order details) and moves it between product tables, editable grids and line tables. A
 * constructor loads the product by barcode or by SKU index, then fills the tax code and
 * special-order flags and can fetch stock on hand through the online query provider. Grids read
 * and edit the line through getVal and setVal, which pick fields by a line-type code and a
 * zero-based column. Totals come from getNet and getTax, which fold in the discDiscLines held in
 * discLines. db_insertline or db_saveStkTake persist the line and record the new row index in
 * vshidx, which later updates and db_delLine rely on.
 */
package jpos;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Vector;

import jpos.rewards.Gift;
import jpos.ui.Colours;
import jpos.voucher.GatewayVoucher;
import jpos.voucher.IVoucherGateway;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherUtils;

import org.jdom.Element;

public class StyleLine implements IActionDetailLogWriter {
    // reason group for price override reasons
    public static final int PRICE_OVERRIDE_REASONS = 435;

    public static final int STYLE = 1;
    public static final int CLR = 2;
    public static final int SKU = 3;
    public static final int MAX_L_DISC = 10;
    // qty constants
    public static final int QTY_ORIG = 1;
    public static final int QTY_CURR = 2;
    public static final int QTY_DIFF = 3;
    public static final int QTY_LAST = 4;
    public static final int QTY_AVAIL = 5;
    public static final int QTY_REQ = 6;
    public static final int PACKED_ORIG = 7;
    public static final int PACKED_CURR = 8;
    public static final int PACKED_DIFF = 9;
    public static final int QTY_ADJUSTED_TO = 10;
    /**
     * Filled by the constructors. When a lookup fails, stylecode carries the not-stocked or
     * invalid-barcode message so the grid can show it. styledesc starts as the style name plus the
     * colour name, and user edits or voucher setup replace it.
     */
    protected String stylecode = "", styledesc = "", clrcode = "", clrdesc = "", size = "";
    protected String customisation = "";
    protected double weight = 0;
    private boolean nonReturnable = false;
    /**
     * -1 means no available quantity has been set, and db_insertline then writes QTY_AVAIL as
     * NULL.
     */
    private double availableQty = -1;
    /**
     * Raised by setQty(QTY_AVAIL, ...) only when the new value differs from the old one; within
     * this class only setAvailQtyChanged lowers it.
     */
    private boolean availQtyChanged = false;
    private boolean bGenPurchaseOrder = false;
    private boolean bGenProduct = false;
    private boolean bChangeCost = false;
    private boolean bGenTransferOrder = false;
    /**
     * Current quantity, scaled to 4 decimals by the setters; it may be negative, and a negative
     * quantity on a saved line is what getTaxOverrideReason reports as a return.
     */
    private double qty = 0;
    /**
     * Snapshot taken by setAdjustment before the current quantity is replaced by the difference;
     * adjustedQtySet records that it was taken.
     */
    private double qtyAdjustedTo = 0;
    private double qtyReturned = 0;
    private double qtyOrig = 0;
    private double cost = 0;
    private String sDelTo = "";
    private long nDelToIdx = 0;
    /**
     * Baseline for QTY_DIFF: the SKU constructor and initOrigQtys set it equal to qty, while the
     * barcode constructor leaves it at 0.
     */
    private double origQty = 0;
    private double backedUpQtyBeforeSave = 0;
    /**
     * Previous current quantity, saved by each setQty(double) and setQty(QTY_CURR, ...) call just
     * before qty is overwritten.
     */
    private double lastQty = 0;
    /**
     * Latched on the first getPriceBeforeUserChange call and then kept, even when the price
     * changes later.
     */
    private double priceBeforeUserChange = 0.0;
    private boolean bPriceChangedByUser = false;
    // stock on hand qty associated to the line
    private boolean qtySohAvailable = false;
    /**
     * Meaningful only while qtySohAvailable is true; setQtySoh sets both together.
     */
    private double qtySoh = 0.0D;
    // packed order quantities
    private double pickUpQty = 0.0D;
    /**
     * Outstanding quantity is qty minus takenQty, and outstanding packed quantity is packedQty
     * minus takenQty; the packed and pickup columns of line type 12 edit these differences.
     */
    private double packedQty = 0.0D;
    private double takenQty = 0.0D;
    private double origPackedQty = 0.0D;

    /**
     * Inclusive tax rate, reported only when the store does not use extended tax; getTaxPer
     * returns 0 otherwise.
     */
    private double taxper = 0.0d;

    /**
     * Extended (added-on) tax rate, reported only when the store uses extended tax, so at most one
     * of the two rates is non-zero in getTax.
     */
    private double extendedTaxRate = 0.0d;
    private String extendedTaxCode = "";
    /**
     * skuidx stays -1 until a product row is loaded.
     */
    private long skuidx = -1, styleidx = 0, clridx = 0;

    private String barcode = "";
    private double reqQty = 0.0D;
    /**
     * Null on ordinary product lines; a non-null value switches db_insertline to voucher mode:
     * LINE_TYPE 2, the voucher number as LINE_CODE, and zero tax rates.
     */
    private String gvNum = null;
    /**
     * Null when no voucher gateway applies, because setVoucher turns an empty index into null;
     * db_insertline writes the GVGATE_* columns only when this is non-empty.
     */
    private String voucherGatewayIdx = null;
    private boolean voucherDeferred;
    private double voucherBalance;
    private String voucherReceiptNumber = "";
    private String voucherAuthCode;
    private Timestamp voucherIssueDate;
    private java.sql.Date voucherExpiryDate;
    private String voucherReference;
    private String _voucherRecipientName;
    private String _voucherRecipientSurname;
    private String _voucherRecipientEmail;

    private String _message;
    private boolean _isDigitalVoucher = false;

    private boolean _isRefundVoucher = false;
    /**
     * 1 for stocked products; 0 marks a non-stocked product, which the barcode constructor rejects
     * unless allowed.
     */
    private int stkFlag = 1;
    private boolean valid = false; // true if constructed from a SKU
    /**
     * When true, db_insertline writes styledesc to DESCRIP1; otherwise DESCRIP1 is NULL.
     */
    private boolean descripChanged = false;

    /**
     * Set by removeTax so that tax is stripped only once; stored as TAX_DONOTREFRESH_FLAG.
     */
    private boolean bDoNotRefreshTax = false;

    // pick slip run
    private String pickSlipRun = "";

    private boolean useLoadedHO = false;

    /**
     * -1 while the line has no saved row; set after an insert and cleared by db_delLine.
     */
    private long vshidx = -1;
    /**
     * -1 is written as a NULL ORIG_VSHIDX.
     */
    private long pos_vshidx = -1;

    // reason line variables
    // reason Idx is the code for the selected Reason
    public StringBuffer reasonIdx = new StringBuffer("-1");

    /**
     * Notes typed with the return reason; written to DESCRIP2 only when reasonIdx is not "-1" and
     * reqQty is not positive.
     */
    public StringBuffer reasonNotes = new StringBuffer();

    private SalesRep returnOverrideSalesRep = null;
    /**
     * "-1" means no price override reason; promptForPriceOverrideReason replaces these buffer
     * objects with the ones the dialog filled.
     */
    private StringBuffer priceOverrideReasonIdx = new StringBuffer("-1");
    private StringBuffer priceOverrideNotes = new StringBuffer();
    private StoreParams sParams;

    /**
     * True until setNew(false). It gates the price override prompt, the promotion lock in
     * canEditPromoLine, the OLD_HELD_VALUE column and the tax lookup rules.
     */
    private boolean newStyle = true;
    /**
     * -1 is written as a NULL POZDIDX.
     */
    private long pozdidx = -1;
    /**
     * When true, db_insertline stores tax-exclusive gross, price and original price, and the
     * voucher amount also uses the tax-exclusive gross.
     */
    private boolean bDebtorAccount = false;

    private boolean bIsTransferRequest = false;

    private boolean useDiscAdjustment = false;
    private boolean adjustedQtySet = false;
    /**
     * Order matters: addDisc puts a new manual discount first, and getNetBeforePromotion applies
     * promotions in list order.
     */
    private Vector<DiscLine> discLines = new Vector<>();
    private Vector<Note> notes = new Vector<>();
    /**
     * Shared by getOverReturns and getReturnData; addReturnData appends to it.
     */
    private Vector<String> overReturns = new Vector<>();
    private boolean recallProd = false;
    private long recalLogIdx = 0L;
    /**
     * Written to both ORIG_EXPIRY_DATE and EXPIRY_DATE on insert, and to the voucher row.
     */
    private Date expiryDate;
    /**
     * Starts as an empty SkuPrice, so getPrice reads whatever that object holds until a
     * constructor loads the SKU's price.
     */
    private SkuPrice skuPrice = new SkuPrice();
    /**
     * 0 means no promotion is attached and is written as NULL PROMOIDX; a positive value on a
     * saved line blocks edits in canEditPromoLine.
     */
    private long attachedPromoIdx = 0L;
    private long sozdidx = -1L;
    /**
     * Reset at the start of each setVal call; holds the message for the last rejected edit, or ""
     * when none was rejected.
     */
    private String setValErrorMessage = "";
    /**
     * Line this one was split from; setSplitFromStyleLine also copies its stock-on-hand figure.
     */
    private StyleLine splitFromStyleLine = null;
    private Gift gift = null;
    private boolean giftOnly = false;


    // constructor for a blank row
    public StyleLine(StoreParams psParams) {
        // Leaves all product fields at their defaults: skuidx -1, valid false, qty 0 and an empty
        // SkuPrice.
        sParams = psParams;

    }

    public StyleLine(String barcode, boolean allowNonStkd, StoreParams psParams) {
        // Same as the four-argument constructor, without the stock-on-hand lookup.
        this(barcode, allowNonStkd, psParams, false);
    }

    // constructor from bar code
    public StyleLine(String barcode, boolean allowNonStkd, StoreParams psParams, boolean loadStockOnHand) {
        sParams = psParams;
        // The trimmed barcode is kept and also quoted into the query; a null barcode throws here,
        // before any query runs.
        this.barcode = barcode.trim();

        // Matches only rows where style, colour and SKU are all active, and appends the store's
        // clause for excluding default SKUs. Columns 8 and 12 are NULL placeholders that the reads
        // below skip.
        String qryString = "SELECT S.STYLEIDX, COALESCE(S.STYLECODE, ''), COALESCE(S.NAME, '')," +
                " C.CLRIDX,  COALESCE(C.CLRCODE, ''), K.SKUIDX, COALESCE(K.SIZEVAL, ''), NULL, COALESCE(C.CLRNAME, '')," +
                " S.TAXPER, S.STKFLAG, NULL, COALESCE(S.RECALL,0), COALESCE(S.RECALL_LOGIDX,0), COALESCE(S.EXT_TAXRATE,0), " +
                " COALESCE(S.GIFT_ONLY,0), COALESCE(K.WEIGHT,0) " +
                " FROM STYLE S, CLR C, SKU K, BARCODE B" +
                " WHERE B.CODE = " + PosUtils.StringToSqlString(this.barcode) + " AND B.SKUIDX = K.SKUIDX" +
                " AND K.CLRIDX = C.CLRIDX" +
                " AND C.STYLEIDX = S.STYLEIDX" +
                " AND  S.\"ACTIVE\"=1 AND C.\"ACTIVE\" = 1 AND K.\"ACTIVE\" = 1 " + sParams.sExcludeDefSkusWhere;

        // Any exception is logged and swallowed, leaving the line with the fields set so far and
        // valid false unless it had already been set.
        try (SqlQuery sql = new SqlQuery(sParams.conn, qryString)) {
            // Only the first matching row is used if the barcode maps to several.
            if (sql.next()) {
                styleidx = sql.getLong(1);
                stylecode = sql.getString(2);
                // Column 9 (colour name) is appended to the style name here and also kept on its
                // own as clrdesc.
                styledesc = sql.getString(3) + " " + sql.getString(9);
                clridx = sql.getLong(4);
                clrcode = sql.getString(5);
                clrdesc = sql.getString(9);
                skuidx = sql.getLong(6);
                // A scanned barcode starts at quantity 1; origQty is not set here, so QTY_DIFF
                // starts at 1.
                qty = 1d;
                skuPrice = new SkuPrice(skuidx);
                size = sql.getString(7);
                setTaxPer(sql.getDouble(10));
                stkFlag = sql.getInt(11);

                // non-stocked products are marked invalid unless allowed
                if (!allowNonStkd && stkFlag == 0)
                    stylecode = StoreParams.res.getString("non_stk") + " : " + stylecode;
                else
                    valid = true;

                // logic for recall flag
                recallProd = sql.getBoolean(13);
                recalLogIdx = sql.getLong(14);

                setExtTaxPer(sql.getDouble(15));

                giftOnly = sql.getBoolean(16);

                weight = sql.getDouble(17);

                // LOAD EXTENDED TAX CODE
                fetchExtendedTaxCode(styleidx);

                // Runs while nDelToIdx is still 0, so a style that generates purchase orders gets
                // this store as its deliver-to.
                setSpecialOrderFlags(styleidx);
                // Stock on hand is fetched only for stocked products and only when the caller
                // asks.
                if (loadStockOnHand && stkFlag == 1)
                    fetchStockOnHandQuantity(skuidx);
            } else
                stylecode = StoreParams.res.getString("INVALID_APN");
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    } // end StyleLine(String)

    // constructor from sku index
    public StyleLine(long sku, double pqty, StoreParams psParams) {
        // Same as the four-argument constructor, without the stock-on-hand lookup.
        this(sku, pqty, psParams, false);
    }

    // constructor from sku index
    public StyleLine(long sku, double pqty, StoreParams psParams, boolean loadStockOnHand) {
        sParams = psParams;
        qty = pqty;
        // Unlike the barcode query, this has no active-flag filters but needs a DEFAULT_BARCODE
        // row. A SKU without a default barcode yields no row, leaving valid false and stylecode
        // empty with no message.
        String sqlQueryStr = "SELECT S.STYLEIDX, COALESCE(S.STYLECODE, ''), COALESCE(S.NAME, ''), C.CLRIDX, COALESCE(C.CLRCODE, ''),"
                + " K.SKUIDX, COALESCE(K.SIZEVAL, ''), NULL, COALESCE(C.CLRNAME, ''), S.TAXPER, COALESCE(DB.CODE, ''), S.STKFLAG, NULL, COALESCE(S.RECALL,0), "
                + " COALESCE(S.RECALL_LOGIDX,0), COALESCE(S.EXT_TAXRATE,0), COALESCE(S.GIFT_ONLY,0), COALESCE(K.WEIGHT, 0) FROM STYLE S, CLR C, SKU K,"
                + " DEFAULT_BARCODE DB"
                + " WHERE K.SKUIDX=" + sku + " AND DB.SKUIDX = K.SKUIDX"
                + " AND K.CLRIDX = C.CLRIDX" + " AND C.STYLEIDX = S.STYLEIDX";

        try (SqlQuery sql = new SqlQuery(sParams.conn, sqlQueryStr)) {
            if (sql.next()) {
                styleidx = sql.getLong(1);
                stylecode = sql.getString(2);
                styledesc = sql.getString(3) + " " + sql.getString(9);
                clridx = sql.getLong(4);
                clrcode = sql.getString(5);
                clrdesc = sql.getString(9);
                skuidx = sql.getLong(6);
                // The barcode comes from the SKU's default barcode rather than from the caller.
                barcode = sql.getString(11);
                qty = pqty;
                // qty and origQty start equal, so QTY_DIFF starts at 0.
                origQty = qty;
                skuPrice = new SkuPrice(skuidx);
                size = sql.getString(7);
                setTaxPer(sql.getDouble(10));
                stkFlag = sql.getInt(12);

                // logic for recall flag
                recallProd = sql.getBoolean(14);
                recalLogIdx = sql.getLong(15);

                setExtTaxPer(sql.getDouble(16));

                giftOnly = sql.getBoolean(17);

                // Marked valid whatever the stock flag, unlike the barcode constructor.
                valid = true;

                weight = sql.getDouble(18);

                // LOAD EXTENDED TAX CODE
                fetchExtendedTaxCode(styleidx);

                setSpecialOrderFlags(styleidx);

                // Stock on hand is fetched only for stocked products and only when the caller
                // asks.
                if (loadStockOnHand && stkFlag == 1)
                    fetchStockOnHandQuantity(skuidx);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    } // end StyleLine(long)

    /**
     * For a stocked line with a loaded price marked down from its original, returns HTML with the
     * original price and the saving below the description. Example: original 50 and price 40 show
     * original 50 and savings 10; otherwise the plain description is returned.
     */
    private String getStyleDescDisplay() {
        if (getStkFlag() != 0) {
            if (skuPrice.getSkuidx() > 0 && skuPrice.getOrigPrice() > skuPrice.getPrice()) {
                String rgb = String.format("rgb(%s,%s,%s)", Colours.BLUE.getRed(), Colours.BLUE.getGreen(), Colours.BLUE.getBlue());
                return String.format("<html>%s<BR><span style=\"font-size:10px;color:%s\">%s: %s, %s: %s</span></html>", styledesc, rgb, SP.getRS("Original_Price"),
                        new PosDouble(skuPrice.getOrigPrice()), SP.getRS("Savings"), new PosDouble(skuPrice.getOrigPrice() - skuPrice.getPrice()));
            }
        }
        return styledesc;
    }

    /**
     * Returns the live vector, which getReturnData also returns and addReturnData fills, so
     * callers' changes show up on this line.
     */
    public Vector<String> getOverReturns() {
        return overReturns;
    }

    public double getReturnedQuantity() {
        return qtyReturned;
    }

    public void setReturnedQuantity(double returnedQuantity) {
        this.qtyReturned = returnedQuantity;
    }

    /**
     * qtyOrig is separate from origQty, which QTY_ORIG and QTY_DIFF use; it feeds column 5 of line
     * type 1.
     */
    public double getOriginalQuantity() {
        return qtyOrig;
    }

    public void setOriginalQuantity(double originalQuantity) {
        this.qtyOrig = originalQuantity;
    }

    /**
     * Only when the online connection check passes. A reply rooted at "stk" sets qtySoh from the
     * first child's soh_qty attribute, or 0 with no children. Any other reply or no connection
     * leaves qtySohAvailable false.
     */
    private void fetchStockOnHandQuantity(long skuidx) {
        if (sParams.checkIConn()) {
            // The reply is stored in the shared sParams.root, replacing whatever another caller
            // left there.
            sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("soh_qty", sParams.getStoreIdx() + "," + skuidx).getXML();
            if (sParams.root != null && sParams.root.getName().equals("stk")) {
                if (sParams.root.getChildren().size() > 0) {
                    Element element = (Element) sParams.root.getChildren().get(0);
                    setQtySoh(new PosDouble(element.getAttribute("soh_qty").getValue()).doubleValue());
                } else
                    setQtySoh(0);
            }
        }
    }

    /**
     * Asks the online query provider for the stock figure of this SKU under the given formula. It
     * returns 0 when offline, when the reply is unexpected or when it has no children, so 0 does
     * not tell a real zero from no answer.
     */
    public double getStockQuantity(int formulaId) {
        if (sParams.checkIConn()) {
            sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("product_stk_value", sParams.getStoreIdx() + "," + formulaId + "," + skuidx).getXML();
            if (sParams.root != null && sParams.root.getName().equals("product_stk_value") && sParams.root.getChildren().size() > 0) {
                Element element = (Element) sParams.root.getChildren().get(0);
                return new PosDouble(element.getAttribute("stk").getValue()).doubleValue();
            }
        }
        return 0;
    }

    public void setDebtorAccountSale(boolean pDebtorAccount) {
        bDebtorAccount = pDebtorAccount;
    }

    // add a RET_TRAND record
    public void db_insertline() throws SQLException {
        // Lines with zero current, packed and pickup quantities are not written, and vshidx stays
        // unchanged.
        if (qty != 0 || packedQty != 0 || pickUpQty != 0) {
            // DESCRIP2 holds the requested quantity when it is positive, else the reason notes
            // when a reason was chosen, else NULL.
            String db_descrip2 = reqQty > 0 ? String.valueOf(reqQty) : reasonIdx.toString().equals("-1") ? null : reasonNotes.toString();
            // The new row index is taken now but only stored in vshidx after both inserts succeed,
            // so a failed insert leaves the line unsaved.
            long newVshidx = sParams.nextVal("XRET_TRAND");

            // INSERT ... SELECT over the header's existing rows numbers the line as
            // MAX(SEQUENCE_NUMBER)+1. An aggregate without GROUP BY always yields one row, so the
            // first line of a header gets COALESCE(-1)+1 = 0.
            String sql = "INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", SKUIDX, QTY, DESCRIP1, DESCRIP2, RET_REASIDX, "
                    + " GROSS, NET, PRICE, SEQUENCE_NUMBER, LINE_CODE, LINE_TYPE, STKFLAG, TAXPER, "
                    + " POZDIDX, GVNUM, QTY_AVAIL, DELIVER_WIDX, PURCHASE_COST, ORIG_EXPIRY_DATE, EXPIRY_DATE, ORIG_PRICE, "
                    + " POS_MKDMSGIDX, EXT_TAXRATE, TAKEN, PACKED, ORIG_VSHIDX, PROMOIDX, PRICE_OVERRIDE_IDX, "
                    + " PRICE_OVERRIDE_NOTES, OLD_HELD_VALUE, EXTENDED_TAX_CODE, GIFT_IDX, TAX_DONOTREFRESH_FLAG, VOUCHER_GATEWAY_IDX, "
                    + " GVGATE_DEFERRED_FLAG, GVGATE_BALANCE, GVGATE_RECEIPT_NUM, GVGATE_AUTHCODE, GVGATE_ISSUE_DATE, GVGATE_EXPIRY_DATE, "
                    + " GVGATE_REFERENCE, GVGATE_ISDIGITAL, GVGATE_REC_EMAIL, OVERRIDE_SREPIDX, CUSTOMISATION) "
                    + " SELECT ?, ?, 1, ?, ?, ?, ?, ?, "
                    + " ?, ?, ?, COALESCE(MAX(SEQUENCE_NUMBER), -1)+1, ?, ?, ?, ?, "
                    + " ?, ?, ?, ?, ?, ?, ?, ?, "
                    + " ?, ?, ?, ?, ?, ?, ?, ?, "
                    + " ?, ?, ?, ?, ?, ?, ?, ?, "
                    + " ?, ?, ?, ?, ?, ?, ?, ?  "
                    + " FROM RET_TRAND WHERE VHIDX = ?";

            try (PreparedStatement prepStmt = sParams.conn.prepareStatement(sql)) {
                prepStmt.setLong(1, newVshidx);
                // The same sParams.currVal("XRET_TRANH") value is bound again as the final WHERE
                // parameter, so the line is linked to and numbered within that one header.
                prepStmt.setLong(2, sParams.currVal("XRET_TRANH"));
                prepStmt.setLong(3, skuidx);
                prepStmt.setDouble(4, qty);
                prepStmt.setString(5, descripChanged ? styledesc : null);
                prepStmt.setString(6, db_descrip2);
                if (reasonIdx.toString().equals("-1"))
                    prepStmt.setNull(7, Types.INTEGER);
                else
                    prepStmt.setLong(7, PosUtils.longVal(reasonIdx.toString()));
                // GROSS and NET get the same undiscounted amount: tax-exclusive for debtor
                // accounts, otherwise quantity times price.
                prepStmt.setDouble(8, bDebtorAccount ? getGrossLessTax() : getGross(StyleLine.QTY_CURR));
                prepStmt.setDouble(9, bDebtorAccount ? getGrossLessTax() : getGross(StyleLine.QTY_CURR));
                prepStmt.setDouble(10, bDebtorAccount ? getPriceLessTax() : getPrice());
                // Voucher lines store the voucher number as LINE_CODE and LINE_TYPE 2; product
                // lines store the barcode and 0.
                prepStmt.setString(11, gvNum != null ? gvNum : barcode);
                prepStmt.setInt(12, gvNum != null ? 2 : 0);
                prepStmt.setInt(13, stkFlag);
                prepStmt.setDouble(14, gvNum != null ? 0 : getTaxPer());
                if (pozdidx == -1)
                    prepStmt.setNull(15, Types.INTEGER);
                else
                    prepStmt.setLong(15, pozdidx);
                if (gvNum == null) {
                    prepStmt.setString(16, gvNum);
                } else {
                    // the stored voucher number is limited to 20 characters
                    int maxGvNumLength = 20;
                    // Example: a 24-character number keeps maxGvNumLength at 20 and stores the
                    // first 20 characters, while a 12-character number lowers it to 12 and is
                    // stored whole.
                    if (gvNum.length() < maxGvNumLength)
                        maxGvNumLength = gvNum.length();
                    prepStmt.setString(16, gvNum.substring(0, maxGvNumLength));
                }
                if (availableQty == -1)
                    prepStmt.setNull(17, Types.NUMERIC);
                else
                    prepStmt.setDouble(17, availableQty);
                // A deliver-to store is stored only for purchase-order-generating lines with a
                // resolved store index; a typed code that matched nothing has index 0 and gives
                // NULL.
                if (bGenPurchaseOrder && getDelToIdx() > 0) {
                    prepStmt.setLong(18, getDelToIdx());
                } else {
                    prepStmt.setNull(18, Types.INTEGER);
                }
                // Cost is stored only when the special-order rules allow changing cost and a
                // positive cost was entered.
                if (bChangeCost && getCost() > 0)
                    prepStmt.setDouble(19, getCost());
                else
                    prepStmt.setNull(19, Types.NUMERIC);

                prepStmt.setDate(20, expiryDate);
                prepStmt.setDate(21, expiryDate);
                prepStmt.setDouble(22, bDebtorAccount ? getOrigPriceLessTax() : getOrigPrice());
                // Markdown message index comes from the loaded SkuPrice.
                prepStmt.setLong(23, skuPrice.getMkdMsgidx());
                prepStmt.setDouble(24, gvNum != null ? 0 : getExtTaxPer());
                prepStmt.setDouble(25, pickUpQty);
                prepStmt.setDouble(26, packedQty);
                if (pos_vshidx != -1)
                    prepStmt.setLong(27, pos_vshidx);
                else
                    prepStmt.setNull(27, Types.NUMERIC);
                if (attachedPromoIdx != 0)
                    prepStmt.setLong(28, attachedPromoIdx);
                else
                    prepStmt.setNull(28, Types.NUMERIC);
                if (priceOverrideReasonIdx.toString().equals("-1"))
                    prepStmt.setNull(29, Types.INTEGER);
                else
                    prepStmt.setLong(29, PosUtils.longVal(priceOverrideReasonIdx.toString()));
                prepStmt.setString(30, priceOverrideNotes.length() > 0 ? priceOverrideNotes.toString() : null);
                // OLD_HELD_VALUE is 0 for a new line and 1 for one already held.
                prepStmt.setInt(31, isNew() ? 0 : 1);
                prepStmt.setString(32, getExtendedTaxCode());

                if (gift != null && gift.getGiftId() != 0)
                    prepStmt.setLong(33, gift.getGiftId());
                else
                    prepStmt.setNull(33, Types.INTEGER);
                prepStmt.setInt(34, getDoNotRefreshTax() ? 1 : 0);
                prepStmt.setString(35, getVoucherGatewayIdx());
                // Gateway vouchers carry the loaded gateway details; other lines get NULLs there,
                // but the digital-voucher flag is written in both cases.
                if (!StringUtils.isNullOrEmpty(getVoucherGatewayIdx())) {
                    prepStmt.setBoolean(36, voucherDeferred);
                    prepStmt.setDouble(37, voucherBalance);
                    prepStmt.setString(38, voucherReceiptNumber);
                    prepStmt.setString(39, voucherAuthCode);
                    prepStmt.setTimestamp(40, voucherIssueDate);
                    prepStmt.setDate(41, voucherExpiryDate);
                    prepStmt.setString(42, voucherReference);
                    prepStmt.setBoolean(43, _isDigitalVoucher);
                    prepStmt.setString(44, this._voucherRecipientEmail);
                } else {
                    prepStmt.setNull(36, Types.INTEGER);
                    prepStmt.setNull(37, Types.NUMERIC);
                    prepStmt.setNull(38, Types.VARCHAR);
                    prepStmt.setNull(39, Types.VARCHAR);
                    prepStmt.setNull(40, Types.DATE);
                    prepStmt.setNull(41, Types.DATE);
                    prepStmt.setNull(42, Types.VARCHAR);
                    prepStmt.setBoolean(43, _isDigitalVoucher);
                    prepStmt.setNull(44, Types.VARCHAR);
                }
                if (returnOverrideSalesRep != null) {
                    prepStmt.setLong(45, returnOverrideSalesRep.getPeridx());
                } else {
                    prepStmt.setNull(45, Types.INTEGER);
                }
                prepStmt.setString(46, customisation);
                // Last parameter: the header index that limits the sequence-number lookup.
                prepStmt.setLong(47, sParams.currVal("XRET_TRANH"));
                prepStmt.executeUpdate();
            }
            // insert GVCN_MAINT for gift vouchers
            if (gvNum != null && gvNum.length() > 0 && StringUtils.isNullOrEmpty(getVoucherGatewayIdx())) {
                sql = "INSERT INTO GVCN_MAINT(GVCNIDX, \"TYPE\", NUM, AMT, USED_AMT, EXPIRY_DATE, ORIG_EXPIRY_DATE, ISSUE_VHIDX, ISSUED_WIDX, ISSUED_DATE,"
                        + " \"ACTIVE\") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, 1)";

                try (PreparedStatement prepStmt = sParams.conn.prepareStatement(sql)) {
                    prepStmt.setLong(1, sParams.nextVal("XGVCN_MAINT"));
                    prepStmt.setInt(2, 0);
                    prepStmt.setString(3, gvNum);
                    prepStmt.setDouble(4, bDebtorAccount ? getGrossLessTax() : getGross(StyleLine.QTY_CURR));
                    prepStmt.setDouble(5, 0);
                    prepStmt.setDate(6, expiryDate);
                    prepStmt.setDate(7, expiryDate);
                    prepStmt.setLong(8, sParams.currVal("XRET_TRANH"));
                    prepStmt.setLong(9, sParams.getStoreIdx());
                    prepStmt.executeUpdate();
                }
            } // end if db gvcn

            vshidx = newVshidx;
        }
    } // db_insertline

    // add a STKTD record
    protected void db_saveStkTake(long vhidx, long st_vshidx) throws SQLException {
        // A line already saved (vshidx set) only has its quantity updated, even to 0. An unsaved
        // line is inserted only when its quantity is non-zero.
        if (vshidx != -1) {
            try (Statement stmt = sParams.conn.createStatement()) {
                stmt.executeUpdate("UPDATE RET_STTD SET QTY = " + qty + " WHERE VHIDX = " + vhidx + " AND VSHIDX = " + vshidx);
            }
        } else if (qty != 0) {
            // Lines not built from a SKU are saved with a NULL SKUIDX but keep their scanned
            // barcode as LINE_CODE.
            String dbSkuidx = valid ? String.valueOf(skuidx) : "null";
            // The sequence value is fetched in Java and echoed back through DUAL; the first
            // returned row becomes vshidx before the insert.
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT " + sParams.nextVal("XRET_STTD") + " FROM DUAL")) {
                if (sql.next())
                    vshidx = sql.getLong(1);
            }
            try (Statement stmt = sParams.conn.createStatement()) {
                // Sequence numbers run within one VHIDX and ST_VSHIDX pair, starting at 0.
                stmt.executeUpdate("INSERT INTO RET_STTD(VSHIDX, VHIDX, ST_VSHIDX, \"ACTIVE\", SKUIDX, QTY, SEQUENCE_NUMBER,"
                        + " LINE_CODE)"
                        + " SELECT " + vshidx + ", " + vhidx + ", " + st_vshidx + ", 1, " + dbSkuidx + ", " + qty + ", "
                        + "COALESCE(MAX(SEQUENCE_NUMBER), -1)+1, " + PosUtils.StringToSqlString(barcode) + " FROM RET_STTD WHERE VHIDX = "
                        + vhidx + " AND ST_VSHIDX = " + st_vshidx
                );
            }
        }
    }

    /**
     * Deletes only a saved stock-take row and resets vshidx on success, so a later db_saveStkTake
     * inserts again; a failure is logged and vshidx is kept.
     */
    protected void db_delLine() {
        if (vshidx != -1) {
            try (Statement stmt = sParams.conn.createStatement()) {
                stmt.executeUpdate("DELETE FROM RET_STTD WHERE VSHIDX = " + vshidx);
                vshidx = -1;
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
        }
    }

    public double getQty() {
        return qty;
    }

    // Note - col is column index - 1 (0 = 1st column)
    public Object getVal(int col, int linetype) {
        Object val;
        try {
            // Each linetype case maps zero-based columns to display values; an unlisted column or
            // linetype yields null, and any exception is logged and yields null.
            switch (linetype) {
                case 1:
                    switch (col) {
                        case 0:
                            // Non-returnable lines show the code with a red note under it as HTML.
                            if (nonReturnable) {
                                String rgb = String.format("rgb(%s,%s,%s)", Colours.RED.getRed(), Colours.RED.getGreen(), Colours.RED.getBlue());
                                val = String.format("<html>%s<BR><span style=\"font-size:10px;color:%s\">%s</span></html>", stylecode, rgb, SP.getRS("non_returnable_msg"));
                            } else {
                                val = stylecode;
                            }
                            break;
                        case 1:
                            val = getStyleDescDisplay();
                            // Any customisation text is added as a second HTML line under the
                            // description.
                            if (!StringUtils.isNullOrEmpty(customisation)) {
                                val = String.format("<html>%s<BR>%s</html>", StringUtils.nullToEmpty((String) val), SP.getRS("Customisation_Text", customisation));
                            }
                            break;
                        case 2:
                            val = clrcode;
                            break;
                        case 3:
                            val = size;
                            break;
                        case 4:
                            val = new PosDouble(getQty());
                            break;
                        case 5:
                            val = new PosDouble(getOriginalQuantity());
                            break;
                        case 6:
                            val = new PosDouble(getReturnedQuantity());
                            break;
                        case 7:
                            val = new PosDouble(getPrice());
                            break;
                        case 8:
                            val = new PosDouble(getExtTaxPer(), 4);
                            break;
                        case 9:
                            val = new PosDouble(getTax());
                            break;
                        case 10:
                            val = new PosDouble(getDisc());
                            break;
                        case 11:
                            val = new PosDouble(getNet());
                            break;
                        case 12:
                            val = getDelTo();
                            break;
                        case 13:
                            val = new PosDouble(getCost());
                            break;
                        default:
                            val = null;
                    }
                    break;
                case 2:
                    switch (col) {
                        case 0:
                            val = stylecode;
                            break;
                        case 1:
                            val = styledesc;
                            break;
                        case 2:
                            val = clrcode;
                            break;
                        case 3:
                            val = size;
                            break;
                        case 4:
                            val = new PosDouble(getQty(QTY_REQ));
                            break;
                        case 5:
                            val = new PosDouble(getQty());
                            break;
                        default:
                            val = null;
                    }
                    break;
                case 3:
                    switch (col) {
                        case 0:
                            val = stylecode;
                            break;
                        case 1:
                            val = styledesc;
                            break;
                        case 2:
                            val = clrcode;
                            break;
                        case 3:
                            val = size;
                            break;
                        case 4:
                            // Case: with stock on hand loaded, the store option on and a stocked
                            // product, the requested quantity is shown with stock on hand. The
                            // flag is raised when stock is short, e.g. 5 requested against 3 on
                            // hand gives true.
                            if (qtySohAvailable && sParams.bUsingSOHInStockReceipts && stkFlag == 1)
                                val = new PosDualValue(getQty(QTY_REQ), qtySoh, qtySoh < getQty(QTY_REQ));
                            else
                                val = new PosDouble(getQty(QTY_REQ));
                            break;
                        case 5:
                            val = new PosDouble(getQty(QTY_ORIG));
                            break;
                        case 6:
                            val = new PosDouble(getQty(QTY_DIFF));
                            break;
                        default:
                            val = null;
                    }
                    break;
                case 5:
                    switch (col) {
                        case 0:
                            val = barcode;
                            break;
                        case 1:
                            val = stylecode;
                            break;
                        case 2:
                            val = styledesc;
                            break;
                        case 3:
                            val = clrcode;
                            break;
                        case 4:
                            val = size;
                            break;
                        case 5:
                            val = new PosDouble(getQty());
                            break;
                        default:
                            val = null;
                    }
                    break;
                case 9:
                    switch (col) {
                        case 0:
                            val = stylecode;
                            break;
                        case 1:
                            val = styledesc;
                            break;
                        case 2:
                            val = clrcode;
                            break;
                        case 3:
                            val = size;
                            break;
                        case 4:
                            val = new PosDouble(getQty());
                            break;
                        default:
                            val = null;
                    }
                    break;
                case 10:
                    switch (col) {
                        case 0:
                            val = stylecode;
                            break;
                        case 1:
                            val = styledesc;
                            break;
                        case 2:
                            val = clrcode;
                            break;
                        case 3:
                            val = size;
                            break;
                        case 4:
                            val = new PosDouble(getQty());
                            break;
                        case 5:
                            val = new PosDouble(getPrice());
                            break;
                        case 6:
                            val = new PosDouble(getDisc());
                            break;
                        case 7:
                            val = new PosDouble(getNet());
                            break;
                        default:
                            val = null;
                    }
                    break;
                case 12:
                    switch (col) {
                        case 0:
                            if (nonReturnable) {
                                String rgb = String.format("rgb(%s,%s,%s)", Colours.RED.getRed(), Colours.RED.getGreen(), Colours.RED.getBlue());
                                val = String.format("<html>%s<BR><span style=\"font-size:10px;color:%s\">%s</span></html>", stylecode, rgb, SP.getRS("non_returnable_msg"));
                            } else {
                                val = stylecode;
                            }
                            break;
                        case 1:
                            val = getStyleDescDisplay();
                            if (!StringUtils.isNullOrEmpty(customisation)) {
                                val = String.format("<html>%s<BR>%s</html>", StringUtils.nullToEmpty((String) val), SP.getRS("Customisation_Text", customisation));
                            }
                            break;
                        case 2:
                            val = clrcode;
                            break;
                        case 3:
                            val = size;
                            break;
                        case 4:
                            // Shows the outstanding quantity (qty minus taken), paired with stock
                            // on hand under the same conditions as the stock-receipt column.
                            // Column 5 has no case here and yields null.
                            if (qtySohAvailable && sParams.bUsingSOHInCustOrders && stkFlag == 1)
                                val = new PosDualValue(getOutstandingQty(), qtySoh, qtySoh < getOutstandingQty());
                            else
                                val = new PosDouble(getOutstandingQty());
                            break;
                        case 6:
                            val = new PosDouble(getOutstandingPackedQty());
                            break;
                        case 7:
                            val = new PosDouble(getTakenQty());
                            break;
                        case 8:
                            val = new PosDouble(getPickUpQty());
                            break;
                        case 9:
                            val = new PosDouble(getPrice());
                            break;
                        case 10:
                            val = new PosDouble(getExtTaxPer(), 4);
                            break;
                        case 11:
                            val = new PosDouble(getTax());
                            break;
                        case 12:
                            val = new PosDouble(getDisc());
                            break;
                        case 13:
                            val = new PosDouble(getNet());
                            break;
                        default:
                            val = null;
                    }
                    break;
                default:
                    val = null;
            }
        } catch (Exception e) {
            val = null;
            PosUtils.logError(e);
        }
        return val;
    } // end getVal

    // Note - col is column index - 1 (0 = 1st column)
    public boolean setVal(int col, Object val, int linetype) {
        // Returns true only when a field actually changed; null input is treated as an empty
        // string, and any exception is logged and returns false.
        boolean bChanged = false;
        setValErrorMessage = "";
        if (val == null)
            val = "";
        try {
            switch (linetype) {
                case 1:
                    switch (col) {
                        case 1:
                            if (!val.equals(styledesc)) {
                                descripChanged = true;
                                styledesc = (String) val;
                                bChanged = true;
                            }
                            break;
                        case 4:
                            double newQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            // Case: a non-negative current quantity may change to any value within
                            // ±9999999, but a negative one may only change to another negative
                            // value. Example: -2 to 3 is rejected, 2 to -3 is accepted.
                            if (((qty >= 0) || (newQty < 0)) && (qty != newQty) && (newQty <= 9999999) && (newQty >= -9999999)) {
                                // A saved line with an attached promotion refuses the new quantity
                                // and leaves a message instead.
                                if (!this.canEditPromoLine()) {
                                    setValErrorMessage = SP.getRS("cant_modify_order_with_promo");
                                } else {
                                    qty = newQty;
                                    bChanged = true;
                                }
                            }
                            break;
                        case 7:
                            double newPrice = 0;
                            try {
                                if (val != null && !val.equals(""))
                                    newPrice = sParams.rnd(sParams.currFormat.parse((String) val).doubleValue());
                                if (newPrice < 0 || newPrice > 999999999d)
                                    bChanged = false;
                                else {
                                    if (newPrice != getPrice()) {
                                        // Case: for a voucher line while the gateway is in use and
                                        // ready, the price must fall within the gateway's limits
                                        // and needs no override reason. If the description lacks
                                        // the voucher number, the price is left unchanged and
                                        // false is returned.
                                        if (gvNum != null && gvNum.length() > 0 && VoucherGatewayManager.isGatewayInUse() && VoucherGatewayManager.isGatewayReady()) {
                                            if (styledesc.indexOf(gvNum) != -1) {
                                                IVoucherGateway gateway = VoucherGatewayManager.getInstance().getGateway();
                                                if ((newPrice < gateway.getMinValue()) || (newPrice > gateway.getMaxValue())) {
                                                    setValErrorMessage = MessageFormat.format(SP.getRS("voucher_load_amount_invalid"),
                                                            sParams.currFormat.format(gateway.getMinValue()), sParams.currFormat.format(gateway.getMaxValue()));
                                                    bChanged = false;
                                                } else {
                                                    setPrice(newPrice);
                                                    bChanged = true;
                                                }
                                            }
                                        } else if (!promptForPriceOverrideReason()) {
                                            bChanged = false;
                                        } else {
                                            setPrice(newPrice);
                                            bChanged = true;
                                        }
                                    }
                                }
                            } catch (ParseException pe) {
                                // an unparseable price is ignored
                            }
                            break;
                        case 8:
                            double newExtTax = 0;
                            if (val != null && !val.equals(""))
                                newExtTax = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);

                            // The extended tax rate must be at least 0 and below 100.
                            if (newExtTax < 0 || newExtTax >= 100)
                                bChanged = false;
                            else if (newExtTax != getExtTaxPer()) {
                                setExtTaxPer(newExtTax);
                                bChanged = true;

                            }
                            break;
                        case 9:
                            double newExtTaxAmt = 0;
                            // Entering a tax amount sets the rate that yields it; a parse failure
                            // here reaches the outer catch and returns false.
                            if (val != null && !val.equals(""))
                                newExtTaxAmt = sParams.rnd(sParams.currFormat.parse((String) val).doubleValue());

                            if (newExtTaxAmt < 0)
                                bChanged = false;
                            else {
                                if (newExtTaxAmt != getTax()) {
                                    setExtTaxPerFromTaxAmt(newExtTaxAmt);
                                    bChanged = true;
                                }
                            }
                            break;
                        case 12:
                            // look up the delivery-to store code
                            String newDelTo = (String) val;
                            // The entered code is looked up among reference codes; an unknown code
                            // is still kept as text but with index 0, and an empty entry clears
                            // the index.
                            if (!newDelTo.equals(sDelTo)) {
                                if (!newDelTo.equals("")) {
                                    try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT RCIDX FROM REFCODE WHERE RGIDX = 7" + " AND CODE = " + PosUtils.StringToSqlString(newDelTo))) {
                                        if (sql.next())
                                            nDelToIdx = sql.getLong(1);
                                        else
                                            nDelToIdx = 0;
                                    }
                                } else
                                    nDelToIdx = 0;
                                sDelTo = newDelTo;
                                bChanged = true;
                            }
                            break;
                        case 13:
                            // Cost is scaled to 4 decimals here, whereas setCost rounds through
                            // the store currency.
                            double newCost = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            if (newCost != cost) {
                                cost = newCost;
                                bChanged = true;
                            }
                            break;
                        default:
                            bChanged = false;
                    }
                    break;
                case 2:
                    switch (col) {
                        case 1:
                            if (!val.equals(styledesc)) {
                                descripChanged = true;
                                styledesc = (String) val;
                                bChanged = true;
                            }
                            break;
                        case 5:
                            double newQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            if (((qty >= 0) || (newQty < 0)) && (qty != newQty) && (newQty <= 9999999) && (newQty >= -9999999)) {
                                qty = newQty;
                                bChanged = true;
                            }
                            break;
                        default:
                            bChanged = false;
                    }
                    break;
                case 3:
                    switch (col) {
                        case 0:
                            // Stores the typed code but leaves the return value false.
                            stylecode = String.valueOf(val);
                            break;
                        case 1:
                            if (!val.equals(styledesc)) {
                                descripChanged = true;
                                styledesc = (String) val;
                                bChanged = true;
                            }
                            break;
                        case 4:
                            double newQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            if (((qty >= 0) || (newQty < 0)) && (qty != newQty) && (newQty <= 9999999) && (newQty >= -9999999)) {
                                qty = newQty;
                                bChanged = true;
                            }
                            break;
                        case 6:
                            double newQty1 = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            // This column takes any value within ±9999999 without the sign rule
                            // and stores it directly as qty.
                            if ((newQty1 != qty) && (newQty1 <= 9999999) && (newQty1 >= -9999999)) {
                                qty = newQty1;
                                bChanged = true;
                            }
                            break;
                        default:
                            bChanged = false;
                    }
                    break;
                case 5:
                    switch (col) {
                        case 2:
                            if (!val.equals(styledesc)) {
                                descripChanged = true;
                                styledesc = (String) val;
                                bChanged = true;
                            }
                            break;
                        case 5:
                            double newQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            if (((qty >= 0) || (newQty < 0)) && (qty != newQty) && (newQty <= 9999999) && (newQty >= -9999999)) {
                                qty = newQty;
                                bChanged = true;
                            }
                            break;
                        default:
                            bChanged = false;
                    }
                    break;
                case 9:
                    switch (col) {
                        case 1:
                            if (!val.equals(styledesc)) {
                                descripChanged = true;
                                styledesc = (String) val;
                                bChanged = true;
                            }
                            break;
                        case 4:
                            double newQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            if (((qty >= 0) || (newQty < 0)) && (qty != newQty) && (newQty <= 9999999) && (newQty >= -9999999)) {
                                qty = newQty;
                                bChanged = true;
                            }
                            break;
                        default:
                            bChanged = false;
                    }
                    break;
                case 10:
                    switch (col) {
                        case 1:
                            if (!val.equals(styledesc)) {
                                descripChanged = true;
                                styledesc = (String) val;
                                bChanged = true;
                            }
                            break;
                        case 4:
                            double newQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            if (((qty >= 0) || (newQty < 0)) && (qty != newQty) && (newQty <= 9999999) && (newQty >= -9999999)) {
                                qty = newQty;
                                bChanged = true;
                            }
                            break;
                        case 5:
                            double newPrice = 0;
                            if (val != null && !val.equals(""))
                                newPrice = sParams.rnd(sParams.currFormat.parse((String) val).doubleValue());

                            if (newPrice < 0 || newPrice > 999999999)
                                bChanged = false;
                            else {
                                if (newPrice != getPrice()) {
                                    setPrice(newPrice);
                                    bChanged = true;
                                }
                            }
                            break;
                        default:
                            bChanged = false;
                    }
                    break;
                case 12:
                    switch (col) {
                        case 1:
                            if (!val.equals(styledesc)) {
                                descripChanged = true;
                                styledesc = (String) val;
                                bChanged = true;
                            }
                            break;
                        case 4:
                            double newOutstandingQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            // Example: qty 10, taken 3, packed 9, pickup 6, so outstanding 7 and
                            // outstanding packed 6. Entering 5 sets qty to 8; since 5 is below 6,
                            // packedQty becomes 8, and pickup 6 is cut to 5.
                            if (((getOutstandingQty() >= 0) || (newOutstandingQty < 0)) && (getOutstandingQty() != newOutstandingQty) && (newOutstandingQty <= 9999999) && (newOutstandingQty >= -9999999)) {
                                if (!this.canEditPromoLine()) {
                                    setValErrorMessage = SP.getRS("cant_modify_order_with_promo");
                                } else {
                                    double newQty = PosUtils.scale(newOutstandingQty + takenQty, 4);
                                    if (newOutstandingQty < getOutstandingPackedQty()) {
                                        packedQty = newQty;
                                        if (newOutstandingQty < getPickUpQty())
                                            pickUpQty = newOutstandingQty;
                                    }
                                    qty = newQty;
                                    bChanged = true;
                                }
                            }
                            break;
                        case 6:
                            double newPackedQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            // The entry is an outstanding packed amount that must lie between
                            // pickup and outstanding quantity. The stored packedQty adds the taken
                            // quantity back, e.g. entering 4 with 3 taken stores 7.
                            if (((getOutstandingPackedQty() >= 0) || (newPackedQty < 0)) && (getOutstandingPackedQty() != newPackedQty) && (newPackedQty <= 9999999) && (newPackedQty >= -9999999)) {
                                if (newPackedQty > getOutstandingQty())
                                    setValErrorMessage = SP.getRS("packed_needs_less_than_outstanding");
                                else if (newPackedQty < getPickUpQty())
                                    setValErrorMessage = SP.getRS("packed_needs_greater_than_pickup");
                                else {
                                    packedQty = PosUtils.scale(newPackedQty + takenQty, 4);
                                    bChanged = true;
                                }
                            }
                            break;
                        case 8:
                            double newPickupQty = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);
                            // Pickup may not exceed the outstanding packed quantity and is stored
                            // as entered.
                            if (((pickUpQty >= 0) || (newPickupQty < 0)) && (pickUpQty != newPickupQty) && (newPickupQty <= 9999999) && (newPickupQty >= -9999999)) {
                                if (newPickupQty > getOutstandingPackedQty())
                                    setValErrorMessage = SP.getRS("pickup_needs_less_than_packed");
                                else {
                                    pickUpQty = newPickupQty;
                                    bChanged = true;
                                }
                            }
                            break;
                        case 9:
                            double newPrice = 0;
                            try {
                                if (val != null && !val.equals(""))
                                    newPrice = sParams.rnd(sParams.currFormat.parse((String) val).doubleValue());

                                if (newPrice < 0 || newPrice > 999999999)
                                    bChanged = false;
                                else {
                                    if (newPrice != getPrice()) {
                                        if (!promptForPriceOverrideReason())
                                            bChanged = false;
                                        else {
                                            setPrice(newPrice);
                                            bChanged = true;
                                        }
                                    }
                                }
                            } catch (ParseException pe) {
                                // an unparseable price is ignored
                            }
                            break;
                        case 10:
                            double newExtTax = 0;
                            if (val != null && !val.equals(""))
                                newExtTax = PosUtils.scale(PosUtils.doubleValFormatted(val.toString()), 4);

                            if (newExtTax < 0 || newExtTax >= 100)
                                bChanged = false;
                            else if (newExtTax != getExtTaxPer()) {
                                setExtTaxPer(newExtTax);
                                bChanged = true;

                            }
                            break;
                        case 11:
                            double newExtTaxAmt = 0;
                            if (val != null && !val.equals(""))
                                newExtTaxAmt = sParams.rnd(sParams.currFormat.parse((String) val).doubleValue());

                            if (newExtTaxAmt < 0)
                                bChanged = false;
                            else {
                                if (newExtTaxAmt != getTax()) {
                                    setExtTaxPerFromTaxAmt(newExtTaxAmt);
                                    bChanged = true;
                                }
                            }
                            break;
                        default:
                            bChanged = false;
                    }
                    break;
                default:
                    bChanged = false;
            }
        } catch (Exception e) {
            bChanged = false;
            PosUtils.logError(e);
        }
        return bChanged;
    } // end setVal

    /**
     * Only new stocked lines ask for a reason, and only when the store setting requires it. The
     * modal dialog fills the local buffers; if it leaves the index at "-1", false is returned and
     * nothing is stored. All other cases return true.
     */
    public boolean promptForPriceOverrideReason() {
        if (isNew() && stkFlag == 1 && SP.sParams.getPromptForPriceOverrideReason()) {
            StringBuffer reasonIdx = new StringBuffer("-1");
            StringBuffer notes = new StringBuffer();
            DlgReason reason = new DlgReason(PosMenuController.getInstance().getOpenFrame(), SP.getRS("Price_Override_Reason"), true, PRICE_OVERRIDE_REASONS, reasonIdx, notes, true, "", 250, true, false);
            reason.setVisible(true);
            if (reasonIdx.toString().equals("-1"))
                return false;
            priceOverrideReasonIdx = reasonIdx;
            priceOverrideNotes = notes;
        }
        return true;
    }

    public void setReqQty(double preqQty) {
        // Requested quantity, scaled to 4 decimals.
        reqQty = PosUtils.scale(preqQty, 4);
    }

    public double getReqQty() {
        return reqQty;
    }

    public void setQty(double pqty) {
        // The previous quantity is kept as lastQty before the new one is stored.
        lastQty = qty;
        qty = PosUtils.scale(pqty, 4);
    }

    public void setCost(double pCost) {
        // Rounded to the store currency.
        cost = sParams.storeCurrency.round(pCost);
    }

    public double getCost() {
        return cost;
    }

    public void setDelTo(String psDelTo) {
        sDelTo = psDelTo;
    }

    public String getDelTo() {
        return sDelTo;
    }

    public void setDelToIdx(long pnDelToIdx) {
        nDelToIdx = pnDelToIdx;
    }

    public long getDelToIdx() {
        return nDelToIdx;
    }

    public void setQty(int qtyType, double pqty) {
        // Every quantity is scaled to 4 decimals first.
        pqty = PosUtils.scale(pqty, 4);
        switch (qtyType) {
            case QTY_ORIG:
                origQty = pqty;
                break;
            case QTY_CURR:
                lastQty = qty;
                qty = pqty;
                break;
            case QTY_LAST:
                lastQty = pqty;
                break;
            case QTY_AVAIL:
                // The changed flag is raised only when the value really differs.
                if (availableQty != pqty) {
                    availQtyChanged = true;
                    availableQty = pqty;
                }
                break;
            case QTY_REQ:
                reqQty = pqty;
                break;
            case QTY_ADJUSTED_TO:
                qtyAdjustedTo = pqty;
                // Marks that an adjusted-to quantity exists, which adjustDiscountNet needs
                // together with the discount adjustment flag.
                adjustedQtySet = true;
                break;
            default:
                // Unknown types, QTY_DIFF and the packed types all land here and set the current
                // quantity.
                setQty(QTY_CURR, pqty);
                break;
        }
    } // setQty

    /**
     * Makes the current and packed quantities the new baselines, so both differences read 0 until
     * the next edit.
     */
    public void initOrigQtys() {
        origQty = qty;
        origPackedQty = packedQty;
    }

    public void setOrigQty(double pqty) {
        origQty = PosUtils.scale(pqty, 4);
    }

    public double getBackedUpQtyBeforeSave() {
        return backedUpQtyBeforeSave;
    }

    public void setPrice(double pprice) {
        // The price lives in skuPrice and is rounded to the store currency first.
        skuPrice.setPrice(sParams.storeCurrency.round(pprice));
    }

    public void setOrigPrice(double pprice) {
        skuPrice.setOrigPrice(sParams.storeCurrency.round(pprice));
    }

    public void setTaxPer(double pTax) {
        taxper = pTax;
    }

    public void setExtTaxPer(double pExtTax) {
        extendedTaxRate = pExtTax;
    }

    public void setExtTaxPerFromTaxAmt(double taxAmount) {
        // Example: qty 2, price 50, no discount gives a net of 100; a tax amount of 12.5 sets the
        // rate to 12.5. A zero net leaves the rate unchanged, and abs keeps the rate positive on
        // negative lines.
        double nNetExTax = sParams.rnd(qty * getPrice() - getDisc());

        if (nNetExTax != 0)
            setExtTaxPer(Math.abs((taxAmount / nNetExTax) * 100));
    }

    /**
     * Looks for a code in this order: the product's own entry, then, if the system setting names a
     * reference group, the reference code on that style. It starts from "" so a failed lookup
     * clears any earlier code, and errors are logged.
     */
    public void fetchExtendedTaxCode(long styleidx) {

        extendedTaxCode = "";
        if (!sParams.bUsingExtendedTax)
            return;

        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT TAX_CODE FROM EXTENDED_TAX_BY_PRODUCT WHERE STYLEIDX = " + styleidx)) {
            if (sql.next() && !StringUtils.nullToEmpty(sql.getString(1)).isEmpty()) {
                extendedTaxCode = sql.getString(1);
            } else {
                long rgidx = PosUtils.longVal(SystemSettings.getInstance().getText(SystemSettings.SystemSetting.USE_EXTENDED_TAX));

                if (rgidx == 0L)
                    return;

                // REF CODES
                try (SqlQuery sql2 = new SqlQuery(sParams.conn, "SELECT RG_ORD FROM REFTBL WHERE TBLIDX = 99 AND RGIDX = " + rgidx)) {
                    if (sql2.next()) {

                        String refNum = sql2.getString(1);

                        try (SqlQuery sql3 = new SqlQuery(sParams.conn, "SELECT T.TAX_CODE "
                                + "FROM EXTENDED_TAX_BY_REFERENCE T, STYLE S "
                                + "WHERE S.STYLEIDX = " + styleidx
                                + " AND S.REF" + refNum + " = T.RCIDX")) {
                            if (sql3.next())
                                extendedTaxCode = sql3.getString(1);

                        }

                    }
                }

            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public void setPozdidx(long pPozdidx) {
        pozdidx = pPozdidx;
    }

    public String getBarcode() {
        return barcode;
    }

    public boolean getGenTransferOrder() {
        return bGenTransferOrder;
    }

    public boolean getGenPurchaseOrder() {
        return bGenPurchaseOrder;
    }

    public boolean getGenProduct() {
        return bGenProduct;
    }

    public boolean getChangeCost() {
        return bChangeCost;
    }

    public void setGenTransferOrder(boolean b) {
        bGenTransferOrder = b;
    }

    public void setGenPurchaseOrder(boolean b) {
        bGenPurchaseOrder = b;
    }

    public void setGenProduct(boolean b) {
        bGenProduct = b;
    }

    public void setChangeCost(boolean b) {
        bChangeCost = b;
    }

    public boolean isNew() {
        return newStyle;
    }

    public void setNew(boolean pnew) {
        newStyle = pnew;
    }

    public void setNonReturnable(boolean nonReturnable) {
        this.nonReturnable = nonReturnable;
    }

    public void removeTax() {
        // The tax-exclusive prices are read while the inclusive rate is still set, because
        // getPriceLessTax divides by it. Example: 115 at 15% becomes 100 with rate 0. The flag
        // makes any later call do nothing.
        if (!bDoNotRefreshTax) {
            double currPriceWithoutTax = getPriceLessTax();
            double origPriceWithoutTax = getOrigPriceLessTax();
            setPrice(currPriceWithoutTax);
            setTaxPer(0);
            setOrigPrice(origPriceWithoutTax);
        }

        bDoNotRefreshTax = true;
    }

    public boolean getDoNotRefreshTax() {
        return bDoNotRefreshTax;
    }

    public void setDoNotRefreshTax(boolean bDoNotRefreshTax) {
        this.bDoNotRefreshTax = bDoNotRefreshTax;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * With extended tax, the rounded net before tax has the rate added, e.g. 2 × 10 − 2 = 18 at
     * 20% gives 21.6. Otherwise the net is the rounded quantity times price minus the discount
     * total, e.g. 3 × 9.99 − 2 = 27.97.
     */
    public double getNet() {
        if (sParams.bUsingExtendedTax) {
            double nNetExTax = sParams.rnd(qty * getPrice() - getDisc());
            return sParams.rnd(nNetExTax + (nNetExTax * getExtTaxPer()) / 100);
        }

        return sParams.rnd(qty * getPrice()) - getDisc();
    }

    /**
     * Same as getNet but on the quantity saved by backupQtyBeforeSave, used for the old lay-by
     * tax.
     */
    public double getNetForBackedUpQty() {
        if (sParams.bUsingExtendedTax) {
            // FOR EX. TAX STORES
            double nNetExTax = sParams.rnd(getBackedUpQtyBeforeSave() * getPrice() - getDisc());
            return sParams.rnd(nNetExTax + (nNetExTax * getExtTaxPer()) / 100);
        }

        return sParams.rnd(getBackedUpQtyBeforeSave() * getPrice()) - getDisc();
    }

    /**
     * Same as getNet for the pickup quantity, using the discount share from getPickupDisc.
     */
    public double getPickupNet() {
        if (sParams.bUsingExtendedTax) {
            // FOR EX. TAX STORES
            double nNetExTax = sParams.rnd(pickUpQty * getPrice() - getPickupDisc());
            return sParams.rnd(nNetExTax + (nNetExTax * getExtTaxPer()) / 100);
        }

        return sParams.rnd(pickUpQty * getPrice()) - getPickupDisc();
    }

    /**
     * Same as getNet for the taken quantity, using the discount share from getTakenDisc.
     */
    public double getTakenNet() {
        if (sParams.bUsingExtendedTax) {
            double nNetExTax = sParams.rnd(takenQty * getPrice() - getTakenDisc());
            return sParams.rnd(nNetExTax + (nNetExTax * getExtTaxPer()) / 100);
        }

        return sParams.rnd(takenQty * getPrice()) - getTakenDisc();
    }

    public double getGross(int qtyType) { // temporary gross w/o discount
        // Undiscounted value for any getQty selector, e.g. QTY_DIFF 3 at price 10 gives 30.
        return sParams.rnd(getQty(qtyType) * getPrice());
    }

    public double getGrossLessTax() { // temporary gross w/o discount
        // Uses the tax-exclusive price, so with extended tax (inclusive rate 0) it equals quantity
        // times price.
        return sParams.rnd(qty * getPriceLessTax());
    }

    public double getTax() {
        // Backs the tax out of the tax-inclusive net using whichever rate applies. Example: net
        // 115 at 15% gives 115 / 1.15 × 0.15 = 15. With extended tax the net already includes the
        // added tax, so 21.6 at 20% gives 3.6.
        return sParams.rnd((getNet()
                / ((getTaxPer() + getExtTaxPer()) / 100 + 1)) * ((getTaxPer() + getExtTaxPer()) / 100));
    }

    public double getTaxfForOldLayBy() {
        return sParams.rnd((getNetForBackedUpQty()
                / ((getTaxPer() + getExtTaxPer()) / 100 + 1)) * ((getTaxPer() + getExtTaxPer()) / 100));
    }

    public double getTaxPer() {
        if (sParams.bUsingExtendedTax)
            return 0d;
        return taxper;
    }

    public double getExtTaxPer() {
        if (sParams.bUsingExtendedTax)
            return extendedTaxRate;
        return 0d;
    }

    public String getExtendedTaxCode() {
        return extendedTaxCode;
    }

    public double getPrice() {
        return skuPrice.getPrice();
    }

    public double getOrigPrice() {
        return skuPrice.getOrigPrice();
    }

    public boolean hasMarkdown() {
        // True when the original price exceeds the price before any override, so a manual override
        // alone does not count as a markdown.
        return skuPrice.getOrigPrice() > skuPrice.getPriceBeforeAnyOverride();
    }

    public double getPriceBeforeUserChange() {
        // The first call records the current price and later calls return that same value.
        if (!bPriceChangedByUser) {
            priceBeforeUserChange = getPrice();
            bPriceChangedByUser = true;
        }
        return priceBeforeUserChange;
    }

    public double getPriceLessTax() {
        // Example: 115 at 15% gives 100; with extended tax the rate is 0 and the price is returned
        // unchanged.
        return sParams.rnd(getPrice() / (1 + getTaxPer() / 100));
    }

    public double getOrigPriceLessTax() {
        return sParams.rnd(getOrigPrice() / (1 + getTaxPer() / 100));
    }

    public double getDisc() {
        // Plain sum of the discount lines' net amounts, without rounding.
        double totdisc = 0.0;
        for (int i = 0; i < discLines.size(); i++)
            totdisc += discLines.elementAt(i).getNet();
        return totdisc;
    } // getDisc

    public double getPickupDisc() {
        // Each discount is spread evenly over the current quantity and charged for the pickup
        // quantity. Example: discounts 6 and 3 on qty 3 with pickup 2 give (2 + 1) × 2 = 6; qty 0
        // gives 0.
        double totdisc = 0.0;
        double disc = 0.0;
        double discPerQty = 0.0;
        for (int i = 0; i < discLines.size(); i++) {
            disc = discLines.elementAt(i).getNet();
            if (qty != 0)
                discPerQty = disc / qty;
            else
                discPerQty = 0;
            totdisc += discPerQty * pickUpQty;
        }
        return sParams.rnd(totdisc);
    } // getPickupDisc

    public double getTakenDisc() {
        // Same per-unit spread as getPickupDisc, applied to the taken quantity.
        double totdisc = 0.0;
        double disc = 0.0;
        double discPerQty = 0.0;
        for (int i = 0; i < discLines.size(); i++) {
            disc = discLines.elementAt(i).getNet();
            if (qty != 0)
                discPerQty = disc / qty;
            else
                discPerQty = 0;
            totdisc += discPerQty * takenQty;
        }
        return sParams.rnd(totdisc);
    } // getTakenDisc

    public int getNumDiscs() {
        return discLines.size();
    }

    public boolean hasNonLoyaltyDisc() {
        // Looks only at the first discount line, which is the manual one when present.
        return discLines.size() > 0 && !discLines.elementAt(0).isLoyalty();
    }

    public double getQty(int qtyType) {
        switch (qtyType) {
            case QTY_ORIG:
                return origQty;
            case QTY_CURR:
                return qty;
            case QTY_DIFF:
                return qty - origQty;
            case QTY_LAST:
                return lastQty;
            case QTY_AVAIL:
                return availableQty;
            case QTY_REQ:
                return reqQty;
            case PACKED_ORIG:
                return origPackedQty;
            case PACKED_CURR:
                return packedQty;
            case PACKED_DIFF:
                return packedQty - origPackedQty;
            case QTY_ADJUSTED_TO:
                return qtyAdjustedTo;
            default:
                return qty;
        }
    } // getQty

    /* returns the gross less manual discounts and any promotions applied before currentPromotion */
    public double getNetBeforePromotion(int qtyType, MultiLineDisc currentPromotion) {
        // Manual, non-voucher discounts take their rate off the full gross; promotions listed
        // before currentPromotion compound on the running total. Rates are multiplied directly, so
        // 0.1 on gross 100 gives 90, then a 0.2 promotion gives 72. With a null or non-promotion
        // argument, no promotions are applied.
        double nReturn = getGross(qtyType);
        boolean addPromotions = (currentPromotion != null) && currentPromotion.isPromotion();
        for (int i = 0; i < discLines.size(); i++) {
            DiscLine disc = discLines.elementAt(i);
            // Reaching the current promotion's own line stops promotions, so it and any later ones
            // are left out.
            if (addPromotions && disc.getDiscParent() == currentPromotion)
                addPromotions = false;
            if (disc.isManualDiscount() && !disc.isPromVoucher()) {
                nReturn -= sParams.rnd((disc.getDiscParent().getCurrDiscPer() * getGross(qtyType)));
            } else if (addPromotions && disc.isPromotion()) {
                nReturn -= sParams.rnd((disc.getDiscParent().getCurrDiscPer() * nReturn));
            }
        }
        return sParams.rnd(nReturn);
    }

    /* returns the gross less manual discounts and all promotions */
    public double getNetBeforeLoyalty(int qtyType) {
        // Starts from the manual-only net and then compounds every promotion in list order, e.g.
        // 90 after a 0.2 promotion gives 72.
        double nReturn = getNetBeforePromotion(qtyType, null);

        for (int i = 0; i < discLines.size(); i++)
            if (discLines.elementAt(i).isPromotion())
                nReturn -= sParams.rnd((discLines.elementAt(i).getDiscParent().getCurrDiscPer() * nReturn));

        return sParams.rnd(nReturn);

    }

    public boolean addDisc(DiscLine pDisc) {
        // A new manual discount goes first so it is worked out before promotions, and it is
        // refused when the first line is already manual. A manual discount that is not new is
        // appended without that check.
        if (pDisc.isManualDiscount() && pDisc.isNew()) { //put manual discount at start so it is calculated first
            //but only one if a manual discount is already there
            if (discLines.size() > 0 && discLines.elementAt(0).isManualDiscount())
                return false;
            else
                discLines.add(0, pDisc);
        } else {
            discLines.add(pDisc);
        }
        return true;
    } // addDisc

    public boolean allowDisc() { // only one manual discount per line
        // Same test addDisc uses for a new manual discount.
        if (discLines.size() > 0 && discLines.elementAt(0).isManualDiscount())
            return false;
        else
            return true;
    }

    public boolean removeDisc(DiscLine disc) {
        // Removes the first element equal to the argument and reports whether one was found.
        return discLines.remove(disc);
    }

    public void setVoucher(String gvNum, java.sql.Date expiryDate, String gatewayIdx, boolean isDigital, String recEmail) {
        Object[] objs;
        // With an expiry date, the description shows number and formatted expiry, using the refund
        // wording when this SKU is the credit-note voucher SKU. Without one, digital vouchers show
        // the receipt number if known, else the voucher number.
        if (expiryDate != null) {
            PosDateFormatter dateFormatter = new PosDateFormatter(new Timestamp(expiryDate.getTime()));
            dateFormatter.setFormat(3, 0);
            objs = new Object[]{gvNum, dateFormatter.toString()};
            if ((VoucherUtils.getCreditNoteGiftVoucherSKU() != null) && VoucherUtils.getCreditNoteGiftVoucherSKU().equals(String.valueOf(this.skuidx)))
                styledesc = MessageFormat.format(StoreParams.res.getString("refund_GV_Num_Exp"), objs);
            else
                styledesc = MessageFormat.format(StoreParams.res.getString("GV_Num_Exp"), objs);
        } else {
            objs = new Object[]{gvNum};
            if (isDigital) {
                styledesc = MessageFormat.format(SP.getRS("Dig_GV_Num"), voucherReceiptNumber.length() > 0 ? voucherReceiptNumber : gvNum);
            } else {
                styledesc = MessageFormat.format(StoreParams.res.getString("GV_Num"), objs);
            }
        }
        // Marking the description changed makes db_insertline store this voucher text as DESCRIP1.
        descripChanged = true;
        _isDigitalVoucher = isDigital;
        _voucherRecipientEmail = recEmail;
        this.gvNum = gvNum;
        this.expiryDate = expiryDate;
        // An empty gateway index becomes null, which decides whether a voucher register row is
        // written on insert.
        this.voucherGatewayIdx = !StringUtils.isNullOrEmpty(gatewayIdx) ? gatewayIdx : null;
    }

    public void setDigitalVoucherDetails(String firstname, String surname, String email, String message) {
        // Also marks the line as a digital voucher, which changes the description built by later
        // voucher calls.
        _isDigitalVoucher = true;
        _voucherRecipientName = firstname;
        _voucherRecipientSurname = surname;
        _voucherRecipientEmail = email;
        _message = message;
    }

    public String GetVoucherRecipientName() {
        return _voucherRecipientName;
    }

    public String GetVoucherRecipientSurname() {
        return _voucherRecipientSurname;
    }

    public String GetVoucherRecipientEmail() {
        return _voucherRecipientEmail;
    }

    public boolean IsDigitalVoucher() {
        return _isDigitalVoucher;
    }

    public boolean IsRefundVoucher() {
        return _isRefundVoucher;
    }

    public void setIsRefundVoucher(boolean isRefund) {
        _isRefundVoucher = isRefund;
    }

    public String GetMessage() {
        return _message;
    }

    public void SetMessage(String value) {
        _message = value;
    }

    /**
     * Rebuilds the description from the receipt number (or the recipient email when none) for
     * digital vouchers, else from the voucher number. It clears the expiry date and takes the
     * current gateway index.
     */
    public void setNewGatewayVoucherNum(String voucherNumber) throws SQLException {
        Object[] objs;
        if (_isDigitalVoucher) {
            objs = new Object[]{(voucherReceiptNumber.length() == 0 ? _voucherRecipientEmail : voucherReceiptNumber)};
            styledesc = MessageFormat.format(SP.getRS("Dig_GV_Num"), objs);
        } else {
            objs = new Object[]{voucherNumber};
            styledesc = MessageFormat.format(SP.getRS("GV_Num"), objs);
        }

        this.gvNum = voucherNumber;
        descripChanged = true;
        this.expiryDate = null;
        this.voucherGatewayIdx = String.valueOf(VoucherGatewayManager.getInstance().getGatewayRcidx());

        // A line already saved has its description, line code, voucher number and digital details
        // updated in place.
        if (vshidx != -1) {
            SqlQuery.executeUpdate(sParams.conn,
                    "UPDATE RET_TRAND SET DESCRIP1 = ?, LINE_CODE = ?, GVNUM = ?, GVGATE_ISDIGITAL = ?, GVGATE_REC_EMAIL = ? WHERE VSHIDX = ?",
                    styledesc, gvNum, gvNum, _isDigitalVoucher, _voucherRecipientEmail, vshidx);
        }
    }

    public void setGatewayVoucherLoadDetails(GatewayVoucher voucher) throws SQLException {
        // A null voucher clears all gateway details and the expiry date.
        if (voucher != null) {
            voucherDeferred = voucher.isDeferred();
            voucherBalance = voucher.getAvailableAmount();
            voucherReceiptNumber = voucher.getReceiptNumber();
            voucherAuthCode = voucher.getAuthCode();
            voucherIssueDate = voucher.getIssuedDate();
            voucherExpiryDate = voucher.getExpiryDate();
            this.expiryDate = voucherExpiryDate != null ? new java.sql.Date(voucherExpiryDate.getTime()) : null;
            voucherReference = voucher.getReference();

            // A digital voucher that was issued at once takes its receipt number as the voucher
            // number; that call also updates the saved row.
            if (_isDigitalVoucher && !voucherDeferred) {
                this.setNewGatewayVoucherNum(voucherReceiptNumber);
            }
        } else {
            voucherDeferred = false;
            voucherBalance = 0d;
            voucherReceiptNumber = null;
            voucherAuthCode = null;
            voucherIssueDate = null;
            voucherExpiryDate = null;
            this.expiryDate = null;
            voucherReference = null;
        }
        // The saved row then gets the gateway details; the expiry date goes to both expiry columns
        // and the gateway expiry column.
        if (vshidx != -1) {
            SqlQuery.executeUpdate(sParams.conn,
                    "UPDATE RET_TRAND SET GVGATE_DEFERRED_FLAG = ?, GVGATE_BALANCE = ?, GVGATE_RECEIPT_NUM = ?, GVGATE_AUTHCODE = ?, GVGATE_ISSUE_DATE = ?, GVGATE_EXPIRY_DATE = ?, ORIG_EXPIRY_DATE = ?, EXPIRY_DATE = ?, GVGATE_REFERENCE = ?, GVGATE_ISDIGITAL = ?, GVGATE_REC_EMAIL = ? WHERE VSHIDX = ?",
                    voucherDeferred, voucherBalance, voucherReceiptNumber, voucherAuthCode, voucherIssueDate, voucherExpiryDate, expiryDate, expiryDate, voucherReference, _isDigitalVoucher, this._voucherRecipientEmail, vshidx);

        }
    }

    public void setAdjustment() {
        // The order matters: the current quantity is kept as adjusted-to before qty becomes the
        // difference. Example: orig 5, qty 8, packed orig 2, packed 6 gives adjusted-to 8, qty 3
        // and packed 4.
        setQty(QTY_ADJUSTED_TO, getQty());
        setQty(getQty(QTY_DIFF));
        setPackedQty(getQty(PACKED_DIFF));
    }

    public void setUseDiscountAdjustmentFlag(boolean useDiscAdjustment) {
        this.useDiscAdjustment = useDiscAdjustment;
    }

    public void setLoadFromHOFlag(boolean useLoadedHO) {
        this.useLoadedHO = useLoadedHO;
    }

    public boolean adjustDiscountNet() {
        // True only when discount adjustment is enabled and setAdjustment (or QTY_ADJUSTED_TO) has
        // run.
        return useDiscAdjustment && adjustedQtySet;
    }

    public boolean getUseLoadedHO() {
        return useLoadedHO;
    }

    public void setTransferRequest(boolean b) {
        this.bIsTransferRequest = b;
    }

    public boolean isTransferRequest() {
        return this.bIsTransferRequest;
    }

    private void setSpecialOrderFlags(long nStyleIdx) {
        // Runs only when special orders are on and the store names the style column holding the
        // rule code. Each rule flag set to 1 turns the matching option on; flags are never turned
        // off here. Errors are logged.
        if (sParams.bUsingSpecialOrders && sParams.specialOrdersRef != null && !sParams.specialOrdersRef.equals(""))
            try (SqlQuery sql = new SqlQuery(sParams.conn,
                    "SELECT M.GEN_PO_FLAG, M.GEN_NEWSTYLE_FLAG, M.MAINTAIN_COST_FLAG, M.GEN_TRANSFER_FLAG"
                            + " FROM STYLE S, MTM_RULES M"
                            + " WHERE S." + sParams.specialOrdersRef + " =  M.RCIDX" + " AND S.STYLEIDX = " + nStyleIdx
            )) {
                if (sql.next()) {
                    if (sql.getInt(1) == 1) {
                        setGenPurchaseOrder(true);
                        // A purchase-order line with no deliver-to yet defaults to this store.
                        if (getDelToIdx() == 0) {
                            setDelTo(sParams.getStore().getCode());
                            setDelToIdx(sParams.getStoreIdx());
                        }
                    }
                    if (sql.getInt(2) == 1)
                        setGenProduct(true);

                    if (sql.getInt(3) == 1)
                        setChangeCost(true);

                    if (sql.getInt(4) == 1)
                        setGenTransferOrder(true);
                }
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
    }

    public boolean isAvailQtyChanged() {
        return availQtyChanged;
    }

    public void setAvailQtyChanged(boolean availQtyChanged) {
        this.availQtyChanged = availQtyChanged;
    }

    public Vector<Note> getNotes() {
        return notes;
    }

    public boolean isRecallProd() {
        return recallProd;
    }

    public long getRecalLogIdx() {
        return recalLogIdx;
    }

    public Vector<DiscLine> getDiscLines() {
        return discLines;
    }

    public String getGvNum() {
        return gvNum;
    }

    public String getVoucherGatewayIdx() {
        return voucherGatewayIdx;
    }

    public long getSkuidx() {
        return skuidx;
    }

    public long getStyleidx() {
        return styleidx;
    }

    public long getClridx() {
        return clridx;
    }

    public SkuPrice getSkuPrice() {
        return skuPrice;
    }

    public int getStkFlag() {
        return stkFlag;
    }

    public long getVshidx() {
        return vshidx;
    }

    public boolean isDescripChanged() {
        return descripChanged;
    }

    public void changeStyleDescription(String newDescription) {
        styledesc = newDescription;
        descripChanged = true;
    }

    public void setVshidx(long vshidx) {
        this.vshidx = vshidx;
    }

    public void setPosVshidx(long pos_vshidx) {
        this.pos_vshidx = pos_vshidx;
    }

    public long getPosVshidx() {
        return pos_vshidx;
    }

    public double getPickUpQty() {
        return pickUpQty;
    }

    public void setPickUpQty(double pickUpQty) {
        this.pickUpQty = PosUtils.scale(pickUpQty, 4);
    }

    public double getPackedQty() {
        return packedQty;
    }

    public void setPackedQty(double packedQty) {
        this.packedQty = PosUtils.scale(packedQty, 4);
    }

    public double getTakenQty() {
        return takenQty;
    }

    public void setTakenQty(double takenQty) {
        this.takenQty = PosUtils.scale(takenQty, 4);
    }

    public double getOutstandingQty() {
        // Example: qty 10 with 3 taken leaves 7 outstanding.
        return qty - takenQty;
    }

    public double getOutstandingPackedQty() {
        return packedQty - takenQty;
    }

    public String getSetValErrorMessage() {
        return setValErrorMessage;
    }

    public void setQtySoh(double value) {
        // Marks the figure as loaded, which enables the paired stock display in getVal.
        qtySoh = value;
        qtySohAvailable = true;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double value) {
        weight = value;
    }

    public void setSplitFromStyleLine(StyleLine styleLine) {
        splitFromStyleLine = styleLine;
        // Stock on hand is copied only when the source line had it loaded.
        if (styleLine != null && styleLine.qtySohAvailable)
            setQtySoh(styleLine.qtySoh);
    }

    public StyleLine getSplitFromStyleLine() {
        return splitFromStyleLine;
    }

    public long getAttachedPromoIdx() {
        return attachedPromoIdx;
    }

    public void setAttachedPromoIdx(long attachedPromoIdx) {
        this.attachedPromoIdx = attachedPromoIdx;
    }

    public boolean canEditPromoLine() {
        // a saved line with a promotion attached to it can't be edited, so its calculated promo discount stays intact
        if ( !this.isNew() && this.getAttachedPromoIdx() > 0 )
            return false;
        return true;
    }

    @Override
    public void writeActionDetailLog(long logidx) {
        PreparedStatement stmt = null;
        try {
            stmt = SP.sParams.conn.prepareStatement("INSERT INTO STYLE_DETAILS_ACTION_LOG (DETAIL_LOGIDX, LOGIDX, SKUIDX, DESCRIPTION, QTY, PRICE, TAX_PERCENT, DISCOUNT, NET) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // The row index comes from the static SP.sParams, while the tax-mode check below reads
            // this line's sParams.
            stmt.setLong(1, SP.sParams.nextVal("XSTYLE_DETAILS_ACTION_LOG"));
            stmt.setLong(2, logidx);
            stmt.setLong(3, getSkuidx());
            stmt.setString(4, styledesc);
            stmt.setDouble(5, getQty());
            stmt.setDouble(6, getPrice());

            // tax percentage is based on the store using extended (VAT tax) or not using extended tax, to use for both
            stmt.setDouble(7, sParams.bUsingExtendedTax ? getExtTaxPer() : getTaxPer());

            stmt.setDouble(8, getDisc());
            stmt.setDouble(9, getNet());

            stmt.executeUpdate();

        } catch (Exception e) {
            PosUtils.logError(e);
        } finally {
            PosUtils.closeStatement(stmt);
        }
    }

    public String getSkuCode() {
        // Joins style code, colour code and size with dots, using "" for null parts.
        return String.format("%s.%s.%s", StringUtils.nullToEmpty(stylecode), StringUtils.nullToEmpty(clrcode), StringUtils.nullToEmpty(size));
    }

    public String getSkuDescription() {
        if (!StringUtils.isNullOrEmpty(customisation)) {
            return String.format("%s %s\n%s", StringUtils.nullToEmpty(styledesc), StringUtils.nullToEmpty(size), SP.getRS("Customisation_Text", customisation));
        }
        return String.format("%s %s", StringUtils.nullToEmpty(styledesc), StringUtils.nullToEmpty(size));
    }

    public String getLongSkuDescription() {
        String description = String.format("%s %s %s", StringUtils.nullToEmpty(stylecode), StringUtils.nullToEmpty(styledesc), StringUtils.nullToEmpty(size));
        if (!StringUtils.isNullOrEmpty(customisation)) {
            return String.format("<html>%s<BR>%s</html>", StringUtils.nullToEmpty(description), SP.getRS("Customisation_Text", customisation));
        }
        return description;
    }

    public String getFullSkuDescription() {
        return String.format("%s %s %s %s %s", StringUtils.nullToEmpty(stylecode), StringUtils.nullToEmpty(styledesc), StringUtils.nullToEmpty(clrcode), StringUtils.nullToEmpty(clrdesc), StringUtils.nullToEmpty(size));
    }

    public boolean requiresTaxLookup() {
        // New lines and negative-quantity lines need a tax lookup.
        return isNew() || qty < 0;
    }

    public String getTaxOverrideReason() {
        // Only a saved line with negative quantity gets the return text; all others get "".
        if (!isNew() && qty < 0) {
            return SP.getRS("Return");
        }
        return "";
    }

    /**
     * Stores the current quantity before the order is saved.
     */
    public void backupQtyBeforeSave() {
        backedUpQtyBeforeSave = qty;
    }

    public Gift getGift() {
        return gift;
    }

    public void setGift(Gift gift) {
        this.gift = gift;
    }

    public boolean isGiftOnly() {
        return giftOnly;
    }

    public long getSozdidx() {
        return sozdidx;
    }

    public void setSozdidx(long sozdidx) {
        this.sozdidx = sozdidx;
    }

    public String getPickSlipRun() {
        return pickSlipRun;
    }

    public void setPickSlipRun(String pickSlipRun) {
        this.pickSlipRun = pickSlipRun;
    }

    public SalesRep getReturnOverrideSalesRep() {
        return returnOverrideSalesRep;
    }

    public void setReturnOverrideSalesRep(SalesRep returnOverrideSalesRep) {
        this.returnOverrideSalesRep = returnOverrideSalesRep;
    }

    public void setCustomisation(String customisation) {
        this.customisation = customisation;
    }

    public String getCustomisation() {
        return this.customisation;
    }

    public void addReturnData(String data){
        // Appends to the same vector that getOverReturns and getReturnData return.
        overReturns.add(data);
    }

    public Vector<String> getReturnData(){
        return overReturns;
    }

} // end StyleLine
