/*
 * Loads the store's active tender types once, in the static initializer, into a lookup by RCIDX
 * and a list of those offered in sales, and keeps the cash type. getPayType falls back to REFCODE
 * for a type that has no settings row and caches it as well. getChangeRetTranPs and
 * getRefundRetTranPs build the editable lines for giving money back: one per tender, each with its
 * allowed maximum, and the amount preset on cash. checkTotals warns when a tender's takings pass
 * its till maximum.
 */
package jpos.pay;

import java.util.Hashtable;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/** The store's tender types, read once from REFCODE and RET_PAY_TYPES. */
public class PayTypes {
    /**
     * Keyed by REFCODE.RCIDX; holds the loaded types and those that getPayType adds later.
     */
    private static final Hashtable<Long, PayType> htPayTypes = new Hashtable<>();
    /** Tender types offered in a sale */
    public static final Vector<PayType> vSalePayTypes = new Vector<>();
    public static PayType cashPayType;

    static {
        // Runs when the class is first used, so SP.sParams.conn must be open by then; if the query
        // fails, the error is logged and the lists stay empty, with cashPayType null.
        load();
    }

    private static void load() {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT PT.RCIDX, R.CODE, COALESCE(PT.ALT_CODE, R.NAME), PT.IS_CHEQUE, PT.IS_EFT, PT.IS_VOUCHER, PT.IS_CREDIT_NOTE, "
                + "PT.IS_ACCOUNT, PT.IS_EXCLUDED, PT.IS_EFTPOS_WLT_PAY, PT.WLT_PAY_CODE, PT.ROUND_TO, PT.GIVES_CHANGE, PT.MAX_PAYMENT, "
                + "PT.TILL_COUNTING, PT.IS_VII_REFUND, PT.TILL_MAX "
                + "FROM RET_PAY_TYPES PT JOIN REFCODE R ON R.RCIDX = PT.RCIDX WHERE R.\"ACTIVE\" = 1 ORDER BY R.CODE")) {
            while (sql.next()) {
                PayType p = new PayType();
                p.idx = sql.getLong(1);
                p.code = sql.getString(2);
                p.name = sql.getString(3);
                // Cash is chosen by comparing with SP.getCashPayType(), not by a column of the
                // row.
                p.isCash = p.idx == SP.getCashPayType();
                p.isCheque = sql.getInt(4) == 1;
                p.isEFT = sql.getInt(5) == 1;
                p.isVoucher = sql.getInt(6) == 1;
                p.isCreditNote = sql.getInt(7) == 1;
                p.isAccount = sql.getInt(8) == 1;
                p.isExcluded = sql.getInt(9) == 1;
                p.isEftposWltPay = sql.getInt(10) == 1;
                p.wltPayCode = sql.getString(11) == null ? "" : sql.getString(11);
                p.roundTo = sql.getDouble(12);
                // A ROUND_TO of 0 turns cash rounding off, so roundAmt then rounds to cents only.
                p.round = p.roundTo > 0;
                p.givesChange = sql.getInt(13) == 1;
                // A null MAX_PAYMENT leaves the DecBuffer unset, which keeps it apart from a
                // maximum of 0.
                if (sql.getString(14) != null) {
                    p.maxPayment.setValue(sql.getDouble(14));
                }
                p.tillCounting = sql.getInt(15) == 1;
                p.viiRefundVoucher = sql.getInt(16) == 1;
                p.tillMax = sql.getDouble(17);
                htPayTypes.put(p.idx, p);
                if (!p.isExcluded) {
                    vSalePayTypes.add(p);
                }
                if (p.isCash) {
                    cashPayType = p;
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /** The tender type of a REFCODE.RCIDX; one that has no RET_PAY_TYPES row is read from REFCODE alone */
    public static PayType getPayType(long idx) {
        PayType p = htPayTypes.get(idx);
        if (p == null) {
            p = new PayType();
            p.idx = idx;
            // A type found only in REFCODE is marked as no sale tender; if REFCODE has no row,
            // code and name stay null. It is cached either way, so REFCODE is read once per idx.
            p.isExcluded = true;
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT CODE, NAME FROM REFCODE WHERE RCIDX = " + idx)) {
                if (sql.next()) {
                    p.code = sql.getString(1);
                    p.name = sql.getString(2);
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
            htPayTypes.put(idx, p);
        }
        return p;
    }

    public static Vector<PayType> getSalePayTypes(PayTypeFilter filter) {
        Vector<PayType> v = new Vector<>();
        for (PayType p : vSalePayTypes) {
            if (filter.accept(p)) {
                v.add(p);
            }
        }
        return v;
    }

    /** The eftpos wallet tender type whose wallet code is the card type of an eftpos payment, or null */
    public static PayType getEftposWalletPayType(RetTranP retTranP) {
        for (PayType p : vSalePayTypes) {
            if (p.isEftposWltPay && p.wltPayCode.trim().equalsIgnoreCase(retTranP.getCardType().trim())) {
                return p;
            }
        }
        return null;
    }

    /** Change lines for the tenders paid; all change goes to cash at first */
    public static Vector<RetTranP> getChangeRetTranPs(double requiredChange, Vector<RetTranP> vPayments, PayTypeFilter filter,
            boolean override) {
        return getReturnRetTranPs(requiredChange, vPayments, filter, override, true);
    }

    /** Refund lines for the tenders of the original sale; all of the refund goes to cash at first */
    public static Vector<RetTranP> getRefundRetTranPs(double refund, Vector<RetTranP> vPayments, PayTypeFilter filter,
            boolean override) {
        return getReturnRetTranPs(refund, vPayments, filter, override, false);
    }

    /**
     * One line per tender type that may take money back: each tender paid up to its amount paid, tender types that give
     * change up to the whole amount, and with override every sale tender type
     */
    private static Vector<RetTranP> getReturnRetTranPs(double total, Vector<RetTranP> vPayments, PayTypeFilter filter,
            boolean override, boolean isChange) {
        Hashtable<PayType, RetTranP> htLines = new Hashtable<>();
        Vector<RetTranP> vLines = new Vector<>();
        for (RetTranP payment : vPayments) {
            PayType p = payment.getPayType();
            // The sale's own change and rounding lines give nothing back, and tenders the filter
            // rejects get no line.
            if (payment.isChange() || payment.isRounding() || !filter.accept(p)) {
                continue;
            }
            RetTranP line = htLines.get(p);
            // Payments of one tender share a line, except gateway payments: each gets its own line
            // tied to that payment as origRetTranP, with the refund transaction from newRefund. A
            // payment after a gateway line also opens a new line, and htLines then holds only the
            // newest line for the type.
            if (line == null || line.origRetTranP.getETran() instanceof GatewayTran
                    || payment.getETran() instanceof GatewayTran) {
                line = newReturnLine(p, isChange);
                line.origRetTranP = payment;
                if (payment.getETran() instanceof GatewayTran) {
                    line.setEFTTran(((GatewayTran) payment.getETran()).newRefund());
                }
                htLines.put(p, line);
                vLines.add(line);
            }
            // Tenders that give change, or any tender with override, may take back the whole
            // total; others add up what was paid, so card payments of 30.00 and 20.00 allow 50.00.
            line.allowedChangeAmount = p.givesChange || override ? total
                    : PayType.roundDec(line.allowedChangeAmount + payment.getAmount());
        }
        for (PayType p : getSalePayTypes(filter)) {
            // Tenders not paid get a line only for cash or with override, and never for
            // refund-only types, which refund only to a payment taken through them.
            if (!htLines.containsKey(p) && (override || p.isCash) && !p.isRefundOnly()) {
                RetTranP line = newReturnLine(p, isChange);
                line.allowedChangeAmount = total;
                htLines.put(p, line);
                vLines.add(line);
            }
        }
        RetTranP cashLine = cashPayType == null ? null : htLines.get(cashPayType);
        if (cashLine != null) {
            // The whole amount is preset on cash, capped at its maximum and stored negative; a
            // total of 15.00 with cash allowed 10.00 gives -10.00, leaving 5.00 for the user.
            // Without a cash line nothing is preset.
            cashLine.setAmount(-Math.min(total, cashLine.allowedChangeAmount));
        }
        return vLines;
    }

    private static RetTranP newReturnLine(PayType p, boolean isChange) {
        RetTranP line = new RetTranP(p, 0.00);
        if (isChange) {
            line.setChange();
        }
        // Starts at zero so that the payments of the tender can add up from it.
        line.allowedChangeAmount = 0.00;
        return line;
    }

    /** Asks for a withdrawal when a tender's takings on this till pass its till maximum */
    public static void checkTotals(PosFrame frame) {
        for (PayType p : vSalePayTypes) {
            // A tillMax of 0 means no limit; a tillMax of 500.00 with takings of 520.50 shows one
            // warning for that tender.
            if (p.tillMax > 0 && p.total > p.tillMax) {
                DlgMessage.showMessage(frame, SP.getRS("till_max_exceeded", p.name, SP.sParams.currFormat.format(p.tillMax)),
                        SP.getRS("Warning"), 1);
            }
        }
    }
}
