package jpos;

import java.awt.Window;

import javax.swing.Timer;

import ReceiptPrinter.PrintingDialog;

/**
 * The printer of a training user: shows the "printing" window for a moment and prints nothing.
 */
public class DlgDummyPrinter extends PrintingDialog {

	public DlgDummyPrinter(Window owner, String title, boolean modal) {
		super(owner, title, modal);
		// Started before setVisible. When the dialog is modal, setVisible blocks until this timer
		// closes it two seconds later.
		Timer timer = new Timer(2000, e -> dispose());
		timer.setRepeats(false);
		timer.start();
		setVisible(true);
	}
}
