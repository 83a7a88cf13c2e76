/*
 * Immutable snapshot of an order's numbers, the transaction index and docket of the original order
 * transaction, and its last-modified date as text. The constructor neither checks nor converts
 * anything, so null values pass straight through to the getters.
 */
package jpos.custorder;

/** The customer order open in the customer order screen, as head office knows it. */
public class CurrentOrder {

    private final String orderNumber;
    private final String customerOrderNumber;
    private final long originalVhidx;
    private final String originalDocketNumber;
    private final String dateLastModified;

    public CurrentOrder(String orderNumber, String customerOrderNumber, long originalVhidx, String originalDocketNumber, String dateLastModified) {
        this.orderNumber = orderNumber;
        this.customerOrderNumber = customerOrderNumber;
        this.originalVhidx = originalVhidx;
        this.originalDocketNumber = originalDocketNumber;
        this.dateLastModified = dateLastModified;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getCustomerOrderNumber() {
        return customerOrderNumber;
    }

    public long getOriginalVhidx() {
        return originalVhidx;
    }

    public String getOriginalDocketNumber() {
        return originalDocketNumber;
    }

    public String getDateLastModified() {
        return dateLastModified;
    }
}
