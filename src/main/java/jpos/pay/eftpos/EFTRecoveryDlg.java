/*
 * Modal dialog for a sale that stopped: setSaleDets loads the sale's header index, description and
 * approved eftpos payments into the table, and okDialog reverses each payment on the terminal.
 * Each reversal is first inserted as a RET_TRANP line under the next free sequence number, then
 * sent with doEFT. The first failure stops the run and keeps the dialog open for another try.
 * getResult is true only when every listed payment has a reversal.
 */
package jpos.pay.eftpos;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.basscom.IntBuffer;
import jpos.pay.PayDialog;
import jpos.pay.PaymentTM;
import jpos.pay.RetTranP;
import jpos.ui.LabelSubHeading;

/**
 * Recovery of a sale that stopped with approved eftpos payments: shows them, and reverses each on the terminal; the
 * result is true when all are reversed.
 */
public class EFTRecoveryDlg extends PosDialog {
    private final LabelSubHeading lSale = new LabelSubHeading();
    private final PaymentTM tmPayments = new PaymentTM();
    private long vhidx;
    private boolean result = false;

    public EFTRecoveryDlg(PosFrame frame, String title) {
        super(frame, title, true);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        JScrollPane spPayments = new JScrollPane(new JTable(tmPayments));
        spPayments.setPreferredSize(new Dimension(500, 150));
        panel.add(lSale, BorderLayout.NORTH);
        panel.add(spPayments, BorderLayout.CENTER);
        panel.add(PayDialog.buttonPanel(this, SP.getRS("Reverse_Incomplete_Transactions")), BorderLayout.SOUTH);
        getContentPane().add(panel);
    }

    /** The sale (its RET_TRANH), its description and its approved eftpos payments */
    public void setSaleDets(long pVhidx, String saleDescription, Vector<RetTranP> vRetTranPs) {
        vhidx = pVhidx;
        lSale.setText(saleDescription);
        tmPayments.vRetTranPs = vRetTranPs;
        tmPayments.fireTableDataChanged();
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** Reverses each payment not yet reversed with a new RET_TRANP line of the opposite amount sent to the terminal */
    @Override
    public void okDialog() {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COALESCE(MAX(SEQUENCE_NUMBER), -1) + 1 FROM RET_TRANP WHERE VHIDX = ?", vhidx)) {
            IntBuffer sequenceNumber = new IntBuffer();
            sequenceNumber.setValue(sql.next() ? sql.getInt(1) : 0);
            for (RetTranP original : tmPayments.vRetTranPs) {
                // Payments reversed in an earlier try are skipped, so pressing the button again
                // never reverses one twice.
                if (original.getReversingRetTranP() != null) {
                    continue;
                }
                // Negating the amount and the cashout undoes the original in full; for example,
                // 50.00 with 20.00 cashout gives -50.00 and -20.00.
                RetTranP reversal = new RetTranP(original.getPayType(), -original.getAmount());
                reversal.setCashout(-original.getCashout());
                reversal.setReversingRetTranP(original);
                StringBuffer retMessage = new StringBuffer();
                // The same sequence buffer goes to each insert. If the insert or the terminal
                // fails, the message is shown and the method returns with result still false.
                if (!reversal.dbInsert(this, SP.sParams.conn, vhidx, sequenceNumber) || !reversal.doEFT(this, retMessage)) {
                    DlgMessage.showMessage(this, retMessage.toString(), getTitle(), 0);
                    return;
                }
                // The link is made only after both steps succeed, so a failed reversal is tried
                // again next time.
                original.setReversingRetTranP(reversal);
            }
            result = true;
            dispose();
        } catch (Exception e) {
            PosUtils.logError(e);
            DlgMessage.showMessage(this, e.toString(), getTitle(), 0);
        }
    }

    @Override
    public void cancelDialog() {
        result = false;
        dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    public boolean getResult() {
        return result;
    }
}
