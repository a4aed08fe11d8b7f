// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): TSDB check graph request.
package com.dorrerio.gui.server.external.dto;

import com.dorrerio.tsdb.dto.common.SubjectTags;

import java.util.List;

public class CheckGraphDataRequestDTO {
  private Measure measure = new Measure();
  private Subject subject = new Subject();
  private int testRun;
  private String startTime;
  private String endTime;
  private String token;

  public Measure getMeasure() { return measure; }
  public Subject getSubject() { return subject; }
  public void setTestRun(int testRun) { this.testRun = testRun; }
  public void setStartTime(String startTime) { this.startTime = startTime; }
  public void setEndTime(String endTime) { this.endTime = endTime; }
  public void setToken(String token) { this.token = token; }

  public static class Measure {
    private int mgId;
    private int metricId;

    public void setMgId(int mgId) { this.mgId = mgId; }
    public void setMetricId(int metricId) { this.metricId = metricId; }
  }

  public static class Subject {
    private List<SubjectTags> tags;

    public void setTags(List<SubjectTags> tags) { this.tags = tags; }
  }
}
