/*
 * Runs the engine with alertInterface tsdb and USEAPI on, then checks which events become alerts.
 * It also checks that the server incident's root cause names the integration point response time
 * and the hotspot count, and that pruning leaves one system root. A last test checks that the
 * exception and hotspot plugin writes to the event log. All tests wait on the same incident, so
 * they hold in any run order.
 */
package com.dorrerio.autoRca;

import static com.dorrerio.autoRca.Scene.await;
import static com.dorrerio.autoRca.Scene.column;
import static com.dorrerio.autoRca.Scene.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine on the TSDB events API with back correlations from the API only, the exception /
 * hotspot plugin, root pruning and samples through the TSDB check graph with the group hierarchy.
 */
class TimeSeriesDatabaseRunTest {
  /**
   * Id of the server incident that the CPU alert and event 102 are grouped into, shared by all
   * tests.
   */
  static final String APP_SERVER_INCIDENT = "1011710498000000";
  static Scene scene;

  @BeforeAll
  static void startEngine() throws Exception {
    scene = new Scene();
    scene.set("rcaConfig/ConstantsFile.txt", "alertInterface", "tsdb");
    scene.set("rcaConfig/ConstantsFile.txt", "USEAPI", "true");
    scene.set("rcaConfig/ConstantsFile.txt", "prunRoots", "true");
    // samples can only come through the path under test
    scene.set("rcaConfig/APIFile.conf", "CheckGraphAPI", "<IP>/unavailable");
    scene.set("rcaConfig/ExcepHotspot.conf", "BackendExceptionHotspotengine", "true");
    // causers must come from the back-correlation API
    Scene.update("DELETE FROM correlation_weights");
    // The same rca filter rule as in the proxy run, stored before the engine starts.
    Scene.update("INSERT INTO filter_rules (module, positive, pattern) VALUES ('rca', false, ?)", "AppTier-blue>AppServer1>jvm1>Checkout");
    scene.startEngine();
  }

  @Test
  void fetchesTheEscalatedUnfilteredTsdbEvents() throws Exception {
    // Alerts from this path carry the data centre address with ##1234 appended, so the queries
    // match on that composite ip.
    await("SELECT count(*) > 0 FROM alerts WHERE id = '109' AND ip = ?", scene.dcIp + "##1234");
    assertEquals(List.of("101", "102", "103", "104", "105", "106", "109"),
        column("SELECT DISTINCT id FROM alerts WHERE ip = ? AND id <> '-' AND id NOT LIKE '%cId%' ORDER BY id", scene.dcIp + "##1234"));
    assertEquals("started", value("SELECT status FROM alerts WHERE id = '102'"));
    assertEquals("IntegrationPoint Stats_10120", value("SELECT group_id FROM alerts WHERE id = '102'"));
    assertEquals("AppTier-blue>AppServer1>jvm1>PaymentDB", value("SELECT server FROM alerts WHERE id = '102'"));
    // the server of the tags groups the event with the server's CPU alert
    assertEquals(APP_SERVER_INCIDENT, value("SELECT incident_id FROM alerts WHERE id = '102'"));
  }

  @Test
  void analysesWithTsdbSamplesAndApiCausers() throws Exception {
    await("SELECT rcastatus = 'Completed' FROM incidents WHERE id = ? AND ip = ?", APP_SERVER_INCIDENT, scene.dcIp);
    String rootCause = value("SELECT root_cause FROM incidents WHERE id = ?", APP_SERVER_INCIDENT);
    // The assertion message is the full root cause, so a failure shows what was found instead.
    assertTrue(rootCause.contains("IntegrationPoint Stats:Response Time") && rootCause.contains("Thread Hotspot Stats:Hotspot Count"), rootCause);
  }

  @Test
  void prunesTheRootsToThePrediction() throws Exception {
    await("SELECT rcastatus = 'Completed' FROM incidents WHERE id = ? AND ip = ?", APP_SERVER_INCIDENT, scene.dcIp);
    // system_generated_roots reads back as an array literal. A single element means pruning kept
    // only the response time, while the root cause above still names the hotspot count.
    assertEquals("{\"IntegrationPoint Stats:Response Time\"}",
        value("SELECT system_generated_roots::text FROM incidents WHERE id = ?", APP_SERVER_INCIDENT));
  }

  @Test
  void dumpsExceptionAndHotspotIntegrationPoints() throws Exception {
    await("SELECT rcastatus = 'Completed' FROM incidents WHERE id = ? AND ip = ?", APP_SERVER_INCIDENT, scene.dcIp);
    // Returns empty text if the log is missing, so the contains checks then fail rather than
    // throw.
    String events = scene.log("EventLogs/Events_Rcatool_127.0.0.1.log");
    assertTrue(events.contains("Exception integration point. IncidentId: " + APP_SERVER_INCIDENT));
    assertTrue(events.contains("Hotspot integration point. IncidentId: " + APP_SERVER_INCIDENT));
    assertTrue(events.contains("integration point: PaymentDB"), "the plugin reads the node's metric through the TSDB check graph, as MetricCache does");
  }
}
