package jpos.ui;

import java.util.Vector;

import javax.swing.JList;

/** A list for touch screens, in large text with tall rows. */
public class TouchList<E> extends JList<E> {

	public TouchList() {
		this(new Vector<E>());
	}

	public TouchList(Vector<E> items) {
		super(items);
		setFont(Fonts.LargeText);
		// Each row is 12 pixels taller than one line of the list's font.
		setFixedCellHeight(getFontMetrics(getFont()).getHeight() + 12);
	}
}
