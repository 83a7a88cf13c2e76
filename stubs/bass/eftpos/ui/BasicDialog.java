package bass.eftpos.ui;

import javax.swing.JDialog;

/** Stand-in for the bass.eftpos EFTPOS library (terminal driver, not available here): its dialogs' base class. */
public class BasicDialog extends JDialog {
}
