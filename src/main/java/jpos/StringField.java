package jpos;

import javax.swing.text.AbstractDocument;

import jpos.ui.TouchTextField;

/** A text field that may hold at most a given number of characters. */
public class StringField extends TouchTextField {

	/**
	 * No length limit.
	 */
	public StringField(FontSize fontSize) {
		super(fontSize);
	}

	/**
	 * The DocumentSizeFilter caps what can be typed or pasted at maxLength characters.
	 */
	public StringField(int maxLength, FontSize fontSize) {
		super(fontSize);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentSizeFilter(maxLength));
	}
}
