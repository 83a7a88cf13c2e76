package ReceiptPrinter;

import java.awt.Component;

import javax.swing.JOptionPane;

import jpos.PosUtils;
import jpos.SP;

//----------------------------------------------------------------------------
//Holds the error of a docket printed on its own thread, so that the screen
//that asked for the docket can show it and let the user retry or cancel.
//----------------------------------------------------------------------------
public class IOErrorHandler {

    private String sError = null;

    /**
     * Synchronized because the docket thread sets the error while the screen reads it in askRetry.
     */
    public synchronized void setError(String sMessage) {
        // Null becomes empty so a set error is never taken for none; empty shows as "Printing
        // failed".
        sError = Gen.NullToEmpty(sMessage);
    }

    public void setError(Exception ex) {
        PosUtils.logError(ex);
        setError(ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }

    //shows the error, if any, and clears it; returns true when the user chose to retry
    public boolean askRetry(Component parent) {
        String sMessage;
        // Read and cleared under the lock, with the dialog shown outside it so a setError call is
        // not held up.
        synchronized (this) {
            if (sError == null) {
                return false;
            }
            sMessage = sError.length() > 0 ? sError : "Printing failed";
            sError = null;
        }
        Object[] options = {SP.getRS("Retry"), SP.getRS("Cancel")};
        return JOptionPane.showOptionDialog(parent, sMessage, SP.getRS("Error"), JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE, null, options, options[0]) == JOptionPane.YES_OPTION;
    }
}
