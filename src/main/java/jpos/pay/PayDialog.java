package jpos.pay;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.FrSales;
import jpos.PosDialog;
import jpos.SP;
import jpos.ui.DialogButton;

/** Base of the payment dialogs of a sale: modal, with an OK and a Cancel button and a result. */
public class PayDialog extends PosDialog {
    protected JPanel panelAll = new JPanel();
    public FrSales frSales;
    protected boolean result = false;
    protected boolean isRunning = false;

    public PayDialog(FrSales parentFrame, String title) {
        // Modal: setVisible(true) in showDialog blocks until okDialog or cancelDialog hides the
        // dialog.
        super(parentFrame, title, true);
        frSales = parentFrame;
    }

    public void setOkButton(DialogButton button) {
        button.setText(SP.getRS("OK"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
    }

    public void setCancelButton(DialogButton button) {
        button.setText(SP.getRS("Cancel"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
    }

    /** Sets the dialog up before it shows: returns false if it should not show */
    public boolean initDialog() {
        return true;
    }

    /** Shows the dialog if initDialog allows it and returns its result */
    public boolean showDialog() {
        // Reset so a second showing does not report the last one's OK. When initDialog refuses,
        // the result is false.
        result = false;
        if (initDialog()) {
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
        return getResult();
    }

    @Override
    public void okDialog() {
        // Hidden, not disposed, so showDialog can show the dialog again.
        result = true;
        setVisible(false);
    }

    @Override
    public void cancelDialog() {
        result = false;
        setVisible(false);
    }

    @Override
    public boolean myKeyPressed(KeyEvent k) {
        // Handles no keys itself; subclasses override this to take keys.
        return false;
    }

    public boolean getResult() {
        return result;
    }

    /** The footer of a dialog: a button that accepts it (none when okText is null) and one that cancels it */
    public static JPanel buttonPanel(PosDialog dialog, String okText) {
        JPanel panelFooter = new JPanel();
        if (okText != null) {
            DialogButton bOk = new DialogButton(okText);
            // Calls the dialog's own okDialog, so a subclass's checks still run.
            bOk.addActionListener(e -> dialog.okDialog());
            panelFooter.add(bOk);
        }
        DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
        bCancel.addActionListener(e -> dialog.cancelDialog());
        panelFooter.add(bCancel);
        return panelFooter;
    }

    public FrSales getParentFrame() {
        return frSales;
    }
}
