package jpos;

import java.text.DecimalFormat;

import jpos.ui.TouchTextField;

/** A right-aligned field for an amount or quantity, shown in a currency's or a given format. */
public class DecimalField extends TouchTextField {

	private final DecimalFormat format;

	public DecimalField(Currency currency, FontSize fontSize) {
		// generateDetailFormat builds a new DecimalFormat each call, so this field owns its
		// format.
		this(currency.generateDetailFormat(), fontSize);
	}

	public DecimalField(DecimalFormat format, int decimals, FontSize fontSize) {
		// Cloned so that capping the digits leaves the caller's format unchanged.
		this((DecimalFormat) format.clone(), fontSize);
		this.format.setMaximumFractionDigits(decimals);
	}

	private DecimalField(DecimalFormat format, FontSize fontSize) {
		super(fontSize);
		this.format = format;
		setHorizontalAlignment(RIGHT);
	}

	public void setText(double value) {
		setText(format.format(value));
	}

	public double getDouble() {
		// Reads the text as shown, with the format's grouping and decimal signs.
		return PosUtils.doubleValFormatted(getText());
	}
}
