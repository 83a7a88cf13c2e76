/*
 * Holds the flags that decide which fields a history search shows. Every flag starts false and is
 * set only through HistoryOptionsBuilder in this package, since the fields are package-private.
 * Each search method simply reports its flag.
 */
package jpos;

/**
 * Which fields the history search filter offers; made by HistoryOptionsBuilder.
 */
public class HistoryOptions
{
    /**
     * A flag left false hides that field; nothing here sets one back to false.
     */
    boolean transactionNumber, referenceNumber, phone, firstname, surname, deliveryAddress, productCode,
            transactionDates, cartonNumber;

    public boolean searchTransactionNumber()
    {
        return transactionNumber;
    }

    public boolean searchReferenceNumber()
    {
        return referenceNumber;
    }

    public boolean searchPhone()
    {
        return phone;
    }

    public boolean searchFirstname()
    {
        return firstname;
    }

    public boolean searchSurname()
    {
        return surname;
    }

    public boolean searchDeliveryAddress()
    {
        return deliveryAddress;
    }

    public boolean searchProductCode()
    {
        return productCode;
    }

    public boolean searchTransactionDates()
    {
        return transactionDates;
    }

    public boolean searchReceiptCartonNumber()
    {
        return cartonNumber;
    }
}
