// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): event history reply.
package com.dorrerio.web.dto.alert.event;

import java.util.ArrayList;
import java.util.List;

public class EventResponse {
  private List<FilteredEvents> filterdEvents = new ArrayList<>();

  public List<FilteredEvents> getFilterdEvents() { return filterdEvents; }

  public static class FilteredEvents {
    private List<ActiveEvent> events = new ArrayList<>();

    public List<ActiveEvent> getEvents() { return events; }
  }
}
