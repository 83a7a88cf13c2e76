package jpos.custorder.outstanding;

import jpos.SP;

/** How an outstanding customer order leaves the store: the customer picks it up, or the store despatches it. */
public enum OrderType {
    /**
     * Each constant holds a resource key. The key is resolved through SP.getRS at every getText
     * call, not when the constant is created.
     */
    CustomerPickup("Customer_Order_Customer_Pickup"), StoreDespatch("Customer_Order_Store_Despatch");

    private final String textKey;

    OrderType(String textKey) {
        this.textKey = textKey;
    }

    public String getText() {
        return SP.getRS(textKey);
    }

    /** The order's ORDER_TYPE: 1 store despatch, else customer pickup. */
    public static OrderType fromValue(int value) {
        return value == 1 ? StoreDespatch : CustomerPickup;
    }
}
