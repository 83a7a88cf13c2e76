package jpos.menu;

import javax.swing.JMenuItem;

import jpos.ui.Fonts;

/** An item of the screens' menus, in large text for touch screens. */
public class PosMenuItem extends JMenuItem {

	public PosMenuItem() {
		// Goes through the text constructor so the font is set in one place.
		this("");
	}

	public PosMenuItem(String text) {
		super(text);
		setFont(Fonts.LargeText);
	}
}
