/*
 * Shared font fields that start in the logical Dialog family. changeFontName replaces every field
 * with a font of the named family, keeping each field's style and size.
 */
package jpos.ui;

import java.awt.Font;

/** The fonts that all screens share; the store may change their name. */
public class Fonts {

	public static Font NormalText = new Font("Dialog", Font.PLAIN, 14);
	public static Font LargeText = new Font("Dialog", Font.PLAIN, 18);
	public static Font BoldText = new Font("Dialog", Font.BOLD, 14);
	public static Font SubHeading = new Font("Dialog", Font.BOLD, 16);
	public static Font Heading = new Font("Dialog", Font.BOLD, 20);

	/**
	 * Only components that read a field after this call get the new family; a Font already handed
	 * to a component keeps the old one.
	 */
	public static void changeFontName(String fontName) {
		NormalText = rename(NormalText, fontName);
		LargeText = rename(LargeText, fontName);
		BoldText = rename(BoldText, fontName);
		SubHeading = rename(SubHeading, fontName);
		Heading = rename(Heading, fontName);
	}

	private static Font rename(Font font, String fontName) {
		return new Font(fontName, font.getStyle(), font.getSize());
	}
}
