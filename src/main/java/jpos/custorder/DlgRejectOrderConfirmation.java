package jpos.custorder;

import jpos.FrSales;
import jpos.SP;
import jpos.ui.LabelNormal;

/** Asks to confirm giving the customer order back to head office to be reassigned; on OK it rejects the order. */
public class DlgRejectOrderConfirmation extends DlgOrderPrompt {

    private final FrSales frame;
    private final long vhidx;
    private final long memidx;

    public DlgRejectOrderConfirmation(FrSales frame, String title, boolean modal, long vhidx, long memidx, boolean pickupOrder) {
        // The heading follows the order type: customer pickup or store despatch.
        super(frame, title, modal, SP.getRS(pickupOrder ? "Customer_Order_Customer_Pickup" : "Customer_Order_Store_Despatch"),
                new LabelNormal(SP.getRS("Confirm_Reassign_Order")));
        this.frame = frame;
        this.vhidx = vhidx;
        this.memidx = memidx;
    }

    @Override
    public void okDialog() {
        // Closes first, and voids the transaction only when the rejection succeeds.
        dispose();
        if (frame.rejectCustOrder(vhidx, memidx)) {
            frame.voidTrans(false);
        }
    }
}
