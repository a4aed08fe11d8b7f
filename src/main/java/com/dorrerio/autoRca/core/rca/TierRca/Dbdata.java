/*
 * Holds a tier incident's result for JSON storage; it has no accessors, and Gson reads the private
 * fields by reflection.
 */
package com.dorrerio.autoRca.core.rca.TierRca;

import db.schema.Incident;

import java.util.HashMap;

/**
 * Tier incident result stored as the incident's graph (Gson JSON): the response-time analysis per
 * transaction key, or the per-alert incidents of the metric analysis.
 */
public class Dbdata {
  private boolean responseTime;
  private HashMap<String, responsetimeDbdata> responseTimeData;
  private HashMap<String, Incident> metricData;
  /**
   * Boxed, so it may be null, and Gson omits null fields by default.
   */
  private Boolean tierLevel;

  public Dbdata(boolean responseTime, HashMap<String, responsetimeDbdata> responseTimeData, HashMap<String, Incident> metricData, Boolean tierLevel) {
    this.responseTime = responseTime;
    this.responseTimeData = responseTimeData;
    this.metricData = metricData;
    this.tierLevel = tierLevel;
  }
}
