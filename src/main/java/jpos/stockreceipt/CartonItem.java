package jpos.stockreceipt;

/** A product line of a carton, with the transaction (purchase order or transfer) that it belongs to. */
public class CartonItem extends TransactionItem {

	/**
	 * The tranIdx of the StockTransaction, among the carton's transactions or the carton itself,
	 * that the line belongs to.
	 */
	public long tranIdx;
}
