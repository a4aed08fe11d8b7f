/*
 * Runs the alert parsers on hand-built replies and on debug CSV files, and checks which alert ids
 * survive. A scene is loaded once, and its Constants object is shared by every test. The debug
 * tests change fields of that object, such as the current debug file and its epoch shift, so each
 * test sets what it needs before reading. The rtgAlert and tsdbEvent helpers each build one reply
 * entry with every field fixed except the ones the tests vary. The ids helper reduces a result to
 * its alert ids for comparison.
 */
package com.dorrerio.autoRca.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.Scene;
import com.dorrerio.autoRca.constants.Constants;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The alert sources: the RTG reply, the TSDB events reply and the debug CSV keep only escalated
 * alerts that no "alert" filter rule matches (the scene's rule drops "Heartbeat.*").
 */
class AlertParsingTest {
  static Scene scene;
  static Constants constants;

  @BeforeAll
  static void loadScene() throws Exception {
    scene = new Scene();
    constants = scene.init();
  }

  static List<String> ids(List<Alert_Data> alerts) {
    return alerts.stream().map(alert -> alert.aId).toList();
  }

  /**
   * Settings are handed over by assigning the public constants field, not through a constructor.
   */
  static AlertHistoryApi parser(Constants settings) {
    AlertHistoryApi api = new AlertHistoryApi();
    api.constants = settings;
    return api;
  }

  static String rtgAlert(String id, String type, String rule, String severity, String vector, String groupGraph) {
    return "{\"aId\":\"" + id + "\",\"aType\":\"" + type + "\",\"rName\":\"" + rule + "\",\"sev\":\"" + severity
        + "\",\"pSev\":\"Minor\",\"status\":\"Started\",\"aTime\":\"03/15/2024 10:20:00\",\"aMsg\":\"m\",\"vName\":\""
        + vector + "\",\"av\":\"1\",\"conInfo\":\"1\",\"dVectors\":\"NA\",\"gType\":\"Avg\",\"inst\":\"jvm1\",\"mcSatisfiedGGV\":\"" + groupGraph + "\"}";
  }

  static String tsdbEvent(int id, int severity, String... tags) {
    StringBuilder tagList = new StringBuilder();
    // Tags are joined with commas, with none before the first. Every tag has key "k" and mode 1,
    // so only the number of tag values changes between events.
    for (String tag : tags)
      tagList.append(tagList.length() == 0 ? "" : ",").append("{\"key\":\"k\",\"value\":\"").append(tag).append("\",\"mode\":1}");
    return "{\"sequenceId\":" + id + ",\"ruleName\":\"High CPU\",\"severity\":" + severity + ",\"prevSeverity\":1,\"reason\":\"Started\","
        + "\"et\":1710498000000,\"msg\":\"m\",\"currentValue\":\"95\",\"metrics\":[{\"measure\":{\"mgId\":10108,\"metricId\":3,"
        + "\"mg\":\"CPU Stats\",\"metric\":\"CPU Utilization\"},\"subject\":[{\"tags\":[" + tagList + "]}]}]}";
  }

  @Test
  void rtgBehaviorAlertsNeedALibRule() {
    // Alert 1 is a Behavior alert without "LIB" in its rule name and is expected to be dropped,
    // while alert 2 is kept because it has it. Alert 4 is dropped because its severity equals its
    // previous severity, Minor.
    String reply = "{\"data\":[" + rtgAlert("1", "Behavior", "Odd traffic", "Major", "T>S>I", "10108:3") + ","
        + rtgAlert("2", "Behavior", "LIB traffic", "Major", "T>S>I", "10108:3") + ","
        + rtgAlert("3", "Capacity", "High CPU", "Major", "T>S>I", "10108:3") + ","
        + rtgAlert("4", "Capacity", "High CPU", "Minor", "T>S>I", "10108:3") + "]}";
    assertEquals(List.of("2", "3"), ids(parser(constants).jsonparser(reply)));
  }

  @Test
  void rtgEntriesWithoutGroupGraphOrServerAreSkipped() {
    // Alert 1 has a group graph with no ":" and metric id, and alert 3 has a one-level vector with
    // no server, so only 2 and 4 are expected.
    String reply = "{\"data\":[" + rtgAlert("1", "Capacity", "High CPU", "Major", "T>S>I", "10108") + ","
        + rtgAlert("2", "Capacity", "High CPU", "Major", "T>S>I", "10108:3") + ","
        + rtgAlert("3", "Capacity", "High CPU", "Major", "T", "10108:3") + ","
        + rtgAlert("4", "Capacity", "High CPU", "Major", "T>S>I", "10108:3") + "]}";
    assertEquals(List.of("2", "4"), ids(parser(constants).jsonparser(reply)));
  }

  @Test
  void malformedOrEmptyRepliesGiveNoAlerts() {
    // A reply that is not JSON is expected to give an empty list, not an exception.
    assertTrue(parser(constants).jsonparser("ERROR: Inputs are not valid: no body").isEmpty());
    assertTrue(parser(constants).jsonparserTSDB("{\"filterdEvents\":[]}").isEmpty());
  }

  @Test
  void tsdbEventWithASingleTagIsSkipped() {
    // Event 2 is dropped because its severity 1 equals its previous severity 1, and event 3
    // because it carries a single tag. Events 1 and 4 remain, with their numeric sequence ids read
    // back as strings.
    String reply = "{\"filterdEvents\":[{\"events\":[" + tsdbEvent(1, 2, "T", "S", "I") + "," + tsdbEvent(2, 1, "T", "S", "I") + ","
        + tsdbEvent(3, 2, "T") + "," + tsdbEvent(4, 2, "T", "S", "I") + "]}]}";
    assertEquals(List.of("1", "4"), ids(parser(constants).jsonparserTSDB(reply)));
  }

  @Test
  void debugFileReplaysItsWindowUpToItsEndShiftedByTheEpochDifference() throws Exception {
    // The thread name carries scene.dcIp and a test run, and the test expects both back in each
    // alert's Ip with "|" turned into "##".
    Thread.currentThread().setName(scene.dcIp + "|1234");
    constants.CurrentDebugFileName = scene.csvPath();
    // This file gets a shift of 60 000 ms. The expected alert times below are 1710498060000, which
    // is 60 000 ms above the base time used elsewhere in these tests.
    constants.alertFileNametocavEpoch.put(scene.csvPath(), 60_000L);
    AlertHistoryFile file = new AlertHistoryFile();
    ArrayList<Alert_Data> alerts = file.fetchAlerts(null, constants, "", "03/15/2024 10:21:00", "03/15/2024 10:22:00");
    assertEquals(List.of("101", "102"), ids(alerts).stream().sorted().toList());
    assertEquals(List.of(1710498060000L, 1710498060000L), alerts.stream().map(alert -> alert.Alert_time).toList());
    assertEquals(scene.dcIp + "##1234", alerts.get(0).Ip);
    // This window starts where the first one ended. Alerts 101 and 102 are expected not to come
    // back, and only the listed ids fall between the two times.
    assertEquals(List.of("103", "104", "105", "106", "109"),
        ids(file.fetchAlerts(null, constants, "", "03/15/2024 10:22:00", "03/15/2024 10:50:00")).stream().sorted().toList());
  }

  static String csvRow(String[] columns, String id, String severity, String vector) {
    // The row is cloned so the template stays unchanged for the next call. The test treats column
    // 21 as the alert id, 2 as the severity and 39 as the vector, so a template with fewer than 40
    // fields would throw.
    String[] row = columns.clone();
    row[21] = id;
    row[2] = severity;
    row[39] = vector;
    return String.join(",", row);
  }

  @Test
  void aSecondDebugFileIsReadWithItsMalformedRowsSkippedAlone() throws Exception {
    Thread.currentThread().setName(scene.dcIp + "|rows");
    constants.CurrentDebugFileName = scene.csvPath();
    // The scene's file is read first and its result dropped, so that rows.csv below is the second
    // debug file read.
    new AlertHistoryFile().fetchAlerts(null, constants, "", "03/15/2024 10:20:00", "03/15/2024 10:21:00");
    List<String> lines = Files.readAllLines(Paths.get("stubs/data/alerthistory.csv"));
    String[] alert101 = lines.get(1).split(",");
    // Row 1 has severity "null" and row 2 has a one-level vector, so both are malformed. Rows 3 to
    // 8 are valid copies and are all expected back.
    List<String> rows = new ArrayList<>(List.of(lines.get(0), csvRow(alert101, "1", "null", "T>S>I"), csvRow(alert101, "2", "3", "T")));
    for (int id = 3; id < 9; id++)
      rows.add(csvRow(alert101, String.valueOf(id), "3", "T>S>I"));
    // The file is written under the scene's work folder, but only its bare name goes into
    // CurrentDebugFileName.
    Files.write(scene.dir.resolve("work/rows.csv"), rows);
    constants.CurrentDebugFileName = "rows.csv";
    // A shift of 0 leaves the alert times unchanged, and the test run "1234" is keyed by the same
    // file name.
    constants.alertFileNametocavEpoch.put("rows.csv", 0L);
    constants.alertEpochtoTestrun.put("rows.csv", "1234");
    List<Alert_Data> alerts = new AlertHistoryFile().fetchAlerts(null, constants, "", "03/15/2024 10:20:00", "03/15/2024 10:21:00");
    assertEquals(List.of("3", "4", "5", "6", "7", "8"), ids(alerts).stream().sorted().toList());
  }

  @Test
  void tsdbRequestWithoutItsConfigIsNotSent() {
    RetrivealertTSDB request = new RetrivealertTSDB();
    request.setFromTimeStamp("03/15/2024 10:20:00");
    request.setToTimeStamp("03/15/2024 10:21:00");
    // The scene's alertConfig with empty strings is expected to be refused with
    // IllegalStateException, so no request is sent.
    assertThrows(IllegalStateException.class, () -> request.init(constants.alertConfig, "", ""));
  }
}
