/*
 * Composes the order's summary text before the base dialog is built, because the super call needs
 * the body. On OK the booking runs in a fixed order: create the shipment at AusPost, save it
 * locally, copy its numbers onto despatchInfo, mark it booked and close. Any failure in those
 * steps is logged and shown, and the dialog stays open so the user can try again or cancel.
 * Callers read isBooked after the modal dialog returns.
 */
package jpos.custorder;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StringUtils;
import jpos.custorder.auspost.AusPostClient;
import jpos.custorder.auspost.AusPostShipment;
import jpos.ui.TouchTextArea;

/**
 * Shows where and how a store-despatch order goes; OK books its shipment with AusPost and keeps the
 * consignment note and tracking number on the order's despatch details.
 */
public class DlgBookingSummary extends DlgOrderPrompt {

    private final DespatchInfo despatchInfo;
    private boolean booked = false;

    public DlgBookingSummary(PosFrame frame, DespatchInfo despatchInfo) {
        super(frame, SP.getRS("Customer_Order_Store_Despatch"), true, SP.getRS("Deliver_To"), summary(despatchInfo));
        this.despatchInfo = despatchInfo;
    }

    /**
     * Static so the constructor can pass it to super before despatchInfo is assigned. The order
     * is: order number, a blank line, customer and address, a blank line, carrier with service
     * level, the unattended option, then the instructions when there are any.
     */
    private static TouchTextArea summary(DespatchInfo despatchInfo) {
        StringBuilder summary = new StringBuilder(StringUtils.nullToEmpty(despatchInfo.getOrderNumber())).append("\n\n");
        summary.append(StringUtils.nullToEmpty(despatchInfo.getCustomerName())).append('\n').append(despatchInfo.getAddress()).append("\n\n");
        summary.append(StringUtils.nullToEmpty(despatchInfo.getCarrierName()));
        if (despatchInfo.getServiceLevelAgreement() != null) {
            summary.append("  ").append(despatchInfo.getServiceLevelAgreement().getName());
        }
        // The option's display text, for example "Safe drop", fills in the message.
        summary.append('\n').append(SP.getRS("Unattended_Delivery", despatchInfo.getUnattendedDeliveryOption()));
        if (!StringUtils.isNullOrEmpty(despatchInfo.getDeliveryInstructions())) {
            summary.append('\n').append(SP.getRS("Delivery_Instructions1", despatchInfo.getDeliveryInstructions()));
        }
        TouchTextArea taSummary = new TouchTextArea();
        taSummary.setText(summary.toString());
        taSummary.setEditable(false);
        // 36 columns fixes the width that pack then gives the dialog.
        taSummary.setColumns(36);
        return taSummary;
    }

    @Override
    public void okDialog() {
        try {
            // The answer holds the shipment id, the consignment note and the tracking number at
            // indexes 0, 1 and 2.
            String[] booking = new AusPostClient().createShipment(despatchInfo);
            AusPostShipment.save(booking[0], despatchInfo.getOrderNumber(), booking[1], booking[2]);
            despatchInfo.setBooking(booking[1], booking[2]);
            // Set only after the local save and the despatchInfo update have both returned.
            booked = true;
            dispose();
        } catch (Exception e) {
            PosUtils.logError(e);
            // Shows the exception's message, which for AusPost errors is the service's first error
            // message, and leaves the dialog open.
            DlgMessage.showMessage(this, e.getMessage(), SP.getRS("Error"), 0);
        }
    }

    /** Whether the shipment was booked. */
    public boolean isBooked() {
        return booked;
    }
}
