package jpos.stockreceipt;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import jpos.PosUtils;

/** A carton of an advance shipping notice (ASN), known by its SSCC: its items may belong to several transactions. */
public class Carton extends StockTransaction {

	public String sscc = "";
	public List<CartonItem> items = new ArrayList<>();
	/** The SSCCs of all the cartons of the ASN. */
	public List<String> cartonsInASN = new ArrayList<>();
	/**
	 * setCartonsReceivedInASN stores the list it is given, not a copy, so later changes by the
	 * caller show here.
	 */
	private List<String> cartonsReceivedInASN = new ArrayList<>();
	private List<StockTransaction> transactions = new ArrayList<>();

	/** Reads a Carton element: the fields, sscc, cartonsInASN/sscc, transactions/StockTransaction and items/CartonItem. */
	public static Carton createCartonFromXmlString(String xml) throws Exception {
		Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		Carton carton = new Carton();
		carton.readHeader(root);
		carton.sscc = text(root, "sscc");
		// Every child element of cartonsInASN is taken as one SSCC, whatever its name; blank
		// children give empty strings.
		Element asn = root.getChild("cartonsInASN");
		if (asn != null) {
			for (Object sscc : asn.getChildren()) {
				carton.cartonsInASN.add(((Element) sscc).getTextTrim());
			}
		}
		Element transactions = root.getChild("transactions");
		if (transactions != null) {
			for (Object child : transactions.getChildren()) {
				// Each transaction is read with readHeader only, so it holds header fields and
				// never items. The carton's items point to it through tranIdx.
				StockTransaction tran = new StockTransaction();
				tran.readHeader((Element) child);
				carton.transactions.add(tran);
			}
		}
		Element items = root.getChild("items");
		if (items != null) {
			for (Object child : items.getChildren()) {
				CartonItem item = readItem((Element) child, CartonItem::new);
				// Ties the line to the transaction with the same tranIdx, or to the carton's own
				// when the carton names no transactions.
				item.tranIdx = PosUtils.longVal(text((Element) child, "tranIdx"));
				carton.items.add(item);
			}
		}
		return carton;
	}

	public String GetSscc() {
		return sscc;
	}

	public String getTranType() {
		return tranType;
	}

	public String getTranNum() {
		return tranNum;
	}

	public String getTranIdx() {
		return String.valueOf(tranIdx);
	}

	/** The transactions whose items the carton holds; the carton's own when it names none. */
	public List<StockTransaction> getTransactions() {
		// With no transactions named, a new one-element list holding the carton itself is built on
		// each call, so adding to it changes nothing. Otherwise the live list is returned.
		if (transactions.isEmpty()) {
			List<StockTransaction> own = new ArrayList<>();
			own.add(this);
			return own;
		}
		return transactions;
	}

	public List<CartonItem> getItems() {
		return items;
	}

	public List<String> getCartonsInASN() {
		return cartonsInASN;
	}

	public List<String> getCartonsReceivedInASN() {
		return cartonsReceivedInASN;
	}

	public void setCartonsReceivedInASN(List<String> cartons) {
		cartonsReceivedInASN = cartons;
	}

	/** Sets the quantity received of an item; an unexpected item goes to the carton's own transaction. */
	public void setReceivedQty(String barcode, long skuidx, double qty) {
		setReceivedQty(items, barcode, skuidx, qty, () -> {
			CartonItem item = new CartonItem();
			// An unexpected item is charged to the first transaction, or to the carton's own
			// tranIdx when it names none.
			item.tranIdx = getTransactions().get(0).tranIdx;
			return item;
		});
	}

	public double getOvers() {
		return getOvers(items);
	}

	public double getUnders() {
		return getUnders(items);
	}
}
