package jpos;

import javax.swing.JPanel;

/** What DlgManualLoyaltyDiscount shows to get the amount to take off the sale for a loyalty card. */
public abstract class LoyaltyRedemptionPanel extends JPanel {

    private final DlgManualLoyaltyDiscount parentDlg;
    private double amount;

    public LoyaltyRedemptionPanel(DlgManualLoyaltyDiscount parentDlg) {
        this.parentDlg = parentDlg;
    }

    public DlgManualLoyaltyDiscount getParentDlg() {
        return parentDlg;
    }

    public AttachedLoyaltyManager.LoyaltyInfo getLoyaltyInfo() {
        return parentDlg.getLoyaltyInfo();
    }

    public double getTransactionTotal() {
        return parentDlg.getTransactionTotal();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /** Called when the dialog is accepted: false keeps the dialog open. */
    public boolean accept() {
        return true;
    }

    /** Fills the panel when the dialog is shown. */
    public abstract void load();

    /** Frees what the panel holds when the dialog closes. */
    public abstract void destroyPanel();
}
