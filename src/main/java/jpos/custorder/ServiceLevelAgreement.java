/*
 * Loads an agreement's name by its index when constructed. An unknown index or a failed query
 * leaves the name empty, and a failure is only logged, so getName and toString never answer null.
 */
package jpos.custorder;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;

/** The agreed time within which a customer order is despatched (SERVICE_LEVEL_AGREEMENT). */
public class ServiceLevelAgreement {

    private final long idx;
    private String name = "";

    public ServiceLevelAgreement(long idx) {
        this.idx = idx;
        // Runs one query per instance, in the constructor, and the name is never reloaded
        // afterwards.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NAME FROM SERVICE_LEVEL_AGREEMENT WHERE SLAIDX = ?", idx)) {
            if (sql.next()) {
                name = StringUtils.nullToEmpty(sql.getString(1));
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public long getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
