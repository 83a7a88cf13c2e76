/*
 * Answers a search by reading the element for the action and data from the store's database
 * connection and appending it, serialised as XML, to the return buffer.
 */
package jpos.cachesearches;

import jpos.PosUtils;
import jpos.StoreParams;
import jpos.XMLLocal;
import jpos.basscom.cache.IISSearchProvider;

import org.jdom.output.XMLOutputter;

/** Answers searches from the store's own database (XMLLocal) when head office is not asked. */
public class CacheSearchProvider implements IISSearchProvider
{
  private StoreParams sParams;

  public CacheSearchProvider(StoreParams sParams)
  {
    this.sParams = sParams;
  }

  @Override
  public int search(String action, String data, StringBuffer sReturn, StringBuffer cookie)
  {
    try
    {
      // Returns 1 on success. Any exception while reading or serialising is logged and gives 0
      // with sReturn unchanged. The cookie buffer is never touched.
      sReturn.append(new XMLOutputter().outputString(XMLLocal.getElement(sParams.conn, action, data)));
      return 1;
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return 0;
  }
}
