/*
 * Builds and shows a modal message box whose buttons depend on the option type and whose icon
 * comes from the look and feel for the message type. The constructor lays out the buttons left to
 * right, and addButton wires each one to store its value in result and close the box. showMessage
 * first seeds result with closeAction, then blocks in setVisible until the box is disposed, so
 * closing with Escape or the window frame returns that seeded value. The static overloads fill in
 * defaults and all lead to the five- or six-argument form.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import jpos.ui.DialogButton;
import jpos.ui.Fonts;

/**
 * The program's message box. The option type is JOptionPane's (DEFAULT_OPTION, YES_NO_OPTION, YES_NO_CANCEL_OPTION,
 * OK_CANCEL_OPTION) or 3 for OK with "Don't show again"; the message type is JOptionPane's. It returns the button
 * chosen: 0 for OK or Yes, 1 for No, 2 for Cancel or "Don't show again", or the close action when the box is closed.
 */
public class DlgMessage extends JDialog {

	/**
	 * Starts as OK and is relabelled Yes for the yes/no option types; it is always the first
	 * button and the default unless the six-argument showMessage picks another.
	 */
	private DialogButton bOk = new DialogButton(UIManager.getString("OptionPane.okButtonText"));
	/**
	 * Buttons in the order they are added, which is their left-to-right order; the index given to
	 * the six-argument showMessage is looked up here.
	 */
	private Vector<DialogButton> buttons = new Vector<>();
	private DialogButton defaultButton = bOk;
	/**
	 * Meaningful only once showMessage has run: seeded with closeAction, then overwritten by
	 * whichever button is pressed.
	 */
	private int result;
	private int closeAction = JOptionPane.CLOSED_OPTION;

	public DlgMessage(Window parent, String message, String title, int optionType, int messageType) {
		super(parent, title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel paButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		if (optionType == JOptionPane.YES_NO_OPTION || optionType == JOptionPane.YES_NO_CANCEL_OPTION) {
			bOk.setText(UIManager.getString("OptionPane.yesButtonText"));
		}
		paButtons.add(addButton(bOk, JOptionPane.YES_OPTION));
		if (optionType == JOptionPane.YES_NO_OPTION || optionType == JOptionPane.YES_NO_CANCEL_OPTION) {
			paButtons.add(addButton(new DialogButton(UIManager.getString("OptionPane.noButtonText")), JOptionPane.NO_OPTION));
		}
		if (optionType == JOptionPane.YES_NO_CANCEL_OPTION || optionType == JOptionPane.OK_CANCEL_OPTION) {
			paButtons.add(addButton(new DialogButton(UIManager.getString("OptionPane.cancelButtonText")), JOptionPane.CANCEL_OPTION));
		} else if (optionType == 3) {
			paButtons.add(addButton(new DialogButton("Don't show again"), JOptionPane.CANCEL_OPTION));
		}

		JTextArea taMessage = new JTextArea(message);
		taMessage.setFont(Fonts.NormalText);
		taMessage.setEditable(false);
		taMessage.setFocusable(false);
		taMessage.setOpaque(false);
		taMessage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(new JLabel(getIcon(messageType)), BorderLayout.WEST);
		getContentPane().add(taMessage, BorderLayout.CENTER);
		getContentPane().add(paButtons, BorderLayout.SOUTH);
		((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		getRootPane().setDefaultButton(bOk);
		// Escape disposes without touching result, so showMessage returns the close action, the
		// same as closing the window.
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				defaultButton.requestFocusInWindow();
			}
		});
	}

	/**
	 * The value captured here is what showMessage returns for this button; returning the button
	 * lets the caller add it to the panel in one expression.
	 */
	private DialogButton addButton(DialogButton button, final int value) {
		buttons.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				result = value;
				dispose();
			}
		});
		return button;
	}

	private static javax.swing.Icon getIcon(int messageType) {
		switch (messageType) {
		case JOptionPane.ERROR_MESSAGE: return UIManager.getIcon("OptionPane.errorIcon");
		case JOptionPane.INFORMATION_MESSAGE: return UIManager.getIcon("OptionPane.informationIcon");
		case JOptionPane.WARNING_MESSAGE: return UIManager.getIcon("OptionPane.warningIcon");
		case JOptionPane.QUESTION_MESSAGE: return UIManager.getIcon("OptionPane.questionIcon");
		// PLAIN_MESSAGE or any unknown type gives no icon, leaving an empty label on the left.
		default: return null;
		}
	}

	public DialogButton getOkButton() {
		return bOk;
	}

	/** Sets what showMessage() returns when the box is closed without a button. */
	public void setCloseAction(int closeAction) {
		this.closeAction = closeAction;
	}

	public int showMessage() {
		// Seeding here, after any setCloseAction call, means a box closed without a button returns
		// that action, CLOSED_OPTION (-1) unless changed.
		result = closeAction;
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return result;
	}

	public static int showMessage(Window parent, String message) {
		return showMessage(parent, message, "");
	}

	public static int showMessage(Window parent, String message, String title) {
		return showMessage(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static int showMessage(Window parent, String message, String title, int messageType) {
		return showMessage(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType);
	}

	public static int showMessage(Window parent, String message, String title, int optionType, int messageType) {
		return new DlgMessage(parent, message, title, optionType, messageType).showMessage();
	}

	/** As above, with the button (counted from 0, left to right) that has the focus and takes Enter. */
	public static int showMessage(Window parent, String message, String title, int optionType, int messageType, int defaultButton) {
		DlgMessage dlg = new DlgMessage(parent, message, title, optionType, messageType);
		// The index must fall within the buttons made for the option type: DEFAULT_OPTION makes
		// one, YES_NO_CANCEL_OPTION three; Vector.get throws for any other index.
		dlg.defaultButton = dlg.buttons.get(defaultButton);
		dlg.getRootPane().setDefaultButton(dlg.defaultButton);
		return dlg.showMessage();
	}
}
