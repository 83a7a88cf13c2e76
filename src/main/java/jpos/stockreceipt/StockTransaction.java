package jpos.stockreceipt;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import jpos.PosUtils;

import org.jdom.Element;

/**
 * The transaction that a stock receipt receives against: a purchase order ("PO") or a transfer ("TR") from head office,
 * read from its XML, where each field is a child element of the same name.
 */
public class StockTransaction {

	public String tranType = "";
	public String tranNum = "";
	public long tranIdx;
	public long fromIdx;
	public String from = "";
	public String carrier = "";
	public String conNote = "";
	protected Date shipDate = null;
	protected String delIns = "";

	/** Reads the transaction's fields from its element. */
	protected void readHeader(Element root) {
		tranType = text(root, "tranType");
		tranNum = text(root, "tranNum");
		tranIdx = PosUtils.longVal(text(root, "tranIdx"));
		fromIdx = PosUtils.longVal(text(root, "fromIdx"));
		from = text(root, "from");
		carrier = text(root, "carrier");
		conNote = text(root, "conNote");
		shipDate = date(root, "shipDate");
		delIns = text(root, "delIns");
	}

	protected static String text(Element parent, String name) {
		String value = parent.getChildTextTrim(name);
		// A missing child gives "", never null, so callers can use the value without a null check.
		return value == null ? "" : value;
	}

	/** A date child in the JDBC form (yyyy-mm-dd hh:mm:ss[.f]) or the XML form (with a T), or null. */
	protected static Timestamp date(Element parent, String name) {
		// Every 'T' becomes a space, turning yyyy-mm-ddThh:mm:ss into the JDBC form. A zone or
		// offset suffix is left in place and makes valueOf throw.
		String value = text(parent, name).replace('T', ' ');
		if (value.isEmpty()) {
			return null;
		}
		// A 10-character value is a date alone; midnight is added because Timestamp.valueOf needs
		// a time part.
		return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value);
	}

	/** Reads one item's fields; the caller adds what its kind of item has more. */
	protected static <T extends TransactionItem> T readItem(Element element, Supplier<T> newItem) {
		T item = newItem.get();
		item.barcode = text(element, "barcode");
		item.skuidx = PosUtils.longVal(text(element, "skuidx"));
		item.qty = PosUtils.doubleValInternal(text(element, "qty"));
		item.prevReceivedQty = PosUtils.doubleValInternal(text(element, "prevReceivedQty"));
		return item;
	}

	/** Sets the quantity received now of the item of the sku (or, for skuidx -1, of the barcode); an item not on the
	 *  document is added as unexpected. */
	protected static <T extends TransactionItem> void setReceivedQty(List<T> items, String barcode, long skuidx, double qty,
			Supplier<T> newItem) {
		for (T item : items) {
			// Any skuidx above 0 matches by sku alone; 0 and -1 both match by barcode. Only the
			// first matching item is set.
			if (skuidx > 0 ? item.skuidx == skuidx : barcode.equals(item.barcode)) {
				// Replaces the quantity received now; it does not add to it.
				item.currReceivedQty = qty;
				return;
			}
		}
		// A zero quantity for an item not on the document adds nothing.
		if (qty != 0) {
			// The supplier sets what its kind of item needs first; qty and prevReceivedQty stay 0.
			T item = newItem.get();
			item.barcode = barcode;
			item.skuidx = skuidx;
			item.currReceivedQty = qty;
			items.add(item);
		}
	}

	protected static double getOvers(List<? extends TransactionItem> items) {
		// Summed line by line, so one line's over never offsets another's under. Sent 5 and got 3
		// on one line, sent 2 and got 4 on another: overs 2 and unders 2.
		return items.stream().mapToDouble(TransactionItem::getOver).sum();
	}

	protected static double getUnders(List<? extends TransactionItem> items) {
		return items.stream().mapToDouble(TransactionItem::getUnder).sum();
	}

	public String GetTranNum() {
		return tranNum;
	}

	public String GetTranType() {
		return tranType;
	}

	public String GetConNote() {
		return conNote;
	}

	public Date GetShipDate() {
		// Without a ship date, the current time is given, as a new Date on each call.
		return shipDate == null ? new Date() : shipDate;
	}

	public String getDelIns() {
		return delIns;
	}

	public long getFromIdx() {
		return fromIdx;
	}
}
