// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): event query (st/et in epoch ms).
package com.dorrerio.web.dto.alert.event;

import java.util.List;

public class EventQuery {
  private List<SeverityFilter> severityFilter;
  private List<String> ruleNames;
  private List<String> others;
  private long st;
  private long et;

  public void setSeverityFilter(List<SeverityFilter> severityFilter) { this.severityFilter = severityFilter; }
  public void setRuleNames(List<String> ruleNames) { this.ruleNames = ruleNames; }
  public void setOthers(List<String> others) { this.others = others; }
  public void setSt(long st) { this.st = st; }
  public void setEt(long et) { this.et = et; }
}
