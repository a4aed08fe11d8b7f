// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): plain JSON POST.
package Cav.ML.Utility;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;

public class Connection {

  /** POSTs json to url without a proxy; returns the reply body, or null when no reply came. */
  public static String sendhttpPostrequest(String url, String json, Integer timeoutMillis) {
    return OkhttpConnections.sendPostRequest(url, json, timeoutMillis, timeoutMillis, timeoutMillis, null);
  }
}
