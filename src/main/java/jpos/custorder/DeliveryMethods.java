/*
 * Reads the active delivery methods, sorted by name, fresh from the database on every call. The
 * single lookup and the existence check both go through that read.
 */
package jpos.custorder;

import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/** The store's active delivery methods (DELIVERY_METHOD). */
public class DeliveryMethods {

    public static Vector<DeliveryMethod> getDeliveryMethods() {
        Vector<DeliveryMethod> methods = new Vector<>();
        // A failed query is logged and yields the methods read so far, possibly none, instead of
        // throwing.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT DEL_METHOD_IDX, NAME FROM DELIVERY_METHOD WHERE ACTIVE = 1 ORDER BY NAME")) {
            while (sql.next()) {
                methods.add(new DeliveryMethod(sql.getLong(1), sql.getString(2)));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        return methods;
    }

    public static DeliveryMethod getDeliveryMethod(long id) {
        // Scans a fresh read in order and answers null when the id is unknown or the method is
        // inactive.
        for (DeliveryMethod method : getDeliveryMethods()) {
            if (method.getId() == id) {
                return method;
            }
        }
        return null;
    }

    public static boolean deliveryMethodsExist() {
        return !getDeliveryMethods().isEmpty();
    }
}
