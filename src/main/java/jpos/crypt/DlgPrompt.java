/*
 * Builds a prompt dialog with an uneditable prompt text above one input field, which is a password
 * field when asked for, and OK and Cancel buttons plus Ignore when OK_CANCEL_IGNORE is chosen. OK
 * sets userAccepted before disposing; Cancel and Ignore clear it. Once the dialog has closed, the
 * caller reads getUserAccepted and then getUserInput.
 */
package jpos.crypt;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.Fonts;
import jpos.ui.TouchTextArea;
import jpos.ui.TouchTextField;

/** Asks the user to type a text (or a password), with OK, Cancel and, where asked for, Ignore. */
public class DlgPrompt extends PosDialog {

	public enum Buttons {
		OK_CANCEL, OK_CANCEL_IGNORE
	}

	private JTextField tfInput;
	/**
	 * Created with the dialog, so actions can be added to it even when the chosen buttons leave it
	 * off the panel.
	 */
	private DialogButton bIgnore = new DialogButton(SP.getRS("Ignore"));
	private boolean userAccepted;

	public DlgPrompt(PosFrame frame, String title, String prompt, Buttons buttons, boolean password) {
		super(frame, title, true);
		init(prompt, buttons, password);
	}

	public DlgPrompt(PosFrame frame, JDialog dlgParent, String title, String prompt, Buttons buttons, boolean password) {
		super(frame, dlgParent, title, true, false);
		init(prompt, buttons, password);
	}

	private void init(String prompt, Buttons buttons, boolean password) {
		tfInput = password ? new JPasswordField() : new TouchTextField();
		tfInput.setFont(Fonts.LargeText);
		TouchTextArea taPrompt = new TouchTextArea();
		taPrompt.setText(prompt);
		taPrompt.setEditable(false);
		taPrompt.setFocusable(false);
		taPrompt.setOpaque(false);
		// Ignore closes the dialog as cancelled in every case; actions added later through
		// addIgnoreAction run in addition to this.
		addIgnoreAction(e -> cancelDialog());
		JPanel paButtons = createOkCancelButtons();
		if (buttons == Buttons.OK_CANCEL_IGNORE) {
			paButtons.add(bIgnore);
		}
		JPanel paMain = new JPanel(new BorderLayout(0, 10));
		paMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		paMain.add(taPrompt, BorderLayout.NORTH);
		paMain.add(tfInput, BorderLayout.CENTER);
		paMain.add(paButtons, BorderLayout.SOUTH);
		getContentPane().add(paMain);
		pack();
		// Keeps the width at 400 pixels or more: a packed width of 320 becomes 400, while a packed
		// width of 520 stays.
		setSize(Math.max(getWidth(), 400), getHeight());
		setLocationRelativeTo(getOwner());
	}

	/** Adds an action to run when the user presses Ignore (the prompt then closes as cancelled). */
	public void addIgnoreAction(ActionListener action) {
		bIgnore.addActionListener(action);
	}

	public boolean getUserAccepted() {
		return userAccepted;
	}

	public String getUserInput() {
		// The field keeps its text after the dialog closes, so this still works then; it returns
		// what was typed even when the user cancelled.
		return tfInput.getText();
	}

	@Override
	public void okDialog() {
		userAccepted = true;
		dispose();
	}

	@Override
	public void cancelDialog() {
		userAccepted = false;
		dispose();
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		// Returns false for every key, so this dialog gives no key any handling of its own.
		return false;
	}
}
