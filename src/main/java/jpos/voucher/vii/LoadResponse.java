package jpos.voucher.vii;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a LoadRequest.
 */
@XmlRootElement(name = "loadResponse")
public class LoadResponse extends CardResponse
{
}
