/*
 * Loads a style's colours and SKUs from the database into an in-memory tree of this style, its Clr
 * list and their Sku entries, and can then set a quantity on one SKU. Each lookup constructor
 * builds a WHERE fragment from a SKU index or a barcode, scoped by a type selector, and passes it
 * to addSkus. addSkus runs one joined query and groups its rows into colours. The barcode and
 * index lookups and the quantity total walk that colour list in order, and addClr lets callers
 * insert further colours kept sorted by code.
 */
package jpos;

import java.sql.SQLException;
import java.util.Vector;

public class Style {

    /**
     * Type selectors for the lookup constructors: STYLE loads every colour and SKU of the style
     * that owns the looked-up SKU, CLR loads only that SKU's colour, and SKU loads just that one
     * SKU.
     */
    static final int STYLE = 1;
    static final int CLR = 2;
    static final int SKU = 3;

    long idx;
    String code, name;
    /**
     * These defaults remain only when the query returns no rows; otherwise the first row
     * overwrites them.
     */
    int stkFlag = 1;
    double taxPer = 0D, disc = 0D;
    Vector<Clr> clrs = new Vector<>();
    Vector<String> sizes = new Vector<>(30);
    Vector<PosDouble> sizeSeqs = new Vector<>(30);

    StoreParams sParams;

    public Style(StoreParams psParams) {
        sParams = psParams;
    }

    /**
     * applies to style, clr or sku, looked up by sku index
     */
    public Style(long skuidx, double qty, int type, StoreParams psParams) {
        sParams = psParams;
        String where = "";
        if (type == STYLE) {
            where = "S.STYLEIDX = (SELECT CLR.STYLEIDX FROM CLR, SKU WHERE CLR.CLRIDX = SKU.CLRIDX AND SKU.SKUIDX="
                    + skuidx + ")";
        } else if (type == CLR) {
            where = "C.CLRIDX = (SELECT SKU.CLRIDX FROM SKU WHERE SKU.SKUIDX=" + skuidx + ")";
        } else if (type == SKU) {
            where = "K.SKUIDX=" + skuidx;
        }
        // addSkus must run first, because getSku searches only the colours already loaded; if
        // nothing matched, sku is null and the quantity is not applied.
        addSkus(where);
        Sku sku = getSku(skuidx);
        if (sku != null) {
            sku.setQty(qty);
            sku.setQty(1, qty);
        }
    }

    /**
     * applies to style, clr or sku, looked up by barcode
     */
    public Style(String barcode, double qty, int type, StoreParams psParams) {
        sParams = psParams;
        String where = "";
        if (type == STYLE) {
            where = "S.STYLEIDX = (SELECT C.STYLEIDX FROM CLR C, SKU K, BARCODE B "
                    + "WHERE C.CLRIDX = K.CLRIDX AND K.SKUIDX = B.SKUIDX AND B.CODE="
                    + PosUtils.StringToSqlString(barcode) + ")";
        } else if (type == CLR) {
            where = "C.CLRIDX = (SELECT K.CLRIDX FROM SKU K, BARCODE B WHERE K.SKUIDX = B.SKUIDX AND B.CODE = "
                    + PosUtils.StringToSqlString(barcode) + ")";
        } else if (type == SKU) {
            where = "K.SKUIDX = (SELECT B.SKUIDX FROM BARCODE B WHERE B.CODE = "
                    + PosUtils.StringToSqlString(barcode) + ")";
        }
        addSkus(where);
        Sku sku = getSku(barcode);
        if (sku != null) {
            sku.setQty(qty);
        }
    }

    private void addSkus(String where) {
        Clr clr = null;
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT S.STYLEIDX, COALESCE(S.STYLECODE, ''), COALESCE(S.NAME, ''), C.CLRIDX, "
                + " COALESCE(C.CLRCODE, ''), K.SKUIDX, COALESCE(K.SIZEVAL, ''), K.PRICE, COALESCE(C.CLRNAME, ''), "
                + " S.TAXPER, COALESCE(DB.CODE, ''), S.STKFLAG, K.SIZESEQ, S.EXT_TAXRATE FROM STYLE S, CLR C, SKU K, DEFAULT_BARCODE DB WHERE "
                + where + " AND DB.SKUIDX = K.SKUIDX AND K.CLRIDX=C.CLRIDX AND C.STYLEIDX=S.STYLEIDX "
                + "ORDER BY C.CLRCODE, K.SIZESEQ")) {
            while (sql.next()) {
                // Style-level fields are read only from the first row, since every joined row
                // belongs to the same style.
                if (sql.getRow() == 1) { // first row
                    idx = sql.getLong(1);
                    code = sql.getString(2);
                    name = sql.getString(3);
                    taxPer = sql.getDouble(10);
                    stkFlag = sql.getInt(12);
                    clr = new Clr(this, sql.getLong(4), sql.getString(5), sql.getString(9));
                    clrs.add(clr);
                } else if (clrs.elementAt(clrs.size() - 1).idx != sql.getLong(4)) { // create a new color
                    clr = new Clr(this, sql.getLong(4), sql.getString(5), sql.getString(9));
                    clrs.add(clr);
                }
                Sku sku = new Sku(clr, sql.getLong(6), sql.getString(11), 0D, sql.getDouble(13));
                String sizeVal = sql.getString(7);
                // When SIZESEQ is SQL NULL, the size label becomes the localized "Each" text,
                // whatever SIZEVAL held.
                if (sql.getString(13) == null) {
                    sizeVal = StoreParams.res.getString("Each");
                }
                clr.addSku(sku, sizeVal); // do note that here size is added to the clr level
            }
        } catch (SQLException e) {
            // On a SQL failure the error is logged, and the object keeps whatever colours and SKUs
            // were read before it, possibly none.
            PosUtils.logError(e);
        }
    }

    public boolean hasEAN(String EAN) {
        for (int i = 0; i < clrs.size(); i++) {
            // Returns true at the first colour whose barcode lookup finds a SKU.
            if (clrs.elementAt(i).getSku(EAN) != null) {
                return true;
            }
        }
        return false;
    }

    public Sku getSku(String EAN) {
        for (int i = 0; i < clrs.size(); i++) {
            Sku sku = clrs.elementAt(i).getSku(EAN);
            if (sku != null) {
                return sku;
            }
        }
        return null;
    }

    public Sku getSku(long skuidx) {
        for (int i = 0; i < clrs.size(); i++) {
            Sku sku = clrs.elementAt(i).getSku(skuidx);
            if (sku != null) {
                return sku;
            }
        }
        return null;
    }

    /**
     * Sums each colour's total, so a style with no colours yields 0.
     */
    public double getTotQty() {
        double totQty = 0D;
        for (int i = 0; i < clrs.size(); i++) {
            totQty += clrs.elementAt(i).getTotQty();
        }
        return totQty;
    }

    /**
     * adds the clr in sorted order
     */
    public void addClr(Clr clr) {
        int i;
        for (i = 0; i < clrs.size(); i++) {
            // The colour is inserted before the first existing one whose code sorts after it, so
            // equal codes go after existing ones; for example, adding B to A, C gives A, B, C.
            if (clrs.elementAt(i).code.compareTo(clr.code) > 0) {
                clrs.add(i, clr);
                break;
            }
        }
        // i equals the size only when the loop ended without inserting, because an insert grows
        // the list past i; the colour then has the largest code and is appended.
        if (i == clrs.size()) {
            clrs.add(clr);
        }
        // Sets the back-reference so the colour points at this style.
        clr.style = this;
    }
}
