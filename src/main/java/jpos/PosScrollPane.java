package jpos;

import java.awt.Component;

import javax.swing.JScrollPane;

/** A scroll pane with wide scroll bars for touch screens. */
public class PosScrollPane extends JScrollPane {

	public PosScrollPane() {
		this(null);
	}

	public PosScrollPane(Component view) {
		super(view);
		// 30 is the bars' thickness; the zero lets the layout choose the length. The unit
		// increment of 16 makes wheel scrolling faster.
		getVerticalScrollBar().setPreferredSize(new java.awt.Dimension(30, 0));
		getHorizontalScrollBar().setPreferredSize(new java.awt.Dimension(0, 30));
		getVerticalScrollBar().setUnitIncrement(16);
	}
}
