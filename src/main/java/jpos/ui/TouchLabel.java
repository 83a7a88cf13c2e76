package jpos.ui;

import javax.swing.JLabel;

/** A label for touch screens; it may be given a set width so that the fields beside it line up. */
public class TouchLabel extends JLabel {

	public TouchLabel(String text) {
		super(text);
		setFont(Fonts.NormalText);
	}

	public void setLabelWidth(int width) {
		// Fixes the preferred and minimum width and keeps the preferred height.
		TouchTextField.setWidth(this, width);
	}
}
