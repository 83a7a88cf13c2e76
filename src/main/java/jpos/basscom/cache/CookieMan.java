package jpos.basscom.cache;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

/** Keeps the cookies that each server sets and sends them back to it. */
public class CookieMan
{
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
    StringBuilder cookie = new StringBuilder();
    for (String setCookie : setCookies)
    {
      if (cookie.length() > 0)
        cookie.append("; ");
      cookie.append(setCookie.split(";", 2)[0]);
    }
    cookies.put(url.getHost(), cookie.toString());
  }
}
