package jpos;

import java.io.StringReader;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A discount type the user may apply to a sale: a REFCODE row of group 271 with its settings
 * held as XML in BLOBTEXT.
 */
public class Discount
{
    long rcidx, rgidx, linkidx;
    String code, name, barcode, settings, extra1, extra2;

    public Discount(long prcidx, long prgidx, String pcode, String pname, long plinkidx, String pbarcode,
                    String psettings, String pextra1, String pextra2)
    {
        rcidx = prcidx;
        rgidx = prgidx;
        code = pcode;
        name = pname;
        linkidx = plinkidx;
        barcode = pbarcode;
        settings = psettings;
        extra1 = pextra1;
        extra2 = pextra2;
    }

    // true when the discount is only given through a loyalty card
    public boolean getLoyaltyOnly()
    {
        try
        {
            // Settings are parsed on every call. Null or malformed XML, like any other failure,
            // counts as not loyalty-only.
            Element root = new SAXBuilder().build(new StringReader(settings)).getRootElement();
            // Only the exact value "1" counts. A missing attribute gives false.
            return "1".equals(root.getAttributeValue("loyalty_only"));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return name;
    }
}
