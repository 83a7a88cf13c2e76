package jpos.ui;

import javax.swing.JTextArea;

/** A text area for touch screens that wraps its lines. */
public class TouchTextArea extends JTextArea {

	public TouchTextArea() {
		setFont(Fonts.NormalText);
		setLineWrap(true);
		// Wraps at word boundaries rather than in the middle of a word.
		setWrapStyleWord(true);
	}
}
