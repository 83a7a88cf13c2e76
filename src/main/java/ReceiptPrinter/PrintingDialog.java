package ReceiptPrinter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import jpos.PosUtils;

//----------------------------------------------------------------------------
//The small "printing" window shown while a docket thread prints; it waits for
//the thread up to the printer timeout and offers a retry when printing failed.
//----------------------------------------------------------------------------
public class PrintingDialog extends JDialog {

    protected PrintingDialog(Window owner, String sTitle, boolean bModal) {
        super(owner, sTitle, bModal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        JLabel lMessage = new JLabel(sTitle, SwingConstants.CENTER);
        lMessage.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        getContentPane().add(lMessage, BorderLayout.CENTER);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    //runs the docket thread that newThread makes for the error handler, again for each retry
    protected void printOnThread(Function<IOErrorHandler, Thread> newThread) {
        IOErrorHandler errorHandler = new IOErrorHandler();
        // A modal dialog's setVisible would block until hidden, so only a modeless one is shown,
        // and painted at once because this method blocks while the docket prints.
        if (!isModal()) {
            setVisible(true);
            getRootPane().paintImmediately(getRootPane().getBounds());
        }
        do {
            Thread thread = newThread.apply(errorHandler);
            // Daemon, so a thread stuck on the printer cannot keep the program from ending.
            thread.setDaemon(true);
            thread.start();
            try {
                // The store timeout is in seconds; a timeout of 0 makes join wait with no limit.
                thread.join(PosUtils.intVal(StoreDetails.getString("timeout")) * 1000L);
            } catch (InterruptedException ex) {
                PosUtils.logError(ex);
            }
            // A thread still alive is left running, not stopped; a retry starts a new one beside
            // it.
            if (thread.isAlive()) {
                errorHandler.setError("The printer " + Gen.NullToEmpty(StoreDetails.getString("printerport")) + " did not answer - please check it");
            }
        } while (errorHandler.askRetry(this));
        setVisible(false);
    }
}
