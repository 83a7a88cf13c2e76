/*
 * Table model over a public vector of RetTranP lines, shown as tender, amount and details. Only
 * the amount of a line not approved or in progress can be edited, and each change fires a full
 * data change so listeners such as PaymentDlg's totals refresh.
 */
package jpos.pay;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import jpos.SP;

/** The tender lines of a payment: type, amount and details. */
public class PaymentTM extends AbstractTableModel {
    /**
     * Public and shared: PaymentDlg reads and clears this vector directly.
     */
    public Vector<RetTranP> vRetTranPs = new Vector<>();

    @Override
    public int getRowCount() {
        return vRetTranPs.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int col) {
        return col == 0 ? SP.getRS("tender") : col == 1 ? SP.getRS("Amount") : SP.getRS("Details");
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return col == 1 ? Double.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {
        RetTranP r = vRetTranPs.get(row);
        return col == 0 ? r.getPayType().toString() : col == 1 ? Double.valueOf(r.getAmount()) : r.getTMDetails();
    }

    /** Only lines not yet sent to eftpos or a gateway may change */
    @Override
    public boolean isCellEditable(int row, int col) {
        int status = vRetTranPs.get(row).getEFTStatus();
        // Incomplete lines are locked as well as approved ones, so an amount cannot change once
        // its transaction has started.
        return col == 1 && status != RetTranP.STATUS_OK && status != RetTranP.STATUS_INCOMPLETE;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // The Double column class makes the JTable editor hand back a Number here.
        vRetTranPs.get(row).setAmount(((Number) value).doubleValue());
        fireTableDataChanged();
    }

    public double getTotal() {
        // Sums the amounts, negative refund lines included, and passes the sum through
        // PayType.roundDec.
        double total = 0.00;
        for (RetTranP r : vRetTranPs) {
            total += r.getAmount();
        }
        return PayType.roundDec(total);
    }

    /**
     * True when any line uses this pay type index.
     */
    public boolean getPayTypeLineExists(long payTypeIdx) {
        for (RetTranP r : vRetTranPs) {
            if (r.getPayType().idx == payTypeIdx) {
                return true;
            }
        }
        return false;
    }

    public void addRetTranP(RetTranP r) {
        vRetTranPs.add(r);
        fireTableDataChanged();
    }
}
