package jpos.ui;

import java.awt.Component;

import javax.swing.JButton;

/** A button of a dialog. */
public class DialogButton extends JButton {

	public DialogButton(String text) {
		super(text);
		setFont(Fonts.BoldText);
	}

	public DialogButton(String text, Component dialog) {
		this(text);
		setFont(dialog.getFont().deriveFont(Fonts.BoldText.getStyle()));
	}
}
