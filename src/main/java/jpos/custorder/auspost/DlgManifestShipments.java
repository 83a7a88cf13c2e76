/*
 * Lists every unmanifested shipment and, on OK, books them all as one AusPost order. The remote
 * order is created first. Its id is then stored in AUSPOST_MANIFEST and copied onto each shipment
 * row inside one database transaction. The summary is printed only after the commit, and any
 * failure is logged and its message shown.
 */
package jpos.custorder.auspost;

import java.util.ArrayList;
import java.util.List;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * Generates the AusPost manifest: gathers all booked shipments not yet manifested into one AusPost order for
 * the driver to collect, keeps it (AUSPOST_MANIFEST) and prints its summary.
 */
public class DlgManifestShipments extends DlgAusPostList<AusPostShipment> {

    public DlgManifestShipments(PosFrame frame) {
        super(frame, SP.getRS("Generate_Manifest"), AusPostShipment.loadUnmanifested());
    }

    @Override
    public void okDialog() {
        // Every shipment in the list is manifested, not just a selected one; an empty list closes
        // the dialog without any request.
        int count = lstItems.getModel().getSize();
        if (count == 0) {
            dispose();
            return;
        }
        List<String> shipmentIds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            shipmentIds.add(lstItems.getModel().getElementAt(i).shipmentId);
        }
        try {
            AusPostClient client = new AusPostClient();
            // The order reference is the store number, a dash and the current time in
            // milliseconds.
            String manifestId = client.createOrder(SP.sParams.getStore().getStoreNo() + "-" + System.currentTimeMillis(), shipmentIds);
            PosUtils.startTrans(sParams.conn);
            SqlQuery.executeUpdate(sParams.conn, "INSERT INTO AUSPOST_MANIFEST(MANIFEST_ID, CREATED, SHIPMENT_COUNT, MEMIDX) VALUES(?, CURRENT_TIMESTAMP, ?, ?)",
                    manifestId, count, frParent.getUser().getMemidx());
            // Setting MANIFEST_ID is what stops loadUnmanifested from returning the shipment
            // again.
            for (String shipmentId : shipmentIds) {
                SqlQuery.executeUpdate(sParams.conn, "UPDATE AUSPOST_SHIPMENT SET MANIFEST_ID = ? WHERE SHIPMENT_ID = ?", manifestId, shipmentId);
            }
            PosUtils.endTrans(sParams.conn);
            dispose();
            // Printing comes after the commit, so the manifest is already recorded, and listed for
            // reprinting, even if this print fails.
            client.printOrderSummary(manifestId);
        } catch (Exception e) {
            PosUtils.releaseTrans(sParams.conn);
            PosUtils.logError(e);
            DlgMessage.showMessage(this, e.getMessage(), SP.getRS("Error"), 0);
        }
    }
}
