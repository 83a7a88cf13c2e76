package jpos.ui;

import java.awt.Dimension;

/** A large button at the foot of a form. */
public class FormButton extends DialogButton {

	public FormButton(String text) {
		super(text);
		// Replaces DialogButton's bold font; the preferred size is 120 by 45 pixels.
		setFont(Fonts.SubHeading);
		setPreferredSize(new Dimension(120, 45));
	}
}
