package jpos.ui;

import javax.swing.JButton;

import jpos.PosDialog;

/** A button of a dialog. */
public class DialogButton extends JButton {

	public DialogButton(String text) {
		super(text);
		// Reads Fonts.BoldText when built, so a later changeFontName affects only buttons made
		// afterwards.
		setFont(Fonts.BoldText);
	}

	/** A button of the dialog; like all buttons of a PosDialog, Enter clicks it while it has the focus. */
	public DialogButton(String text, PosDialog dialog) {
		this(text);
	}
}
