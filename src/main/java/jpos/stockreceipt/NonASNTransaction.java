package jpos.stockreceipt;

import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** A purchase order or transfer received without an advance shipping notice: its items, received in part before. */
public class NonASNTransaction extends StockTransaction {

	public List<TransactionItem> items = new ArrayList<>();
	/** When head office last saw a receipt of it, or null. */
	public Timestamp lastReceivedTime = null;

	/** Reads a NonASNTransaction element: the fields, lastReceivedTime and items/TransactionItem. */
	public static NonASNTransaction createTransactionFromXmlString(String xml) throws Exception {
		Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		NonASNTransaction tran = new NonASNTransaction();
		tran.readHeader(root);
		// Null when lastReceivedTime is absent or blank. A value that Timestamp.valueOf cannot
		// parse throws IllegalArgumentException out of this method.
		tran.lastReceivedTime = date(root, "lastReceivedTime");
		Element items = root.getChild("items");
		if (items != null) {
			for (Object item : items.getChildren()) {
				tran.items.add(readItem((Element) item, TransactionItem::new));
			}
		}
		return tran;
	}

	public List<TransactionItem> getItems() {
		return items;
	}

	public void setReceivedQty(String barcode, long skuidx, double qty) {
		// An unexpected item has only barcode, skuidx and currReceivedQty set. Its qty stays 0, so
		// all of it counts as over.
		setReceivedQty(items, barcode, skuidx, qty, TransactionItem::new);
	}

	public double getOvers() {
		return getOvers(items);
	}

	public double getUnders() {
		return getUnders(items);
	}
}
