/*
 * Holds one anomaly found by the response-time analysis, built once through chained constructors
 * and then read through getters. rootServers nests further results of the same type for the
 * servers behind a tier, and ipRcaMap is replaced whole through its setter.
 */
package com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A tier/transaction (or, inside rootServers, a server) found anomalous by the response-time
 * analysis. alertVal is "value,time[,refftime]"; anomalyIndex is the outlier's sample index, -1
 * for none.
 */
public class RooTieresult {
  private String tr;
  private String txn;
  private String vector;
  private String alertVal;
  private int anomalyIndex;
  private String incidentId;
  private String refftime;
  private String alertId;
  /**
   * Has no setter; code in the same package, or callers of getRootServers, add to this same list.
   */
  ArrayList<RooTieresult> rootServers = new ArrayList<RooTieresult>();
  private HashMap<String, HashSet<String>> ipRcaMap = new HashMap<String, HashSet<String>>();

  /**
   * With this constructor incidentId and alertId stay null.
   */
  public RooTieresult(String tr, String txn, String vector, String alertVal, int anomalyIndex, String refftime) {
    this.tr = tr;
    this.txn = txn;
    this.vector = vector;
    this.alertVal = alertVal;
    this.anomalyIndex = anomalyIndex;
    this.refftime = refftime;
  }

  public RooTieresult(String tr, String txn, String vector, String alertVal, int anomalyIndex, String incidentId, String refftime, String alertId) {
    this(tr, txn, vector, alertVal, anomalyIndex, refftime);
    this.incidentId = incidentId;
    this.alertId = alertId;
  }

  public ArrayList<RooTieresult> getRootServers() {
    return rootServers;
  }

  public String getTR() {
    return tr;
  }

  public String getTXN() {
    return txn;
  }

  public String getVector() {
    return vector;
  }

  public String getAlertVal() {
    return alertVal;
  }

  public int getAnomalyIndex() {
    return anomalyIndex;
  }

  public String getRefftime() {
    return refftime;
  }

  public String getIncidentId() {
    return incidentId;
  }

  public String getAlertId() {
    return alertId;
  }

  public void setIpRcaMap(HashMap<String, HashSet<String>> ipRcaMap) {
    // The map is replaced, not merged, so earlier entries are lost.
    this.ipRcaMap = ipRcaMap;
  }
}
