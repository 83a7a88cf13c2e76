package jpos.ui;

/** A label in the screens' normal text. */
public class LabelNormal extends TouchLabel {

	public LabelNormal() {
		// Starts empty, so the label can be made before its text is known.
		this("");
	}

	public LabelNormal(String text) {
		super(text);
	}
}
