/*
 * Every rule check goes through matches. It compiles the pattern on each call and requires a full
 * match against the alert's id, vector or rule name, and a pattern that will not compile is logged
 * and counts as no match. Negative rule strings from the database feed checkAlertFilterAlike per
 * alert. rcafiltered applies both rule sets per incident, and two further checks decide by alert
 * status and severity.
 */
package com.dorrerio.autoRca.core.rca;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;
import db.schema.FilterRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Filter checks on alerts and incidents. A filter pattern is a regex matched in full against an
 * alert's metric id (groupId_graphId), its vector or its rule name.
 */
public class RcaFilter {

  /**
   * The negative filter rules of a module: alerts matching one of them are dropped. Empty when the
   * rules cannot be read.
   */
  public static HashSet<String> getFilterRulesPatt(String module) {
    HashSet<String> patterns = new HashSet<String>();
    try {
      HashSet<FilterRules> rules = ExecuteQuery.getFilterPatterns(module, false);
      if (rules != null) {
        for (FilterRules rule : rules) {
          patterns.add(rule.getPattern());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return patterns;
  }

  /**
   * True means the alert matches a filter pattern and is dropped.
   */
  public static boolean checkAlertFilterAlike(Alert_Data alert, HashSet<String> patterns) {
    // An empty pattern set drops nothing.
    for (String pattern : patterns) {
      if (matches(pattern, alert)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when no alert of the incident is a started one, i.e. the incident only continues earlier
   * alerts.
   */
  public static boolean checkIfAllIncidentAlertsContinues(ArrayList<Alert_Data> alerts) {
    for (Alert_Data alert : alerts) {
      // Status is compared ignoring case; an empty alert list returns true.
      if (alert.getStatus().equalsIgnoreCase(Constants.startedStatus)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True means the incident goes to RCA: some alert matches no negative rule and, when positive
   * rules exist, matches one of them.
   */
  public static boolean rcafiltered(ArrayList<Alert_Data> alerts, HashSet<FilterRules> posFilter, HashSet<FilterRules> negFilter) {
    for (Alert_Data alert : alerts) {
      // Negative rules are checked first, so an alert matching both a negative and a positive rule
      // is not counted.
      if (matchesRule(alert, negFilter)) {
        continue;
      }
      // With no positive rules any alert that survives the negative rules sends the incident to
      // RCA; an empty alert list returns false.
      if (posFilter == null || posFilter.isEmpty() || matchesRule(alert, posFilter)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True means RCA is skipped: sevFilterPos is a severity (0 Normal, 1 Minor, 2 Major, 3 Critical)
   * that no alert of the incident reached. 0 or less turns the check off.
   */
  public static boolean sevFltrValidation(int sevFilterPos, ArrayList<Alert_Data> alerts) {
    // e.g. with sevFilterPos 2, alerts of severity 1 and 3 give false because 3 reaches 2; alerts
    // of 0 and 1 give true and RCA is skipped.
    if (sevFilterPos <= 0) {
      return false;
    }
    for (Alert_Data alert : alerts) {
      // Alerts without a severity never meet the threshold, so an incident whose severities are
      // all null is skipped.
      if (alert.Severity != null && alert.Severity >= sevFilterPos) {
        return false;
      }
    }
    return true;
  }

  private static boolean matchesRule(Alert_Data alert, HashSet<FilterRules> rules) {
    if (rules == null) {
      return false;
    }
    for (FilterRules rule : rules) {
      if (matches(rule.getPattern(), alert)) {
        return true;
      }
    }
    return false;
  }

  private static boolean matches(String pattern, Alert_Data alert) {
    try {
      // Compiled on every call; matches() needs the whole field, so "10_2" does not match "10_25".
      Pattern p = Pattern.compile(pattern);
      String[] fields = {alert.getId(), alert.getVector(), alert.rName};
      for (String field : fields) {
        // Null fields are skipped rather than failing the match.
        if (field != null && p.matcher(field).matches()) {
          return true;
        }
      }
    } catch (Exception e) {
      Constants.rcaEngineLogger.error("Invalid filter pattern: " + pattern);
    }
    return false;
  }
}
