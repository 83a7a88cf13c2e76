/*
 * Carries the fields that every card answer shares, filled by JAXB straight into the private
 * fields; the getters turn the parsed dates into SQL types.
 */
package jpos.voucher.vii;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The state of a gift card that VII returns after a request on it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardResponse extends Response
{
    private String authCode;
    private String receiptNumber;
    /**
     * This is a primitive, so it stays 0.0 when the response has no balance element.
     */
    private double availableBalance;
    private Date issuanceDate;
    private Date expiryDate;

    public String getAuthCode()
    {
        return authCode;
    }

    public String getReceiptNumber()
    {
        return receiptNumber;
    }

    public double getAvailableBalance()
    {
        return availableBalance;
    }

    /**
     * Builds a new Timestamp from the date's milliseconds, or returns null when the XML had no
     * issuance date.
     */
    public Timestamp getIssuanceDate()
    {
        return issuanceDate != null ? new Timestamp(issuanceDate.getTime()) : null;
    }

    /**
     * Keeps the same milliseconds in the SQL DATE type, or returns null when no expiry date came
     * back.
     */
    public java.sql.Date getExpiryDate()
    {
        return expiryDate != null ? new java.sql.Date(expiryDate.getTime()) : null;
    }
}
