/*
 * Immutable holder for one alerts row: all twenty fields are set once in the constructor and can
 * only be read through getters, since the class has no setters.
 */
package db.schema;

/**
 * Row of the alerts table. alertTime is "yyyy-MM-dd HH:mm:ss", server the vector "T>S>...", ip
 * "ip##testRun".
 */
public class Alert {

  private String id;
  private String alertType;
  private String status;
  private String tier;
  private String server;
  private String groupId;
  private String graphId;
  private String severity;
  private String prevSeverity;
  private String alertTime;
  private String incidentId;
  private String alertValue;
  private String threshold;
  private String alert_Message;
  private String tierIncidentid;
  private String rName;
  private String ip;
  private String version;
  /**
   * Boxed, but it is only ever set from an int parameter, so getAnomalous never returns null.
   */
  private Integer anomalous;
  /**
   * Unlike anomalous, this can be null, because the constructor takes it as an Integer.
   */
  private Integer rcaFlag;

  /**
   * The first eighteen parameters are all Strings, so swapping two of them still compiles; callers
   * must follow this exact order. Passing a null Integer for anomalous would fail when it is
   * unboxed to int.
   */
  public Alert(String id, String alertType, String status, String tier, String server, String groupId, String graphId,
      String severity, String prevSeverity, String alertTime, String incidentId, String alertValue, String threshold,
      String alert_Message, String tierIncidentid, String rName, String ip, String version, int anomalous,
      Integer rcaFlag) {
    this.id = id;
    this.alertType = alertType;
    this.status = status;
    this.tier = tier;
    this.server = server;
    this.groupId = groupId;
    this.graphId = graphId;
    this.severity = severity;
    this.prevSeverity = prevSeverity;
    this.alertTime = alertTime;
    this.incidentId = incidentId;
    this.alertValue = alertValue;
    this.threshold = threshold;
    this.alert_Message = alert_Message;
    this.tierIncidentid = tierIncidentid;
    this.rName = rName;
    this.ip = ip;
    this.version = version;
    this.anomalous = anomalous;
    this.rcaFlag = rcaFlag;
  }

  public String getId() {
    return id;
  }

  public String getAlertType() {
    return alertType;
  }

  public String getStatus() {
    return status;
  }

  public String getTier() {
    return tier;
  }

  public String getServer() {
    return server;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getGraphId() {
    return graphId;
  }

  public String getSeverity() {
    return severity;
  }

  public String getPrevSeverity() {
    return prevSeverity;
  }

  public String getAlertTime() {
    return alertTime;
  }

  public String getIncidentId() {
    return incidentId;
  }

  public String getAlertValue() {
    return alertValue;
  }

  public String getThreshold() {
    return threshold;
  }

  public String getAlert_Message() {
    return alert_Message;
  }

  public String getTierIncidentid() {
    return tierIncidentid;
  }

  public String getrName() {
    return rName;
  }

  public String getIp() {
    return ip;
  }

  public String getVersion() {
    return version;
  }

  public Integer getAnomalous() {
    return anomalous;
  }

  public Integer getRcaFlag() {
    return rcaFlag;
  }
}
