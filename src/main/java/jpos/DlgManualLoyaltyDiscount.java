/*
 * Chooses one redemption panel for a loyalty card. The Capillary panel is used when asked for. The
 * Omneo page is used when that loyalty uses the Omneo API and has a redemption screen address.
 * Otherwise a typed-amount field is shown with its own OK and Cancel buttons. showDialog loads the
 * panel, blocks until closed and returns whether the panel accepted; getAmount then reads the
 * amount from the panel. dispose always lets the panel release itself first.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.capillary.CapillaryLoyaltyRedemptionPanel;
import jpos.omneo.OmneoLoyaltyRedemptionPanel;
import jpos.omneo.OmneoLoyaltySetup;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

/** Asks for a loyalty card's amount off the sale: typed in, or on the Capillary or Omneo redemption page. */
public class DlgManualLoyaltyDiscount extends PosDialog {

    /**
     * Takes a typed amount; accept checks it and then stores it on the panel through setAmount.
     */
    private static class ManualAmountPanel extends LoyaltyRedemptionPanel {
        private final JTextField tfAmount = new JTextField(10);
        private final double maxAmount;

        ManualAmountPanel(DlgManualLoyaltyDiscount parentDlg, double maxAmount) {
            super(parentDlg);
            this.maxAmount = maxAmount;
            setLayout(new GridBagLayout());
            LabelNormal lAmount = new LabelNormal(MessageFormat.format(SP.getRS("Loyalty_amount_for"), getLoyaltyInfo().getLoyaltyDetails().getLoyalty().getName()));
            add(lAmount, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 5), 0, 0));
            add(tfAmount, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 10, 10), 0, 0));
        }

        @Override
        public void load() {
            // An amount already on the loyalty info is shown and selected, so typing replaces it.
            tfAmount.setText(getLoyaltyInfo().hasAmount() ? String.valueOf(getLoyaltyInfo().getAmount()) : "");
            tfAmount.selectAll();
            tfAmount.requestFocusInWindow();
        }

        @Override
        public boolean accept() {
            double amount = PosUtils.doubleValInternal(tfAmount.getText().trim());
            // Negative amounts are refused, and a maxAmount of zero or less means there is no
            // upper limit. With a maxAmount of 50, 60 is refused and 50 is accepted.
            if (amount < 0 || (maxAmount > 0 && amount > maxAmount)) {
                DlgMessage.showMessage(getParentDlg(), MessageFormat.format(SP.getRS("Loyalty_amount_invalid"), maxAmount), SP.getRS("Error"), 0);
                return false;
            }
            setAmount(amount);
            return true;
        }

        @Override
        public void destroyPanel() {
        }
    }

    private final AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo;
    private final double transactionTotal;
    private final LoyaltyRedemptionPanel panel;
    private boolean accepted = false;

    public DlgManualLoyaltyDiscount(PosFrame frame, AttachedLoyaltyManager.LoyaltyInfo loyaltyInfo, double transactionTotal,
            double maxAmount, boolean capillary) {
        super(frame, SP.getRS("Person_Loyalty_Amount"), true);
        this.loyaltyInfo = loyaltyInfo;
        this.transactionTotal = transactionTotal;

        getContentPane().setLayout(new BorderLayout());
        // The Omneo setup is only built when Capillary is not asked for, and in that case the
        // first test short-circuits before it is used.
        OmneoLoyaltySetup omneo = capillary ? null : new OmneoLoyaltySetup();
        if (capillary) {
            panel = new CapillaryLoyaltyRedemptionPanel(this);
        } else if (omneo.isUsingLoyaltyApi(loyaltyInfo.getLoyaltyDetails().getLoyalty().getIdx()) && !omneo.getLoyaltyRedemptionScreenUrl().isEmpty()) {
            panel = new OmneoLoyaltyRedemptionPanel(this);
        } else {
            // Only this panel gets buttons here; the other two panels are added without any.
            panel = new ManualAmountPanel(this, maxAmount);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            DialogButton bOK = new DialogButton(SP.getRS("OK"));
            bOK.addActionListener(e -> okDialog());
            DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
            bCancel.addActionListener(e -> cancelDialog());
            buttons.add(bOK);
            buttons.add(bCancel);
            getContentPane().add(buttons, BorderLayout.SOUTH);
        }
        getContentPane().add(panel, BorderLayout.CENTER);
    }

    public boolean showDialog() {
        panel.load();
        pack();
        PosUtils.centreWindow(this);
        setVisible(true);
        return accepted;
    }

    public AttachedLoyaltyManager.LoyaltyInfo getLoyaltyInfo() {
        return loyaltyInfo;
    }

    public double getTransactionTotal() {
        return transactionTotal;
    }

    public LoyaltyRedemptionPanel getPanel() {
        return panel;
    }

    public double getAmount() {
        return panel.getAmount();
    }

    @Override
    public void okDialog() {
        // A refused amount keeps the dialog open, and accepted stays false until a later OK
        // succeeds.
        if (panel.accept()) {
            accepted = true;
            dispose();
        }
    }

    @Override
    public void cancelDialog() {
        accepted = false;
        dispose();
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    @Override
    public void dispose() {
        // The panel is released before the window goes, whether through OK, cancel or any other
        // call to dispose.
        panel.destroyPanel();
        super.dispose();
    }
}
