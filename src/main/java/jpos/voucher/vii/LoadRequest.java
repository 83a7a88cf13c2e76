/*
 * Builds the load request with no PIN; the reference becomes the request's external reference.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Loads an amount onto a gift card.
 */
@XmlRootElement(name = "loadRequest")
public class LoadRequest extends CardRequest
{
    LoadRequest()
    {
    }

    public LoadRequest(ViiConfig config, String cardNumber, double amount, String reference)
    {
        super(config, cardNumber, null, amount, reference);
    }
}
