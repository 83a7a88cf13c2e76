package jpos.pay;

import java.math.BigDecimal;
import java.math.RoundingMode;

import jpos.basscom.DecBuffer;

/** A tender type of the store (REFCODE with its RET_PAY_TYPES settings). */
public class PayType {
    public long idx;
    public String code;
    public String name;
    public boolean isCash;
    public boolean isCheque;
    public boolean isEFT;
    public boolean isVoucher;
    public boolean isCreditNote;
    public boolean isAccount;
    /** Not offered as a sale tender (layby, rounding, change and other system types) */
    public boolean isExcluded;
    public boolean isEftposWltPay;
    public String wltPayCode = "";
    /** Amounts are rounded to roundTo (cash rounding) */
    public boolean round;
    public double roundTo;
    public boolean givesChange;
    public DecBuffer maxPayment = new DecBuffer();
    boolean tillCounting;
    boolean viiRefundVoucher;
    /** Till amount above which a withdrawal is asked for, 0 for none */
    double tillMax;
    /** Running total taken on this till since the program started */
    double total;
    int count;

    public boolean isTillCounting() {
        return tillCounting;
    }

    public boolean isViiRefundVoucher() {
        return viiRefundVoucher;
    }

    /** PayPal (847) and Braintree (848) only refund a payment taken through them, to that payment */
    public boolean isRefundOnly() {
        return idx == 847L || idx == 848L;
    }

    public static double roundDec(double amount) {
        // Two decimals, half up. BigDecimal.valueOf uses the double's shortest text, so 1.005
        // gives 1.01.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * To the nearest roundTo, halves up: with 0.05, 12.32 gives 12.30 and 12.33 gives 12.35.
     * Without rounding, two decimals.
     */
    public double roundAmt(double amount) {
        if (!round || roundTo <= 0) {
            return roundDec(amount);
        }
        BigDecimal unit = BigDecimal.valueOf(roundTo);
        return BigDecimal.valueOf(amount).divide(unit, 0, RoundingMode.HALF_UP).multiply(unit).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public void addTotal(boolean isPayment, double amount) {
        if (isPayment) {
            count++;
        }
        // Payments and returns both go into the total; only payments are counted.
        total = roundDec(total + amount);
    }

    @Override
    public String toString() {
        return name;
    }
}
