/*
 * Checks the platform-backed name and id lookups in GrpGraphName and the causer list ExecuteQuery
 * builds from correlation_weights. It also checks how BackCorrelations.getCausers records a causer
 * without an anomaly, and MetricCache.getmetricData on a wildcard vector. Everything runs against
 * the PlatformStandIn server and the scene's rows, with init called once before any test.
 */
package com.dorrerio.autoRca.core.helper;

import static com.dorrerio.autoRca.Scene.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Scene;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.ServerRca.Referencer;
import com.dorrerio.autoRca.utility.RcaNode;

import db.psql.ExecuteQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Metric names and ids from the platform, causers above the confidence score, the correlation
 * weights written for a causer, and a metric's samples by vector.
 */
class MetricLookupTest {
  static Scene scene;

  @BeforeAll
  static void loadScene() throws Exception {
    scene = new Scene();
    scene.init();
  }

  @Test
  void namesAndIdsComeFromThePlatformAndUnknownOnesReadNull() {
    GrpGraphName names = new GrpGraphName();
    assertEquals("CPU Stats:CPU Utilization", names.getGrpGraphName("10108_3", scene.dcIp, null));
    assertEquals("10120_1", GrpGraphName.getGrpGraphId("IntegrationPoint Stats:Response Time", scene.dcIp, null));
    // a causer name carries ":polarity:resource"
    assertEquals("10140_1", GrpGraphName.getGrpGraphId("Thread Hotspot Stats:Hotspot Count:1:0", scene.dcIp, null));
    assertEquals("Thread Hotspot Stats:Hotspot Count", names.getGrpGraphName("10140_1", scene.dcIp, null));
    // An unknown id reads as the literal null:null and an unknown name as null_null, and neither
    // is added to the Constants maps.
    assertEquals("null:null", names.getGrpGraphName("99999_9", scene.dcIp, null));
    assertEquals("null_null", GrpGraphName.getGrpGraphId("No Such Stats:Nothing", scene.dcIp, null));
    assertFalse(Constants.idToname.containsKey("99999_9") || Constants.nameToid.containsKey("No Such Stats:Nothing"));
  }

  @Test
  void causersBelowTheConfidenceScoreAreLeftOut() throws Exception {
    // Three causers of effect 10110_2: 49 hits of 100, 50 hits of 100, and one with polarity 3 and
    // 0 of 0.
    Scene.update("INSERT INTO correlation_weights (causer_id, effect_id, polarity, resource, hits, total) VALUES "
        + "('10150_1', '10110_2', NULL, NULL, 49, 100), ('10160_1', '10110_2', NULL, NULL, 50, 100), ('10170_1', '10110_2', '3', NULL, 0, 0)");
    // At the shipped confScore, 49 of 100 is dropped and 50 of 100 kept. A causer with a polarity
    // gets _polarity_resource appended, a null resource reading as 0. 10160_1, with null polarity,
    // has no suffix. The other entries come from scene.sql.
    assertEquals("[\"10170_1_3_0\",\"10108_3_1_0\",\"10120_1_1_0\",\"10130_1_1_0\",\"10160_1\"]",
        ExecuteQuery.getBackCorrMetricesIdsJson("10110_2", Constants.confScore));
    // At 95 only the 0-of-0 causer remains, so it passes whatever score is asked.
    assertEquals("[\"10170_1_3_0\"]", ExecuteQuery.getBackCorrMetricesIdsJson("10110_2", 95.0));
  }

  @Test
  void aCauserWithoutAnAnomalyIsCountedUnderItsOwnName() throws Exception {
    Constants constants = scene.init();
    constants.USEAPI = true;
    // With no stored weights for 10108_3 and USEAPI on, the causers come from the API.
    Scene.update("DELETE FROM correlation_weights WHERE effect_id = '10108_3'");
    long time = 1710499200000L; // 03/15/2024 10:40:00, WebServer2's CPU alert, with no thread hotspot on WebServer2
    // Prepares this thread's metric cache around the alert time before getCausers reads samples.
    MetricCache.init(time, time);
    RcaNode cpu = new RcaNode("10108_3", "CPU Stats:CPU Utilization", "WebTier-blue>WebServer2>jvm1", new SampleData(28, time, ""), "cpu");
    // No causer is anomalous, so the result is empty. The hotspot causer is still stored under its
    // name with 0 hits out of 1.
    assertTrue(BackCorrelations.getCausers(cpu, new HashMap<>(), time, new Referencer(), scene.dcIp, -1, constants).isEmpty());
    assertEquals(List.of("Thread Hotspot Stats:Hotspot Count", "0", "1"), List.of(value("SELECT causer_name FROM correlation_weights WHERE causer_id = '10140_1' AND effect_id = '10108_3'"),
        value("SELECT hits FROM correlation_weights WHERE causer_id = '10140_1'"), value("SELECT total FROM correlation_weights WHERE causer_id = '10140_1'")));
  }

  @Test
  void readsTheSamplesOfEveryServerForAVectorWithAWildcard() {
    // A distinct thread name gives this call its own cache entry, apart from other tests' threads.
    Thread.currentThread().setName("wildcard vector");
    HashMap<String, ArrayList<SampleData>> samples = MetricCache.getmetricData("CPU Stats:CPU Utilization", "10108_3", "AppTier-blue>*>jvm1",
        "03/15/2024 10:15:00", "03/15/2024 10:25:00", "1234", scene.dcIp, false, new ConcurrentHashMap<>(), false, scene.dcIp, Constants.machineConfigMap, null, "");
    // The * in the server position expands to both AppTier servers, each keyed by its full vector.
    assertEquals(Set.of("AppTier-blue>AppServer1>jvm1", "AppTier-blue>AppServer2>jvm1"), samples.keySet());
  }
}
