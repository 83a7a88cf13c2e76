package jpos.basscom.cache;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import jpos.basscom.utils.Utils;

import oracle.xml.parser.v2.SAXParser;
import oracle.xml.parser.v2.XMLTokenizer;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class Handles all cached response xml data.
 */

public class HashCache extends XMLTokenizer {
    /**
     * These statics are the handler's working state. parseXML resets them before each parse, so
     * only one parse may run at a time.
     */
    static int records = 0;
    static boolean any = false;
    static Hashtable<String, Hashtable<String, String>> xmlHash = null;
    static int nextRec = 0;

    public static class CacheXMLHandler extends HandlerBase {
        public void endElement(String name) throws SAXException {
        }

        public void startElement(String name, AttributeList atts) throws SAXException {
            // Elements without attributes add no record.
            if (atts.getLength() > 0) {
                try {
                    any = false;
                    Hashtable<String, String> colHash = new Hashtable<String, String>(atts.getLength());
                    for (int i = 0; i < atts.getLength(); i++) {
                        colHash.put(atts.getName(i), atts.getValue(i));
                        any = true;
                    }
                    if (any) {
                        records++;
                        // Keys are the record number as a decimal string. With startRec 5, the
                        // first three records land under "5", "6" and "7", replacing any entries
                        // already under those keys.
                        xmlHash.put(nextRec + "", colHash);
                        nextRec++;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void endElement(String name) throws SAXException {
    }

    /**
     * Parses the attributes of each xml element into a record of the results table.
     *
     * @param sXmlCache the xml to parse into the table
     * @param rsetHash  results table to load parsed xml into
     * @param startRec  first record number where new records(resultset) are to be loaded
     * @return true if there were any records to parse
     */
    public static boolean parseXML(String sXmlCache, Hashtable<String, Hashtable<String, String>> rsetHash, int startRec) {
        // Reset first, because the handler reads these statics rather than any parameters.
        records = 0;
        any = false;
        xmlHash = rsetHash;
        nextRec = startRec;
        HashCache resolver = new HashCache();
        try {
            CacheXMLHandler handler = new CacheXMLHandler();
            Parser parser = new SAXParser();
            parser.setDocumentHandler(handler);
            parser.setEntityResolver(resolver);
            parser.setDTDHandler(resolver);
            parser.setErrorHandler(resolver);
            try {
                InputSource is = new InputSource(new StringReader(sXmlCache));
                parser.parse(is);
            } catch (SAXParseException e) {
                Utils.logError(e);
                // Records added before the parse error stay in rsetHash even though false is
                // returned.
                return false;
            } catch (SAXException e) {
                Utils.logError(e);
                return false;
            }
        } catch (IOException ex) {
            return false;
        }
        // A well-formed document whose elements carry no attributes also yields false.
        if (records == 0) {
            return (false);
        }

        return true;
    }
}
