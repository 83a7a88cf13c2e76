package jpos.pay.eftpos;

import java.awt.Window;
import java.sql.Connection;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;

/** Tracing of eftpos work: the debug points (to the screen and/or the activity log) and the EFTPOS_LOG table. */
public class EftposUtils {

    /** Where debug points go, from the eftpos_debug_mode setting */
    public enum EftposDebugMode {
        OFF,
        SCREEN_ONLY,
        FILE_ONLY,
        FILE_AND_SCREEN
    }

    /** What an EFTPOS_LOG line records */
    public enum Action {
        REQUEST,
        RESPONSE,
        INFORMATION
    }

    public static void debugPoint(Window parent, String message) {
        EftposDebugMode mode = Settings.getEftposDebugMode();
        // FILE_ONLY logs, SCREEN_ONLY shows, FILE_AND_SCREEN does both, and OFF does nothing.
        if (mode == EftposDebugMode.FILE_ONLY || mode == EftposDebugMode.FILE_AND_SCREEN) {
            PosUtils.logActivity("EFTPOS debug: " + message);
        }
        if (mode == EftposDebugMode.SCREEN_ONLY || mode == EftposDebugMode.FILE_AND_SCREEN) {
            DlgMessage.showMessage(parent, message, "EFTPOS Debug", -1, 1);
        }
    }

    /** Records a request to, an answer from, or a decision about the eftpos terminal for a transaction reference */
    public static void logInfo(Connection conn, String reference, Action action, String message) {
        try {
            // The message is cut to its first 1000 characters, and null is stored as it is.
            SqlQuery.executeUpdate(conn, "INSERT INTO EFTPOS_LOG(REFERENCE, TILL_NUMBER, LOG_ACTION, MESSAGE, CRDT) "
                    + "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)", reference, SP.sParams.tillnum, action.name(),
                    message == null || message.length() <= 1000 ? message : message.substring(0, 1000));
        } catch (Exception e) {
            // Failures are only logged, so tracing never throws to the payment code.
            PosUtils.logError(e);
        }
    }
}
