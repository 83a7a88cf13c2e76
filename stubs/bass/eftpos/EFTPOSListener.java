package bass.eftpos;

/** Stand-in for the bass.eftpos EFTPOS library (terminal driver, not available here): calls back to the POS. */
public interface EFTPOSListener {
    void printReceipt(boolean customerReceipt, boolean signatureRequired, String receipt);

    String translate(String key, Object... parameters);
}
