/*
 * Fetches check-graph time series for each group/graph pair in metricsMap.grpGraphMap and stores
 * the parsed samples, keyed first by graph name and then by vector name. When the alert interface
 * is "tsdb", a JSON body is built from the Constants.tsdbrequestconf template and POSTed to a
 * fixed URL, and the reply is read through CheckGraphDataResponseDTO. Any other interface fills
 * placeholders in a GET URL and reads the raw JSON with the single-vector or multi-vector parser.
 * sendRequest is shared by both paths: it retries some error replies, flags failures in
 * Constants.apifailurecase under the current thread name, and adds elapsed time to that thread's
 * MetricCache entry. fetchData must run before getSampleData returns anything.
 */
package com.dorrerio.autoRca.core.knowledgebase;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.DataFetch;
import com.dorrerio.autoRca.utility.DataFetchParams;
import com.dorrerio.autoRca.utility.HierarchicalComponent;
import com.dorrerio.gui.server.external.dto.CheckGraphDataRequestDTO;
import com.dorrerio.gui.server.external.dto.CheckGraphDataResponseDTO;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CheckgraphApi extends DataFetchParams implements DataFetch {
	/**
	 * Outer key is the graph name (the grpGraphMap value), inner key is the vector name. Two
	 * metrics with the same graph name overwrite each other, and a graph whose reply failed to
	 * parse is stored with an empty or partial map.
	 */
	HashMap<String, HashMap<String, ArrayList<SampleData>>> rootCauseResponses = new HashMap<>();

	/**
	 * Every argument goes to DataFetchParams, whose fields (start_date, end_date, vector, ip,
	 * testRun, metricsMap, proxy, alertInterface) the methods below read.
	 */
	public CheckgraphApi(String start_date, String end_date, String vector, String ip, String testRun,
			GrpGraphName metricsMap, Proxy proxy, String alertInterface) {
		super(start_date, end_date, vector, ip, testRun, metricsMap, proxy, alertInterface);
	}

	@Override
	public void fetchData() {
	  
	  // The interface check ignores case, and any value other than "tsdb" takes the GET path.
	  if(alertInterface.equalsIgnoreCase("tsdb")){
	      for (Map.Entry<String, String> metric : metricsMap.grpGraphMap.entrySet()) {
          Constants.rcaEngineLogger.info("GroupGraphId: "+ metric.getKey() + ", GroupGraphName:" +  metric.getValue());
          // Each key must have the form "groupId_graphId". A key without "_" makes grpGraphids[1]
          // throw, which fetchData does not catch. For example, key "10108_3" with value "CPU"
          // queries group 10108, graph 3 and stores the result under "CPU".
          String[] grpGraphids = metric.getKey().split("_");

          String url = modifytsdbUrl();
          CheckGraphDataRequestDTO requestBody = Createrequestbody(grpGraphids[0], grpGraphids[1]);
          String requestJsonify = jsonify(requestBody);
          Constants.rcaEngineLogger.debug("tsdbcheckgraph API URL: " + url);
          Constants.rcaEngineLogger.debug("requestbody: " + requestJsonify);
          // A count of 0 starts the retry counter, although the tsdb path never retries.
          String jsonResponse = sendRequest(url, 0, requestJsonify, alertInterface);
          HashMap<String, ArrayList<SampleData>> responseData = tsdbParser(jsonResponse);
          rootCauseResponses.put(metric.getValue(), responseData);
        }
	    
	  }else {
	    for (Map.Entry<String, String> metric : metricsMap.grpGraphMap.entrySet()) {
        String[] grpGraphids = metric.getKey().split("_");
        String url = modifyUrl(grpGraphids[0], grpGraphids[1]);

        String jsonResponse = sendRequest(url, 0, "", alertInterface);
        HashMap<String, ArrayList<SampleData>> responseData;
        // A vector containing ".*" is treated as a pattern, so the reply holds one entry per
        // matched vector under "data" and needs multiVectorParser.
        if (vector.contains(".*")) {
          responseData = multiVectorParser(jsonResponse, url);
        } else {
          responseData = parser(jsonResponse, url);
        }

        rootCauseResponses.put(metric.getValue(), responseData);

      }
	  }

	}

  /**
   * Starts from the configured template and sets the group and graph ids, the subject tags, the
   * test run, the time range and the token on it. If any step throws, the DTO is returned as built
   * up to that step, so fields after the failing one stay as the template left them.
   */
  public CheckGraphDataRequestDTO Createrequestbody(String groupId, String graphId) {
    CheckGraphDataRequestDTO requestDTO = new CheckGraphDataRequestDTO();

    try {
      String requstconf = Constants.tsdbrequestconf;
      final Gson gson = new Gson();
      requestDTO = gson.fromJson(requstconf, CheckGraphDataRequestDTO.class);
      // Both ids must be numeric strings. A NumberFormatException is caught below, and the measure
      // then keeps its template values.
      requestDTO.getMeasure().setMgId(Integer.parseInt(groupId));
      requestDTO.getMeasure().setMetricId(Integer.parseInt(graphId));

      HierarchicalComponent hierarchicalComponent = new HierarchicalComponent();
      String hComp = hierarchicalComponent.getHierarchialComponentLevel(groupId, Integer.parseInt(testRun), Constants.masterConfig.get("masterProtocol") + "://" + ip, proxy);
      String convertedvectorpattern = HierarchicalComponent.getHierarchicalWiseConversionVector(hComp, vector);
      Constants.rcaEngineLogger.info("HierarchicalComponent: " + hComp + "| Original Vector: " + vector + "| Converted vector pattern: " + convertedvectorpattern);
      List<SubjectTags> subjectTags = hierarchicalComponent.getSubjectWiseTags(hComp, convertedvectorpattern);
      requestDTO.getSubject().setTags(subjectTags);

      requestDTO.setTestRun(Integer.parseInt(testRun));
      requestDTO.setStartTime(start_date);
      requestDTO.setEndTime(end_date);
      // The token comes from the machine config entry for ip. Without an entry this throws, and
      // the token is left unset.
      requestDTO.setToken(Constants.machineConfigMap.get(ip).getChkgraphApiAccessToken());
    } catch (Exception e) {
      e.printStackTrace();
      Constants.rcaEngineLogger.debug("Error while creating tsdb checkgraph Api request body" + e);
    }
    return requestDTO;
  }

  @Override
  public HashMap<String, HashMap<String, ArrayList<SampleData>>> getSampleData() {
    return rootCauseResponses;
  }

  /**
   * Replaces each placeholder in the configured template, then encodes spaces as %20 and drops
   * double quotes. If any lookup in the chain throws, for example because ip has no machine
   * config, none of the replacements is assigned and the raw template is returned.
   */
  public String modifyUrl(String groupId, String graphId) {
     String url = Constants.CheckGraphAPI;

    try { 
      url = url.replace("<RangeStartTime>", start_date).replace("<RangeEndTime>", end_date).replace("<groupIdvalue>", groupId)
          .replace("<graphIdvalue>", graphId).replace("<vectorNamevalue>", vector).replace("<IP>", Constants.masterConfig.get("masterProtocol") + "://" + ip).replace("<TestRun>", testRun)
          .replace("<accesstoken>", Constants.machineConfigMap.get(ip).getChkgraphApiAccessToken()).replace("<SID>", Constants.machineConfigMap.get(ip).getChkgraphApiSID()).replace(" ", "%20").replace("\"", "");
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(Thread.currentThread().getName() + ", url: " + url);
    }
    // Outside debug mode, requests go out with mode=0, and sendRequest switches to mode=2 only
    // when the reply reports an error.
    if (!Constants.debugMode) {
      url = url.replace("mode=2", "mode=0");
    }
    return url;
  }

  /**
   * Only the host is filled into the URL, because the tsdb path carries every other parameter in
   * the request body.
   */
  public String modifytsdbUrl() {

    String url = Constants.tsdbcheckgraphAPI;

    try {
      url = url.replace("<IP>",  Constants.masterConfig.get("masterProtocol") + "://" + ip);
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(Thread.currentThread().getName() + ", url: " + url);
    }

    return url;
  }

  /**
   * Returns the reply text. When the HTTP helper returns null, that null is kept in json, the
   * thread is flagged as failed and null is returned. An exception thrown before any reply leaves
   * "" as the result.
   */
  public String sendRequest(String url, int count, String requestBody, String alertInterface) {
    String json = "";
    try {

      Long startTime = System.currentTimeMillis();
      if (alertInterface.equalsIgnoreCase("tsdb")) {
        json = OkhttpConnections.sendPostRequest(url, requestBody, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
      } else {
        json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
      }
        if (json == null) {
          throw new Exception();
        }
      // These error-text checks run only on the GET path. Pattern.matches must match the whole
      // string, and "." does not cross line breaks, so these checks fire only on replies that
      // contain no line terminator.
      if (!alertInterface.equalsIgnoreCase("tsdb")) {
        // An error reply is fetched again once in mode=2, except when it reports invalid inputs or
        // no vector match, and never in debug mode.
        if ((Pattern.matches(".*ERROR.*", json) || Pattern.matches(".*Error.*", json)) && !Pattern.matches(".*Inputs are not valid.*", json) && !Pattern.matches(".*No matching graphs found based on vector pattern.*", json) && !Constants.debugMode) {
          url = url.replace("mode=0", "mode=2");
          json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
        }
        // A "Maximum" error is retried after a 1 s pause, with count passed down so that the
        // recursion stops once count reaches 3. One still there after that marks the thread failed.
        while (Pattern.matches(".*ERROR: Maximum.*", json) && count < 3) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // The recursive call repeats the mode=2 check, its own loop and its own timing. With
          // count 0, the calls run with counts 1, 2 and 3. The call at 3 does not loop, and it
          // flags the thread if the error is still there.
          json = sendRequest(url, ++count, requestBody, alertInterface);
        }
        if (count >= 3 && Pattern.matches(".*ERROR: Maximum.*", json)) {
          Constants.apifailurecase.put(Thread.currentThread().getName(), "true");
        }
      }
      Long endTime = System.currentTimeMillis();
      // Time is added only when the thread already has a MetricCache entry; no entry is created
      // here.
      if (MetricCache.dataCache.containsKey(Thread.currentThread().getName())) {
        long prevTime = MetricCache.dataCache.get(Thread.currentThread().getName()).getApiHitTime();
        MetricCache.dataCache.get(Thread.currentThread().getName()).setApiHitTime(prevTime + (endTime - startTime));
      }
    } catch (Exception e) {
      StringWriter sw = new StringWriter();
      PrintWriter px = new PrintWriter(sw);
      e.printStackTrace(px);
      Utils.logEvents(sw.toString(), "Exception in CheckgraphApi: " + url);
      // Any exception, including the null reply above, marks this thread's API call as failed.
      Constants.apifailurecase.put(Thread.currentThread().getName(), "true");
      try {
        sw.flush();
        sw.close();
        px.flush();
        px.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
    return json;

  }

  /**
   * Reads the "Samples" array into one list stored under the configured vector. PacketTime is
   * parsed and reformatted with INPUTFORMAT. A single bad packet throws, so nothing is put and the
   * map comes back empty.
   */
  private HashMap<String, ArrayList<SampleData>> parser(String json, String url) {
    HashMap<String, ArrayList<SampleData>> response = new HashMap<>();
    try {
      JsonParser jp = new JsonParser();
      JsonObject jsonObject = (JsonObject) jp.parse(json);
      JsonArray jsonArray = (JsonArray) jsonObject.get("Samples");
      ArrayList<SampleData> graphValueList = new ArrayList<>();
      for (int i = 0; i < jsonArray.size(); i++) {
        JsonObject packet = (JsonObject) jsonArray.get(i);
        String time = packet.get("PacketTime").getAsString();
        Double val = packet.get("graphValue").getAsDouble();
        long millis = TimeMorpher.dateToMillis(time, Constants.INPUTFORMAT);
        double count = packet.get("count").getAsDouble();
        // String.valueOf yields the element's JSON text, so both "\"12.5\"" and 12.5 parse to 12.5
        // once the quotes are removed.
        double min = Double.parseDouble(String.valueOf(packet.get("Min")).replace("\"", ""));
        double max = Double.parseDouble(String.valueOf(packet.get("Max")).replace("\"", ""));
        String StringDate = TimeMorpher.millisToDate(millis, Constants.INPUTFORMAT);
        SampleData sampleData = new SampleData(val, millis, StringDate, count, min, max);
        graphValueList.add(sampleData);
      }
      response.put(vector, graphValueList);

    } catch (Exception e) {
 	  Constants.rcaEngineLogger.error("Error in graphData parsing.incident id"+Thread.currentThread().getName()+" url: "+url);
    }

    return response;
  }

  /**
   * Reads the "data" array, where each entry carries its own vectorName and Samples, and builds
   * one list per vector. When an entry fails, the vectors already put are kept, and that one and
   * any after it are lost.
   */
  private HashMap<String, ArrayList<SampleData>> multiVectorParser(String json, String url) {
    HashMap<String, ArrayList<SampleData>> responseData = new HashMap<>();
    try {
      JsonParser jp = new JsonParser();
      JsonElement jsonElement = jp.parse(json);
      JsonObject jsonObject = (JsonObject) jsonElement;
      JsonArray jsonArray = jsonObject.getAsJsonArray("data");
      for (int i = 0; i < jsonArray.size(); i++) {
        JsonObject vectorData = (JsonObject) jsonArray.get(i);
        JsonArray samples = vectorData.getAsJsonArray("Samples");
        String vectorName = String.valueOf(vectorData.get("vectorName")).replace("\"", "");
        ArrayList<SampleData> graphValueList = new ArrayList<>();
        for (int j = 0; j < samples.size(); j++) {
          JsonObject jsonObj = (JsonObject) samples.get(j);
          // graphValue is parsed without removing quotes, so it must be a JSON number. A quoted
          // value throws here, unlike Min, Max and count.
          double graphValue = Double.parseDouble(String.valueOf(jsonObj.get("graphValue")));
          String packetTime = String.valueOf(jsonObj.get("PacketTime"));
          double min = Double.parseDouble(String.valueOf(jsonObj.get("Min")).replace("\"", ""));
          double max = Double.parseDouble(String.valueOf(jsonObj.get("Max")).replace("\"", ""));
          double count = Double.parseDouble(String.valueOf(jsonObj.get("count")).replace("\"", ""));
          // Times are parsed with INPUTFORMATyy but stored as text in INPUTFORMAT.
          long millis = TimeMorpher.dateToMillis(packetTime.replace("\"", ""), Constants.INPUTFORMATyy);
          String StringDate = TimeMorpher.millisToDate(millis, Constants.INPUTFORMAT);
          SampleData sampleData = new SampleData(graphValue, millis, StringDate, count, min, max);
          graphValueList.add(sampleData);
        }
        responseData.put(vectorName, graphValueList);
      }
    } catch (Exception e) {
 	  Constants.rcaEngineLogger.error("Error in graphData parsing.incident id"+Thread.currentThread().getName()+"  url: "+url);

    }
    return responseData;
  }

  /**
   * A non-null errorMsg in the reply is logged and ends parsing with an empty map. Otherwise each
   * sample set becomes a list keyed by its vecName, and a later duplicate vecName replaces an
   * earlier one. An exception part way through keeps the sets already put.
   */
  private HashMap<String, ArrayList<SampleData>> tsdbParser(String jsonResponse) {
    HashMap<String, ArrayList<SampleData>> responseData = new HashMap<>();
    try {

      final Gson gson = new Gson();
      CheckGraphDataResponseDTO checkGraphDataResponseDTO = gson.fromJson(jsonResponse, CheckGraphDataResponseDTO.class);
      if (checkGraphDataResponseDTO.getErrorMsg() != null) {
        Constants.rcaEngineLogger.debug("Error while fetching tsdb checkgraph api data" + checkGraphDataResponseDTO.getErrorMsg());
        throw new Exception();
      }

      for (int i = 0; i < checkGraphDataResponseDTO.getSampleData().length; i++) {
        ArrayList<SampleData> graphValueList = new ArrayList<>();

        String vectorName = checkGraphDataResponseDTO.getSampleData()[i].getVecName();
        for (int j = 0; j < checkGraphDataResponseDTO.getSampleData()[i].getData().length; j++) {

          String time = checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getPacketTime();
          Double val = checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getGraphValue();
          long millis = TimeMorpher.dateToMillis(time, Constants.INPUTFORMATyy);
          double count = checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getCount();
          double min = Double.parseDouble(String.valueOf(checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getMin()));
          double max = Double.parseDouble(String.valueOf(checkGraphDataResponseDTO.getSampleData()[i].getData()[j].getMax()));

          // Unlike the other two parsers, the tsdb path both parses and formats times with
          // INPUTFORMATyy.
          String StringDate = TimeMorpher.millisToDate(millis, Constants.INPUTFORMATyy);

          final SampleData sampleData = new SampleData(val, millis, StringDate, count, min, max);
          graphValueList.add(sampleData);
        }

        responseData.put(vectorName, graphValueList);

      }

    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Error in GraphData parsing." + "Incident Id: " +Thread.currentThread().getName());
    }

    return responseData;
  }

  /**
   * Serializes the request with Gson. If serialization throws, the stack trace is printed and ""
   * is sent as the body.
   */
  public String jsonify(CheckGraphDataRequestDTO request) {
    final Gson gson = new Gson();
    String json = "";
    try {
      json = gson.toJson(request, CheckGraphDataRequestDTO.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return json;
  }

}
