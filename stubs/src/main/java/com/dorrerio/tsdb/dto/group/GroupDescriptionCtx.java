// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): one group of the hierarchy reply.
package com.dorrerio.tsdb.dto.group;

public class GroupDescriptionCtx {
  private int mgId;
  /** Tag keys from top to bottom, e.g. "Tier>Server>Instance". */
  private String hierarchicalComponent;

  public int getMgId() { return mgId; }
  public String getHierarchicalComponent() { return hierarchicalComponent; }
}
