package jpos.voucher.vii;

import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The fields every request to the VII API carries: a transaction id of its own and the store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Request
{
    /**
     * Each request object draws its own id, and UndoRequest names a request by it. JAXB overwrites
     * the id with the stored one when a retry template is read back.
     */
    private String transactionId = UUID.randomUUID().toString();
    private String storeId;
    private String storeGroupId;

    protected Request()
    {
    }

    protected Request(ViiConfig config)
    {
        setConfig(config);
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    /**
     * Only the store and store group are taken from the config.
     */
    public void setConfig(ViiConfig config)
    {
        this.storeId = config.getStoreId();
        this.storeGroupId = config.getStoreGroupId();
    }

    /**
     * @return the request as XML, to be stored and sent again later.
     */
    public String generateRetryTemplate() throws JAXBException
    {
        return XmlSerialiser.serialise(this);
    }
}
