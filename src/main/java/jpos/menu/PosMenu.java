package jpos.menu;

import javax.swing.JMenu;

import jpos.ui.Fonts;

/** A menu of the screens' menu bar, in large text for touch screens. */
public class PosMenu extends JMenu {

	/**
	 * The large font is set here, so every menu on the bar gets it.
	 */
	public PosMenu() {
		setFont(Fonts.LargeText);
	}
}
