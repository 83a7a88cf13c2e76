package ReceiptPrinter;

import java.awt.Window;
import java.sql.Connection;

//----------------------------------------------------------------------------
//Prints the till balance (end of day) report of a till balance docket on a
//ThreadEODReport while the "printing" window shows.
//----------------------------------------------------------------------------
public class EODReport extends PrintingDialog implements AutoCloseable {

    private Connection conn;
    private String sDocketNumber;
    private boolean bReprint;

    public EODReport(Window owner, String sTitle, boolean bModal, Connection conn, String sDocketNumber, boolean bReprint) {
        super(owner, sTitle, bModal);
        this.conn = conn;
        this.sDocketNumber = sDocketNumber;
        this.bReprint = bReprint;
    }

    public void PrintEODReport() {
        // Each retry builds a new thread with the same docket; this returns only after the last
        // attempt.
        printOnThread(errorHandler -> new ThreadEODReport(conn, sDocketNumber, bReprint, errorHandler));
    }

    @Override
    public void close() {
        // Lets try-with-resources free the window once printing ends.
        dispose();
    }
}
