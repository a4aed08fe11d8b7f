/*
 * Holds the alert list of one tier incident, together with a lock and the time the incident was
 * handed to RCA, and derives values from that list: the latest alert time, the distinct servers, a
 * cache key built from the first alert, and a bulk flag setter. Each result reads the list as it
 * stands at call time, because the list is shared with whoever built it.
 */
package com.dorrerio.autoRca.core.rca.TierRca;

import com.dorrerio.autoRca.utility.Alert_Data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One tier-level cache entry: the alerts of a tier incident (the list given is kept, not copied),
 * the lock guarding it and the time it was handed to RCA (-1 until then).
 */
public class TierCacheAlertData {
  /**
   * Public so that callers can lock around their reads and changes of the list, since no method in
   * this class takes the lock itself.
   */
  public final ReentrantLock relock = new ReentrantLock();
  private ArrayList<Alert_Data> alertCache;
  private long rcatimestamp = -1;

  public TierCacheAlertData(ArrayList<Alert_Data> alertCache) {
    this.alertCache = alertCache;
  }

  public ArrayList<Alert_Data> getAlertCache() {
    return alertCache;
  }

  public long getRcatimestamp() {
    return rcatimestamp;
  }

  public void setRcatimestamp(long rcatimestamp) {
    this.rcatimestamp = rcatimestamp;
  }

  /**
   * Time of the alert added last.
   */
  public long getLastAlertTime() {
    // Reads the last element, which is the latest alert only if alerts are appended in time order;
    // an empty list throws IndexOutOfBoundsException.
    return alertCache.get(alertCache.size() - 1).Alert_time;
  }

  public HashSet<String> getUniqueServers() {
    HashSet<String> servers = new HashSet<String>();
    for (Alert_Data alert : alertCache) {
      // Double quotes are stripped so that a quoted and an unquoted name count as the same server.
      servers.add(alert.Server.replace("\"", ""));
    }
    return servers;
  }

  /**
   * The TierLevelCache key of the first alert: group, graph, first vector part, last part when
   * there are more than three parts, and the IP before "##".
   */
  public String getCachekey() {
    Alert_Data alert = alertCache.get(0);
    String[] vector = alert.getVector().split(">");
    String[] grpgraphId = alert.getId().split("_");
    if (vector.length > 3)
      return grpgraphId[0] + "$*$" + grpgraphId[1] + "$*$" + vector[0] + "$*$" + vector[vector.length - 1] + "$*$" + (alert.Ip).split("##")[0];
    return grpgraphId[0] + "$*$" + grpgraphId[1] + "$*$" + vector[0] + "$*$" + (alert.Ip).split("##")[0];
  }

  /**
   * Marks every alert as handled by tier-level RCA (rcaFlag 1), so server RCA skips them.
   */
  public void setRcaflagTierlevel() {
    for (Alert_Data alert : alertCache) {
      alert.setRcaFlag(1);
    }
  }
}
