package jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The foot of a screen: a row of buttons over the status line. */
public class PosFoot extends JPanel {

	/** The status line: shows the prompt of the field in use, or a passing text until reset. */
	public static class StatusLine extends JLabel {
		private String message = "";

		public void setMessage(String msg) {
			// Null is stored as empty, so reset never shows null.
			message = msg == null ? "" : msg;
			setText(message);
		}

		/**
		 * Brings back the last message after setText has shown a passing text.
		 */
		public void reset() {
			setText(message);
		}
	}

	public StatusLine statusBar = new StatusLine();
	private JPanel paButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));

	public PosFoot() {
		setLayout(new BorderLayout());
		add(paButtons, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
	}

	/** Adds a button with the text of the given resource key. */
	protected JButton addButton(String textKey, ActionListener action) {
		JButton button = new JButton(StoreParams.res.getString(textKey));
		// Not focusable, so pressing a button leaves the focus on the field in use.
		button.setFocusable(false);
		button.addActionListener(action);
		paButtons.add(button);
		return button;
	}
}
