/*
 * Holds the despatch details of one customer order as plain fields set by callers, and derives
 * from them what the despatch dialogs and the carrier client need. getLock asks head office,
 * through the online query provider, to lock the order, and it sends orderNumber and
 * dateLastModified, so those must be set first. getAddress builds the printable address,
 * getCarrierName resolves carrierIdx, and setBooking records the carrier's answer once a shipment
 * is booked. despatchType starts as NONE and country as an empty Country until they are set.
 */
package jpos.custorder;

import java.sql.Timestamp;

import jpos.Carrier;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.person.Country;

import org.jdom.Element;

/** The despatch details of the customer order open in the customer order screen: where it goes, how, and its booking. */
public class DespatchInfo {

    public enum DespatchType {
        NONE, CUSTOMER_PICKUP, STORE_DESPATCH;

        /** The order's store_despatch flag: 1 when the store despatches it, 0 when the customer picks it up. */
        public static DespatchType mapDespatchType(int storeDespatch) {
            // Any value other than 1, including 0 and unknown values, maps to CUSTOMER_PICKUP, so
            // NONE never comes from here.
            return storeDespatch == 1 ? STORE_DESPATCH : CUSTOMER_PICKUP;
        }
    }

    public enum OrderLockingStatus {
        OFFLINE, LOCKED, LOCKED_BY_OTHER
    }

    /** The answer of head office to locking the order for this till. */
    public static class Lock {
        /**
         * Field names are in mixed case and kept as they stand; Error stays empty when head office
         * reports none.
         */
        public String Error = "";
        public boolean ErrorDontContinue = false;
        /**
         * OFFLINE is the default, and it stays in place when there is no connection or no answer.
         */
        public OrderLockingStatus OrderLockStatus = OrderLockingStatus.OFFLINE;
        public String lockedByName = "";
        public String LockedBySystem = "";
    }

    /**
     * NONE until a caller sets the type, meaning neither pickup nor store despatch.
     */
    private DespatchType despatchType = DespatchType.NONE;
    private String origin;
    private String dateLastModified;
    private String deliveryInstructions;
    /**
     * Set to -1 until a caller sets the original transaction.
     */
    private long originalVhidx = -1;
    private String originalDocketNumber;
    private ServiceLevelAgreement serviceLevelAgreement;
    private UnattendedDeliveryOptions unattendedDeliveryOption = UnattendedDeliveryOptions.None;
    private String companyName;
    private String deliveryLocnidx;
    private String billingLocnidx;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String postcode;
    /**
     * Starts as an empty country, so getAddress and createShipment can read its name and code
     * before a country is set.
     */
    private Country country = new Country("");
    private String phone;
    private String email;
    private String mobile;
    private String customerName;
    private String orderNumber;
    private String customerOrderNumber;
    private String orderCurrencyCode;
    private String carrierIdx;
    private String serviceTypeIdx;
    private Timestamp expectedDeliveryDate;
    private String connoteNumber;
    private String trackingNumber;

    /** Locks the order at head office for this till's user, so no other till or system packs it at once. */
    public Lock getLock(long memidx) {
        Lock lock = new Lock();
        // Without an online connection the lock comes back OFFLINE with no error, and the caller
        // decides what to do.
        if (!SP.sParams.checkIConn()) {
            return lock;
        }
        // The parameters are joined with commas in a fixed order: order number, member, till, then
        // last modified date, and a null date is sent as empty. For example, order A12, member 7,
        // till 3 and no date give "A12,7,3,".
        Element answer = SP.sParams.OnlineQueryProvider.getOnlineQuery("lock_order", orderNumber + "," + memidx + ","
                + SP.sParams.tillnum + "," + StringUtils.nullToEmpty(dateLastModified), false).getXML();
        // A missing answer is reported as must_be_online while the status stays OFFLINE.
        if (answer == null) {
            lock.Error = StoreParams.res.getString("must_be_online");
            return lock;
        }
        // The error text and the dont_continue flag are copied straight from the answer for the
        // caller to act on.
        lock.Error = XMLUtils.getValue(answer, "error");
        lock.ErrorDontContinue = XMLUtils.getBooleanValue(answer, "dont_continue");
        // Any status other than exactly LOCKED, including a missing one, counts as locked by
        // another.
        lock.OrderLockStatus = "LOCKED".equals(answer.getAttributeValue("status")) ? OrderLockingStatus.LOCKED : OrderLockingStatus.LOCKED_BY_OTHER;
        lock.lockedByName = XMLUtils.getValue(answer, "locked_by_name");
        lock.LockedBySystem = XMLUtils.getValue(answer, "locked_by_system");
        return lock;
    }

    public CurrentOrder getCurrentOrder() {
        // Built from the current field values, so setters called later leave this CurrentOrder as
        // it is.
        return new CurrentOrder(orderNumber, customerOrderNumber, originalVhidx, originalDocketNumber, dateLastModified);
    }

    /** Keeps the carrier's booking of the shipment: its consignment note and tracking number. */
    public void setBooking(String connoteNumber, String trackingNumber) {
        this.connoteNumber = connoteNumber;
        this.trackingNumber = trackingNumber;
    }

    public boolean getShipFromCurrent() {
        // True only for STORE_DESPATCH; NONE and CUSTOMER_PICKUP both answer false.
        return despatchType == DespatchType.STORE_DESPATCH;
    }

    public long getFinalCarrierIdx() {
        // carrierIdx is stored as text and converted to a number on each call.
        return PosUtils.longVal(carrierIdx);
    }

    public String getFinalServiceTypeIdx() {
        return serviceTypeIdx;
    }

    public String getCarrierName() {
        // Null when no carrier above 0 is set, so callers must check for null; the booking summary
        // turns it into empty text.
        return getFinalCarrierIdx() > 0 ? new Carrier(getFinalCarrierIdx()).toString() : null;
    }

    /** The delivery address in lines, without the empty ones. */
    public String getAddress() {
        StringBuilder address = new StringBuilder();
        // The candidate lines are, in order: company, the two address lines, city with state and
        // postcode on one line, then the country name. Missing parts of that city line become
        // blanks and the line is trimmed, so city Sydney with state NSW and no postcode gives
        // "Sydney NSW".
        for (String line : new String[] { companyName, addressLine1, addressLine2,
                (StringUtils.nullToEmpty(city) + " " + StringUtils.nullToEmpty(state) + " " + StringUtils.nullToEmpty(postcode)).trim(), country.getName() }) {
            if (!StringUtils.isNullOrEmpty(line)) {
                // Newlines go only between kept lines, so there is no leading or trailing newline
                // and empty parts leave no blank lines.
                address.append(address.length() > 0 ? "\n" : "").append(line);
            }
        }
        return address.toString();
    }

    public DespatchType getDespatchType() {
        return despatchType;
    }

    public void setDespatchType(DespatchType despatchType) {
        this.despatchType = despatchType;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setDateLastModified(String dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public String getDeliveryInstructions() {
        return deliveryInstructions;
    }

    public void setDeliveryInstructions(String deliveryInstructions) {
        this.deliveryInstructions = deliveryInstructions;
    }

    public long getOriginalVhidx() {
        return originalVhidx;
    }

    public void setOriginalVhidx(long originalVhidx) {
        this.originalVhidx = originalVhidx;
    }

    public void setOriginalDocketNumber(String originalDocketNumber) {
        this.originalDocketNumber = originalDocketNumber;
    }

    public ServiceLevelAgreement getServiceLevelAgreement() {
        return serviceLevelAgreement;
    }

    public void setServiceLevelAgreement(ServiceLevelAgreement serviceLevelAgreement) {
        this.serviceLevelAgreement = serviceLevelAgreement;
    }

    public UnattendedDeliveryOptions getUnattendedDeliveryOption() {
        return unattendedDeliveryOption;
    }

    public void setUnattendedDeliveryOption(UnattendedDeliveryOptions unattendedDeliveryOption) {
        this.unattendedDeliveryOption = unattendedDeliveryOption;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDeliveryLocnidx() {
        return deliveryLocnidx;
    }

    public void setDeliveryLocnidx(String deliveryLocnidx) {
        this.deliveryLocnidx = deliveryLocnidx;
    }

    public String getBillingLocnidx() {
        return billingLocnidx;
    }

    public void setBillingLocnidx(String billingLocnidx) {
        this.billingLocnidx = billingLocnidx;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setCustomerOrderNumber(String customerOrderNumber) {
        this.customerOrderNumber = customerOrderNumber;
    }

    public void setOrderCurrencyCode(String orderCurrencyCode) {
        this.orderCurrencyCode = orderCurrencyCode;
    }

    public void setCarrierIdx(String carrierIdx) {
        this.carrierIdx = carrierIdx;
    }

    public void setServiceTypeIdx(String serviceTypeIdx) {
        this.serviceTypeIdx = serviceTypeIdx;
    }

    public void setExpectedDeliveryDate(Timestamp expectedDeliveryDate) {
        this.expectedDeliveryDate = expectedDeliveryDate;
    }

    public String getConnoteNumber() {
        return connoteNumber;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }
}
