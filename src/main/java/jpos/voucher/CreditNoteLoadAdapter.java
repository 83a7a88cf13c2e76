package jpos.voucher;

/**
 * An existing credit note, used to pay or shown on a receipt.
 */
public class CreditNoteLoadAdapter extends CreditNoteAdapter {
}
