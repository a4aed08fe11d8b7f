// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): one alert event.
package com.dorrerio.web.dto.alert.event;

import com.dorrerio.tsdb.dto.common.SubjectTags;

import java.util.ArrayList;
import java.util.List;

public class ActiveEvent {
  private long sequenceId;
  private String ruleName;
  private int severity;
  private int prevSeverity;
  private String reason;
  /** Event time, epoch ms. */
  private long et;
  private String msg;
  private String currentValue;
  private List<Metric> metrics = new ArrayList<>();

  public long getSequenceId() { return sequenceId; }
  public String getRuleName() { return ruleName; }
  public int getSeverity() { return severity; }
  public int getPrevSeverity() { return prevSeverity; }
  public String getReason() { return reason; }
  public long getEt() { return et; }
  public String getMsg() { return msg; }
  public String getCurrentValue() { return currentValue; }
  public List<Metric> getMetrics() { return metrics; }

  public static class Metric {
    private Measure measure;
    private List<Subject> subject = new ArrayList<>();

    public Measure getMeasure() { return measure; }
    public List<Subject> getSubject() { return subject; }
  }

  public static class Measure {
    private int mgId;
    private int metricId;
    private String mg;
    private String metric;

    public int getMgId() { return mgId; }
    public int getMetricId() { return metricId; }
    public String getMg() { return mg; }
    public String getMetric() { return metric; }
  }

  public static class Subject {
    private List<SubjectTags> tags = new ArrayList<>();

    public List<SubjectTags> getTags() { return tags; }
  }
}
