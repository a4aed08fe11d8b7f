/*
 * Runs the whole engine once on the scene and checks, through PostgreSQL, that the web server's
 * incident ends up as a completed tier incident.
 */
package com.dorrerio.autoRca;

import static com.dorrerio.autoRca.Scene.await;
import static com.dorrerio.autoRca.Scene.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The flow analysis of a business transaction: with tier incidents held back
 * (Tierincidentcutofftime far beyond the scene), WebServer1's own RCA follows its AppTierHttp call
 * through the transaction flow and turns the incident into a tier incident.
 */
class FlowAnalysisRunTest {
  static Scene scene;

  @BeforeAll
  static void startEngine() throws Exception {
    scene = new Scene();
    // This is set before startEngine because the engine reads ConstantsFile.txt from the scene's
    // config copy when it starts. startEngine then also sets IncidentHoldwindowmin to 0.
    scene.set("rcaConfig/ConstantsFile.txt", "Tierincidentcutofftime", "100000");
    scene.startEngine();
  }

  @Test
  void turnsTheWebServerIncidentIntoATierIncident() throws Exception {
    // The engine works on its own threads, so the test polls until this data centre's tier
    // incident is Completed. The tier id is the server incident id with T in front.
    await("SELECT count(*) > 0 FROM incidents WHERE id = 'TI1041710498060000' AND rcastatus = 'Completed' AND ip = ?", scene.dcIp);
    assertEquals("TierLevel", value("SELECT status FROM incidents WHERE id = 'TI1041710498060000'"));
    // No row is left under the server incident id, and alert 104 now points at the tier id.
    assertNull(value("SELECT id FROM incidents WHERE id = '1041710498060000'"));
    assertEquals("TI1041710498060000", value("SELECT incident_id FROM alerts WHERE id = '104'"));
  }
}
