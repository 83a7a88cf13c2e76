/*
 * Reads the customer of a sale from a person element: its code, name, exemption fields and the
 * address in its locn child. A null element still gives a person, with an empty name.
 */
package jpos.taxlookup;

import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.person.PersonUtils;

import org.jdom.Element;

/** The customer of a sale as the tax service sees it: who, where, and any tax exemption. */
public class TaxLookupPerson {

    public final String code;
    public final String name;
    public final String exemptionCode;
    public final String exemptionCertificate;
    public final TaxLookupAddress address;

    public TaxLookupPerson(Element person) {
        Element locn = person == null ? null : person.getChild("locn");
        code = XMLUtils.getValue(person, "peridx");
        name = person == null ? "" : PersonUtils.getPerName(person);
        exemptionCode = XMLUtils.getValue(person, "tax_exemptidx");
        exemptionCertificate = XMLUtils.getValue(person, "tax_exempt_certificate");
        address = new TaxLookupAddress(XMLUtils.getValue(locn, "adrs1"), XMLUtils.getValue(locn, "adrs2"), XMLUtils.getValue(locn, "city"),
                XMLUtils.getValue(locn, "state"), XMLUtils.getValue(locn, "postcode"), XMLUtils.getValue(locn, "country"));
    }

    /**
     * Exemption is decided by the exemption code alone; the certificate is what TaxLookupService
     * sends as exemptionNo.
     */
    public boolean isExempt() {
        return !StringUtils.isNullOrEmpty(exemptionCode);
    }
}
