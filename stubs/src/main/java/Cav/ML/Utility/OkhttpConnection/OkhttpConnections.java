// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): HTTP GET/POST over okhttp.
package Cav.ML.Utility.OkhttpConnection;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.log4j.Logger;

/**
 * Returns the reply body whatever the HTTP status (the platform reports errors in the body), or
 * null when no reply came. A null proxy means a direct connection. Timeouts are in ms.
 */
public class OkhttpConnections {
  private static final Logger logger = Logger.getLogger("RcaEngineLogger");
  private static final OkHttpClient baseClient = new OkHttpClient();
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

  public static String sendGetRequest(String url, Integer connectTimeout, Integer readTimeout, Integer writeTimeout, Proxy proxy) {
    return send(url, null, connectTimeout, readTimeout, writeTimeout, proxy);
  }

  public static String sendPostRequest(String url, String json, Integer connectTimeout, Integer readTimeout, Integer writeTimeout, Proxy proxy) {
    return send(url, json == null ? "" : json, connectTimeout, readTimeout, writeTimeout, proxy);
  }

  private static String send(String url, String json, Integer connectTimeout, Integer readTimeout, Integer writeTimeout, Proxy proxy) {
    try {
      OkHttpClient client = baseClient.newBuilder()
          .connectTimeout(millis(connectTimeout), TimeUnit.MILLISECONDS)
          .readTimeout(millis(readTimeout), TimeUnit.MILLISECONDS)
          .writeTimeout(millis(writeTimeout), TimeUnit.MILLISECONDS)
          .proxy(proxy == null ? Proxy.NO_PROXY : proxy)
          .build();
      Request.Builder request = new Request.Builder().url(url);
      if (json != null)
        request.post(RequestBody.create(json, JSON));
      try (Response response = client.newCall(request.build()).execute()) {
        if (!response.isSuccessful())
          logger.warn("HTTP " + response.code() + " from " + url);
        ResponseBody body = response.body();
        return body == null ? null : body.string();
      }
    } catch (Exception e) {
      logger.error("HTTP request failed: " + url + " : " + e);
      return null;
    }
  }

  private static long millis(Integer timeout) {
    return timeout == null ? 10000 : timeout;
  }
}
