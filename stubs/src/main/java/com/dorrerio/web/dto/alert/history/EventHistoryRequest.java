// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): event history request.
package com.dorrerio.web.dto.alert.history;

import com.dorrerio.tsdb.dto.data.Cctx;
import com.dorrerio.web.dto.alert.event.EventQuery;

public class EventHistoryRequest {
  private short opType;
  private String appId;
  private String clientId;
  private Cctx cctx;
  private EventQuery eventQuery;

  public void setOpType(short opType) { this.opType = opType; }
  public void setAppId(String appId) { this.appId = appId; }
  public void setClientId(String clientId) { this.clientId = clientId; }
  public void setCctx(Cctx cctx) { this.cctx = cctx; }
  public void setEventQuery(EventQuery eventQuery) { this.eventQuery = eventQuery; }
}
