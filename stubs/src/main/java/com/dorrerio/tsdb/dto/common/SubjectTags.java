// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): one subject tag (mode 1 = value, 2 = all).
package com.dorrerio.tsdb.dto.common;

public class SubjectTags {
  private String key;
  private String value;
  private short mode;

  public void setKey(String key) { this.key = key; }
  public void setValue(String value) { this.value = value; }
  public void setMode(short mode) { this.mode = mode; }
  public String getValue() { return value; }
}
