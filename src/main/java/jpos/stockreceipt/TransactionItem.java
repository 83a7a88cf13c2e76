package jpos.stockreceipt;

/** A product line of a stock receipt document: what was sent, received before and received now. */
public class TransactionItem {

	public String barcode = "";
	/**
	 * -1 means no sku is known; setReceivedQty then matches the line by barcode.
	 */
	public long skuidx = -1;
	public double qty;
	public double prevReceivedQty;
	public double currReceivedQty;
	/** Whether a display label is printed for the line; null until known. */
	public Boolean printLabel = null;

	public long getSkuidx() {
		return skuidx;
	}

	public double getQty() {
		return qty;
	}

	public double getPrevReceivedQty() {
		return prevReceivedQty;
	}

	public double getCurrReceivedQty() {
		return currReceivedQty;
	}

	/** What is still to come after this receipt, or 0. */
	double getUnder() {
		// qty 10, prev 4, curr 3 gives under 3 and over 0. With curr 8 it gives under 0 and over
		// 2.
		return Math.max(0, qty - prevReceivedQty - currReceivedQty);
	}

	/** What this receipt brings over what was sent, or 0. */
	double getOver() {
		return Math.max(0, prevReceivedQty + currReceivedQty - qty);
	}
}
