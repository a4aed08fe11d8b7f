/*
 * Checks how RcaFilter reads filter rules back from the database and applies them to alerts. A
 * scene is loaded once for all tests. The helpers build one fixed alert, varying only its rule
 * name, severity and status, and sets of "rca" rules that are all positive or all negative. These
 * are passed straight to the filter methods.
 */
package com.dorrerio.autoRca.core.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.autoRca.Scene;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.schema.FilterRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Filter rules: full regular-expression match on metric id, vector or rule name. */
class RcaFilterTest {
  @BeforeAll
  static void loadScene() throws Exception {
    new Scene().init();
  }

  static Alert_Data alert(String rule, int severity, String status) {
    // Every alert has the vector "AppTier-blue>AppServer1>jvm1" and the ids "10108" and "3", which
    // the pattern test below matches against.
    return new Alert_Data("1", "Capacity", severity, status, 1710498000000L, "m", "AppTier-blue", "AppTier-blue>AppServer1>jvm1",
        "AppServer1", "95", "80", "NA", "Avg", "jvm1", "10108", "3", 0, rule, "127.0.0.1:1##1234");
  }

  static HashSet<FilterRules> rules(boolean positive, String... patterns) {
    HashSet<FilterRules> rules = new HashSet<>();
    for (String pattern : patterns)
      rules.add(new FilterRules("rca", positive, pattern));
    return rules;
  }

  @Test
  void alertFilterPatternsAreTheNegativeRulesOfTheModule() throws Exception {
    // The inserted positive "alert" rule and negative "rca" rule are both expected to be left out,
    // so only the negative rules of the module asked for count.
    Scene.update("INSERT INTO filter_rules (module, positive, pattern) VALUES ('alert', true, 'Keep.*'), ('rca', false, 'Other.*')");
    assertEquals(Set.of("Heartbeat.*"), RcaFilter.getFilterRulesPatt("alert"));
  }

  @Test
  void aPatternMustMatchTheWholeIdVectorOrRuleName() {
    Alert_Data alert = alert("Heartbeat Check", 3, "started");
    assertTrue(RcaFilter.checkAlertFilterAlike(alert, new HashSet<>(Set.of("Heartbeat.*"))));
    // This matches, so the metric id is expected to be the two ids joined by an underscore.
    assertTrue(RcaFilter.checkAlertFilterAlike(alert, new HashSet<>(Set.of("10108_3"))));
    assertTrue(RcaFilter.checkAlertFilterAlike(alert, new HashSet<>(Set.of("AppTier-blue>.*"))));
    // "Heartbeat" and "AppServer1" fail because each matches only part of a field. The unclosed
    // group is an invalid pattern and is expected to count as no match rather than throw.
    assertFalse(RcaFilter.checkAlertFilterAlike(alert, new HashSet<>(Set.of("Heartbeat", "AppServer1", "(unclosed"))));
  }

  @Test
  void anIncidentGoesToRcaWhenOneAlertPassesTheNegativeAndAnyPositiveRules() {
    ArrayList<Alert_Data> alerts = new ArrayList<>(List.of(alert("Heartbeat Check", 3, "started"), alert("High CPU", 3, "started")));
    // An empty positive set means no positive check, and High CPU escapes the only negative rule,
    // so the incident passes.
    assertTrue(RcaFilter.rcafiltered(alerts, rules(true), rules(false, "Heartbeat.*")));
    assertFalse(RcaFilter.rcafiltered(alerts, rules(true), rules(false, "Heartbeat.*", "High.*")));
    assertFalse(RcaFilter.rcafiltered(alerts, rules(true, "Disk.*"), rules(false)));
    // High CPU passes the positive rule but a negative rule drops it, and Heartbeat Check fails
    // the positive rule, so no alert is left.
    assertFalse(RcaFilter.rcafiltered(alerts, rules(true, "High.*"), rules(false, "High.*")));
    assertTrue(RcaFilter.rcafiltered(alerts, rules(true, "High.*"), rules(false, "Heartbeat.*")));
  }
}
