package ReceiptPrinter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import jpos.PosUtils;
import jpos.SqlQuery;

//----------------------------------------------------------------------------
//The phone numbers of a location by their type (PHONENUM.PHONETYIDX: 154 phone,
//373 fax, 159 email, 467 web address).
//----------------------------------------------------------------------------
public class PhNums {

    private String sLocnIdx;
    private Map<Long, String> numbers = new HashMap<>();

    public PhNums(String sLocnIdx) {
        this.sLocnIdx = sLocnIdx;
    }

    public void loadPhoneNumbers(Connection conn) {
        // Cleared first, so a reload drops numbers the location no longer has, also when the query
        // fails.
        numbers.clear();
        try (SqlQuery sql = new SqlQuery(conn, "SELECT PHONETYIDX, PHONENUM FROM PHONENUM WHERE \"ACTIVE\" = 1 AND LOCNIDX = ?",
                PosUtils.longVal(sLocnIdx))) {
            while (sql.next()) {
                // putIfAbsent keeps the first active number of each type that the query returns.
                numbers.putIfAbsent(sql.getLong(1), sql.getString(2));
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }

    //the number of the type, null when the location has none
    public String getString(long nPhoneType) {
        return numbers.get(nPhoneType);
    }
}
