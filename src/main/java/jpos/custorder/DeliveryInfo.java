/*
 * Holds the delivery details of one order transaction and moves them to and from its
 * RET_TRAN_DELIVERY row. Saving deletes any row for the transaction before inserting a fresh one.
 * Loading fills the fields from that row, then looks up the country and delivery method. Text
 * setters turn null into an empty string, so the text fields, and the text columns saved from
 * them, are never null.
 */
package jpos.custorder;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.person.Country;

/** How the goods of a new customer order reach the customer, and where a delivery goes (RET_TRAN_DELIVERY). */
public class DeliveryInfo {

    public enum DeliveryOptions {
        NONE, CUSTOMER_PICKUP, DELIVERY, SPLIT
    }

    /**
     * Saved as its ordinal, so the order of the enum constants is the database encoding: NONE 0,
     * CUSTOMER_PICKUP 1, DELIVERY 2, SPLIT 3. Reordering or inserting constants changes what rows
     * already saved mean.
     */
    private DeliveryOptions deliveryOption = DeliveryOptions.NONE;
    private String contactName = "";
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String city = "";
    private String state = "";
    private String postcode = "";
    /**
     * Starts with an empty code and no database lookup.
     */
    private Country country = new Country("");
    private String phone = "";
    private String email = "";
    private String instructions = "";
    /**
     * Null means no method chosen and is saved as a NULL DEL_METHOD_IDX.
     */
    private DeliveryMethod deliveryMethod = null;

    public void saveToDatabase(long vhidx) throws Exception {
        // Deleting first keeps saving repeatable: saving twice for the same transaction leaves one
        // row, not two. Exceptions from either statement go to the caller.
        SqlQuery.executeUpdate(SP.sParams.conn, "DELETE FROM RET_TRAN_DELIVERY WHERE VHIDX = ?", vhidx);
        SqlQuery.executeUpdate(SP.sParams.conn, "INSERT INTO RET_TRAN_DELIVERY(VHIDX, DELIVERY_OPTION, CONTACT_NAME, ADRS1, ADRS2, CITY, STATE, "
                + "POSTCODE, COUNTRY_CODE, PHONE, EMAIL, INSTRUCTIONS, DEL_METHOD_IDX) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                vhidx, deliveryOption.ordinal(), contactName, addressLine1, addressLine2, city, state,
                postcode, country.getCode(), phone, email, instructions, deliveryMethod == null ? null : deliveryMethod.getId());
    }

    public void populateFromDatabase(long vhidx) {
        // These defaults stay when no row is found or the query fails, so the country is then set
        // from a null code and the method looked up with index 0.
        String countryCode = null;
        long methodIdx = 0;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT DELIVERY_OPTION, CONTACT_NAME, ADRS1, ADRS2, CITY, STATE, POSTCODE, "
                + "COUNTRY_CODE, PHONE, EMAIL, INSTRUCTIONS, DEL_METHOD_IDX FROM RET_TRAN_DELIVERY WHERE VHIDX = ?", vhidx)) {
            if (sql.next()) {
                // A stored number outside 0 to 3 throws here; the catch logs it and every field
                // after this line keeps its previous value.
                deliveryOption = DeliveryOptions.values()[sql.getInt(1)];
                contactName = StringUtils.nullToEmpty(sql.getString(2));
                addressLine1 = StringUtils.nullToEmpty(sql.getString(3));
                addressLine2 = StringUtils.nullToEmpty(sql.getString(4));
                city = StringUtils.nullToEmpty(sql.getString(5));
                state = StringUtils.nullToEmpty(sql.getString(6));
                postcode = StringUtils.nullToEmpty(sql.getString(7));
                countryCode = sql.getString(8);
                phone = StringUtils.nullToEmpty(sql.getString(9));
                email = StringUtils.nullToEmpty(sql.getString(10));
                instructions = StringUtils.nullToEmpty(sql.getString(11));
                methodIdx = sql.getLong(12);
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        // read after the query is closed: each lookup runs a query of its own
        setCountryCode(countryCode);
        deliveryMethod = DeliveryMethods.getDeliveryMethod(methodIdx);
    }

    public DeliveryOptions getDeliveryOption() {
        return deliveryOption;
    }

    public void setDeliveryOption(DeliveryOptions deliveryOption) {
        this.deliveryOption = deliveryOption;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        // Null becomes an empty string, as in every text setter here, so the insert stores empty
        // text rather than NULL.
        this.contactName = StringUtils.nullToEmpty(contactName);
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = StringUtils.nullToEmpty(addressLine1);
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = StringUtils.nullToEmpty(addressLine2);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = StringUtils.nullToEmpty(city);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = StringUtils.nullToEmpty(state);
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = StringUtils.nullToEmpty(postcode);
    }

    public Country getCountry() {
        return country;
    }

    /** Takes the country's name from the COUNTRY table when it is there. */
    public void setCountryCode(String code) {
        // If the lookup throws, a Country is made from the code alone, so the old country is
        // replaced whether or not the lookup worked.
        try {
            country = new Country(code, SP.sParams.conn);
        } catch (Exception e) {
            country = new Country(code);
        }
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = StringUtils.nullToEmpty(phone);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = StringUtils.nullToEmpty(email);
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = StringUtils.nullToEmpty(instructions);
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setDeliveryMethod(DeliveryMethod deliveryMethod) {
        // Null is accepted and clears the chosen method.
        this.deliveryMethod = deliveryMethod;
    }
}
