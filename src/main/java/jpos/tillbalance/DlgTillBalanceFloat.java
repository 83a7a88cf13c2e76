/*
 * Asks for the float to leave in the till, showing the cash counted beside it. OK accepts a value
 * from zero up to the tender's counted cash and keeps it for getFloat. Any value outside that
 * range shows a message and leaves the dialog open. Cancel keeps the float given to the
 * constructor.
 */
package jpos.tillbalance;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/** Changes the float left in the till at a till balance: from nothing up to the cash counted. */
public class DlgTillBalanceFloat extends PosDialog {

	private TenDets tdCash;
	/**
	 * The float given, replaced only when OK accepts an entry, and read by getFloat.
	 */
	private double nFloat;
	/**
	 * Entry field in the store currency.
	 */
	private DecimalField tfFloat = new DecimalField(SP.sParams.storeCurrency, TouchTextField.FontSize.LARGE);

	public DlgTillBalanceFloat(PosFrame frame, TenDets ptdCash, double pFloat, String title) {
		super(frame, title, true);
		tdCash = ptdCash;
		nFloat = pFloat;
		// The field starts at the current float, so OK without typing keeps it, as long as it is
		// still within the cash counted.
		tfFloat.setText(nFloat);
		tfFloat.setFieldWidth(140);
		DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
		DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));
		bOK.addActionListener(e -> okDialog());
		bCancel.addActionListener(e -> cancelDialog());

		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(new LabelNormal(SP.getRS("Counted") + " " + SP.sParams.storeCurrency.formatTotal(tdCash.nCounted)),
				new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(15, 20, 0, 20), 0, 0));
		getContentPane().add(new LabelNormal(SP.getRS("Float")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 0, 10), 0, 0));
		getContentPane().add(tfFloat, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 0, 20), 0, 0));
		getContentPane().add(bOK, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(15, 0, 15, 10), 0, 0));
		getContentPane().add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(15, 10, 15, 0), 0, 0));
		pack();
		PosUtils.centreWindow(this);
	}

	/** The float chosen, or the one given when the dialog was cancelled. */
	public double getFloat() {
		return nFloat;
	}

	@Override
	public void okDialog() {
		double entered = tfFloat.getDouble();
		// Both ends are allowed: with 350.00 counted, 0 and 350.00 pass, while 350.01 and -1 are
		// refused.
		if (entered < 0 || entered > tdCash.nCounted) {
			DlgMessage.showMessage(frParent, SP.getRS("float_more_than_cash"), getTitle(), 0);
			return;
		}
		nFloat = entered;
		dispose();
	}

	@Override
	public void cancelDialog() {
		dispose();
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}
}
