package jpos.onlinequeries;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import jpos.DlgMessage;
import jpos.PosMenuController;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.StoreParams;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Named queries answered by head office: sent through ToServ (action "onlinequery", data "name@parameters")
 * like StoreParams.getXML, the answer is an XML element or an "error" element with a "desc".
 * With the online_query_write_to_disk setting each answer is also written to the log directory.
 */
public class OnlineQueryProvider
{
  public static final String ACTION = "onlinequery";
  /**
   * Online reports are posted to this servlet too.
   */
  public static final String SERVLET = "jpos.basscom.servlets.XmlServ";

  private StoreParams sParams;

  public OnlineQueryProvider(StoreParams sParams)
  {
    this.sParams = sParams;
  }

  public OnlineQuery getOnlineQuery(String name, String data)
  {
    return getOnlineQuery(name, data, true);
  }

  /** @param showErrors whether the errors that head office answers are shown to the user */
  public OnlineQuery getOnlineQuery(String name, String data, boolean showErrors)
  {
    return new OnlineQuery(name, data, showErrors);
  }

  /** One query, sent each time its answer is asked for. */
  public class OnlineQuery
  {
    private String name;
    private String data;
    private boolean showErrors;

    OnlineQuery(String name, String data, boolean showErrors)
    {
      this.name = name;
      this.data = data;
      this.showErrors = showErrors;
    }

    public Element getXML()
    {
      // Uses the showErrors given when the query was made.
      return getXML(showErrors);
    }

    /** The answer of head office, or null when it is offline or answers an error. */
    public Element getXML(boolean showErrors)
    {
      StringBuffer answer = new StringBuffer();
      // Null data is sent as an empty parameter part, e.g. "stock@". A 0 from postToServlet means
      // head office could not be reached.
      if (sParams.iconn.postToServlet(ACTION, name + "@" + (data == null ? "" : data), SERVLET, sParams.conn, answer,
          false, false) == 0)
        return null;
      try
      {
        // Each answer overwrites the last file of the same query name. A failed write is caught
        // below, and the query then returns null.
        if (Settings.isOnlineQueryWriteToDisk())
          Files.writeString(Paths.get(sParams.getLogpath(), "onlinequery_" + name + ".xml"), answer);
        // An answer that does not parse is logged and gives null, the same as an offline head
        // office.
        Element root = new SAXBuilder().build(new StringReader(answer.toString())).getRootElement();
        if (root.getName().equals("error"))
        {
          // nothing found ("No Docket") is for the caller to tell, as StoreParams.getXML leaves it
          if (showErrors && !"No Docket".equals(root.getAttributeValue("desc")))
            DlgMessage.showMessage(PosMenuController.getInstance().getOpenFrame(), root.getAttributeValue("desc"),
                SP.getRS("Error"), 0);
          return null;
        }
        // Callers get the element without its version attribute.
        root.removeAttribute("version");
        return root;
      }
      catch (Exception e)
      {
        PosUtils.logError(e);
      }
      return null;
    }
  }
}
