package jpos.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import jpos.Link;

/** A sub-heading label, also used for feedback lines; its text may be made a link that opens in the browser. */
public class LabelSubHeading extends LabelNormal {

	private Link link;

	public LabelSubHeading() {
		setFont(Fonts.SubHeading);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicks do nothing until setLink; clear removes the link again.
				if (link != null) {
					link.open();
				}
			}
		});
	}

	/** Makes the label's text a link to the address. */
	public void setLink(String url) {
		// The link takes the label's current text, so set the text before calling this.
		link = new Link(getText(), url);
		setText(link.toString());
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void clear() {
		link = null;
		setText("");
		// Also resets the hand cursor that setLink set.
		setCursor(Cursor.getDefaultCursor());
	}
}
