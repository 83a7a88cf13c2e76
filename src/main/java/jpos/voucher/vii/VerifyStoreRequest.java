package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks VII whether the store is known and active.
 */
@XmlRootElement(name = "verifyStoreRequest")
public class VerifyStoreRequest extends Request
{
    VerifyStoreRequest()
    {
    }

    public VerifyStoreRequest(ViiConfig config)
    {
        // Carries only the transaction id and the store fields.
        super(config);
    }
}
