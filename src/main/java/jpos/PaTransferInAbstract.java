package jpos;

import javax.swing.JPanel;

/** What the bodies of the transfer in and stock receipt screens share. */
public abstract class PaTransferInAbstract extends JPanel {

	/**
	 * The screen that owns this body, used as the parent of the over-receipt message.
	 */
	protected PosFrame frParent;

	/** Tells the user that more than required may not be received. */
	protected void notifyOverReceipt() {
		DlgMessage.showMessage(frParent, StoreParams.res.getString("over_receipt_not_allowed"), StoreParams.res.getString("Stop"), 0);
	}
}
