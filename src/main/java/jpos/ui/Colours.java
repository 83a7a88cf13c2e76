/*
 * Fixed colours shared by the screens. Red, blue and grey are custom RGB shades, and the grey
 * draws the hints of TouchTextField.
 */
package jpos.ui;

import java.awt.Color;

/** The colours that all screens share. */
public class Colours {

	public static final Color BLACK = Color.BLACK;
	public static final Color WHITE = Color.WHITE;
	public static final Color RED = new Color(204, 0, 0);
	public static final Color BLUE = new Color(0, 51, 153);
	public static final Color GREY = new Color(160, 160, 160);
}
