package jpos.taxlookup;

import java.util.logging.Level;

import jpos.logging.RollingLog;

/** Starts the store's tax lookup service when the till starts. */
public class TaxLookupUtils {

    public static void initTaxLookup() {
        ITaxLookup taxLookup = TaxLookupFactory.getTaxLookup();
        // A failed start is only logged: the till goes on, and the factory still hands out the
        // same service.
        if (taxLookup != null && !taxLookup.initialise()) {
            RollingLog.log(RollingLog.LogType.AVATAX, Level.SEVERE, taxLookup.getLastErrorMessage());
        }
    }
}
