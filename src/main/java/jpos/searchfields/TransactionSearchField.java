package jpos.searchfields;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import jpos.basscom.swing.BJTextField;

/**
 * The sales screen's search for held sales, laybys, special orders, customer orders and web orders. Customer orders
 * have a row per line, so in that mode each order shows once.
 */
public class TransactionSearchField extends BJTextField {

	public enum SearchMode {
		NORMAL, CUSTOMER_ORDERS
	}

	/**
	 * In NORMAL mode the rows are shown as the query returns them.
	 */
	private SearchMode searchMode = SearchMode.NORMAL;

	public TransactionSearchField() {
	}

	public TransactionSearchField(FontSize fontSize) {
		super(fontSize);
	}

	public void setSearchMode(SearchMode searchMode) {
		this.searchMode = searchMode;
	}

	/** The message shown when the search finds nothing; null for the usual one. */
	public void setCustomNoDataMessage(String message) {
		setNoDataMessage(message);
	}

	@Override
	protected Vector<Vector<String>> query(String condition) {
		Vector<Vector<String>> rows = super.query(condition);
		if (searchMode == SearchMode.CUSTOMER_ORDERS) {
			Set<String> codes = new HashSet<>();
			// Keeps the first row for each value in column 1 and drops later ones; the remaining
			// rows keep their order.
			rows.removeIf(row -> !codes.add(row.get(1)));
		}
		return rows;
	}
}
