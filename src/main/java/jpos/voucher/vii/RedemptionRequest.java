/*
 * Builds the redemption request: unlike a load, it carries the card's PIN along with the amount
 * and the reference, which becomes the external reference.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Redeems an amount from a gift card.
 */
@XmlRootElement(name = "redemptionRequest")
public class RedemptionRequest extends CardRequest
{
    RedemptionRequest()
    {
    }

    public RedemptionRequest(ViiConfig config, String cardNumber, String pin, double amount, String reference)
    {
        super(config, cardNumber, pin, amount, reference);
    }
}
