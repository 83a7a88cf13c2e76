/*
 * Holds the status-bar prompts as public string constants. They are literal texts, not looked up
 * through StoreParams.res like the dialog labels, so changing a prompt means editing this class.
 */
package jpos;

/** The prompts that the screens show in their frame's status bar. */
public class StatusBar {

	public static final String status_EANSearch = "Scan or enter a barcode, or press F12 to search";
	public static final String status_EANTransferIn = "Scan or enter a barcode, or enter a transfer number";
	public static final String status_EANTransferRequest = "Scan or enter a barcode to request";
	public static final String status_Clr = "Select a colour";
	public static final String status_WithdrawalNumber = "Enter the withdrawal number, or press F12 to search";
	public static final String status_Notes = "Enter the notes";
}
