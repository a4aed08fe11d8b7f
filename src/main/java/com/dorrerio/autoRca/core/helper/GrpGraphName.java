/*
 * Keeps a per-instance map of the metric ids this collection needs, which Fetchapi iterates as id
 * to name. The static lookups consult the shared Constants caches first and then the platform API.
 * Only lookups whose id and name both avoid the text "null" are cached, so failures are retried on
 * every later call.
 */
package com.dorrerio.autoRca.core.helper;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.DataCollect;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Proxy;
import java.util.HashMap;

/**
 * Resolves metric ids ("groupId_graphId") and names ("Group:Graph") through the Constants caches
 * idToname/nameToid, asking the platform on a miss. A failed lookup gives a value containing
 * "null", never Java null, and is not cached.
 */
public class GrpGraphName {
  // metric id -> metric name of the metrics collected by this instance
  public HashMap<String, String> grpGraphMap = new HashMap<String, String>();

  public GrpGraphName() {
  }

  public void addTomaps(String metName, String metId) {
    grpGraphMap.put(metId, metName);
  }

  /**
   * Name of metId, also added to grpGraphMap.
   */
  public String getGrpGraphName(String metId, String ip, Proxy proxy) {
    String[] ids = metId.split("_");
    // An id without "_" is sent with graph id "null"; its result is never cached because the id
    // contains "null".
    String name = getGrpGraphName(ids[0], ids.length > 1 ? ids[1] : "null", "", "", ip, proxy);
    // The name is stored even when the lookup failed, so grpGraphMap may hold "null:null".
    grpGraphMap.put(metId, name);
    return name;
  }

  public String getGrpGraphName(String groupId, String graphId, String startTime, String endTime, String ip, Proxy proxy) {
    String metId = groupId + "_" + graphId;
    if (Constants.idToname.containsKey(metId)) {
      return Constants.idToname.get(metId);
    }
    // Returned when the API call or parsing fails.
    String name = "null:null";
    try {
      String json = DataCollect.runApi(groupId, graphId, startTime, endTime, ip, Constants.GetGraphNameAPI, proxy);
      JsonObject metricInfo = new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("metricinfo");
      // A missing field prints as "null", e.g. "CPU Stats:null".
      name = String.valueOf(metricInfo.get("GroupName")).replace("\"", "") + ":" + String.valueOf(metricInfo.get("GraphName")).replace("\"", "");
    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Metric name not found for id: " + metId);
    }
    addToCache(metId, name);
    return name;
  }

  /**
   * Id of metName; a causer name may carry ":polarity:resource", which the lookup ignores.
   */
  public static String getGrpGraphId(String metName, String ip, Proxy proxy) {
    String[] names = metName.split(":");
    // e.g. "CPU Stats:Utilization:1:cpu" is looked up as "CPU Stats:Utilization"; a name without
    // ":" becomes "Name:null".
    metName = names[0] + ":" + (names.length > 1 ? names[1] : "null");
    if (Constants.nameToid.containsKey(metName)) {
      return Constants.nameToid.get(metName);
    }
    String metId = "null_null";
    try {
      String id = DataCollect.runGrpGraphNameToIdApi(names[0], names.length > 1 ? names[1] : "null", ip, Constants.GrpGraphNameToIdAPI, proxy);
      // An empty reply keeps "null_null".
      if (!id.isEmpty()) {
        metId = id;
      }
    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Metric id not found for name: " + metName);
    }
    addToCache(metId, metName);
    return metId;
  }

  private static void addToCache(String metId, String metName) {
    // The test is for the substring, so a real name containing "null" is never cached and is
    // fetched again on each call.
    if (!metId.contains("null") && !metName.contains("null")) {
      Constants.idToname.put(metId, metName);
      Constants.nameToid.put(metName, metId);
    }
  }
}
