package jpos.ui;

/** A heading label. */
public class LabelHeading extends LabelNormal {

	public LabelHeading() {
		// Overrides the normal text font that the superclass constructor set.
		setFont(Fonts.Heading);
	}
}
