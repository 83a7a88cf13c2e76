/*
 * Cuts inserted or replacing text so the document never grows past maxLength; insertString goes
 * through replace with nothing removed, so one rule covers both.
 */
package jpos;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** Keeps a document's text to a largest length. */
public class DocumentSizeFilter extends DocumentFilter {

	private final int maxLength;

	public DocumentSizeFilter(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
		replace(fb, offset, 0, text, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		// Chars being replaced count as freed: max 10, length 8, replacing 2 gives room 4, so
		// "abcdef" becomes "abcd"; no room inserts nothing.
		int room = maxLength - (fb.getDocument().getLength() - length);
		if (text != null && text.length() > room) {
			text = text.substring(0, Math.max(room, 0));
		}
		super.replace(fb, offset, length, text, attrs);
	}
}
