/*
 * Reads every DOCKET_COMMENTS row once, in the constructor, into a map keyed by the trimmed
 * TEXT_TYPE, and getString looks a DocketTextType up by its constant name. A query failure is only
 * logged, and the texts read before it are kept.
 */
package ReceiptPrinter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.SqlQuery;

//----------------------------------------------------------------------------
//The store's docket texts: headers, footers, legal comments and terms, by type
//(table DOCKET_COMMENTS).
//----------------------------------------------------------------------------
public class Comments {

    /**
     * Each constant's name must equal a stored TEXT_TYPE after trimming, case included, or its
     * text reads as empty.
     */
    public enum DocketTextType {
        DOCKET_HDR, DOCKET_FTR, SALE_LEGAL, CREDIT_LEGAL, CREDIT_TERMS, LAYBY_LEGAL, LAYBY_TERMS,
        SPECIAL_ORDER_LEGAL, SPECIAL_ORDER_TERMS, CUST_ORDER_LEGAL, CUST_ORDER_TERMS, FLOOR_TO_DOOR_LEGAL,
        FLOOR_TO_DOOR_TERMS, TRANSFER, STK_TAKE, RESERVATION, PROMO_VOUCHER_FOOTER, QR_CODE_PERSON_SIGNUP,
        VOUCHER_GATEWAY_LOAD_FOOTER, VOUCHER_GATEWAY_DIGITAL_FOOTER, VOUCHER_GATEWAY_DIGITAL_REFUND
    }

    private Map<String, String> texts = new HashMap<>();

    public Comments(Connection conn) {
        try (SqlQuery sql = new SqlQuery(conn, "SELECT TEXT_TYPE, COMMENT_TEXT FROM DOCKET_COMMENTS")) {
            while (sql.next()) {
                // A later row with the same trimmed type replaces the earlier one.
                texts.put(sql.getString(1).trim(), sql.getString(2));
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    //the text of the type, empty when the store has none
    public String getString(DocketTextType type) {
        return Gen.NullToEmpty(texts.get(type.name()));
    }
}
