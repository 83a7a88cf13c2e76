package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a VerifyStoreRequest.
 */
@XmlRootElement(name = "verifyStoreResponse")
public class VerifyStoreResponse extends Response
{
}
