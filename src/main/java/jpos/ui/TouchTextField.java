package jpos.ui;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

/** A text field for touch screens, in normal or large text. */
public class TouchTextField extends JTextField {

	public enum FontSize {
		NORMAL, LARGE
	}

	public TouchTextField() {
		this(FontSize.NORMAL);
	}

	public TouchTextField(FontSize fontSize) {
		setFont(fontSize == FontSize.LARGE ? Fonts.LargeText : Fonts.NormalText);
	}

	public void setFieldWidth(int width) {
		setWidth(this, width);
	}

	/** Gives a component a set width at its preferred height. */
	public static void setWidth(JComponent component, int width) {
		Dimension size = new Dimension(width, component.getPreferredSize().height);
		component.setPreferredSize(size);
		component.setMinimumSize(size);
	}
}
