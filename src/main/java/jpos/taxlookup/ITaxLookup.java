package jpos.taxlookup;

import java.util.Vector;

import jpos.PosFrame;
import jpos.StyleLine;

/** A third-party tax service that works out the tax of a sale's lines and records the sale's tax. */
public interface ITaxLookup {

    /** Checks that the service answers; false (with the error kept) when it does not. */
    boolean initialise();

    /** The service's menu for the sales screens, or null when it has none. */
    TaxMenu getMenu(PosFrame frame);

    /**
     * Asks the service for the tax of the lines and sets it on them; with commit the service records the sale
     * under the docket number. False when it failed: getLastErrorMessage tells why.
     */
    boolean commitTax(String docketNumber, boolean isOrderComplete, String overrideReason, String userName, Vector<StyleLine> lines,
            TaxLookupPerson person, TaxLookupDeliveryInfo deliveryInfo, boolean commit);

    /**
     * The message of the last failed call. Callers read it right after a false answer.
     */
    String getLastErrorMessage();
}
