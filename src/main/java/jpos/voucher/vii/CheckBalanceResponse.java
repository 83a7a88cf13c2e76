package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

import jpos.voucher.GatewayVoucher;

/**
 * The answer to a CheckBalanceRequest: the card's balance, serial number and status.
 */
@XmlRootElement(name = "checkBalanceResponse")
public class CheckBalanceResponse extends CardResponse
{
    private String serialNumber;
    private String cardStatusId;

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public GatewayVoucher.Status getCardStatusId()
    {
        // A missing status is passed to ViiGateway.getCardStatus as an empty string, never null.
        return ViiGateway.getCardStatus(cardStatusId != null ? cardStatusId : "");
    }
}
