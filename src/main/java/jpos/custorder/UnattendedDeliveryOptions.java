/*
 * Maps the stored integer for unattended delivery to one of three options with display text, and
 * back again through getValue. Any unknown stored value reads as None.
 */
package jpos.custorder;

/** What the carrier may do when nobody is there to take a despatched order. */
public enum UnattendedDeliveryOptions {
    None(0, "None"), AuthorityToLeave(1, "Authority to leave"), SafeDrop(2, "Safe drop");

    private final int value;
    private final String text;

    UnattendedDeliveryOptions(int value, String text) {
        this.value = value;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches on value in declaration order, so 2 gives SafeDrop while 5 or -1 falls back to None.
     */
    public static UnattendedDeliveryOptions getUnattendedDeliveryOptionsType(int value) {
        for (UnattendedDeliveryOptions option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        return None;
    }
}
