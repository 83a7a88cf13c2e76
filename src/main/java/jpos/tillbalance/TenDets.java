package jpos.tillbalance;

import java.util.Vector;

import jpos.SP;
import jpos.pay.PayType;

/** A tender's line of a till balance: what the till should hold, what was counted, and the count's detail
 *  (the Denominations for cash, the PosDouble amounts counted for other tenders). */
public class TenDets {

	public PayType payType;
	public double nExpected;
	public double nCounted;
	public Vector<Object> data = new Vector<>();

	public TenDets(PayType ppayType) {
		payType = ppayType;
	}

	/**
	 * Rounded to the store currency. For example, 100.00 counted against 100.05 expected gives
	 * -0.05; a negative value means the till is short.
	 */
	public double getVariance() {
		return SP.sParams.storeCurrency.round(nCounted - nExpected);
	}
}
