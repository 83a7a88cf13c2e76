package bass.eftpos;

/** Stand-in for the bass.eftpos EFTPOS library (terminal driver, not available here): how the card is presented. */
public enum TransactionMode {
    CARD_PRESENT,
    MOTO
}
