/*
 * One line of a digital order as JAXB writes it under an item element: the recipient fields,
 * message, gross and quantity are sent, while the two local indexes stay out of the XML.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One digital gift voucher of an order: who receives it, the message and the value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ViiOrderItem
{
    private String recipientName;
    private String recipientSurname;
    private String recipientEmail;
    private String message;
    private double gross;
    private double quantity;

    /**
     * XmlTransient keeps vhidx and vshidx out of the XML, so they stay with the item in memory
     * only; the single-recipient NewOrderRequest sets both to 0.
     */
    @XmlTransient
    private long vhidx;
    @XmlTransient
    private long vshidx;

    ViiOrderItem()
    {
    }

    public ViiOrderItem(long vhidx, long vshidx, String recipientName, String recipientSurname, String recipientEmail, String message, double gross, double quantity)
    {
        this.vhidx = vhidx;
        this.vshidx = vshidx;
        this.recipientName = recipientName;
        this.recipientSurname = recipientSurname;
        this.recipientEmail = recipientEmail;
        this.message = message;
        this.gross = gross;
        this.quantity = quantity;
    }

    public long getVhidx() { return vhidx; }
    public long getVshidx() { return vshidx; }
    public double getGross() { return gross; }
    public double getQuantity() { return quantity; }
}
