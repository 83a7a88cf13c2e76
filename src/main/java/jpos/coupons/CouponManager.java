/*
 * Redeems coupons through an online service and keeps a journal of each redemption request in the
 * local COUPON_REQUEST table, so that requests left unresolved can be finished later. A redeem
 * first records the request as pending, then sends it, and on success builds the current coupon.
 * finalise writes that coupon onto the RET_TRANH row, flags the request for commit and confirms
 * it. cancel and reset ask the service to cancel a request that is still pending. The requestId
 * and requestIdPending fields describe the single active request; when a cancel or confirm leaves
 * it pending, cleanupNextReset makes a later reset sweep this till's pending rows.
 */
package jpos.coupons;

import java.sql.SQLException;
import java.util.UUID;
import java.util.Vector;
import java.util.function.Consumer;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.XMLUtils;

import org.jdom.Element;

public class CouponManager {
    /**
     * Set only from a successful redemption response; cancel and reset clear it.
     */
    private Coupon currentCoupon;
    /**
     * Replaced by each successful get_coupons call, and becomes null if that response has no
     * coupons element.
     */
    private Vector<Coupon> coupons = new Vector<>();

    /**
     * Identifies the active request both in service calls and in its COUPON_REQUEST row, and every
     * reset replaces it so a new redemption never reuses a resolved id.
     */
    private String requestId;
    /**
     * True from recordRequest until the service confirms or cancels the request, or reports an
     * expected error code; while true, cancel contacts the service.
     */
    private boolean requestIdPending;
    private String thirdPartyCouponCode;

    private String lastError;
    private boolean cleanupNextReset;

    public CouponManager() {
        // Initially nothing is pending, so this cancel sends nothing, and passing false keeps the
        // constructor from running cleanup; its main effect is the first requestId.
        reset(1, false);
    }

    public Coupon getCoupon() {
        return currentCoupon;
    }

    public Vector<Coupon> getCoupons() {
        return coupons;
    }

    public String getLastError() {
        return lastError;
    }

    public void setThirdPartyCouponCode(String thirdPartyCouponCode) {
        this.thirdPartyCouponCode = thirdPartyCouponCode;
    }

    public String getThirdPartyCouponCode() {
        return thirdPartyCouponCode;
    }

    public boolean tryRedeemCoupon(String couponCode, String perIdx, long memIdx) {
        // Cleared first so that a failed redemption leaves no coupon from an earlier attempt.
        currentCoupon = null;

        boolean success = requestRedeem(couponCode, perIdx, memIdx);

        if (success && currentCoupon != null) {
            // A promo index of zero or below counts as missing, as does one with no PROMO row.
            if (!checkPromoExists(currentCoupon.getPromoIdx())) {
                // Releases the redemption at the service; lastError is set afterwards because
                // cancel may overwrite it.
                cancel(memIdx);
                lastError = SP.getRS("Coupons_PromoNotExists", "\n");
                return false;
            }
        }
        return success;
    }

    public void reset(long memIdx) {
        reset(memIdx, true);
    }

    public void reset(long memIdx, boolean canCleanup) {
        try {
            cancel(memIdx);
            // Cleanup runs only when an earlier cancel or confirm left a request unresolved.
            if (canCleanup && cleanupNextReset) {
                cleanup();
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        currentCoupon = null;
        // A new id for every reset means the next recordRequest inserts a fresh row rather than
        // reopening the old one.
        requestId = UUID.randomUUID().toString();
        requestIdPending = false;
    }

    public void cancel(long memIdx) {
        if (requestIdPending) {
            requestCancel(memIdx);
            // Still pending after the cancel attempt (offline, no response or unexpected error),
            // so the row is left for cleanup.
            if (requestIdPending) {
                cleanupNextReset = true;
            }
        }
        currentCoupon = null;
    }

    public boolean finalise(long vhIdx, long memIdx) {
        // With no coupon there is nothing to confirm, so the call counts as a success without
        // contacting the service.
        boolean success = currentCoupon == null || requestConfirm(vhIdx, memIdx, true);
        if (requestIdPending) {
            cleanupNextReset = true;
        }
        // Cleared before reset so that reset's cancel never cancels a request that was just
        // confirmed or flagged for commit; cleanup later finds such a row through NEEDS_COMMIT.
        requestIdPending = false;
        reset(memIdx, false);
        return success;
    }

    public void updateThirdPartyCoupon(long vhIdx, String source) {
        if (!StringUtils.isNullOrEmpty(thirdPartyCouponCode)) {
            try {
                SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE RET_TRANH SET THIRD_PARTY_COUPON_CODE = ?, THIRD_PARTY_COUPON_SOURCE = ? WHERE VHIDX = ?", thirdPartyCouponCode, source, vhIdx);
                // Clearing the code stops a second call from rewriting it; after a SQL failure the
                // code is kept for a retry.
                setThirdPartyCouponCode("");
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
        }
    }

    private boolean requestRedeem(String couponCode, String perIdx, long memIdx) {
        if (!checkState()) {
            return false;
        }
        // The row is written before the service call, so an interrupted call still leaves a
        // pending row behind.
        recordRequest(memIdx);

        Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("coupon_redemption_request", String.format("%s,%s,%s,%s,%s", SP.sParams.getStoreIdx(), perIdx, requestId, couponCode, getMemIdxParameter(memIdx))).getXML();
        return handleResponse(response, resp -> currentCoupon = new Coupon(XMLUtils.getLongValue(response, "coupon_id"), XMLUtils.getValue(response, "coupon_code"), XMLUtils.getValue(response, "coupon_name"), XMLUtils.getLongValue(response, "coupon_campaignid"), XMLUtils.getLongValue(response, "coupon_promoidx")));
    }

    public boolean requestGetCoupons(long perIdx) {
        if (!checkState()) {
            return false;
        }

        Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_coupons", String.format("%s,%s", SP.sParams.getStoreIdx(), perIdx)).getXML();
        return handleResponse(response, resp -> coupons = loadCouponsFromXml(resp));
    }

    /**
     * Returns null when the response or its coupons element is missing, and an empty vector when
     * that element holds no coupon children.
     */
    private Vector<Coupon> loadCouponsFromXml(Element couponsXml) {
        if (couponsXml != null) {
            Vector<Coupon> data = new Vector<>();
            Element coupons = couponsXml.getChild("coupons");
            if (coupons != null) {
                for (Object obj : coupons.getChildren("coupon")) {
                    Element coupon = (Element) obj;
                    data.add(new Coupon(XMLUtils.getLongValue(coupon, "coupon_id"), XMLUtils.getValue(coupon, "coupon_code"), XMLUtils.getValue(coupon, "coupon_name"), XMLUtils.getLongValue(coupon, "coupon_campaignid"), XMLUtils.getLongValue(coupon, "coupon_promoidx"), XMLUtils.getDate(coupon, "valid_to")));
                }
                return data;
            }
        }
        return null;
    }

    private boolean requestCancel(long memIdx) {
        if (!checkState()) {
            return false;
        }

        Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("coupon_redemption_cancel", String.format("%s,%s", requestId, getMemIdxParameter(memIdx))).getXML();
        return handleResponse(response, resp -> flagRequestAsResolved(false));
    }

    private boolean requestConfirm(long vhidx, long memIdx, boolean updateTransaction) {
        // The transaction update and the commit flag come before the connectivity check, so even
        // offline the row gets NEEDS_COMMIT and the vhIdx that cleanup needs to confirm it later.
        if (updateTransaction) {
            updateTransaction(vhidx);
        }
        flagRequestForCommit(vhidx);
        if (!checkState()) {
            return false;
        }

        Element response = SP.sParams.OnlineQueryProvider.getOnlineQuery("coupon_redemption_confirm", String.format("%s,%s", requestId, getMemIdxParameter(memIdx))).getXML();
        return handleResponse(response, resp -> flagRequestAsResolved(true));
    }

    private boolean handleResponse(Element response, Consumer<Element> successAction) {
        if (response != null) {
            String result = XMLUtils.getValue(response, "result");
            // Only the exact text "true" counts as success; any other value is a failure.
            if (result.equals("true")) {
                if (successAction != null) {
                    successAction.accept(response);
                }
                return true;
            } else {
                boolean expectedError = false;
                String error = XMLUtils.getValue(response, "error_code");
                if (!StringUtils.isNullOrEmpty(error)) {
                    // A known error code means the service has settled the request, so it is
                    // marked resolved and is not retried.
                    error = RedemptionFailureReason.getErrorMessage(error);
                    expectedError = true;
                } else {
                    // Without a code, the service's message is used, or a generic text if that is
                    // empty; the request stays pending because its outcome is uncertain.
                    error = StringUtils.nullOrEmptyToValue(XMLUtils.getValue(response, "error_message"), SP.getRS("Coupons_UnknownError"));
                }
                lastError = error;
                updateErrorOnRequest(error, expectedError);
            }
        } else {
            // A missing response is treated as an unexpected error, so the request stays pending
            // for a later cancel or cleanup.
            lastError = SP.getRS("Coupons_NoResponse");
            updateErrorOnRequest(lastError, false);
        }
        return false;
    }

    private boolean checkState() {
        if (!SP.sParams.checkIConn()) {
            lastError = SP.getRS("Offline");
            return false;
        } else {
            return true;
        }
    }

    private static String getMemIdxParameter(long memIdx) {
        // Non-positive member ids are sent as 1; for example 0 gives "1" and 57 gives "57".
        return String.valueOf(memIdx > 0 ? memIdx : 1);
    }

    private static boolean checkPromoExists(long promoIdx) {
        if (promoIdx <= 0) {
            return false;
        }

        try (SqlQuery qry = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM PROMO WHERE PROIDX = ?", promoIdx)) {
            return qry.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return false;
    }

    private void recordRequest(long memIdx) {
        requestIdPending = true;
        try {
            // Upsert on REQUEST_ID, so the row is put back into a fresh pending state with every
            // later column cleared.
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE OR INSERT INTO COUPON_REQUEST (REQUEST_ID, LAST_REQUEST_DATE, TILL_NAME, MEMIDX, PENDING, NEEDS_COMMIT, VHIDX, CANCEL_DATE, COMMIT_DATE, LAST_ERROR, LAST_ERROR_DATE) VALUES (?, CURRENT_TIMESTAMP, ?, ?, 1, 0, NULL, NULL, NULL, NULL, NULL)", requestId, SP.sParams.tillnum, memIdx);
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    private void flagRequestForCommit(long vhIdx) {
        try {
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE COUPON_REQUEST SET LAST_REQUEST_DATE = CURRENT_TIMESTAMP, NEEDS_COMMIT = 1, VHIDX = ? WHERE REQUEST_ID = ?", vhIdx, requestId);
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    private void updateTransaction(long vhIdx) {
        if (currentCoupon != null) {
            try {
                SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE RET_TRANH SET COUPON_CAMPAIGN_IDX = ?, COUPON_IDX = ? WHERE VHIDX = ?", currentCoupon.getCampaignId(), currentCoupon.getId(), vhIdx);
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
        }
    }

    private void flagRequestAsResolved(boolean committed) {
        requestIdPending = false;
        try {
            // Both flags are cleared; the outcome is kept in which date column is stamped.
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE COUPON_REQUEST SET PENDING = 0, NEEDS_COMMIT = 0, " + (committed ? "COMMIT_DATE = CURRENT_TIMESTAMP " : "CANCEL_DATE = CURRENT_TIMESTAMP ") + "WHERE REQUEST_ID = ?", requestId);
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    private void updateErrorOnRequest(String error, boolean expectedError) {
        if (expectedError) {
            // Only expected errors resolve the request; other errors record the message and leave
            // it pending.
            requestIdPending = false;
        }
        try {
            // The message is cut to 4000 characters before it is stored.
            SqlQuery.executeUpdate(SP.sParams.conn, "UPDATE COUPON_REQUEST SET " + (expectedError ? "PENDING = 0, NEEDS_COMMIT = 0, " : "") + "LAST_ERROR = ?, LAST_ERROR_DATE = CURRENT_TIMESTAMP WHERE REQUEST_ID = ?", StringUtils.truncate(error, 4000), requestId);
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    // Resolves requests still pending for this till, then restores the current request state.
    private void cleanup() {
        // Offline, every service call would fail, so the sweep is skipped and cleanupNextReset
        // stays as it is.
        if (!SP.sParams.checkIConn()) {
            return;
        }

        boolean failureOccurred = false;
        // Saved because requestConfirm, requestCancel and updateErrorOnRequest all act on these
        // instance fields, which the loop reuses for each row.
        Coupon prevCurrentCoupon = currentCoupon;
        String prevRequestId = requestId;
        boolean prevRequestIdPending = requestIdPending;
        String prevLastError = lastError;
        // STILL_RELEVANT is 1 when the last request is less than one day old; oldest rows are
        // handled first.
        try (SqlQuery qry = new SqlQuery(SP.sParams.conn, "SELECT REQUEST_ID, NEEDS_COMMIT, VHIDX, CASE WHEN LAST_REQUEST_DATE > CURRENT_TIMESTAMP - 1 THEN 1 ELSE 0 END AS STILL_RELEVANT FROM COUPON_REQUEST WHERE PENDING = 1 AND TILL_NAME = ? ORDER BY LAST_REQUEST_DATE", SP.sParams.tillnum)) {
            while (qry.next()) {
                currentCoupon = null;
                requestId = qry.getString("REQUEST_ID");
                requestIdPending = true;
                lastError = null;
                if (qry.getBoolean("NEEDS_COMMIT")) {
                    // The transaction row was already updated when the request was flagged for
                    // commit, so only the confirm is sent, with member id 1.
                    requestConfirm(qry.getLong("VHIDX"), 1, false);
                } else if (!qry.getBoolean("STILL_RELEVANT")) {
                    updateErrorOnRequest("Pending for more than 24 hours. No longer relevant.", true);
                } else {
                    requestCancel(1);
                }
                // Any row that is still unresolved makes the next reset try the sweep again.
                if (requestIdPending) {
                    failureOccurred = true;
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        currentCoupon = prevCurrentCoupon;
        requestId = prevRequestId;
        requestIdPending = prevRequestIdPending;
        lastError = prevLastError;
        cleanupNextReset = failureOccurred;
    }

    /**
     * A fresh manager has nothing pending of its own, so the sweep touches only journaled rows for
     * this till.
     */
    public static void cleanupPendingRequests() {
        try {
            CouponManager manager = new CouponManager();
            manager.cleanup();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }
}
