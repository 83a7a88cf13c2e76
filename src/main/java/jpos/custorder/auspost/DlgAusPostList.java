package jpos.custorder.auspost;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Vector;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchList;

/** A dialog of the AusPost menu: a list of shipments or manifests, and OK to act on them. */
public abstract class DlgAusPostList<E> extends PosDialog {

    protected TouchList<E> lstItems;

    public DlgAusPostList(PosFrame frame, String title, Vector<E> items) {
        super(frame, title, true);
        lstItems = new TouchList<>(items);
        LabelSubHeading lTitle = new LabelSubHeading();
        lTitle.setText(title);
        PosScrollPane scrollItems = new PosScrollPane(lstItems);
        scrollItems.setPreferredSize(new Dimension(480, 360));
        DialogButton bOK = new DialogButton(SP.getRS("OK"));
        DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
        bOK.addActionListener(e -> okDialog());
        bCancel.addActionListener(e -> cancelDialog());

        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(lTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 24, 8, 24), 0, 0));
        getContentPane().add(scrollItems, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 24, 0, 24), 0, 0));
        getContentPane().add(bOK, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(18, 0, 17, 12), 0, 0));
        getContentPane().add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(18, 12, 17, 0), 0, 0));
        pack();
        PosUtils.centreWindow(this);
    }

    @Override
    public void cancelDialog() {
        dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }
}
