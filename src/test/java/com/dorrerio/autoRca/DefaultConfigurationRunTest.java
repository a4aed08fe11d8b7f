/*
 * Runs the engine once for the class on the unmodified configuration, with mail going to an
 * in-process GreenMail SMTP server on a dynamic port. Each stage is checked through database rows,
 * log files and the received mail. The tests share the static scene and each one first awaits the
 * rows it needs, so their order does not matter. One test starts its own HTTP server to call
 * CheckgraphApi directly and reads the per-thread failure flag.
 */
package com.dorrerio.autoRca;

import static com.dorrerio.autoRca.Scene.await;
import static com.dorrerio.autoRca.Scene.column;
import static com.dorrerio.autoRca.Scene.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.knowledgebase.CheckgraphApi;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The engine on the shipped config (RTG alerts, database back correlations), on the scene's alerts
 * of 03/15/2024: the start, RTG alerts, server and tier grouping, server RCA, RCA beyond the
 * server, tier RCA, the priority re-RCA and the mail.
 */
class DefaultConfigurationRunTest {
  /**
   * Id of the server incident that most tests inspect; the grouping test asserts that alerts 101
   * to 103 all carry it.
   */
  static final String APP_SERVER_INCIDENT = "1011710498000000";

  /**
   * withPerMethodLifecycle(false) keeps a single server and its received messages for the whole
   * class, so the mail test also sees mail sent while other tests were running.
   */
  @RegisterExtension
  static GreenMailExtension mailServer = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

  static Scene scene;

  @BeforeAll
  static void startEngine() throws Exception {
    scene = new Scene();
    // Points the engine's mail at the GreenMail port, which is only known once the extension has
    // started.
    scene.set("rcaConfig/MailSettings.conf", "smtpPort", String.valueOf(mailServer.getSmtp().getPort()));
    // Keeps the AppTier response time tier incident out of RCA, so that its tier RCA cannot take
    // the AppServer1 incident (which shares alert 103) off the server stack before it runs.
    Scene.update("INSERT INTO filter_rules (module, positive, pattern) VALUES ('rca', false, ?)", "AppTier-blue>AppServer1>jvm1>Checkout");
    scene.startEngine();
  }

  @Test
  void startsPollerAndDispatcherPerDataCentreWithItsSettingsPrinted() throws Exception {
    // Looks for a live thread named dcIp|dcId for data centre 1234.
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(scene.dcIp + "|1234") && thread.isAlive()));
    // Waits for the first one-minute fetch window before reading the log for the printed settings.
    scene.awaitLog("rcalogs/Rcatool.log", "Fetching Alerts from 03/15/2024 10:01:00 to 03/15/2024 10:02:00");
    assertTrue(scene.log("rcalogs/Rcatool.log").contains("\"dcIp\": \"" + scene.dcIp + "\""), "settings printed at start");
  }

  @Test
  void fetchesTheEscalatedUnfilteredRtgAlerts() throws Exception {
    // Waits for the last alert before checking the whole list, so the comparison does not race the
    // poller.
    await("SELECT count(*) > 0 FROM alerts WHERE id = '109' AND ip = ?", scene.dcIp + "##1234");
    assertEquals(List.of("101", "102", "103", "104", "105", "106", "109"),
        column("SELECT DISTINCT id FROM alerts WHERE ip = ? AND id <> '-' AND id NOT LIKE '%cId%' ORDER BY id", scene.dcIp + "##1234"));
    // The alert time is stored in the yyyy-MM-dd HH:mm:ss form.
    assertEquals("2024-03-15 10:20:00", value("SELECT alert_time FROM alerts WHERE id = '101'"));
    // group_id and graph_id each hold a name and a number joined by an underscore.
    assertEquals(List.of("AppTier-blue", "CPU Stats_10108", "CPU Utilization_3"),
        List.of(value("SELECT tier FROM alerts WHERE id = '101'"), value("SELECT group_id FROM alerts WHERE id = '101'"), value("SELECT graph_id FROM alerts WHERE id = '101'")));
  }

  @Test
  void groupsAlertsOfOneServerIntoAnIncident() throws Exception {
    await("SELECT count(*) > 0 FROM incidents WHERE id = ? AND ip = ?", APP_SERVER_INCIDENT, scene.dcIp);
    // DISTINCT over all three alerts must give exactly one incident id, this one.
    assertEquals(List.of(APP_SERVER_INCIDENT), column("SELECT DISTINCT incident_id FROM alerts WHERE id IN ('101', '102', '103')"));
    assertEquals("AppServer1", value("SELECT server FROM incidents WHERE id = ?", APP_SERVER_INCIDENT));
    // end_time is one minute after alert 101's time.
    assertEquals("2024-03-15 10:21:00", value("SELECT end_time FROM incidents WHERE id = ?", APP_SERVER_INCIDENT));
  }

  @Test
  void closesAndAnalysesTheLastIncidentOnceNoAlertFollowsWithinTheBreak() throws Exception {
    // Once rcastatus is Completed, the incident must no longer be in active_incidents.
    await("SELECT rcastatus = 'Completed' FROM incidents WHERE id = '1091710499200000' AND ip = ?", scene.dcIp);
    assertNull(value("SELECT id FROM active_incidents WHERE id = '1091710499200000'"));
  }

  @Test
  void groupsAlertsOfThreeServersIntoATierIncident() throws Exception {
    await("SELECT count(*) > 0 FROM incidents WHERE id = 'T1041710498060000' AND ip = ?", scene.dcIp);
    // The server column holds the names joined by ", "; sorting them makes the check independent
    // of order.
    assertEquals(List.of("WebServer1", "WebServer2", "WebServer3"),
        List.of(value("SELECT server FROM incidents WHERE id = 'T1041710498060000'").split(", ")).stream().sorted().toList());
    assertEquals("TierLevel", value("SELECT status FROM incidents WHERE id = 'T1041710498060000'"));
    // the filtered tier incident is kept with anomalous -1 and never analysed
    await("SELECT count(*) > 0 FROM incidents WHERE id = 'T1031710498060000' AND ip = ?", scene.dcIp);
    // value returns text, so the number is compared as a string.
    assertEquals("-1", value("SELECT anomalous FROM incidents WHERE id = 'T1031710498060000'"));
  }

  @Test
  void analysesTheServerIncident() throws Exception {
    await("SELECT rcastatus = 'Completed' FROM incidents WHERE id = ? AND ip = ?", APP_SERVER_INCIDENT, scene.dcIp);
    assertEquals("1", value("SELECT anomalous FROM incidents WHERE id = ?", APP_SERVER_INCIDENT));
    String rootCause = value("SELECT root_cause FROM incidents WHERE id = ?", APP_SERVER_INCIDENT);
    assertTrue(rootCause.contains("IntegrationPoint Stats:Response Time") && rootCause.contains("Thread Hotspot Stats:Hotspot Count"), rootCause);
    // A graph longer than two characters holds more than an empty {} or [].
    assertTrue(value("SELECT graph FROM incidents WHERE id = ?", APP_SERVER_INCIDENT).length() > 2);
    // Both the summary row and the IncidentData file must exist for the analysed incident.
    await("SELECT count(*) > 0 FROM analysis_summary WHERE incident_id = ?", APP_SERVER_INCIDENT);
    assertTrue(Files.size(scene.dir.resolve("work/logs/IncidentData/" + APP_SERVER_INCIDENT + ".txt")) > 0);
  }

  @Test
  void followsTheIntegrationPointBeyondTheServer() throws Exception {
    // Id of the incident created beyond the server; its iprca row is keyed with the GB prefix
    // instead of GBS1.
    String beyond = "GBS1##DBTier-blue##I1##" + APP_SERVER_INCIDENT;
    await("SELECT rcastatus = 'Completed' FROM incidents WHERE id = ? AND ip = ?", APP_SERVER_INCIDENT, scene.dcIp);
    assertTrue(value("SELECT root_cause FROM incidents WHERE id = ?", APP_SERVER_INCIDENT).contains("Backend DBTier-blue"));
    // ip_rca_map is cast to text so the id can be found with contains.
    assertTrue(value("SELECT ip_rca_map::text FROM incidents WHERE id = ?", APP_SERVER_INCIDENT).contains(beyond));
    assertEquals("DBServer1", value("SELECT server FROM incidents WHERE id = ?", beyond));
    assertEquals("CPU Stats:CPU Utilization", value("SELECT root_cause FROM incidents WHERE id = ?", beyond));
    assertEquals("DBTier-blue", value("SELECT root_tier FROM iprca WHERE iprca_key = ?", "GB##DBTier-blue##I1##" + APP_SERVER_INCIDENT));
  }

  @Test
  void findsTheRootTierOfTheWebTierIncident() throws Exception {
    await("SELECT rcastatus = 'Completed' FROM incidents WHERE id = 'T1041710498060000' AND ip = ?", scene.dcIp);
    assertEquals("1", value("SELECT anomalous FROM incidents WHERE id = 'T1041710498060000'"));
    String rootCause = value("SELECT root_cause FROM incidents WHERE id = 'T1041710498060000'");
    // The root cause must hold the metric between #$# separators and name the AppTier tier.
    assertTrue(rootCause.contains("#$#IntegrationPoint Stats:Response Time#$#") && rootCause.contains("Tier: AppTier-blue"), rootCause);
  }

  @Test
  void reanalysesAPriorityIncidentAndMarksItDone() throws Exception {
    // Waits for exactly one summary first, so a second row can only come from the priority re-run.
    await("SELECT count(*) = 1 FROM analysis_summary WHERE incident_id = ?", APP_SERVER_INCIDENT);
    // Queued with status 0; the test then waits for the engine to set it to 2.
    Scene.update("INSERT INTO priority_incidents (incident_id, api, status) VALUES (?, ?, 0)", APP_SERVER_INCIDENT, scene.dcIp);
    await("SELECT status = 2 FROM priority_incidents WHERE incident_id = ?", APP_SERVER_INCIDENT);
    await("SELECT count(*) >= 2 FROM analysis_summary WHERE incident_id = ?", APP_SERVER_INCIDENT);
  }

  @Test
  void marksTheRunFailedWhenThePlatformStaysAtItsRequestMaximum() throws Exception {
    // Port 0 lets the system choose a free port; every path answers 200 with the request-maximum
    // error as the body.
    HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    platform.createContext("/", exchange -> {
      byte[] reply = "ERROR: Maximum number of requests reached".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    platform.start();
    // apifailurecase is keyed by thread name, so the thread is named here to find its entry
    // afterwards.
    Thread.currentThread().setName("request maximum");
    try {
      new CheckgraphApi("", "", "", scene.dcIp, "1234", new GrpGraphName(), null, "")
          .sendRequest("http://127.0.0.1:" + platform.getAddress().getPort() + "/checkgraph?mode=0", 0, "", "");
    } finally {
      // The server is stopped even when sendRequest throws.
      platform.stop(0);
    }
    // remove both reads the flag and clears it from the shared map.
    assertEquals("true", Constants.apifailurecase.remove("request maximum"));
  }

  @Test
  void mailsTheFirstAnomalousIncident() throws Exception {
    // Waits up to 150 seconds for at least one mail.
    assertTrue(mailServer.waitForIncomingEmail(150_000, 1));
    MimeMessage mail = mailServer.getReceivedMessages()[0];
    assertTrue(mail.getSubject().matches("(Server|Tier) incident .+"), mail.getSubject());
    // The recipient comes from the shipped mail settings, which this test does not change.
    assertEquals("oncall@localhost", mail.getAllRecipients()[0].toString());
    assertTrue(scene.log("maillogs/Mail_Rcatool_127.0.0.1.log").contains("Mail sent for incident"));
  }
}
