/*
 * Mutable record of one incident. It is either built empty and filled through setters, or built
 * from fifteen column values; fields that are not constructor parameters keep their defaults. Text
 * fields such as remarks and rootCause default to empty strings, rcastatus to Aborted, and the
 * collections to new empty containers, so reading them gives no null unless a caller stores one.
 */
package db.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Row of the incidents table (also written to active_incidents). Times are "yyyy-MM-dd HH:mm:ss";
 * status is ServerLevel or TierLevel. A run that never completes keeps rcastatus "Aborted".
 */
public class Incident {

  private String id;
  private String status;
  private String remarks = "";
  private String startTime;
  private String endTime;
  private String rootCause = "";
  private String probableRootCause = "";
  private String server;
  private String tier;
  private String allProbableRootCauses = "";
  /**
   * A plain int; the tests read 1 for an analysed anomalous incident and -1 for a filtered one.
   */
  private int anomalous;
  private int alertCount;
  private String version;
  private String graph = "";
  private String ip;
  private String rcastatus = "Aborted";
  private List<String> systemGeneratedRoots = new ArrayList<String>();
  /**
   * Maps keys to sets of ids; the tests find the id of the incident created beyond the server in
   * this map's text form.
   */
  private HashMap<String, HashSet<String>> ipRcaMap = new HashMap<String, HashSet<String>>();

  /**
   * Leaves id, status, both times, server, tier, version and ip null, and anomalous and alertCount
   * at 0.
   */
  public Incident() {
  }

  /**
   * Overwrites the empty-string defaults with whatever is passed, null included. rcastatus,
   * systemGeneratedRoots and ipRcaMap are not parameters, so they keep their defaults.
   */
  public Incident(String id, String status, String remarks, String startTime, String endTime, String rootCause,
      String probableRootCause, String server, String tier, String allProbableRootCauses, int anomalous,
      int alertCount, String version, String graph, String ip) {
    this.id = id;
    this.status = status;
    this.remarks = remarks;
    this.startTime = startTime;
    this.endTime = endTime;
    this.rootCause = rootCause;
    this.probableRootCause = probableRootCause;
    this.server = server;
    this.tier = tier;
    this.allProbableRootCauses = allProbableRootCauses;
    this.anomalous = anomalous;
    this.alertCount = alertCount;
    this.version = version;
    this.graph = graph;
    this.ip = ip;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * remarks has no setter, so only the full constructor can change it from the empty default.
   */
  public String getRemarks() {
    return remarks;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public String getRootCause() {
    return rootCause;
  }

  public void setRootCause(String rootCause) {
    this.rootCause = rootCause;
  }

  public String getProbableRootCause() {
    return probableRootCause;
  }

  public void setProbableRootCause(String probableRootCause) {
    this.probableRootCause = probableRootCause;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getTier() {
    return tier;
  }

  public void setTier(String tier) {
    this.tier = tier;
  }

  public String getAllProbableRootCauses() {
    return allProbableRootCauses;
  }

  public void setAllProbableRootCauses(String allProbableRootCauses) {
    this.allProbableRootCauses = allProbableRootCauses;
  }

  public int getAnomalous() {
    return anomalous;
  }

  public void setAnomalous(int anomalous) {
    this.anomalous = anomalous;
  }

  public int getAlertCount() {
    return alertCount;
  }

  public void setAlertCount(int alertCount) {
    this.alertCount = alertCount;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getGraph() {
    return graph;
  }

  public void setGraph(String graph) {
    this.graph = graph;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getRcastatus() {
    return rcastatus;
  }

  public void setRcastatus(String rcastatus) {
    this.rcastatus = rcastatus;
  }

  /**
   * Returns the live list, so callers can add roots without calling the setter.
   */
  public List<String> getSystemGeneratedRoots() {
    return systemGeneratedRoots;
  }

  /**
   * Replaces the list reference; passing null makes the getter return null.
   */
  public void setSystemGeneratedRoots(List<String> systemGeneratedRoots) {
    this.systemGeneratedRoots = systemGeneratedRoots;
  }

  public HashMap<String, HashSet<String>> getIpRcaMap() {
    return ipRcaMap;
  }

  /**
   * Replaces the map reference; passing null makes the getter return null.
   */
  public void setIpRcaMap(HashMap<String, HashSet<String>> ipRcaMap) {
    this.ipRcaMap = ipRcaMap;
  }
}
