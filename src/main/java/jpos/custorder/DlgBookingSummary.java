package jpos.custorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StringUtils;
import jpos.custorder.auspost.AusPostClient;
import jpos.custorder.auspost.AusPostShipment;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextArea;

/**
 * Shows where and how a store-despatch order goes; OK books its shipment with AusPost and keeps the
 * consignment note and tracking number on the order's despatch details.
 */
public class DlgBookingSummary extends PosDialog {

    private final DespatchInfo despatchInfo;
    private boolean booked = false;

    public DlgBookingSummary(PosFrame frame, DespatchInfo despatchInfo) {
        super(frame, SP.getRS("Customer_Order_Store_Despatch"), true);
        this.despatchInfo = despatchInfo;

        StringBuilder summary = new StringBuilder();
        summary.append(StringUtils.nullToEmpty(despatchInfo.getCustomerName())).append('\n').append(despatchInfo.getAddress()).append("\n\n");
        summary.append(StringUtils.nullToEmpty(despatchInfo.getCarrierName()));
        if (despatchInfo.getServiceLevelAgreement() != null) {
            summary.append("  ").append(despatchInfo.getServiceLevelAgreement().getName());
        }
        summary.append('\n').append(despatchInfo.getUnattendedDeliveryOption());
        if (!StringUtils.isNullOrEmpty(despatchInfo.getDeliveryInstructions())) {
            summary.append('\n').append(SP.getRS("Delivery_Instructions1", despatchInfo.getDeliveryInstructions()));
        }

        LabelSubHeading lTitle = new LabelSubHeading();
        lTitle.setText(SP.getRS("Deliver_To"));
        TouchTextArea taSummary = new TouchTextArea();
        taSummary.setText(summary.toString());
        taSummary.setEditable(false);
        LabelNormal lOrder = new LabelNormal();
        lOrder.setText(StringUtils.nullToEmpty(despatchInfo.getOrderNumber()));
        DialogButton bOK = new DialogButton(SP.getRS("OK"));
        DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
        bOK.addActionListener(e -> okDialog());
        bCancel.addActionListener(e -> cancelDialog());

        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(lTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 24, 0, 8), 0, 0));
        getContentPane().add(lOrder, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 8, 0, 24), 0, 0));
        getContentPane().add(taSummary, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 24, 0, 24), 0, 0));
        getContentPane().add(bOK, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(18, 0, 17, 12), 0, 0));
        getContentPane().add(bCancel, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(18, 12, 17, 0), 0, 0));
        pack();
        PosUtils.centreWindow(this);
    }

    @Override
    public void okDialog() {
        try {
            String[] booking = new AusPostClient().createShipment(despatchInfo);
            AusPostShipment.save(booking[0], despatchInfo.getOrderNumber(), booking[1], booking[2]);
            despatchInfo.setBooking(booking[1], booking[2]);
            booked = true;
            dispose();
        } catch (Exception e) {
            PosUtils.logError(e);
            DlgMessage.showMessage(this, e.getMessage(), SP.getRS("Error"), 0);
        }
    }

    @Override
    public void cancelDialog() {
        dispose();
    }

    /** Whether the shipment was booked. */
    public boolean isBooked() {
        return booked;
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }
}
