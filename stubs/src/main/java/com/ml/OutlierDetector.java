// Stand-in for the platform's ML outlier library (outside library, not served by Maven Central): spike and flatness detection.
package com.ml;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;

import com.dorrerio.gui.server.external.dto.CheckGraphDataRequestDTO;
import com.dorrerio.gui.server.external.dto.CheckGraphDataResponseDTO;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Spikes: a value is an outlier when it lies above median + D x MAD of the valid values (-1 marks
 * no data) and, with aggregation, also above the baseline fence median + V x MAD of the metric's
 * business-hours samples. Only the last datapercentageAnomalywindow share of the values can be
 * outliers.
 */
public class OutlierDetector {
  private static final Logger logger = Logger.getLogger("RcaEngineLogger");
  /** Baseline fence and vector per request URL (plus body for the POST form). */
  private static final ConcurrentHashMap<String, Object[]> baselineCache = new ConcurrentHashMap<>();

  public Outliers findOutliers(String checkGraphApi, String fetchApi, String ip, String groupId, String graphId,
      String groupName, String graphName, String vectorPattern, String testRun, String baselineStart,
      String baselineEnd, String mode, ArrayList<Double> values, List<Double> baseline,
      Integer dUpperFenceSupport, Integer vUpperFenceSupport, Double dataPercentageAnomalyWindow,
      boolean applyAggregation, boolean useFetchApi, String dateFormat, Proxy proxy, Integer timeout,
      String tsdbCheckGraphApi, String alertInterface, String hComp) {
    Outliers outliers = new Outliers();
    if (values == null || values.isEmpty())
      return outliers;
    if (applyAggregation) {
      double v = vUpperFenceSupport == null ? 6 : vUpperFenceSupport;
      if (baseline != null) {
        // A baseline handed in by the caller replaces the fetch.
        ArrayList<Double> given = valid(baseline);
        outliers.aggregatedValue = given.isEmpty() ? -1 : upperFence(given, v);
        outliers.aggregationVector = vectorPattern;
      } else {
        aggregate(outliers, v, checkGraphApi, fetchApi, ip, groupId, graphId, vectorPattern, testRun,
            baselineStart, baselineEnd, mode, useFetchApi, proxy, timeout, tsdbCheckGraphApi, alertInterface, hComp);
      }
    }
    double fence = upperFence(valid(values), dUpperFenceSupport == null ? 3 : dUpperFenceSupport);
    if (outliers.aggregatedValue != -1)
      fence = Math.max(fence, outliers.aggregatedValue);
    int start = 0;
    if (dataPercentageAnomalyWindow != null && dataPercentageAnomalyWindow > 0 && dataPercentageAnomalyWindow < 1)
      start = values.size() - (int) Math.ceil(dataPercentageAnomalyWindow * values.size());
    for (int i = start; i < values.size(); i++) {
      Double value = values.get(i);
      if (isValid(value) && value > fence)
        outliers.indices.add(i);
    }
    return outliers;
  }

  /** Flatness: the indices of every run of at least n values at or above resourceThresholdpct. */
  public Outliers findOutliers(String checkGraphApi, String fetchApi, String ip, String groupId, String graphId,
      String groupName, String graphName, String vectorPattern, String testRun, String baselineStart,
      String baselineEnd, String mode, ArrayList<Double> values, List<Double> baseline,
      Integer dUpperFenceSupport, Integer vUpperFenceSupport, Double dataPercentageAnomalyWindow,
      boolean applyAggregation, boolean useFetchApi, String dateFormat, Proxy proxy, Integer timeout,
      String tsdbCheckGraphApi, String alertInterface, String hComp, Double resourceThresholdpct,
      int nConsecutiveFlatnessCheck) {
    Outliers outliers = new Outliers();
    if (values == null || resourceThresholdpct == null)
      return outliers;
    int n = Math.max(1, nConsecutiveFlatnessCheck);
    int runStart = 0;
    for (int i = 0; i <= values.size(); i++) {
      boolean high = i < values.size() && values.get(i) != null && values.get(i) >= resourceThresholdpct;
      if (high)
        continue;
      if (i - runStart >= n)
        for (int j = runStart; j < i; j++)
          outliers.indices.add(j);
      runStart = i + 1;
    }
    return outliers;
  }

  /**
   * Fetches the business-hours baseline: fetch API GET when useFetchApi, else TSDB check graph POST
   * when alertInterface is tsdb, else check graph GET. Leaves aggregatedValue -1 on any failure.
   */
  private void aggregate(Outliers outliers, double v, String checkGraphApi, String fetchApi, String ip,
      String groupId, String graphId, String vectorPattern, String testRun, String st, String et, String mode,
      boolean useFetchApi, Proxy proxy, Integer timeout, String tsdbCheckGraphApi, String alertInterface, String hComp) {
    String url = null;
    String body = null;
    try {
      boolean tsdb = !useFetchApi && "tsdb".equalsIgnoreCase(alertInterface);
      if (useFetchApi) {
        String scheme = checkGraphApi != null && checkGraphApi.contains("://")
            ? checkGraphApi.substring(0, checkGraphApi.indexOf("://")) : "http";
        url = fill(fetchApi, scheme + "://" + ip, groupId, graphId, vectorPattern, testRun, st, et, mode);
      } else if (tsdb) {
        url = tsdbCheckGraphApi.replace("<IP>", ip);
        body = new Gson().toJson(tsdbRequest(groupId, graphId, vectorPattern, testRun, st, et, hComp));
      } else {
        url = fill(checkGraphApi, ip, groupId, graphId, vectorPattern, testRun, st, et, mode);
      }
      String key = body == null ? url : url + "|" + body;
      Object[] cached = baselineCache.get(key);
      if (cached != null) {
        outliers.cacheHit = true;
        outliers.aggregatedValue = (Double) cached[0];
        outliers.aggregationVector = (String) cached[1];
        return;
      }
      long begin = System.currentTimeMillis();
      String json = tsdb ? OkhttpConnections.sendPostRequest(url, body, timeout, timeout, timeout, proxy)
          : OkhttpConnections.sendGetRequest(url, timeout, timeout, timeout, proxy);
      outliers.apiTime = System.currentTimeMillis() - begin;
      if (json == null)
        throw new Exception("no reply");
      ArrayList<Double> samples = new ArrayList<>();
      ArrayList<String> vectors = new ArrayList<>();
      if (tsdb)
        parseTsdb(json, samples, vectors);
      else
        parse(json, samples, vectors);
      samples = valid(samples);
      if (samples.isEmpty())
        throw new Exception("no baseline samples");
      outliers.aggregatedValue = upperFence(samples, v);
      outliers.aggregationVector = vectors.size() == 1 ? vectors.get(0) : vectorPattern;
      if (baselineCache.size() > 1000)
        baselineCache.clear();
      baselineCache.put(key, new Object[] {outliers.aggregatedValue, outliers.aggregationVector});
    } catch (Exception e) {
      outliers.aggregatedValue = -1;
      logger.debug("Aggregation baseline not available, url: " + url + " : " + e);
    }
  }

  private static String fill(String template, String ipValue, String groupId, String graphId, String vector,
      String testRun, String st, String et, String mode) {
    return template.replace("<IP>", ipValue).replace("<groupIdvalue>", groupId).replace("<graphIdvalue>", graphId)
        .replace("<vectorNamevalue>", vector).replace("<TestRun>", testRun).replace("<RangeStartTime>", st)
        .replace("<RangeEndTime>", et).replaceAll("mode=\\d+", "mode=" + mode).replace(" ", "%20").replace("\"", "");
  }

  /** Tags for the pattern "Tier.*[Last]": the first level, the last one when given, "*" between. */
  private static CheckGraphDataRequestDTO tsdbRequest(String groupId, String graphId, String vectorPattern,
      String testRun, String st, String et, String hComp) {
    CheckGraphDataRequestDTO request = new CheckGraphDataRequestDTO();
    request.getMeasure().setMgId(Integer.parseInt(groupId));
    request.getMeasure().setMetricId(Integer.parseInt(graphId));
    List<SubjectTags> tags = new ArrayList<>();
    String[] levels = hComp == null || hComp.isEmpty() ? new String[0] : hComp.split(">");
    String[] parts = vectorPattern.split("\\.\\*", -1);
    for (int i = 0; i < levels.length; i++) {
      String value = "*";
      if (i == 0 && !parts[0].isEmpty())
        value = parts[0];
      else if (i > 0 && i == levels.length - 1 && parts.length > 1 && !parts[parts.length - 1].isEmpty())
        value = parts[parts.length - 1];
      SubjectTags tag = new SubjectTags();
      tag.setKey(levels[i]);
      tag.setValue(value);
      tag.setMode((short) (value.equals("*") ? 2 : 1));
      tags.add(tag);
    }
    request.getSubject().setTags(tags);
    request.setTestRun(Integer.parseInt(testRun));
    request.setStartTime(st);
    request.setEndTime(et);
    return request;
  }

  /** Check graph / fetch API reply: {"data":[{"vectorName","Samples":[{"graphValue"..}]}]} or {"Samples":[..]}. */
  private static void parse(String json, List<Double> samples, List<String> vectors) {
    JsonObject reply = JsonParser.parseString(json).getAsJsonObject();
    if (reply.has("data")) {
      for (JsonElement vector : reply.getAsJsonArray("data")) {
        vectors.add(vector.getAsJsonObject().get("vectorName").getAsString());
        addValues(vector.getAsJsonObject().getAsJsonArray("Samples"), samples);
      }
    } else {
      addValues(reply.getAsJsonArray("Samples"), samples);
    }
  }

  private static void addValues(JsonArray array, List<Double> samples) {
    for (JsonElement sample : array)
      samples.add(Double.parseDouble(sample.getAsJsonObject().get("graphValue").getAsString()));
  }

  private static void parseTsdb(String json, List<Double> samples, List<String> vectors) throws Exception {
    CheckGraphDataResponseDTO reply = new Gson().fromJson(json, CheckGraphDataResponseDTO.class);
    if (reply.getErrorMsg() != null)
      throw new Exception(reply.getErrorMsg());
    for (CheckGraphDataResponseDTO.VectorData vector : reply.getSampleData()) {
      vectors.add(vector.getVecName());
      for (CheckGraphDataResponseDTO.Sample sample : vector.getData())
        samples.add(sample.getGraphValue());
    }
  }

  private static boolean isValid(Double value) {
    return value != null && !value.isNaN() && value != -1;
  }

  private static ArrayList<Double> valid(List<Double> values) {
    ArrayList<Double> result = new ArrayList<>();
    for (Double value : values)
      if (isValid(value))
        result.add(value);
    return result;
  }

  /** median + k x median absolute deviation; +infinity when there are no values. */
  private static double upperFence(List<Double> values, double k) {
    if (values.isEmpty())
      return Double.POSITIVE_INFINITY;
    double median = median(values);
    ArrayList<Double> deviations = new ArrayList<>();
    for (double value : values)
      deviations.add(Math.abs(value - median));
    return median + k * median(deviations);
  }

  private static double median(List<Double> values) {
    ArrayList<Double> sorted = new ArrayList<>(values);
    Collections.sort(sorted);
    int n = sorted.size();
    return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
  }
}
