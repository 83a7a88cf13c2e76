package jpos.custorder;

/** What the carrier may do when nobody is there to take a despatched order. */
public enum UnattendedDeliveryOptions {
    None(0), AuthorityToLeave(1), SafeDrop(2);

    private final int value;

    UnattendedDeliveryOptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static UnattendedDeliveryOptions getUnattendedDeliveryOptionsType(int value) {
        for (UnattendedDeliveryOptions option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        return None;
    }
}
