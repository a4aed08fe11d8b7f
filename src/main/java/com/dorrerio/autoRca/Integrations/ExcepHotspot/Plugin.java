/*
 * Reads the samples MetricCache holds for the current incident thread, keeping only the vectors of
 * the node's tier and server. For each vector it takes the samples inside the incident window,
 * then logs their maximum and total. The vector with the highest maximum gives the integration
 * point. The result is stored in a static concurrent map keyed "incidentId@@nodeKey", shared by
 * all analysis threads until deleteExceptionIntegrationpointCache clears that incident.
 */
package com.dorrerio.autoRca.Integrations.ExcepHotspot;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.utility.RcaNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Exception / hotspot plugin (ExcepHotspot.conf BackendExceptionHotspotengine). For an exception or
 * hotspot node it takes the samples of the node's own metric on its server over the incident
 * window, logs the details per vector to the EventLogger and records the integration point with
 * the highest value.
 */
public class Plugin
{
  // "incidentId@@nodeKey" -> integration point (last vector level) or "NA"
  public static Map<String, String> excpintegrationpointmap = new ConcurrentHashMap<String, String>();

  /**
   * One log4j logger named EventLogger is shared by all instances and threads.
   */
  public static final Logger eventLogger = Logger.getLogger("EventLogger");

  /**
   * RCA and TierRCA rename the worker thread to the incident id while it is analysed; a name of the
   * form "dcIp|testRun" keeps only its first part.
   */
  public String getIncidentId(String threadName)
  {
    // e.g. "101|5" gives "101"; a name without "|" is returned whole.
    return threadName.split("\\|")[0];
  }

  /**
   * 1 for an "Exception Stats" group, 2 for a "Hotspot Stats" group, otherwise 0.
   */
  public int checkExorHotSpot(RcaNode node)
  {
    // Only the group before the first ":" is checked, and the exception test runs first, so a
    // group containing both texts gives 1.
    String group = node.getMetName().split(":")[0];
    if(group.contains("Exception Stats"))
      return 1;
    if(group.contains("Hotspot Stats"))
      return 2;
    return 0;
  }

  public void dumpExcpDetails(RcaNode node, long st, long et, String ip, String testRun, String tier, String server, String incidentId)
  {
    dumpDetails("Exception", node, st, et, ip, tier, server, incidentId);
  }

  public void dumpHotSpotDetails(RcaNode node, long st, long et, String ip, String testRun, String tier, String server, String incidentId)
  {
    dumpDetails("Hotspot", node, st, et, ip, tier, server, incidentId);
  }

  public void deleteExceptionIntegrationpointCache(String incidentId)
  {
    // Matching on the prefix including "@@" keeps incident "12" from removing the entries of
    // incident "123".
    excpintegrationpointmap.keySet().removeIf(key -> key.startsWith(incidentId + "@@"));
  }

  private void dumpDetails(String type, RcaNode node, long st, long et, String ip, String tier, String server, String incidentId)
  {
    String integrationPoint = "NA";
    try
    {
      // The node's tier samples as MetricCache fetched them for this incident, through the check
      // graph, TSDB or fetch API path the settings chose.
      HashMap<String, ArrayList<SampleData>> vectors = MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(node.getMetName() + ip);
      // Starting at 0 means a vector whose maximum is 0 or less never becomes the integration
      // point, so all-zero data leaves "NA".
      double highest = 0;
      if(vectors != null)
      {
        for(Map.Entry<String, ArrayList<SampleData>> entry : vectors.entrySet())
        {
          // Only vectors under "tier>server>" count; the trailing ">" keeps server "S1" from
          // matching "S10".
          if(!entry.getKey().startsWith(tier + ">" + server + ">"))
            continue;
          // A max of -1 with time "NA" in the log means no usable sample fell inside the window.
          double max = -1;
          double total = 0;
          String maxTime = "NA";
          for(SampleData data : entry.getValue())
          {
            // The window [st, et] is inclusive at both ends; negative values are skipped.
            if(data.getTimeStampMillis() < st || data.getTimeStampMillis() > et || data.getGraphVal() < 0)
              continue;
            total += data.getGraphVal();
            if(data.getGraphVal() > max)
            {
              max = data.getGraphVal();
              maxTime = data.getTimeStampStr();
            }
          }
          eventLogger.info(type + " details. IncidentId: " + incidentId + ", node: " + node.getKey() + ", vector: " + entry.getKey() + ", max: " + max + " at " + maxTime + ", total: " + total);
          // With a strict comparison a tie keeps the vector met first in the map's iteration
          // order.
          if(max > highest)
          {
            highest = max;
            String[] levels = entry.getKey().split(">");
            // The last level of the vector is the integration point, e.g. "T1>S1>Servlet>login"
            // gives "login".
            integrationPoint = levels[levels.length - 1];
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    eventLogger.info(type + " integration point. IncidentId: " + incidentId + ", node: " + node.getKey() + ", integration point: " + integrationPoint);
    // Written even when the lookup failed, so every analysed node has an entry, possibly "NA".
    excpintegrationpointmap.put(incidentId + "@@" + node.key, integrationPoint);
  }
}
