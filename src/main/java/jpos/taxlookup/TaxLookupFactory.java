package jpos.taxlookup;

import jpos.SP;

/** Gives the store's tax lookup service, or null when the store does not use one (STORE_SETUP AVATAX_LOOKUP). */
public class TaxLookupFactory {

    /**
     * One service, built on first use, is shared by the till. The method is synchronized so that
     * two first calls build it only once.
     */
    private static ITaxLookup taxLookup = null;

    public static synchronized ITaxLookup getTaxLookup() {
        // Checked on every call, before the cached service, so null is answered while this is off
        // even after a service was built.
        if (!SP.sParams.bUsingTaxLookup) {
            return null;
        }
        if (taxLookup == null) {
            taxLookup = new TaxLookupService();
        }
        return taxLookup;
    }
}
