/*
 * Modal dialog with a prompt, one text field and an OK/Cancel footer built by
 * PayDialog.buttonPanel; each subclass decides through setValue where the entered value is kept.
 * OK hands the trimmed text to setValue and closes with result true; Cancel closes with result
 * false. Callers read getResult once the modal dialog has closed.
 */
package jpos.pay;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.SP;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/** Asks for one value of a gateway payment (a customer code, an original payment reference). */
public abstract class PayInputDlg extends PosDialog {
    private final TouchTextField tfValue = new TouchTextField();
    /**
     * Stays false unless OK is pressed with a non-blank value.
     */
    private boolean result = false;

    public PayInputDlg(PosFrame frame, String title, String prompt) {
        super(frame, title, true);
        JPanel panel = new JPanel(new GridBagLayout());
        tfValue.setFieldWidth(250);
        JPanel panelFooter = PayDialog.buttonPanel(this, SP.getRS("OK"));
        panel.add(new LabelNormal(prompt), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(20, 20, 10, 10), 0, 0));
        panel.add(tfValue, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(20, 10, 10, 20), 0, 0));
        panel.add(panelFooter, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(frame);
    }

    /** Keeps the value entered in the gateway transaction */
    protected abstract void setValue(String value);

    @Override
    public void okDialog() {
        String value = tfValue.getText().trim();
        // A blank entry leaves the dialog open, does not call setValue and leaves result as it
        // was, so OK does nothing until something is typed.
        if (!value.isEmpty()) {
            setValue(value);
            result = true;
            dispose();
        }
    }

    @Override
    public void cancelDialog() {
        result = false;
        // Cancel sets result back to false even if it was true before, then closes the dialog.
        dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    public boolean getResult() {
        return result;
    }
}
