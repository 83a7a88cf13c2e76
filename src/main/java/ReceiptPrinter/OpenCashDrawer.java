package ReceiptPrinter;

import java.io.IOException;

import jpos.PosUtils;

//----------------------------------------------------------------------------
//Opens the cash drawer, which hangs off the receipt printer, on its own thread.
//----------------------------------------------------------------------------
public class OpenCashDrawer extends Thread {

    private String sPort;
    private String sFont;

    public OpenCashDrawer(String sPort, String sFont) {
        this.sPort = sPort;
        this.sFont = sFont;
    }

    @Override
    public void run() {
        // Opening the port, the pulse and the close can each fail; every failure is only logged,
        // never shown.
        try (PrintReceipt receipt = new PrintReceipt(sPort, sFont)) {
            receipt.OpenCashDrawer();
        } catch (IOException ex) {
            PosUtils.logError(ex);
        }
    }
}
