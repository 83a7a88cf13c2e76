package jpos.pay;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Timer;

import jpos.PosDialog;
import jpos.SP;
import jpos.ui.LabelNormal;

/** Waits while the customer confirms a gateway payment on their phone, asking the gateway every few seconds. */
public abstract class PayPollingDlg extends PosDialog {
    private static final int POLL_INTERVAL_MS = 3000;
    /**
     * A Swing timer, so poll runs on the event thread and the dialog waits while checkStatus asks
     * the gateway.
     */
    private final Timer timer = new Timer(POLL_INTERVAL_MS, e -> poll());
    private boolean result = false;
    private String pollingMessage = "";

    public PayPollingDlg(PaymentDlg payDlg, String title) {
        super(payDlg.getParentFrame(), payDlg, title, true, false);
        setAcceptOnEnter(false);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        panel.add(new LabelNormal(SP.getRS("waiting_for_confirmation")), BorderLayout.CENTER);
        // No OK button: the dialog ends only when the gateway answers or the operator cancels.
        panel.add(PayDialog.buttonPanel(this, null), BorderLayout.SOUTH);
        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(payDlg);
    }

    /** Asks the gateway: true when approved, false when declined, null while the customer has not answered */
    protected abstract Boolean checkStatus(StringBuilder message);

    /** Withdraws the request at the gateway when the operator stops waiting */
    protected abstract void cancelRequest(StringBuilder message);

    private void poll() {
        StringBuilder message = new StringBuilder();
        Boolean status = checkStatus(message);
        if (status != null) {
            // A null status keeps waiting, and the next tick asks again.
            close(status.booleanValue(), message.toString());
        }
    }

    private void close(boolean pResult, String message) {
        // Stopped first so no further tick polls a disposed dialog.
        timer.stop();
        result = pResult;
        pollingMessage = message;
        dispose();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Started before the modal show, which blocks until close.
            timer.start();
        }
        super.setVisible(visible);
    }

    @Override
    public void okDialog() {
        // OK asks the gateway at once instead of waiting for the next tick.
        poll();
    }

    @Override
    public void cancelDialog() {
        // The message starts with the Cancelled text, and cancelRequest may add the gateway's
        // reason.
        StringBuilder message = new StringBuilder(SP.getRS("Cancelled"));
        cancelRequest(message);
        close(false, message.toString());
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    public boolean getResult() {
        return result;
    }

    public String getPollingMessage() {
        return pollingMessage;
    }
}
