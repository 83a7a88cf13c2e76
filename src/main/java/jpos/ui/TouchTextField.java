package jpos.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;

/** A text field for touch screens, in normal or large text; it may show a hint while it is empty and without the focus. */
public class TouchTextField extends JTextField {

	public enum FontSize {
		NORMAL, LARGE
	}

	/**
	 * Null means no hint is drawn.
	 */
	private String hint;

	public TouchTextField() {
		this(FontSize.NORMAL);
	}

	public TouchTextField(FontSize fontSize) {
		setFont(fontSize == FontSize.LARGE ? Fonts.LargeText : Fonts.NormalText);
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Repaints on each focus change, so the hint appears or disappears at once.
				repaint();
			}

			@Override
			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	public void setHint(String hint) {
		this.hint = hint;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The hint shows only while the field is empty and without the focus, in grey and in the
		// field's own font.
		if (hint != null && getText().isEmpty() && !hasFocus()) {
			Insets insets = getInsets();
			g.setColor(Colours.GREY);
			g.setFont(getFont());
			// Drawn just inside the border: 2 pixels in from the left, with its baseline one
			// ascent below the top inset.
			g.drawString(hint, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
		}
	}

	/** Runs when the user asks for a search on the field (as a SearchPanel's button does); fields that search override it. */
	public void actionSearch() {
	}

	public void setFieldWidth(int width) {
		setWidth(this, width);
	}

	/** Gives a component a set width at its preferred height. */
	public static void setWidth(JComponent component, int width) {
		Dimension size = new Dimension(width, component.getPreferredSize().height);
		component.setPreferredSize(size);
		// The minimum is set as well, so a layout that shrinks to minimum sizes keeps the width.
		component.setMinimumSize(size);
	}
}
