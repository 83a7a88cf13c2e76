/*
 * Builds the foot buttons of the petty cash and till balance frames, each calling the frame.
 * Insert and delete are shown only on an FrExpense.
 */
package jpos;

import javax.swing.JButton;

import jpos.tillbalance.FrTillBalance;

/** The foot of the petty cash screens (withdrawal, expense) and of the till balance. */
public class PaPCFoot extends PosFoot {

	public JButton bComplete;
	public JButton bVoid;
	public JButton bInsert;
	public JButton bDelete;

	public PaPCFoot(PosFrame frame) {
		bComplete = addButton("F9_Complete", e -> frame.completeTrans());
		bVoid = addButton("F3_Void", e -> {
			// A till balance has setHistory(false) called before it is voided.
			if (frame instanceof FrTillBalance) {
				((FrTillBalance) frame).setHistory(false);
			}
			frame.voidTrans(false);
		});
		// The cast holds only for FrExpense, so the button is hidden on other frames below.
		bInsert = addButton("F5_Insert", e -> ((FrExpense) frame).insertLine());
		bDelete = addButton("F2_Delete", e -> {
			frame.delLines();
			frame.setFocus();
		});
		bInsert.setVisible(frame instanceof FrExpense);
		bDelete.setVisible(frame instanceof FrExpense);
	}
}
