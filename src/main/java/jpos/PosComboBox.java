package jpos;

import javax.swing.JComboBox;

import jpos.ui.Fonts;
import jpos.ui.TouchTextField;
import jpos.ui.TouchTextField.FontSize;

/** A combo box for touch screens, in normal or large text. */
public class PosComboBox<E> extends JComboBox<E> {

	public PosComboBox(FontSize fontSize) {
		// Any size other than LARGE, including null, gives normal text.
		setFont(fontSize == FontSize.LARGE ? Fonts.LargeText : Fonts.NormalText);
	}

	public void setFieldWidth(int width) {
		TouchTextField.setWidth(this, width);
	}
}
