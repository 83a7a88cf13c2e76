package jpos.pay;

import jpos.SP;

/** The change (or refund) lines of ChangeDlg: amounts show as positive, each up to what its tender may give back. */
public class ChangeTM extends PaymentTM {
    private double requiredChangeTotal;
    private double totalDue;
    /**
     * The row that takes focus back after an edit; ChangeTbl reads it.
     */
    int lastEditedRow = 0;

    /** The model of a ChangeDlg's table; the dialog follows its changes as a listener */
    public ChangeTM(ChangeDlg pDlg) {
    }

    public void setRequiredChangeTotal(double pRequiredChangeTotal) {
        requiredChangeTotal = pRequiredChangeTotal;
    }

    public void setTotalDue(double pTotalDue) {
        totalDue = pTotalDue;
    }

    @Override
    public String getColumnName(int col) {
        return col == 2 ? SP.getRS("Maximum") : super.getColumnName(col);
    }

    @Override
    public Object getValueAt(int row, int col) {
        RetTranP r = vRetTranPs.get(row);
        // Amounts are stored negative, as money going out, and shown positive. Column 2 shows the
        // line's maximum.
        return col == 0 ? r.getPayType().toString() : Double.valueOf(col == 1 ? -r.getAmount() : r.allowedChangeAmount);
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return col == 0 ? String.class : Double.class;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == 1;
    }

    /**
     * Takes the amount entered, cut down to what the tender may give of the change still unassigned (with the rounding
     * of the total due)
     */
    @Override
    public void setValueAt(Object value, int row, int col) {
        RetTranP r = vRetTranPs.get(row);
        // The change still unassigned, leaving this line out. Lines are negative: 10.00 required,
        // lines of -6.00, this one -2.00 gives 10 - 6 + 2 = 6.00.
        double available = requiredChangeTotal + super.getTotal() - r.getAmount();
        // E.g. with 0.05 rounding, a total due of 12.32 rounds to 12.30, giving -0.02.
        double rndError = PayType.roundDec(r.getPayType().roundAmt(totalDue) - totalDue);
        // The sign entered is ignored: -5 and 5 both mean 5.00.
        double amount = Math.min(Math.abs(((Number) value).doubleValue()), r.getMaxChangePayment(rndError, available));
        r.setAmount(-amount);
        lastEditedRow = row;
        fireTableDataChanged();
    }

    /** The total of the lines; a remainder smaller than the cash rounding counts as given */
    @Override
    public double getTotal() {
        double total = super.getTotal();
        double remaining = PayType.roundDec(requiredChangeTotal + total);
        // E.g. with 0.05 cash rounding, 0.02 left over rounds to 0, so the full change counts as
        // given.
        if (remaining != 0 && PayTypes.cashPayType != null && PayTypes.cashPayType.roundAmt(remaining) == 0) {
            return -requiredChangeTotal;
        }
        return total;
    }
}
