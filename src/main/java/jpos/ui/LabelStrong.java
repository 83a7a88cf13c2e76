package jpos.ui;

/** A label in bold text. */
public class LabelStrong extends LabelNormal {

	public LabelStrong() {
		// Overrides the normal text font that the superclass constructor set.
		setFont(Fonts.BoldText);
	}
}
