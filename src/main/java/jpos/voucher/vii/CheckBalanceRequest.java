package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the balance and status of a gift card.
 */
@XmlRootElement(name = "checkBalanceRequest")
public class CheckBalanceRequest extends CardRequest
{
    CheckBalanceRequest()
    {
    }

    public CheckBalanceRequest(ViiConfig config, String cardNumber, String pin)
    {
        // No amount or reference: both stay null and are left out of the XML.
        super(config, cardNumber, pin, null, null);
    }
}
