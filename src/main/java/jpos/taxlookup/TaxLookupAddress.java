/*
 * Holds an address for the tax service, each of its six parts passed through
 * StringUtils.nullToEmpty when built.
 */
package jpos.taxlookup;

import jpos.StringUtils;

/** An address sent to the tax service. */
public class TaxLookupAddress {

    public final String line1;
    public final String line2;
    public final String city;
    public final String region;
    public final String postalCode;
    public final String country;

    public TaxLookupAddress(String line1, String line2, String city, String region, String postalCode, String country) {
        this.line1 = StringUtils.nullToEmpty(line1);
        this.line2 = StringUtils.nullToEmpty(line2);
        this.city = StringUtils.nullToEmpty(city);
        this.region = StringUtils.nullToEmpty(region);
        this.postalCode = StringUtils.nullToEmpty(postalCode);
        this.country = StringUtils.nullToEmpty(country);
    }

    /**
     * Only the first line and the postal code are checked, so an address with just a city, region
     * or country still counts as empty.
     */
    public boolean isEmpty() {
        return line1.isEmpty() && postalCode.isEmpty();
    }
}
