// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): group hierarchy request.
package com.dorrerio.tsdb.dto.group;

public class GroupRequestDTO {
  private int tr;

  public void setTr(int tr) { this.tr = tr; }
}
