/*
 * Records AusPost shipments in AUSPOST_SHIPMENT and reads back those not yet in a manifest. save
 * inserts a row stamped with the database's current time and no MANIFEST_ID. loadUnmanifested
 * returns the rows whose MANIFEST_ID is still null, oldest first. DlgManifestShipments later fills
 * MANIFEST_ID, which takes those rows out of that list.
 */
package jpos.custorder.auspost;

import java.sql.Timestamp;
import java.util.Vector;

import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/** A shipment booked with AusPost for a despatched customer order (AUSPOST_SHIPMENT), until it is in a manifest. */
public class AusPostShipment {

    public final String shipmentId;
    public final String orderNumber;
    public final String connote;
    public final Timestamp created;

    public AusPostShipment(String shipmentId, String orderNumber, String connote, Timestamp created) {
        this.shipmentId = shipmentId;
        this.orderNumber = orderNumber;
        this.connote = connote;
        this.created = created;
    }

    /**
     * The tracking number is stored in the row but is not read back into an instance.
     */
    public static void save(String shipmentId, String orderNumber, String connote, String trackingNumber) throws Exception {
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO AUSPOST_SHIPMENT(SHIPMENT_ID, ORDER_NUMBER, CONNOTE, TRACKING_NUMBER, CREATED) "
                + "VALUES(?, ?, ?, ?, CURRENT_TIMESTAMP)", shipmentId, orderNumber, connote, trackingNumber);
    }

    /** The booked shipments not yet in a manifest. */
    public static Vector<AusPostShipment> loadUnmanifested() {
        Vector<AusPostShipment> shipments = new Vector<>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT SHIPMENT_ID, ORDER_NUMBER, CONNOTE, CREATED FROM AUSPOST_SHIPMENT "
                + "WHERE MANIFEST_ID IS NULL ORDER BY CREATED")) {
            while (sql.next()) {
                shipments.add(new AusPostShipment(sql.getString(1), sql.getString(2), sql.getString(3), sql.getTimestamp(4)));
            }
        } catch (Exception e) {
            // A failed query is only logged; the caller gets the rows read before the failure,
            // possibly none.
            PosUtils.logError(e);
        }
        return shipments;
    }

    @Override
    public String toString() {
        // This text is what the manifest dialog's list shows for each shipment.
        return orderNumber + "  " + connote + "  " + new PosDateFormatter(created);
    }
}
