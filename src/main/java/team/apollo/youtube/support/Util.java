package team.apollo.youtube.support;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class Util {

  /**
   * Always null here, so both fetch methods connect directly.
   */
  private static Proxy getProxy() {
    return null;
  }
  
  /**
   * Fetches the content of a URL as a UTF-8 string, going through a proxy if one is configured.
   */
  public static String fetchURLAsString(String aUrl) throws IOException {
    // The body is decoded as UTF-8 whatever charset the response declares. Connection and read
    // errors propagate as IOException.
    URL url = new URL(aUrl);
    Proxy proxy = getProxy();
    URLConnection connection;
    if (proxy == null) {
      connection = url.openConnection();
    } else {
      connection = url.openConnection(proxy);
    }
    connection
        .setRequestProperty("User-Agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:24.0) Gecko/20100101 Firefox/24.0");
    try (InputStream in = connection.getInputStream()) {
      return IOUtils.toString(in, "utf8");
    }
  }

  /**
   * Tests with a HEAD request whether the URL resource answers with HTTP 200,
   * going through a proxy if one is configured.
   */
  public static boolean testURLResourceExists(String aUrl) {
    // Any exception, including a non-HTTP URL failing the cast, yields false. Only a final status
    // of 200 counts as present.
    boolean exists = false;
    HttpURLConnection conn = null;
    Proxy proxy = getProxy();
    try {
      if (proxy == null) {
        conn = (HttpURLConnection) new URL(aUrl).openConnection();
      } else {
        conn = (HttpURLConnection) new URL(aUrl).openConnection(proxy);
      }
      conn.setRequestProperty("User-Agent",
          "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:24.0) Gecko/20100101 Firefox/24.0");
      conn.setRequestMethod("HEAD");
      exists = conn.getResponseCode() == 200;
    }
    catch (Exception e) {
      //ignore
    } finally {
      // Swallows the NullPointerException thrown when the connection was never opened.
      try {conn.disconnect();} catch(Exception e) {}
    }
    return exists;
  }

}
