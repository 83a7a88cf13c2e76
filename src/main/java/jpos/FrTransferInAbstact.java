package jpos;

import java.util.Vector;

import javax.swing.JPanel;

/** What the transfer in and stock receipt screens share: the purchase order received, the right to receive more
 *  than required, and the foot's actions. */
public abstract class FrTransferInAbstact extends PosFrame {

	/** The security item that allows receiving more than a transfer or purchase order holds. */
	public static final long OVER_RECEIPT_SECIDX = 12642L;

	/** The purchase order being received, or -1. */
	public long pordidx = -1;
	/**
	 * One buffer for the life of the screen is passed to every import dialog, so anything the
	 * dialog leaves in it is still there on the next import.
	 */
	private StringBuffer sbImportPath = new StringBuffer();

	public FrTransferInAbstact(PosMenuController pmenu, JPanel ppaBody, int pFrameType, long psecidx, StoreParams psParams,
			String ptitle) {
		super(pmenu, ppaBody, pFrameType, psecidx, psParams, ptitle);
	}

	/**
	 * True only when the signed in user holds OVER_RECEIPT_SECIDX at level 0.
	 */
	public boolean canOverReceipt() {
		return hasSecurity(OVER_RECEIPT_SECIDX, 0);
	}

	@Override
	protected void updateSec(boolean[] formSec) {
		// The buttons depend on the user's rights, so they are reset only while someone is signed
		// in. formSec is not read here.
		if (isLoggedIn(false)) {
			setButtons();
		}
	}

	/** Asks for a file of barcodes and receives them. */
	public void importBarcodes() {
		if (isLoggedIn(true)) {
			Vector<String> vBarcodes = new Vector<>();
			DlgImportAPNs.showDialog(this, StoreParams.res.getString("Import_from_file"), vBarcodes, sbImportPath);
			// When the dialog adds no barcodes, ImportBarcodes is not called.
			if (vBarcodes.size() > 0) {
				ImportBarcodes(vBarcodes);
			}
		}
	}

	public abstract void ImportBarcodes(Vector<String> vBarcodes);

	public abstract void transferSearch();

	public abstract void purchOrderSearch();

	public abstract void transferOrderSearch();

	public abstract void printCheckList();

	protected abstract void receiptAll();

	protected abstract void setButtons();
}
