/*
 * Stores one Cookie header string per host. saveCookie merges a response's Set-Cookie pairs into
 * that string, and putCookie adds the string to a request. putCookie must run before the
 * connection is opened and saveCookie after the response arrives.
 */
package jpos.basscom.cache;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the cookies that each server sets and sends them back to it. */
public class CookieMan
{
  /**
   * Cookies are keyed by host alone, so port and path are ignored.
   */
  private final Hashtable<String, String> cookies = new Hashtable<>();

  public void putCookie(URL url, HttpURLConnection connection)
  {
    String cookie = cookies.get(url.getHost());
    if (cookie != null)
      connection.setRequestProperty("Cookie", cookie);
  }

  public void saveCookie(URL url, HttpURLConnection connection)
  {
    List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
    if (setCookies == null || setCookies.isEmpty())
      return;
    String old = cookies.get(url.getHost());
    // Pairs are keyed by cookie name in insertion order, so a new value replaces the old one in
    // place. For example, "a=1; b=2" with Set-Cookie "b=3; Path=/" gives "a=1; b=3".
    Map<String, String> merged = new LinkedHashMap<>();
    if (old != null)
      for (String pair : old.split("; "))
        merged.put(pair.split("=", 2)[0], pair);
    for (String setCookie : setCookies)
    {
      // Only the name=value part is kept; attributes after the first semicolon are dropped.
      String pair = setCookie.split(";", 2)[0];
      merged.put(pair.split("=", 2)[0], pair);
    }
    StringBuilder cookie = new StringBuilder();
    for (String pair : merged.values())
    {
      if (cookie.length() > 0)
        cookie.append("; ");
      cookie.append(pair);
    }
    cookies.put(url.getHost(), cookie.toString());
  }
}
