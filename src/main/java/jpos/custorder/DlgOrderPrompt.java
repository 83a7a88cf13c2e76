/*
 * Lays out a heading, the caller's body and OK and Cancel buttons in a grid, then sizes and
 * centres the window. The buttons are wired to okDialog and cancelDialog; every subclass shown
 * overrides okDialog to act on OK, while Cancel here just disposes.
 */
package jpos.custorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

/** A dialog of the customer order and despatch functions: a heading, what it is about, and OK and Cancel. */
public abstract class DlgOrderPrompt extends PosDialog {

    public DlgOrderPrompt(PosFrame frame, String title, boolean modal, String heading, JComponent body) {
        super(frame, title, modal);
        LabelSubHeading lHeading = new LabelSubHeading();
        lHeading.setText(heading);
        DialogButton bOK = new DialogButton(SP.getRS("OK"));
        DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
        // The lambdas call the overriding okDialog, and by the time a button is pressed the
        // subclass constructor has finished, so its fields are set.
        bOK.addActionListener(e -> okDialog());
        bCancel.addActionListener(e -> cancelDialog());

        getContentPane().setLayout(new GridBagLayout());
        // Heading and body span both columns, and only the body takes spare height (weighty 1) and
        // stretches both ways.
        getContentPane().add(lHeading, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 24, 0, 24), 0, 0));
        getContentPane().add(body, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 24, 0, 24), 0, 0));
        // OK sits at the right of the left column and Cancel at the left of the right column, so
        // the pair stays centred.
        getContentPane().add(bOK, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(18, 0, 17, 12), 0, 0));
        getContentPane().add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(18, 12, 17, 0), 0, 0));
        // pack runs in this constructor, so the body must already have its preferred size when it
        // is passed in.
        pack();
        PosUtils.centreWindow(this);
    }

    @Override
    public void cancelDialog() {
        dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        // Handles no keys: it answers false for every key press.
        return false;
    }
}
