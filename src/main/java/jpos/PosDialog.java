package jpos;

import java.awt.FlowLayout;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPanel;

import jpos.ui.DialogButton;

/**
 * The base of the program's dialogs: Escape cancels the dialog and Enter accepts it (or clicks the button that has
 * the focus), unless the dialog's own key handling (this_keyPressed, myKeyPressed) takes the key first.
 */
public abstract class PosDialog extends JDialog implements KeyEventDispatcher {

	public PosFrame frParent;
	protected StoreParams sParams;
	private boolean acceptOnEnter = true;

	public PosDialog(PosFrame frame, String title, boolean modal) {
		this(frame, frame, title, modal, false);
	}

	public PosDialog(PosFrame frame, JDialog dlgParent, String title, boolean modal, boolean resizable) {
		this(frame, (Window) dlgParent, title, modal, resizable);
	}

	private PosDialog(PosFrame frame, Window owner, String title, boolean modal, boolean resizable) {
		// A modal dialog blocks every window of the program, not only its owner.
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		frParent = frame;
		// Without a frame, the global store parameters are used.
		sParams = frame != null ? frame.sParams : SP.sParams;
		setResizable(resizable);
		// Closing from the title bar goes through cancelDialog, so an override of it sees that
		// close too.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelDialog();
			}
		});
		// Registered with the global focus manager so Escape and Enter work whichever component
		// has the focus. dispose removes the registration.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}

	/**
	 * By default OK and Cancel both just close the dialog.
	 */
	public void okDialog() {
		dispose();
	}

	public void cancelDialog() {
		dispose();
	}

	/** The dialog's own keys: returns true if it took the key. */
	protected boolean myKeyPressed(KeyEvent e) {
		return false;
	}

	/** Lays the dialog out: the heading (may be null) over the main part, over the buttons at the right. */
	protected void layoutDialog(Component heading, Component main, JButton... buttons) {
		JPanel paButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : buttons) {
			paButtons.add(button);
		}
		JPanel paMain = new JPanel(new BorderLayout(0, 10));
		paMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if (heading != null) {
			paMain.add(heading, BorderLayout.NORTH);
		}
		paMain.add(main, BorderLayout.CENTER);
		paMain.add(paButtons, BorderLayout.SOUTH);
		getContentPane().add(paMain);
		pack();
		// Placed after pack, once the size is known.
		setLocationRelativeTo(getOwner());
	}

	/** Keys that a dialog takes before all others: returns true if it took the key. */
	public boolean this_keyPressed(KeyEvent e) {
		return false;
	}

	/** A row of OK and Cancel buttons, at the right, that accept and cancel the dialog. */
	protected JPanel createOkCancelButtons() {
		DialogButton bOk = new DialogButton(SP.getRS("OK"));
		DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
		bOk.addActionListener(e -> okDialog());
		bCancel.addActionListener(e -> cancelDialog());
		JPanel paButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		paButtons.add(bOk);
		paButtons.add(bCancel);
		return paButtons;
	}

	public void setAcceptOnEnter(boolean acceptOnEnter) {
		this.acceptOnEnter = acceptOnEnter;
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		// Every registered dialog sees every key, but only the active dialog acts, and only on key
		// press. Key release and typed events pass through.
		if (!isActive() || e.getID() != KeyEvent.KEY_PRESSED) {
			return false;
		}
		// this_keyPressed is asked before myKeyPressed. A true from either stops the Escape and
		// Enter handling below.
		if (this_keyPressed(e) || myKeyPressed(e)) {
			e.consume();
			return true;
		}
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelDialog();
			return true;
		}
		// Enter on a focused button clicks that button rather than accepting, so Enter on Cancel
		// cancels.
		if (e.getKeyCode() == KeyEvent.VK_ENTER && getFocusOwner() instanceof JButton) {
			((JButton) getFocusOwner()).doClick();
			return true;
		}
		// With setAcceptOnEnter(false), Enter goes on to the focused component instead of
		// accepting.
		if (e.getKeyCode() == KeyEvent.VK_ENTER && acceptOnEnter) {
			okDialog();
			return true;
		}
		return false;
	}

	@Override
	public void dispose() {
		// Unregisters before disposing, so the focus manager keeps no reference to a closed
		// dialog.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		super.dispose();
	}
}
