/*
 * Works without a card terminal: open keeps the listener; doTransaction approves only while the
 * static approve flag, shared by all instances, is set, numbering each approval's STAN from this
 * instance's counter and sending its receipt to the listener, and otherwise writes a DECLINED
 * receipt and message.
 */
package bass.eftpos;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jdom.Element;

/**
 * Stand-in for the bass.eftpos EFTPOS library (the driver of the card terminal, a device not available here).
 * It declines every transaction unless a test calls setApprove(true).
 */
public class EFTPOS {
    private static boolean approve = false;
    private EFTPOSListener listener;
    private String lastTranRef = "";
    private boolean lastTranSuccessful = false;
    private String lastStan = "";
    private String lastReceipt = "";
    private int stanCounter = 0;

    public static void setApprove(boolean pApprove) {
        approve = pApprove;
    }

    public boolean open(EFTPOSListener pListener, EFTPOSSettingsPersister pPersister, String storeNo, Element hoSettings,
            StringBuffer retMessage) {
        listener = pListener;
        return true;
    }

    public boolean close(StringBuffer retMessage) {
        return true;
    }

    public String getProviderName() {
        return "Stand-in";
    }

    public void getMenu(JMenu menu, ActionListener menuListener) {
        JMenuItem item = new JMenuItem("Reprint Last Receipt");
        item.setActionCommand("REPRINT_LAST");
        item.addActionListener(menuListener);
        menu.add(item);
    }

    public boolean menuActionPerformed(ActionEvent e, StringBuffer retMessage) {
        if ("REPRINT_LAST".equals(e.getActionCommand())) {
            return reprintLast();
        }
        retMessage.append("Unknown EFTPOS action ").append(e.getActionCommand());
        return false;
    }

    public String getUniqueRequestId() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** Sends the transaction to the terminal: approved only when a test has set approve */
    public boolean doTransaction(Window parent, ETran tran, StringBuffer retMessage) {
        lastTranRef = tran.getReference();
        lastTranSuccessful = approve;
        if (approve) {
            lastStan = String.valueOf(++stanCounter);
            tran.setStan(lastStan);
            tran.setAuthCode("A" + lastStan);
            tran.setReceipt(tran.getDescription() + "\nAPPROVED\nSTAN " + lastStan);
            tran.setMerchantReceipt(tran.getReceipt());
            if (listener != null) {
                listener.printReceipt(true, false, tran.getReceipt());
            }
        } else {
            tran.setReceipt(tran.getDescription() + "\nDECLINED");
            retMessage.append("Declined");
        }
        lastReceipt = tran.getReceipt();
        return approve;
    }

    public boolean isTransactionInUnknownState() {
        return false;
    }

    public boolean getLastTransactionDetails(Window parent, String reference, int attemptCount, StringBuffer retMessage) {
        return true;
    }

    public String getLastTranRef() {
        return lastTranRef;
    }

    public boolean getLastTranSuccessful() {
        return lastTranSuccessful;
    }

    public Object getLastTranAdditionalData() {
        return lastStan;
    }

    public boolean reprintLast() {
        if (listener != null) {
            // a copy for the store's printer, not a customer receipt kept for the next docket
            listener.printReceipt(false, false, lastReceipt);
        }
        return true;
    }
}
