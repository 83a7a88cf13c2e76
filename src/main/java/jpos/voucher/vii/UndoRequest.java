package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reverses an earlier request on a gift card, named by its transaction id.
 */
@XmlRootElement(name = "undoRequest")
public class UndoRequest extends CardRequest
{
    private String originalTransactionId;

    UndoRequest()
    {
    }

    public UndoRequest(ViiConfig config, String cardNumber, String originalTransactionId)
    {
        super(config, cardNumber, null, null, null);
        // The id of the request to reverse. No PIN, amount or reference is sent.
        this.originalTransactionId = originalTransactionId;
    }

    public String getOriginalTransactionId()
    {
        return originalTransactionId;
    }
}
