/*
 * Drives AlertGroup, TierLevelCache and TierRCA directly on hand-built alerts, without starting
 * the engine. Tests check the rows these write to PostgreSQL and the ids they push onto
 * RCAProcessStack. Each test names the current thread after its own data centre address, which
 * keeps per-data-centre state in the static stacks apart between tests. The scene is built once
 * and tables are cleared only then, so rows persist across tests; distinct alert ids keep them
 * from clashing.
 */
package com.dorrerio.autoRca.core;

import static com.dorrerio.autoRca.Scene.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.Scene;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;
import com.dorrerio.autoRca.core.rca.TierRca.TierCacheAlertData;
import com.dorrerio.autoRca.core.rca.TierRca.TierLevelCache;
import com.dorrerio.autoRca.core.rca.TierRca.TierRCA;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.schema.Incident;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server grouping (activeBreakTimemin 5, timeInterval_ms 6 min, severity filter) and tier grouping
 * (Tierincidentcutofftime 3 plus IncidentHoldwindowmin 1) of the shipped ConstantsFile.txt. Each
 * test uses its own data centre address, as the engine's poller threads do.
 */
class GroupingRulesTest {
  /**
   * Epoch milliseconds of the first alert; later alert times are offsets in MINUTE from it.
   */
  static final long T0 = 1710498000000L; // 03/15/2024 10:20:00
  static final long MINUTE = 60_000L;
  static Scene scene;

  @BeforeAll
  static void loadScene() throws Exception {
    scene = new Scene();
  }

  /** Settings of a data centre "127.0.0.1:port", with the calling thread named as its poller. */
  static Constants dataCentre(int port) throws Exception {
    // Set before init, and left in place for the rest of the calling test.
    Thread.currentThread().setName("127.0.0.1:" + port + "|1234");
    return scene.init();
  }

  static Alert_Data alert(int port, String id, String server, String metric, long time, int severity, String status) {
    // Metric 10110_2 gets a transaction vector ending in >Checkout; other metrics stop at the JVM.
    String vector = metric.equals("10110_2") ? "WebTier-blue>" + server + ">jvm1>Checkout" : "WebTier-blue>" + server + ">jvm1";
    // The metric splits at the underscore into group and graph ids: 10108_3 gives 10108 and 3.
    Alert_Data alert = new Alert_Data(id, "Capacity", severity, status, time, "m", "WebTier-blue", vector, server, "1", "1", "NA", "Avg", "jvm1",
        metric.split("_")[0], metric.split("_")[1], 0, "rule", "127.0.0.1:" + port + "##1234");
    // as server grouping sets them before tier grouping and RCA read the alert
    alert.incidentId = id + time;
    alert.anomalous = "-2";
    return alert;
  }

  static ArrayList<Alert_Data> batch(Alert_Data... alerts) {
    ArrayList<Alert_Data> list = new ArrayList<>(List.of(alerts));
    // The batch is sorted by Alert_Data's natural ordering before grouping sees it.
    Collections.sort(list);
    return list;
  }

  @Test
  void aServerGroupClosesWhenAnAlertComesAfterTheBreakOrTheServerIdles() throws Exception {
    AlertGroup grouping = new AlertGroup(dataCentre(1));
    // A gap of 4 minutes is within activeBreakTimemin 5, so 202 joins the group keyed by 201 plus
    // its time. No incident row exists while that group is open.
    grouping.alertCaching(batch(alert(1, "201", "WebServer1", "10108_3", T0, 3, "started"), alert(1, "202", "WebServer1", "10108_3", T0 + 4 * MINUTE, 3, "started")));
    assertEquals("201" + T0, value("SELECT incident_id FROM alerts WHERE id = '202'"));
    assertNull(value("SELECT id FROM incidents WHERE id = ?", "201" + T0));

    // Alert 203 comes 6 minutes after 202, past the 5-minute break, so it opens its own group and
    // 201's group closes. The closed group's row records 2 alerts, an end time of T0 plus 4
    // minutes and anomalous still -2. It is queued for server RCA rather than kept active.
    grouping.alertCaching(batch(alert(1, "203", "WebServer1", "10108_3", T0 + 6 * MINUTE, 3, "started")));
    assertEquals("203" + (T0 + 6 * MINUTE), value("SELECT incident_id FROM alerts WHERE id = '203'"));
    assertEquals(List.of("-2", "2", "2024-03-15 10:24:00"), List.of(value("SELECT anomalous FROM incidents WHERE id = ?", "201" + T0),
        value("SELECT alert_count FROM incidents WHERE id = ?", "201" + T0), value("SELECT end_time FROM incidents WHERE id = ?", "201" + T0)));
    assertTrue(RCAProcessStack.ServerRCAProcessStack.contains("201" + T0));
    assertNull(value("SELECT id FROM active_incidents WHERE id = ?", "201" + T0));

    // another server's alert 6 minutes after the last one closes the idle group
    grouping.alertCaching(batch(alert(1, "204", "WebServer2", "10108_3", T0 + 12 * MINUTE, 3, "started")));
    assertTrue(RCAProcessStack.ServerRCAProcessStack.contains("203" + (T0 + 6 * MINUTE)));
  }

  @Test
  void anAlertTooLongAfterTheLastOneStartsANewGroup() throws Exception {
    Constants constants = dataCentre(2);
    // The interval narrows to 2 minutes. Alert 212, 1 minute after 211, joins its group. Alert
    // 213, 2 minutes after 212 and 3 after 211, starts a new group.
    constants.timeInterval_ms = 2 * MINUTE;
    new AlertGroup(constants).alertCaching(batch(alert(2, "211", "WebServer1", "10108_3", T0, 3, "started"),
        alert(2, "212", "WebServer1", "10108_3", T0 + MINUTE, 3, "started"), alert(2, "213", "WebServer1", "10108_3", T0 + 3 * MINUTE, 3, "started")));
    assertEquals("211" + T0, value("SELECT incident_id FROM alerts WHERE id = '212'"));
    assertEquals("213" + (T0 + 3 * MINUTE), value("SELECT incident_id FROM alerts WHERE id = '213'"));
  }

  @Test
  void belowTheSeverityFilterOrOnlyContinuingTheGroupIsNotAnalysed() throws Exception {
    Constants constants = dataCentre(3);
    // A filter of 3 puts the severity-2 alerts below it.
    constants.sevFilterPos = 3;
    AlertGroup grouping = new AlertGroup(constants);
    // Alert 221 starts at severity 2, 222 only continues, and 224 starts at severity 3. The second
    // batch, 10 minutes later, closes these groups.
    grouping.alertCaching(batch(alert(3, "221", "WebServer1", "10108_3", T0, 2, "started"), alert(3, "222", "WebServer2", "10108_3", T0, 2, "continuing"),
        alert(3, "224", "WebServer3", "10108_3", T0, 3, "started")));
    grouping.alertCaching(batch(alert(3, "223", "WebServer3", "10108_3", T0 + 10 * MINUTE, 3, "started")));
    // The below-filter group still gets a row, marked -1 and not queued. A group holding only a
    // continuing alert gets no row at all.
    assertEquals("-1", value("SELECT anomalous FROM incidents WHERE id = ?", "221" + T0));
    assertFalse(RCAProcessStack.ServerRCAProcessStack.contains("221" + T0));
    assertNull(value("SELECT id FROM incidents WHERE id = ?", "222" + T0));
    // an alert at the filter's severity is analysed
    assertTrue(RCAProcessStack.ServerRCAProcessStack.contains("224" + T0));
  }

  @Test
  void aTierIncidentCompletesAfterTheCutoffAndTakesAlertsUntilTheHoldWindowEnds() throws Exception {
    // Uses the shipped Tierincidentcutofftime 3 and IncidentHoldwindowmin 1. The time text passed
    // with each batch is the current time as the cache sees it.
    TierLevelCache tierCache = new TierLevelCache(dataCentre(4));
    String tierIncident = "T231" + T0;
    Alert_Data first = alert(4, "231", "WebServer1", "10110_2", T0, 3, "started");
    // At T0 plus 1 minute the 3-minute cutoff has not passed. The two alerts therefore share tier
    // id T231 plus T0, but no incident row is written yet.
    tierCache.alertCaching(batch(first, alert(4, "232", "WebServer2", "10110_2", T0, 3, "started")), "03/15/2024 10:21:00");
    assertEquals(tierIncident, first.tierIncidentId);
    assertNull(value("SELECT id FROM incidents WHERE id = ?", tierIncident));

    // At T0 plus 3 minutes the cutoff is reached: 233 joins, and the incident is written as
    // TierLevel with 3 alerts. Its servers are joined by comma and space.
    tierCache.alertCaching(batch(alert(4, "233", "WebServer3", "10110_2", T0 + 2 * MINUTE, 3, "started")), "03/15/2024 10:23:00");
    assertEquals(List.of("TierLevel", "3"), List.of(value("SELECT status FROM incidents WHERE id = ?", tierIncident),
        value("SELECT alert_count FROM incidents WHERE id = ?", tierIncident)));
    assertEquals(List.of("WebServer1", "WebServer2", "WebServer3"),
        List.of(value("SELECT server FROM incidents WHERE id = ?", tierIncident).split(", ")).stream().sorted().toList());

    Alert_Data withinHold = alert(4, "234", "WebServer1", "10110_2", T0 + 3 * MINUTE + 30_000, 3, "started");
    // At T0 plus 3.5 minutes, inside the 1-minute hold after the cutoff, 234 takes the same tier
    // id. The incident stays queued for tier RCA exactly once.
    tierCache.alertCaching(batch(withinHold), "03/15/2024 10:23:30");
    assertEquals(tierIncident, withinHold.tierIncidentId);
    assertEquals(1, Collections.frequency(RCAProcessStack.TierRCAProcessStack, tierIncident));

    Alert_Data afterHold = alert(4, "235", "WebServer1", "10110_2", T0 + 5 * MINUTE, 3, "started");
    // At T0 plus 5 minutes the hold has ended, so 235 starts a new tier incident named T plus its
    // own id and time.
    tierCache.alertCaching(batch(afterHold), "03/15/2024 10:25:00");
    assertEquals("T235" + (T0 + 5 * MINUTE), afterHold.tierIncidentId);
  }

  @Test
  void aTierIncidentOnFewerServersThanTheCountIsCheckedOnTheTierAndOnMoreServerByServer() throws Exception {
    // The scene's own port makes dcIp's server, PlatformStandIn, answer this data centre's metric
    // queries.
    Constants constants = dataCentre(scene.port);
    TierRCA tierRca = new TierRCA();
    tierRca.constants = constants;
    ArrayList<Alert_Data> alerts = batch(alert(scene.port, "241", "WebServer1", "10108_3", T0, 3, "started"),
        alert(scene.port, "242", "WebServer2", "10108_3", T0, 3, "started"));
    alerts.forEach(alert -> alert.tierIncidentId = "T241" + T0);
    HashMap<String, Incident> results = new HashMap<>();
    // The shipped TierIncidentServCount is above two, so these two servers get the tier-level
    // check. It returns null and adds nothing to results.
    assertNull(tierRca.MetricAnalysis(new TierCacheAlertData(alerts), "T241" + T0, results, false));
    assertTrue(results.isEmpty());
    // the pass after the hold window finds no new outlier and keeps the first pass's finding
    assertTrue(tierRca.MetricAnalysis(new TierCacheAlertData(alerts), "T241" + T0, results, true));
    // At a count of 2 the same alerts are analysed server by server, and results are keyed by
    // alert id.
    constants.TierIncidentServCount = 2;
    assertFalse(tierRca.MetricAnalysis(new TierCacheAlertData(alerts), "T241" + T0, results, false));
    assertEquals(Set.of("241", "242"), results.keySet());
  }
}
