package jpos.display.device;

import java.text.DecimalFormat;

import ReceiptPrinter.Gen;
import ReceiptPrinter.StoreDetails;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;

/**
 * The customer's line display at the till (the JavaPOS line display named by STOREPARAMS.LINE_DISPLAY_DEVICE_NAME):
 * a welcome message between sales, and during a sale the product just added or removed, or the sale's discount.
 */
public class PosSaleDisplayDevice {

	private StoreParams sParams;
	/**
	 * columns stays at 20 unless the device opens and reports its own width.
	 */
	private LineDisplay display = new LineDisplay();
	private boolean opened = false;
	private boolean isDisabled = false;
	private DecimalFormat dfTot;
	private int columns = 20;
	private String productLine = "";

	public PosSaleDisplayDevice(StoreParams sParams) {
		this.sParams = sParams;
		StringBuffer sTot = new StringBuffer();
		// Only the first buffer, the currency pattern, is used here.
		Gen.getCurrencyFmt(sParams.conn, sTot, new StringBuffer(), new StringBuffer());
		dfTot = new DecimalFormat(sTot.toString());
		// Open, claim with a 1000 ms timeout, then enable. A failure at any step leaves opened
		// false, and every show then does nothing.
		try {
			display.open(sParams.displayDeviceName);
			display.claim(1000);
			display.setDeviceEnabled(true);
			columns = display.getColumns();
			opened = true;
		} catch (JposException e) {
			PosUtils.logError(e);
		}
	}

	/** While disabled (e.g. while a docket loads) the display keeps what it shows. */
	public void setIsDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	private void show(String line1, String line2) {
		if (!opened || isDisabled)
			return;
		try {
			display.clearText();
			display.displayTextAt(0, 0, fit(line1), LineDisplayConst.DISP_DT_NORMAL);
			display.displayTextAt(1, 0, fit(line2), LineDisplayConst.DISP_DT_NORMAL);
		} catch (JposException e) {
			PosUtils.logError(e);
		}
	}

	/**
	 * Null is shown as empty. Text wider than the display is cut at the right.
	 */
	private String fit(String text) {
		text = Gen.NullToEmpty(text);
		return text.length() > columns ? text.substring(0, columns) : text;
	}

	/** A line with the label on the left and the amount on the right. */
	private String amountLine(String label, double amount) {
		String value = dfTot.format(amount);
		label = Gen.NullToEmpty(label);
		// The label keeps at most columns minus the value length minus one characters, and at
		// least one space is placed before the value. With 20 columns and "12.50", the label keeps
		// 14 characters and the line is exactly 20 wide.
		label = label.substring(0, Math.min(label.length(), Math.max(0, columns - value.length() - 1)));
		return label + " ".repeat(Math.max(1, columns - label.length() - value.length())) + value;
	}

	private String discountLine(double discount) {
		// A zero discount leaves the second line blank.
		return discount != 0.0 ? amountLine(SP.getRS("Discount1"), discount) : "";
	}

	public void displayWelcomeMessage() {
		// Cleared so a later discount change does not show a product from the previous sale.
		productLine = "";
		show(SP.getRS("Welcome"), StoreDetails.getString("tradename"));
	}

	/** Shows the product of the sku and its price (negative when it was taken off the sale) and the sale's discount. */
	public void productChange(long skuidx, double price, boolean added, double discount) {
		String name = "";
		// The name stays empty when the sku is not found or the query fails; the price is still
		// shown.
		try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT S.NAME FROM SKU K JOIN CLR C ON C.CLRIDX = K.CLRIDX "
				+ "JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX WHERE K.SKUIDX = ?", skuidx)) {
			if (sql.next())
				name = sql.getString(1);
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		// A product taken off the sale shows its price as negative.
		productLine = amountLine(name, added ? price : -price);
		show(productLine, discountLine(discount));
	}

	/** Shows the sale's discount under the last product. */
	public void discountChange(double discount) {
		show(productLine, discountLine(discount));
	}

	/** The sale's discounts were taken off. */
	public void ResetDiscounts() {
		show(productLine, "");
	}

	public void clearDisplayScreen() {
		if (!opened)
			return;
		try {
			display.clearText();
			display.release();
			display.close();
		} catch (JposException e) {
			PosUtils.logError(e);
		}
		// Set even when closing failed. From then on nothing is shown, because this class never
		// reopens the device.
		opened = false;
	}
}
