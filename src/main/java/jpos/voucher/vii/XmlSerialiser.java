/*
 * Converts VII requests and responses to and from XML strings with JAXB, creating a new context on
 * every call.
 */
package jpos.voucher.vii;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

/**
 * Turns the VII requests and responses into XML and back, with JAXB.
 */
public class XmlSerialiser
{
    public static String serialise(Object value) throws JAXBException
    {
        StringWriter writer = new StringWriter();
        // The context comes from the object's runtime class, so a subclass such as LoadRequest is
        // written under its own root element.
        JAXBContext.newInstance(value.getClass()).createMarshaller().marshal(value, writer);
        return writer.toString();
    }

    public static <T> T deserialise(Class<T> type, String xml) throws JAXBException
    {
        // Unmarshalling against the given type reads the root element whatever its name.
        return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
    }
}
