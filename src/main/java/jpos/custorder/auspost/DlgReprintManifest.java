/*
 * Lists the stored AusPost manifests, newest first, and prints the summary of the chosen one again
 * through AusPostClient; nothing is written to the database.
 */
package jpos.custorder.auspost;

import java.sql.Timestamp;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.PosDateFormatter;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/** Prints again the summary of an AusPost manifest that the store generated (AUSPOST_MANIFEST). */
public class DlgReprintManifest extends DlgAusPostList<DlgReprintManifest.Manifest> {

    /** A manifest the store generated. */
    public static class Manifest {
        public final String manifestId;
        public final Timestamp created;
        public final int shipmentCount;

        public Manifest(String manifestId, Timestamp created, int shipmentCount) {
            this.manifestId = manifestId;
            this.created = created;
            this.shipmentCount = shipmentCount;
        }

        @Override
        public String toString() {
            // Each list entry reads date, manifest id and the shipment count in brackets; a
            // manifest of 5 shipments ends in "(5)".
            return new PosDateFormatter(created) + "  " + manifestId + "  (" + shipmentCount + ")";
        }
    }

    public DlgReprintManifest(PosFrame frame) {
        super(frame, SP.getRS("Reprint_Manifest"), loadManifests());
    }

    private static Vector<Manifest> loadManifests() {
        Vector<Manifest> manifests = new Vector<>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT MANIFEST_ID, CREATED, SHIPMENT_COUNT FROM AUSPOST_MANIFEST ORDER BY CREATED DESC")) {
            while (sql.next()) {
                manifests.add(new Manifest(sql.getString(1), sql.getTimestamp(2), sql.getInt(3)));
            }
        } catch (Exception e) {
            // A failed query is only logged and keeps the rows read so far, possibly none, so the
            // dialog may open with an empty list.
            PosUtils.logError(e);
        }
        return manifests;
    }

    @Override
    public void okDialog() {
        Manifest manifest = lstItems.getSelectedValue();
        // With nothing selected, OK does nothing and the dialog stays open.
        if (manifest == null) {
            return;
        }
        try {
            new AusPostClient().printOrderSummary(manifest.manifestId);
            // The dialog closes only after printing succeeds; on failure it stays open, so another
            // manifest or another try can follow.
            dispose();
        } catch (Exception e) {
            PosUtils.logError(e);
            DlgMessage.showMessage(this, e.getMessage(), SP.getRS("Error"), 0);
        }
    }
}
