/*
 * Holds what VII returns for a digital order, read by JAXB from the newOrderResponse element.
 * quantityOrdered is an Integer, so an answer without it reads as null rather than 0.
 */
package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a NewOrderRequest: VII's order number and the activation PIN.
 */
@XmlRootElement(name = "newOrderResponse")
public class NewOrderResponse extends Response
{
    private String sourceReference;
    private String viiOrderNumber;
    private String activationPin;
    private Integer quantityOrdered;

    public String getSourceReference() { return sourceReference; }

    public String getViiOrderNumber() { return viiOrderNumber; }

    public String getActivationPin() { return activationPin; }

    public Integer getQuantityOrdered() { return quantityOrdered; }
}
