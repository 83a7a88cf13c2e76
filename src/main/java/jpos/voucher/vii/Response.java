package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The outcome of a call to the VII API: a response code ("0" is success) and a message.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class Response
{
    /**
     * ViiApi.Undo compares this with ViiGateway.RESPONSE_CODE_OK. Any other code is a failure even
     * when HTTP returned 200.
     */
    private String responseCode;
    private String responseMessage;

    public String getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }
}
