/*
 * Sends one request to the head office XmlServ servlet for each search call, keeping a session
 * cookie between calls in the buffer the caller passes in. The answer text is appended to sReturn.
 * search returns 1 on success and 0 when the server answers with anything but 200 or the
 * connection fails, and in both failure cases the URL is marked bad through iconn.
 */
package jpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jpos.basscom.cache.IISSearchProvider;

/**
 * Posts the till's searches and queries to head office: an HTTP form post (UTF-8) of action, data and storeno
 * to the head office URL (STOREPARAMS.HEADOFFICEIPSEC) + "XmlServ", answered by the XML text.
 */
public class SearchProvider implements IISSearchProvider
{
  public static final String SERVLET = "XmlServ";

  private StoreParams sParams;

  public SearchProvider(StoreParams sParams)
  {
    this.sParams = sParams;
  }

  @Override
  public int search(String action, String data, StringBuffer sReturn, StringBuffer cookie)
  {
    try
    {
      String url = sParams.iconn.getMeURL(false);
      // Adds a slash only when the base URL lacks one, so a base ending in /app and one ending in
      // /app/ both reach /app/XmlServ.
      HttpURLConnection connection = (HttpURLConnection)new URL(url + (url.endsWith("/") ? "" : "/") + SERVLET).openConnection();
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      if (cookie.length() > 0)
        connection.setRequestProperty("Cookie", cookie.toString());
      String body = "action=" + encode(action) + "&data=" + encode(data) + "&storeno=" + encode(sParams.getStore().getStoreNo());
      try (OutputStream out = connection.getOutputStream())
      {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        // A non-200 answer returns before the body is read, leaving sReturn unchanged.
        sParams.iconn.markURLBad();
        return 0;
      }
      String setCookie = connection.getHeaderField("Set-Cookie");
      if (setCookie != null)
      {
        cookie.setLength(0);
        // Keeps only the name=value part, e.g. "SID=abc; Path=/" becomes "SID=abc", and replaces
        // any earlier cookie.
        cookie.append(setCookie.split(";", 2)[0]);
      }
      try (InputStream in = connection.getInputStream())
      {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        in.transferTo(answer);
        // Appends rather than replaces, so the caller should pass an empty buffer to get just this
        // answer.
        sReturn.append(answer.toString(StandardCharsets.UTF_8));
      }
      return 1;
    }
    catch (IOException e)
    {
      sParams.iconn.markURLBad();
    }
    return 0;
  }

  private static String encode(String s)
  {
    // Null is sent as an empty value rather than the text "null".
    return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
  }
}
