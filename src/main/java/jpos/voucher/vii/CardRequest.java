/*
 * Holds the card fields shared by the balance, load, redemption and undo requests. Subclasses fill
 * them through the protected constructor, and JAXB writes each private field as an element because
 * access is by field.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A request about one gift card: its number, PIN, an amount and the POS reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class CardRequest extends Request
{
    private String cardNumber;
    private String pin;
    private Double amount;
    private String externalReference;

    /**
     * JAXB needs this no-argument constructor to create the object when reading XML; it leaves
     * every field null.
     */
    protected CardRequest()
    {
    }

    protected CardRequest(ViiConfig config, String cardNumber, String pin, Double amount, String externalReference)
    {
        super(config);
        this.cardNumber = cardNumber;
        this.pin = pin;
        this.amount = amount;
        this.externalReference = externalReference;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    /**
     * A request built without an amount, such as a balance check or an undo, reads as 0 here, so a
     * missing amount cannot be told from zero.
     */
    public double getAmount()
    {
        return amount != null ? amount.doubleValue() : 0;
    }

    public String getExternalReference()
    {
        return externalReference;
    }
}
