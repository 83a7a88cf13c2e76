package jpos.pay;

/**
 * The till's receipt printer as the store parameters hold it; the dockets themselves print through ReceiptPrinter.
 */
public class PrinterProvider {

	/**
	 * Holds no state, so the constructor has nothing to set up.
	 */
	public PrinterProvider() {
	}
}
