package jpos.taxlookup;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

import jpos.PosFrame;
import jpos.SP;

/** The tax lookup menu of the sales screens: turns the tax lookup off for the current sale or until sign-out. */
public class TaxMenu extends JMenu {

    private final PosFrame frame;
    private final JCheckBoxMenuItem menuDisableTransaction = new JCheckBoxMenuItem(SP.getRS("Disable_Tax_Lookup_Transaction"));
    private final JCheckBoxMenuItem menuDisableSession = new JCheckBoxMenuItem(SP.getRS("Disable_Tax_Lookup_Session"));
    /**
     * Changes only when the screen has accepted a session change. It drives the session check box.
     */
    private boolean disabledForSession = false;

    public TaxMenu(PosFrame frame) {
        super(SP.getRS("Tax_Lookup"));
        this.frame = frame;
        add(menuDisableTransaction);
        add(menuDisableSession);
        // The per-sale switch goes straight to the screen; refreshMenu later shows the screen's
        // real state.
        menuDisableTransaction.addActionListener(e -> frame.setTaxLookupDisabledForTransaction(menuDisableTransaction.isSelected()));
        menuDisableSession.addActionListener(e -> {
            boolean disable = menuDisableSession.isSelected();
            frame.setTaxLookupDisabledForSession(disable);
            // the screen may refuse (security): it has taken the change only if the lookup is now off as asked
            if (frame.isTaxLookupDisabled() == disable) {
                disabledForSession = disable;
            }
            // Resets the session box when the screen refused, and updates the per-sale box to
            // match.
            refreshMenu();
        });
        refreshMenu();
    }

    public void refreshMenu() {
        menuDisableSession.setSelected(disabledForSession);
        menuDisableTransaction.setSelected(frame.isTaxLookupDisabled());
        // While the lookup is off for the session, the per-sale box cannot be changed.
        menuDisableTransaction.setEnabled(!disabledForSession);
    }
}
