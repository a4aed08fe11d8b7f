/*
 * Starts the engine with an HTTP proxy set to the PlatformStandIn server's own port while the
 * configured data centre port is closed. The RCA can then complete only if platform calls go
 * through the proxy. A second test checks that ProxyType DIRECT yields no proxy at all.
 */
package com.dorrerio.autoRca;

import static com.dorrerio.autoRca.Scene.await;
import static com.dorrerio.autoRca.Scene.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starting the engine with ProxySettings.conf set: the data centre's address is a closed port, so
 * the platform is reached only through the HTTP proxy (the stand-in, which answers proxied requests
 * by their path), and every RCA works on a copy of the settings that keeps it.
 */
class ProxyRunTest {
  static Scene scene;

  @BeforeAll
  static void startEngine() throws Exception {
    // Passing true makes dcIp use a port that was bound and then released, so direct connections
    // to it are refused.
    scene = new Scene(true);
    scene.set("sysConfig/ProxySettings.conf", "Host", "127.0.0.1");
    scene.set("sysConfig/ProxySettings.conf", "Port", String.valueOf(scene.port));
    scene.set("sysConfig/ProxySettings.conf", "ProxyType", "HTTP");
    // This negative rca filter rule on the Checkout vector is stored before startEngine, so it is
    // in place from the engine's start.
    Scene.update("INSERT INTO filter_rules (module, positive, pattern) VALUES ('rca', false, ?)", "AppTier-blue>AppServer1>jvm1>Checkout");
    scene.startEngine();
  }

  @Test
  void analysesThroughTheProxy() throws Exception {
    await("SELECT rcastatus = 'Completed' FROM incidents WHERE id = '1011710498000000' AND ip = ?", scene.dcIp);
    assertEquals("1", value("SELECT anomalous FROM incidents WHERE id = '1011710498000000'"));
  }

  @Test
  void aDirectProxyTypeMeansNoProxy() throws Exception {
    scene.set("sysConfig/ProxySettings.conf", "ProxyType", "DIRECT");
    // scene.init builds a fresh Constants from the edited file, so this check does not depend on
    // the running engine.
    assertNull(scene.init().systemProxy);
  }
}
