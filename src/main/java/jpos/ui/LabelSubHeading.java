package jpos.ui;

/** A sub-heading label, also used for feedback lines that are cleared. */
public class LabelSubHeading extends LabelNormal {

	public LabelSubHeading() {
		setFont(Fonts.SubHeading);
	}

	public void clear() {
		setText("");
	}
}
