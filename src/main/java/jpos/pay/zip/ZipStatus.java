package jpos.pay.zip;

/** The state of a Zip payment request. */
public enum ZipStatus {
    Pending,
    Approved,
    Declined,
    Cancelled;

    /** The status of a gateway answer */
    public static ZipStatus fromString(String status) {
        for (ZipStatus s : values()) {
            if (s.name().equalsIgnoreCase(status)) {
                return s;
            }
        }
        return Declined;
    }
}
