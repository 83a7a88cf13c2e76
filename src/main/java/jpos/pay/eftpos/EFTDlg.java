/*
 * Modal dialog that shows the transaction's description and, once the window opens, hands the
 * transaction to the store's eftpos provider on a background thread, then disposes itself. The
 * caller reads getOk after setVisible returns.
 */
package jpos.pay.eftpos;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.SwingWorker;

import bass.eftpos.ETran;

import jpos.PosUtils;
import jpos.SP;
import jpos.ui.LabelNormal;

/** Shows the transaction while the eftpos terminal takes it; closes when the terminal answers. */
public class EFTDlg extends JDialog {
    private final ETran eftposTran;
    private final StringBuffer retMessage;
    private boolean ok = false;

    public EFTDlg(JDialog parent, ETran pEftposTran, StringBuffer pRetMessage) {
        super(parent, SP.sParams.eftpos.getProviderName(), true);
        eftposTran = pEftposTran;
        retMessage = pRetMessage;
        // The operator can't close the dialog while the terminal works; only done() disposes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        LabelNormal lDescription = new LabelNormal(eftposTran.getDescription());
        lDescription.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
        getContentPane().add(lDescription, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(parent);
        // Starting the work in windowOpened lets the modal dialog appear before the terminal call
        // begins.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                runTransaction();
            }
        });
    }

    private void runTransaction() {
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                return Boolean.valueOf(SP.sParams.eftpos.doTransaction(EFTDlg.this, eftposTran, retMessage));
            }

            @Override
            protected void done() {
                // done runs on the event thread. If doTransaction threw, ok stays false and the
                // error text is added to retMessage.
                try {
                    ok = get().booleanValue();
                } catch (Exception e) {
                    PosUtils.logError(e);
                    retMessage.append(e.getMessage());
                }
                dispose();
            }
        }.execute();
    }

    /** Whether the terminal approved the transaction */
    public boolean getOk() {
        return ok;
    }
}
