/*
 * Parses the stock enquiry setup string once, in the constructor, into fields that the getters
 * return unchanged. Each field starts at its default and is overwritten only by a well-formed pair
 * for its key, so a missing or faulty setting keeps the default.
 */
package jpos;

/** The stock enquiry setup (system setting STOCK_ENQUIRY_SETUP): "KEY=VALUE" pairs split by ';',
 *  keys SORT_BY, SHOW_CODE, SHOW_NAME, SHOW_REF, REF_COL (a WHSE column of reference codes), REF_GROUP and
 *  INC_ORDERS (the incoming orders to show: INCOMING_ORDERS, PURCH_ORDERS or TRANS_PENDING). */
public class StkEnquirySettings {

	public enum SortBy {
		TOTAL_STOCK, WHSE_CODE, WHSE_NAME, WHSE_REF
	}

	private SortBy sortBy = SortBy.TOTAL_STOCK;
	private boolean showWhseCode = true;
	private boolean showWhseName = true;
	private boolean showWhseRef = false;
	private String whseRefCol = "WIDX";
	private String whseRefGroup = "";
	private FrStkEnquiry.StockType incomingOrdersType = FrStkEnquiry.StockType.INCOMING_ORDERS;

	public StkEnquirySettings() {
		String setup = SP.sParams.sStockEnqSetup == null ? "" : SP.sParams.sStockEnqSetup;
		for (String pair : setup.split(";")) {
			int eq = pair.indexOf('=');
			// A piece with no '=', such as the empty piece after a trailing ';', is skipped.
			if (eq < 0) {
				continue;
			}
			// Only the first '=' splits, so "REF_COL=A=B" gives the value "A=B". Keys are
			// upper-cased, but values keep their case except where they are enum names.
			String key = pair.substring(0, eq).trim().toUpperCase();
			String value = pair.substring(eq + 1).trim();
			try {
				switch (key) {
				case "SORT_BY":
					sortBy = SortBy.valueOf(value.toUpperCase());
					break;
				case "SHOW_CODE":
					showWhseCode = PosUtils.booleanVal(value);
					break;
				case "SHOW_NAME":
					showWhseName = PosUtils.booleanVal(value);
					break;
				case "SHOW_REF":
					showWhseRef = PosUtils.booleanVal(value);
					break;
				case "REF_COL":
					whseRefCol = value;
					break;
				case "REF_GROUP":
					whseRefGroup = value;
					break;
				case "INC_ORDERS":
					incomingOrdersType = FrStkEnquiry.StockType.valueOf(value.toUpperCase());
					break;
				default:
					break;
				}
			} catch (IllegalArgumentException e) {
				PosUtils.logError(e);
			}
		}
		// "REF_COL=" with nothing after it would clear the column, so it falls back to WIDX.
		if (whseRefCol.isEmpty()) {
			whseRefCol = "WIDX";
		}
	}

	public SortBy getSortBy() {
		return sortBy;
	}

	public boolean isShowWhseCode() {
		return showWhseCode;
	}

	public boolean isShowWhseName() {
		return showWhseName;
	}

	public boolean isShowWhseRef() {
		return showWhseRef;
	}

	public String getWhseRefCol() {
		return whseRefCol;
	}

	public String getWhseRefGroup() {
		return whseRefGroup;
	}

	public FrStkEnquiry.StockType getIncomingOrdersType() {
		return incomingOrdersType;
	}
}
