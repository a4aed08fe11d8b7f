// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): group hierarchy reply.
package com.dorrerio.tsdb.dto.group;

import java.util.ArrayList;
import java.util.List;

public class GroupResponseDTO {
  private List<GroupDescriptionCtx> group = new ArrayList<>();

  public List<GroupDescriptionCtx> getGroup() { return group; }
}
