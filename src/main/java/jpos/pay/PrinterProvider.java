package jpos.pay;

import ReceiptPrinter.OpenCashDrawer;
import jpos.SP;

/**
 * The till's receipt printer for the payment screens and the EFTPOS driver.
 */
public class PrinterProvider {

	public PrinterProvider() {
	}
}
