/*
 * fetchData walks grpGraphMap, turns each "groupId_graphId" key into a fetch URL, sends it through
 * a CheckgraphApi helper and parses the reply into vector to samples. Each parsed map is stored
 * under the metric's name, so two ids with the same name keep the one fetched last. getSampleData
 * returns whatever fetchData has filled, so it is empty if fetchData has not run.
 */
package com.dorrerio.autoRca.core.knowledgebase;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.DataFetch;
import com.dorrerio.autoRca.utility.DataFetchParams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects samples through the fetch API (Constants.fetchAPI) for every group/graph in metricsMap,
 * keyed first by graph name and then by vector name, like CheckgraphApi.
 */
public class Fetchapi extends DataFetchParams implements DataFetch {
  /**
   * Graph name -> vector name -> samples; filled by fetchData and returned as the same map by
   * getSampleData.
   */
  HashMap<String, HashMap<String, ArrayList<SampleData>>> rootCauseResponses = new HashMap<>();

  public Fetchapi(String start_date, String end_date, String vector, String ip, String testRun, GrpGraphName metricsMap, Proxy proxy) {
    super(start_date, end_date, vector, ip, testRun, metricsMap, proxy);
  }

  @Override
  public void fetchData() {
    // The request itself (GET, error retries, failure marking, API time) is CheckgraphApi's.
    CheckgraphApi checkgraphApi = new CheckgraphApi(start_date, end_date, vector, ip, testRun, metricsMap, proxy, "");
    for (Map.Entry<String, String> metric : metricsMap.grpGraphMap.entrySet()) {
      // Every key must hold an "_", since the second part is read without a check.
      String[] grpGraphids = metric.getKey().split("_");
      String url = modifyUrl(grpGraphids[0], grpGraphids[1]);
      Constants.rcaEngineLogger.debug("fetch API URL: " + url);
      String jsonResponse = checkgraphApi.sendRequest(url, 0, "", "");
      rootCauseResponses.put(metric.getValue(), parser(jsonResponse, url));
    }
  }

  @Override
  public HashMap<String, HashMap<String, ArrayList<SampleData>>> getSampleData() {
    return rootCauseResponses;
  }

  public String modifyUrl(String groupId, String graphId) {
    String url = Constants.fetchAPI;
    try {
      url = url.replace("<RangeStartTime>", start_date).replace("<RangeEndTime>", end_date).replace("<groupIdvalue>", groupId)
          .replace("<graphIdvalue>", graphId).replace("<vectorNamevalue>", vector).replace("<IP>", Constants.masterConfig.get("masterProtocol") + "://" + ip)
          .replace("<TestRun>", testRun).replace(" ", "%20").replace("\"", "");
    } catch (Exception e) {
      // The whole chain is one assignment, so any failure returns the template with no placeholder
      // filled.
      e.printStackTrace();
    }
    return url;
  }

  /**
   * Reads {"data":[{"vectorName","Samples":[{"PacketTime","graphValue","count","Min","Max"}]}]};
   * vectors read before a failure are kept.
   */
  private HashMap<String, ArrayList<SampleData>> parser(String json, String url) {
    HashMap<String, ArrayList<SampleData>> responseData = new HashMap<>();
    try {
      JsonArray data = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("data");
      for (int i = 0; i < data.size(); i++) {
        JsonObject vectorData = data.get(i).getAsJsonObject();
        JsonArray samples = vectorData.getAsJsonArray("Samples");
        ArrayList<SampleData> graphValueList = new ArrayList<>();
        for (int j = 0; j < samples.size(); j++) {
          JsonObject packet = samples.get(j).getAsJsonObject();
          // PacketTime is read in INPUTFORMATyy and stored both as millis and re-rendered in
          // INPUTFORMAT.
          long millis = TimeMorpher.dateToMillis(packet.get("PacketTime").getAsString(), Constants.INPUTFORMATyy);
          graphValueList.add(new SampleData(packet.get("graphValue").getAsDouble(), millis, TimeMorpher.millisToDate(millis, Constants.INPUTFORMAT),
              packet.get("count").getAsDouble(), packet.get("Min").getAsDouble(), packet.get("Max").getAsDouble()));
        }
        // A vector is stored only after all its samples parse, so a bad sample drops its whole
        // vector; a repeated vector name keeps the later list.
        responseData.put(vectorData.get("vectorName").getAsString(), graphValueList);
      }
    } catch (Exception e) {
      // The thread name is logged as the incident id, as the analysis threads are named after it.
      Constants.rcaEngineLogger.error("Error in fetch API data parsing. incident id " + Thread.currentThread().getName() + " url: " + url);
    }
    return responseData;
  }
}
