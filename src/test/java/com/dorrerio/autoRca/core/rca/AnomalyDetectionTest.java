/*
 * Tests Nearest's outlier and flatness indices on built sample lists, and Helper.checkAnomaly on
 * the scene's platform samples. It also tests the rankings and the RootierAnalysis drill-down,
 * which read response times from MetricCache. Tests that need given series call
 * cacheResponseTimes, which puts them into this thread's cache right after MetricCache.init.
 */
package com.dorrerio.autoRca.core.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Scene;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.BackCorrelations;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RootierAnalysis;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.PeakMetric;

import db.schema.TxnFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Spike and flatness detection through Nearest, on the scene's samples and on given ones, and the
 * rankings and the root-tier drill-down that rest on it.
 */
class AnomalyDetectionTest {
  static final long T0 = 1710498000000L; // 03/15/2024 10:20:00, the CPU spike on AppServer1
  static final long MINUTE = 60_000L;
  static Scene scene;
  static Constants constants;

  @BeforeAll
  static void loadScene() throws Exception {
    scene = new Scene();
    constants = scene.init();
  }

  /** One sample a minute from start. */
  static ArrayList<SampleData> samples(long start, double... values) {
    ArrayList<SampleData> samples = new ArrayList<>();
    for (int i = 0; i < values.length; i++)
      samples.add(new SampleData(values[i], start + i * MINUTE, ""));
    return samples;
  }

  /** Response times of Checkout around T0 (-10 to +5 minutes), spiking from T0 on or flat. */
  static ArrayList<SampleData> responseTimes(boolean spike) {
    // The 16 values span T0 minus 10 to T0 plus 5. With spike, indices 10 to 12, which are T0 to
    // T0 plus 2 minutes, read 1000, and every other value reads 100.
    double[] values = new double[16];
    for (int i = 0; i < values.length; i++)
      values[i] = spike && i >= 10 && i <= 12 ? 1000 : 100;
    return samples(T0 - 10 * MINUTE, values);
  }

  /** The response times of the given vectors as this thread's metric cache. */
  static void cacheResponseTimes(Map<String, ArrayList<SampleData>> series) {
    // Prepares this thread's cache entry, which the next line fetches by thread name.
    MetricCache.init(T0, T0);
    // The key is the metric name with dcIp appended. The new HashMap makes the Map.of input
    // writable.
    MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().put("Business Transaction Stats:Response Time" + scene.dcIp, new HashMap<>(series));
  }

  static Alert_Data responseTimeAlert(String vector) {
    // Threshold fields are 1000 and 500; the server is the second element of the vector, for
    // example WebServer1.
    return new Alert_Data("301", "Capacity", 3, "started", T0, "m", "WebTier-blue", vector, vector.split(">")[1], "1000", "500", "NA", "Avg",
        "jvm1", "Business Transaction Stats_10110", "Response Time_2", 0, "rule", scene.dcIp + "##1234");
  }

  @Test
  void theNearestAnomalyStartsTheLastRunOfOutliersUpToTheReferenceTime() {
    Nearest nearest = new Nearest();
    // Values are all zero; only the indices and their timestamps at T0 plus i minutes matter.
    ArrayList<SampleData> data = samples(T0, new double[12]);
    long reference = T0 + 8 * MINUTE;
    // The reference is index 8 and there is no window (-1). 10 lies after it, and the last run
    // ending at or before it is 8 alone, giving 8. With 2, 3, 4 the run starts at 2.
    assertEquals(8, nearest.getnearestourtliers(data, new ArrayList<>(List.of(2, 3, 4, 8, 10)), reference, -1L, -1));
    assertEquals(2, nearest.getnearestourtliers(data, new ArrayList<>(List.of(2, 3, 4)), reference, -1L, -1));
    // with a 5 minute window: outliers up to a minute after the reference count, older ones and those before the cutoff do not
    assertEquals(-1, nearest.getnearestourtliers(data, new ArrayList<>(List.of(2, 3)), reference, T0, 5));
    // 9 is one minute past the reference and counts. 8 is missing, so the run 6, 7 does not join
    // it, and the answer is 9.
    assertEquals(9, nearest.getnearestourtliers(data, new ArrayList<>(List.of(6, 7, 9)), reference, T0, 5));
    // A cutoff of T0 plus 7 excludes 6, so the run starts at 7.
    assertEquals(7, nearest.getnearestourtliers(data, new ArrayList<>(List.of(6, 7)), reference, T0 + 7 * MINUTE, 5));
  }

  @Test
  void aSpikeIsFoundOnTheAlertedServerAndNoneOnAFlatOne() {
    MetricCache.init(T0, T0);
    // On AppServer1's scene samples, the peak found lies at T0 with a value near 95, within 2.
    PeakMetric spike = Helper.checkAnomaly("CPU Stats:CPU Utilization", "AppTier-blue>AppServer1>jvm1", T0, scene.dcIp, constants, 1, 0);
    assertEquals(T0, spike.data.getTimeStampMillis());
    assertEquals(95, spike.data.getGraphVal(), 2);
    // AppServer2's CPU series has no spike, so null comes back instead of a PeakMetric.
    assertNull(Helper.checkAnomaly("CPU Stats:CPU Utilization", "AppTier-blue>AppServer2>jvm1", T0, scene.dcIp, constants, 1, 0));
  }

  @Test
  void flatnessIsARunOfAtLeastNValuesAtTheResourceThreshold() {
    Nearest nearest = new Nearest();
    // the first sample lies before the detection window (10 minutes back); the index counts it
    ArrayList<SampleData> flat = samples(T0 - 15 * MINUTE, 99, 50, 50, 50, 50, 50, 50, 95, 96, 97, 50);
    assertEquals(7, nearest.getFlatness(flat, "10108_3", "AppTier-blue>AppServer1>jvm1", "03/15/2024 10:20:00", scene.dcIp, constants, T0, -1L));
    ArrayList<SampleData> shortRun = samples(T0 - 15 * MINUTE, 99, 50, 50, 50, 50, 50, 50, 95, 96, 50, 97);
    assertEquals(-1, nearest.getFlatness(shortRun, "10108_3", "AppTier-blue>AppServer1>jvm1", "03/15/2024 10:20:00", scene.dcIp, constants, T0, -1L));
  }

  @Test
  void equallyWeightedAnomaliesAreAllRanked() {
    ArrayList<PeakMetric> anomalies = new ArrayList<>();
    HashMap<String, ArrayList<SampleData>> series = new HashMap<>();
    for (String server : List.of("AppServer1", "AppServer2", "AppServer3")) {
      series.put("AppTier-blue>" + server + ">jvm1>Checkout", responseTimes(true));
      anomalies.add(new PeakMetric("10110_2", "Business Transaction Stats:Response Time", "AppTier-blue>" + server + ">jvm1>Checkout", new SampleData(1000, T0, "")));
    }
    cacheResponseTimes(series);
    // Three servers with identical spikes rank equally, and all three are kept.
    assertEquals(3, BackCorrelations.getTopNmetrics(anomalies, scene.dcIp).size());
  }

  @Test
  void anAggregateAnomalyWithoutAnAnomalousTransactionRanksTheAggregate() {
    String allTransactions = "WebTier-blue>AllServers>AllInstances>AllTransactions";
    cacheResponseTimes(Map.of(allTransactions, responseTimes(true), "WebTier-blue>AllServers>AllInstances>Checkout", responseTimes(false)));
    // The AllTransactions aggregate spikes while Checkout stays flat, so the aggregate itself is
    // returned as the impacted transaction.
    assertEquals(Set.of(allTransactions), Helper.topNimpactedtransactions(responseTimeAlert("WebTier-blue>WebServer1>jvm1>AllTransactions"), T0, constants).keySet());
  }

  @Test
  void theDrillDownFollowsEveryAnomalousBranchToItsDeepestTier() {
    // Front calls TierA and TierB, TierA calls TierC and TierB calls TierD, all slow
    cacheResponseTimes(Map.of("TierA>AllServers>AllInstances>Checkout", responseTimes(true), "TierB>AllServers>AllInstances>Checkout", responseTimes(true),
        "TierC>AllServers>AllInstances>Checkout", responseTimes(true), "TierD>AllServers>AllInstances>Checkout", responseTimes(true)));
    RootierAnalysis analysis = new RootierAnalysis("Front", "Checkout", false, constants);
    String ip = "\"" + scene.dcIp + "\"";
    // Edges are comma-separated pairs of tier#@#transaction joined by ->, with a JSON map from
    // each tier to its data centre address.
    analysis.initialiseGraph(new ArrayList<>(List.of(new TxnFlow(
        "Front#@#Checkout->TierA#@#Checkout,Front#@#Checkout->TierB#@#Checkout,TierA#@#Checkout->TierC#@#Checkout,TierB#@#Checkout->TierD#@#Checkout",
        "{\"Front\":" + ip + ",\"TierA\":" + ip + ",\"TierB\":" + ip + ",\"TierC\":" + ip + ",\"TierD\":" + ip + "}"))));
    analysis.getRootTiersinTxn(T0, responseTimeAlert("WebTier-blue>WebServer1>jvm1>Checkout"));
    // Both branches are slow down to their ends, so the roots are the deepest tiers, TierC and
    // TierD, not TierA or TierB.
    assertEquals(Set.of("TierC#@#Checkout", "TierD#@#Checkout"), analysis.getProblematicOverallServers().keySet());
  }
}
