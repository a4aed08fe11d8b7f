/*
 * Starts one engine for the class in a Scene with debug mode, the fetch API and the reduced node
 * engine switched on, and the check-graph API pointed at an unavailable path. The tests then
 * assert on the database rows and log lines the engine produces. All tests share the static scene
 * and wait with await until the rows they need exist, so they do not depend on each other's order.
 */
package com.dorrerio.autoRca;

import static com.dorrerio.autoRca.Scene.await;
import static com.dorrerio.autoRca.Scene.column;
import static com.dorrerio.autoRca.Scene.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine replaying stubs/data/alerthistory.csv in debug mode, with samples from the fetch API
 * and the reduced node engine: the debug replay, the reduced graph and the fetch API path of the
 * metric samples.
 */
class DebugReplayRunTest {
  /**
   * Created once in startEngine and shared by every test, with no reset in between.
   */
  static Scene scene;

  @BeforeAll
  static void startEngine() throws Exception {
    scene = new Scene();
    // Each edit and the filter row are in place before startEngine below, so the engine runs with
    // these settings from the start.
    scene.replace("rcaConfig/DebugModeConfig.json", "\"DebugMode\":false", "\"DebugMode\":true");
    scene.set("rcaConfig/ConstantsFile.txt", "usefetchApi", "true");
    scene.set("rcaConfig/ConstantsFile.txt", "reducedNodeEngine", "true");
    // samples can only come through the path under test
    scene.set("rcaConfig/APIFile.conf", "CheckGraphAPI", "<IP>/unavailable");
    // Excludes alerts of this vector from RCA, the same rule the default-configuration test
    // inserts.
    Scene.update("INSERT INTO filter_rules (module, positive, pattern) VALUES ('rca', false, ?)", "AppTier-blue>AppServer1>jvm1>Checkout");
    scene.startEngine();
  }

  @Test
  void replaysTheEscalatedUnfilteredAlertsOfTheFile() throws Exception {
    // Waits for the last alert in the file before checking the whole set, so the list comparison
    // does not race the replay.
    await("SELECT count(*) > 0 FROM alerts WHERE id = '109' AND ip = ?", scene.dcIp + "##1234");
    // Ids are compared as sorted text. Rows with id '-' or ids containing cId are excluded, and
    // the expected list has no 107 or 108.
    assertEquals(List.of("101", "102", "103", "104", "105", "106", "109"),
        column("SELECT DISTINCT id FROM alerts WHERE ip = ? AND id <> '-' AND id NOT LIKE '%cId%' ORDER BY id", scene.dcIp + "##1234"));
    // Alert 109 keeps the time it has in the file and is stored with status started.
    assertEquals(List.of("2024-03-15 10:40:00", "started"), List.of(value("SELECT alert_time FROM alerts WHERE id = '109'"),
        value("SELECT status FROM alerts WHERE id = '109'")));
    // the replay ends with the window that reaches DebugModeAlertTime
    scene.awaitLog("rcalogs/Rcatool.log", "Alert thread stopped");
    // Windows are one minute wide: the last one logged ends at 10:45, and none starts at 10:45.
    assertTrue(scene.log("rcalogs/Rcatool.log").contains("Fetching Alerts from 03/15/2024 10:44:00 to 03/15/2024 10:45:00"));
    assertFalse(scene.log("rcalogs/Rcatool.log").contains("Fetching Alerts from 03/15/2024 10:45:00"));
    // alert 109 falls on the end of one window and the start of the next, and is counted once
    assertEquals("1", value("SELECT alert_count FROM active_incidents WHERE id = '1091710499200000'"));
  }

  @Test
  void analysesWithFetchApiSamplesOnTheReducedGraph() throws Exception {
    // The underscore in the LIKE pattern is a single-character wildcard, so any one character
    // after 10 matches.
    await("SELECT count(*) > 0 FROM incidents WHERE server = 'AppServer1' AND status = 'ServerLevel' AND id LIKE '10_1710498000000'"
        + " AND rcastatus = 'Completed' AND ip = ?", scene.dcIp);
    String rootCause = value("SELECT root_cause FROM incidents WHERE server = 'AppServer1' AND id LIKE '10_1710498000000'");
    // Both the integration point response time and the backend database tier must appear in the
    // root cause.
    assertTrue(rootCause.contains("IntegrationPoint Stats:Response Time") && rootCause.contains("Backend DBTier-blue"), rootCause);
    // the CPU of jvm1 and jvm2 spikes together: both are probable root causes, one node of the graph
    JsonObject probable = JsonParser.parseString(value("SELECT probable_root_cause FROM incidents WHERE server = 'AppServer1' AND id LIKE '10_1710498000000'")).getAsJsonObject();
    // Keeps only the probable-root-cause keys whose value is the CPU utilisation metric of one of
    // AppServer1's jvms.
    Set<String> cpuNodes = probable.keySet().stream()
        .filter(node -> probable.get(node).getAsString().startsWith("CPU Stats:CPU Utilization#AppTier-blue>AppServer1>jvm")).collect(Collectors.toSet());
    assertEquals(2, cpuNodes.size(), probable.toString());
    JsonObject graph = JsonParser.parseString(value("SELECT graph FROM incidents WHERE server = 'AppServer1' AND id LIKE '10_1710498000000'")).getAsJsonObject();
    // Counts how many of those CPU keys are also graph keys; exactly one must be.
    assertEquals(1, graph.keySet().stream().filter(cpuNodes::contains).count(), graph.toString());
  }

  @Test
  void readsTheSamplesOfARecordedDataCentreFromThisOne() {
    // Names the calling thread, because engine state such as Constants.apifailurecase is keyed by
    // thread name, as the other run test shows.
    Thread.currentThread().setName("recorded data centre");
    // Maps the recorded data centre's host:port to dc id 1234, the id of the scene's own data
    // centre.
    ConcurrentHashMap<String, String> dcMapping = new ConcurrentHashMap<>(Map.of("recorded-dc:8080", "1234"));
    // Only non-emptiness is checked: some CPU samples for jvm1 must come back for this ten-minute
    // window.
    assertFalse(MetricCache.getData("CPU Stats:CPU Utilization", "10108_3", "AppTier-blue>AppServer1>jvm1", "03/15/2024 10:15:00", "03/15/2024 10:25:00",
        "1234", "recorded-dc:8080", true, dcMapping, true, scene.dcIp, Constants.machineConfigMap, null, "").isEmpty());
  }
}
