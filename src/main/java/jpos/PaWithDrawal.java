/*
 * Builds the withdrawal form on a grid. A feedback line runs across the top, the amount label and
 * currency field sit below it, and the notes label and scrolling notes area come last.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import jpos.pay.PayType;
import jpos.pay.PayTypes;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/** The body of the withdrawal screen: the cash taken from the till and what it is for. */
public class PaWithDrawal extends JPanel {

	/** The tender withdrawn: cash. */
	PayType payType = PayTypes.cashPayType;
	DecimalField tfAmt;
	MLengthTextArea tpNotes = new MLengthTextArea(250);
	LabelSubHeading lFeedBack = new LabelSubHeading();
	private LabelSubHeading lAmt = new LabelSubHeading();
	private LabelSubHeading lNotes = new LabelSubHeading();

	public PaWithDrawal(StoreParams psParams) {
		// Made here rather than at the declaration because it needs the store currency from
		// psParams.
		tfAmt = new DecimalField(psParams.storeCurrency, TouchTextField.FontSize.LARGE);
		tfAmt.setFieldWidth(140);
		lAmt.setText(StoreParams.res.getString("Withdrawal_Amount"));
		lNotes.setText(StoreParams.res.getString("Notes"));
		setLayout(new GridBagLayout());
		// Spans both columns (gridwidth 2), so a message sits above the label and field pairs.
		add(lFeedBack, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 10, 10, 10), 0, 0));
		add(lAmt, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 10, 0, 10), 0, 0));
		add(tfAmt, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 0, 0, 10), 0, 0));
		// NORTHWEST keeps the label level with the top of the notes area as that area grows
		// taller.
		add(lNotes, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(10, 10, 0, 10), 0, 0));
		// Only this cell has weighty 1.0 and fills BOTH ways, so any extra panel height goes to
		// the notes.
		add(new PosScrollPane(tpNotes), new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(10, 0, 10, 10), 0, 0));
	}
}
