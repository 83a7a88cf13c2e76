package jpos;

import javax.swing.text.AbstractDocument;

import jpos.ui.TouchTextArea;

/** A text area that holds at most a given number of characters. */
public class MLengthTextArea extends TouchTextArea {

	/**
	 * The filter sits on the document, so it limits typed and pasted text alike.
	 */
	public MLengthTextArea(int maxLength) {
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentSizeFilter(maxLength));
	}
}
