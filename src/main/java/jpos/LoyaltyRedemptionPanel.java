/*
 * Base for the panels that collect a loyalty redemption amount. The loyalty info and the sale
 * total come from the owning dialog. The amount starts at 0 until a subclass calls setAmount, and
 * accept lets the amount through unless a subclass overrides it.
 */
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

    public boolean accept() {
        return true;
    }

    public abstract void load();

    public abstract void destroyPanel();
}
