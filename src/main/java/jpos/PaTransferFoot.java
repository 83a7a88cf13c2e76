/*
 * One foot serves the stock take, transfer in and transfer out frames. Every button is created for
 * every frame, and visibility then chooses what each frame type sees. Several handlers cast the
 * frame to a concrete type, so those buttons are shown only on the type they cast to. receiptAll
 * and search choose between transfer out and transfer in by runtime type.
 */
package jpos;

import javax.swing.JButton;

/** The foot of the transfer in, stock take, transfer out and transfer request screens; each shows the buttons it uses. */
public class PaTransferFoot extends PosFoot {

	public JButton bComplete;
	public JButton bVoid;
	public JButton bDelete;
	public JButton bSave;
	public JButton bDirect;
	public JButton bRecAll;
	public JButton bSearch;
	public JButton bSearchPO;
	public JButton bTransferOrders;
	public JButton bPrintCheckList;
	public JButton bImport;

	public PaTransferFoot(PosFrame frame) {
		bComplete = addButton("F9_Complete", e -> frame.completeTrans());
		bVoid = addButton("F3_Void", e -> frame.voidTrans(false));
		bDelete = addButton("F2_Delete", e -> {
			frame.delLines();
			frame.setFocus();
		});
		// Save casts to FrStkTake and is shown only on a stock take.
		bSave = addButton("F8_Save", e -> ((FrStkTake) frame).save());
		// Direct sets transaction type 248 on the frame and is shown only on transfer in frames.
		bDirect = addButton("F5_Direct", e -> frame.setTransType(248));
		bRecAll = addButton("F8_Receive_All", e -> receiptAll(frame));
		bSearch = addButton("F6_Search", e -> search(frame));
		// These four are shown only on transfer in frames, the only ones their cast accepts.
		bSearchPO = addButton("F4_Purchase_Orders", e -> ((FrTransferInAbstact) frame).purchOrderSearch());
		bTransferOrders = addButton("Alt_F6_Transfer_Orders", e -> ((FrTransferInAbstact) frame).transferOrderSearch());
		bPrintCheckList = addButton("F7_Check_List", e -> ((FrTransferInAbstact) frame).printCheckList());
		bImport = addButton("Alt_I_Import", e -> ((FrTransferInAbstact) frame).importBarcodes());

		// A frame of none of these types shows only complete, void and delete.
		boolean stkTake = frame instanceof FrStkTake;
		boolean transferIn = frame instanceof FrTransferInAbstact;
		boolean transferOut = frame instanceof FrTransferOut;
		bSave.setVisible(stkTake);
		bDirect.setVisible(transferIn);
		// Receive all and search are shared by transfer in and out, so their handlers pick the
		// call by type.
		bRecAll.setVisible(transferIn || transferOut);
		bSearch.setVisible(transferIn || transferOut);
		bSearchPO.setVisible(transferIn);
		bTransferOrders.setVisible(transferIn);
		bPrintCheckList.setVisible(transferIn);
		bImport.setVisible(transferIn);
	}

	/**
	 * Any frame that is not an FrTransferOut is taken as a transfer in; the button is visible only
	 * on those two types.
	 */
	private void receiptAll(PosFrame frame) {
		if (frame instanceof FrTransferOut) {
			((FrTransferOut) frame).receiptAll();
		} else {
			((FrTransferInAbstact) frame).receiptAll();
		}
	}

	/**
	 * Transfer out searches its transfer requests, and transfer in searches its transfers.
	 */
	private void search(PosFrame frame) {
		if (frame instanceof FrTransferOut) {
			((FrTransferOut) frame).transferRequestSearch();
		} else {
			((FrTransferInAbstact) frame).transferSearch();
		}
	}
}
