/*
 * Turns on history search fields one call at a time; each call returns the builder, so calls
 * chain, and fields never called stay off. build returns the single instance the builder holds.
 * Any builder call made after build still changes the options already handed out.
 */
package jpos;

/**
 * Builds the HistoryOptions of a history search, one field at a time.
 */
public class HistoryOptionsBuilder
{
    private final HistoryOptions options = new HistoryOptions();

    public HistoryOptionsBuilder transactionNumber()
    {
        options.transactionNumber = true;
        return this;
    }

    public HistoryOptionsBuilder referenceNumber()
    {
        options.referenceNumber = true;
        return this;
    }

    public HistoryOptionsBuilder phone()
    {
        options.phone = true;
        return this;
    }

    public HistoryOptionsBuilder firstname()
    {
        options.firstname = true;
        return this;
    }

    public HistoryOptionsBuilder surname()
    {
        options.surname = true;
        return this;
    }

    public HistoryOptionsBuilder deliveryAddress()
    {
        options.deliveryAddress = true;
        return this;
    }

    public HistoryOptionsBuilder productCode()
    {
        options.productCode = true;
        return this;
    }

    public HistoryOptionsBuilder transactionDates()
    {
        options.transactionDates = true;
        return this;
    }

    public HistoryOptionsBuilder cartonNumber()
    {
        options.cartonNumber = true;
        return this;
    }

    public HistoryOptions build()
    {
        return options;
    }
}
