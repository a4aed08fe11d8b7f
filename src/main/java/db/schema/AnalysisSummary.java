/*
 * Value object for one analysis_summary row, filled by the constructor. The execute-layer writer
 * reads the four fields in order and parses startTime into a timestamp.
 */
package db.schema;

/** Row of the analysis_summary table: statistics of one RCA run. */
public class AnalysisSummary {

  private String incidentId;
  /**
   * Kept as text; it must be blank or match Constants.dateFormatter, otherwise the writer's parse
   * fails.
   */
  private String startTime;
  /**
   * Boxed so that a missing value can be bound as SQL NULL.
   */
  private Long rcaDurationMs;
  private Integer metricCount;

  public AnalysisSummary(String incidentId, String startTime, Long rcaDurationMs, Integer metricCount) {
    this.incidentId = incidentId;
    this.startTime = startTime;
    this.rcaDurationMs = rcaDurationMs;
    this.metricCount = metricCount;
  }

  public String getIncidentId() {
    return incidentId;
  }

  public String getStartTime() {
    return startTime;
  }

  public Long getRcaDurationMs() {
    return rcaDurationMs;
  }

  public Integer getMetricCount() {
    return metricCount;
  }
}
