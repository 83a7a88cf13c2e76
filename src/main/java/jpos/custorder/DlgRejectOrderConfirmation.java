package jpos.custorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

/** Asks to confirm giving the customer order back to head office to be reassigned; on OK it rejects the order. */
public class DlgRejectOrderConfirmation extends PosDialog {

    private final FrSales frame;
    private final long vhidx;
    private final long memidx;

    public DlgRejectOrderConfirmation(FrSales frame, String title, boolean modal, long vhidx, long memidx, boolean pickupOrder) {
        super(frame, title, modal);
        this.frame = frame;
        this.vhidx = vhidx;
        this.memidx = memidx;

        LabelSubHeading lTitle = new LabelSubHeading();
        lTitle.setText(SP.getRS(pickupOrder ? "Customer_Order_Customer_Pickup" : "Customer_Order_Store_Despatch"));
        LabelNormal lMessage = new LabelNormal();
        lMessage.setText(SP.getRS("Confirm_Reassign_Order"));
        DialogButton bOK = new DialogButton(SP.getRS("OK"));
        DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
        bOK.addActionListener(e -> okDialog());
        bCancel.addActionListener(e -> cancelDialog());

        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(lTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 24, 0, 24), 0, 0));
        getContentPane().add(lMessage, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 24, 0, 24), 0, 0));
        getContentPane().add(bOK, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(18, 0, 17, 12), 0, 0));
        getContentPane().add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(18, 12, 17, 0), 0, 0));
        pack();
        PosUtils.centreWindow(this);
    }

    @Override
    public void okDialog() {
        dispose();
        if (frame.rejectCustOrder(vhidx, memidx)) {
            frame.voidTrans(false);
        }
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
