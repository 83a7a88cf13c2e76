package jpos.custorder;

/** A way a floor-to-door order can be sent to the customer (DELIVERY_METHOD). */
public class DeliveryMethod {

    private final long id;
    private final String name;

    public DeliveryMethod(long id, String name) {
        this.id = id;
        // name is never null, so the list and toString show "" for a nameless method.
        this.name = name == null ? "" : name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
