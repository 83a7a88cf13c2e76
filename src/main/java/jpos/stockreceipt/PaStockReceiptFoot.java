package jpos.stockreceipt;

import jpos.PaTransferFoot;

/** The foot of the stock receipt screen: the transfer in foot without its searches, as receipts start from a carton. */
public class PaStockReceiptFoot extends PaTransferFoot {

	public PaStockReceiptFoot(FrStockReceipt frame) {
		super(frame);
		// Both searches of the transfer foot are hidden; the rest of the foot is kept as it is.
		bSearch.setVisible(false);
		bSearchPO.setVisible(false);
	}
}
