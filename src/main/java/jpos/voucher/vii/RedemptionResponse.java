package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a RedemptionRequest, with the date VII settles the redemption on.
 */
@XmlRootElement(name = "redemptionResponse")
public class RedemptionResponse extends CardResponse
{
    /**
     * Kept as the text VII sends; it is not parsed into a date.
     */
    private String settlementDate;

    public String getSettlementDate()
    {
        return settlementDate;
    }
}
