/*
 * Runs RCA for one incident on a worker thread. It reloads the static custom-metric id/name maps
 * from the database, then sends incident ids starting with "T" to TierRCA and all others to
 * server-level RCA, each working on a copy made by Helper.deepCopyv1. Afterwards it resets those
 * maps, prunes MetricCache when it holds more than one entry, and writes this incident's cache
 * entry to disk. A processingStatus of 1 marks a priority re-run, which ends by setting the
 * incident's priority status to 2. The id/name maps are static, so reloading and resetting them is
 * seen by every thread.
 */
package com.dorrerio.autoRca.core.rca;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.ServerRca.RCA;
import com.dorrerio.autoRca.core.rca.TierRca.TierRCA;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class RCAProcess implements Runnable 
{
  /**
   * Alerts of the incident; null skips all RCA work.
   */
  public ArrayList<Alert_Data> cache;
  public int processingStatus; 
  public String processIncidentId;
  public Constants constants;

  public RCAProcess(ArrayList<Alert_Data> cache, int processingStatus, String processIncidentId,
      Constants constants)
  {
    this.constants = constants;
    this.cache = cache;
    this.processingStatus = processingStatus;
    this.processIncidentId = processIncidentId;
  }

  @Override
  public void run()
  {    
    Constants.rcaEngineLogger.debug("Datacache size: " + MetricCache.dataCache.keySet().toString());
    Constants.rcaEngineLogger.debug("IdtoName cache size: " + Constants.idToname.keySet().toString());
    Constants.rcaEngineLogger.debug("NameToId cache size: " + Constants.nameToid.keySet().toString());
    Constants.rcaEngineLogger.debug("Free Memory to JVM: " + Runtime.getRuntime().freeMemory());
    Constants.rcaEngineLogger.debug("Max. Memory to JVM: " + Runtime.getRuntime().maxMemory());

    if (cache != null)
    {
      Constants.idToname = ExecuteQuery.getCustomMetricsIdtoName();
      Constants.nameToid = ExecuteQuery.getCustomMetricsNametoId();

      if (processIncidentId.startsWith("T") && !cache.isEmpty())
      {
        TierRCA tierRCA = new TierRCA();
        try
        {
          Constants.rcaEngineLogger.info("Started Tier rca: " + processIncidentId);
          Constants tiercons = (Constants) Helper.deepCopyv1(constants);
          // The test run is the second "##" segment of the first alert's ip, e.g. "host##5123"
          // gives "5123". An ip without "##" throws and is caught below.
          tiercons.TestRun = cache.get(0).getIp().split("##")[1];
          tierRCA.triggerRca(cache, processIncidentId, processingStatus, tiercons);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        ArrayList<Alert_Data> filteredCache = new ArrayList<>();
        boolean validVector = true;
        // Only alerts whose rcaFlag is not 1 are kept, and their flag is reset to 0. If any kept
        // alert's vName contains ".*", the vector is marked invalid.
        for (Alert_Data alertData : cache)
        {
          if(alertData.getRcaFlag() != 1)
          {
            alertData.setRcaFlag(0);
            filteredCache.add(alertData);
            if(alertData.vName.contains(".*"))
              validVector = false;
          }
        }
        // A priority re-run proceeds even when the filtered list is empty or a vector is invalid;
        // those checks gate only normal runs.
        if (processingStatus == 1)
        {
          Constants.rcaEngineLogger.info("Re-rca of the ServerLevel rca == " + processIncidentId);
          Constants servercons = (Constants) Helper.deepCopyv1(constants);

          RCA rca = new RCA(filteredCache, processingStatus, processIncidentId, servercons);
          try
          {
            /** Update global alerts to DB*/
            ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(filteredCache));
            
            rca.triggerRCA();
            
            ExecuteQuery.updatePriorityIncidentId(processIncidentId, 2);

          }catch(Exception e){
            e.printStackTrace();
          }
        }
        else 
        {
          if(!filteredCache.isEmpty() && validVector)
          {
            Constants.rcaEngineLogger.info("Started server rca: " + processIncidentId);
            Constants servercons = (Constants) Helper.deepCopyv1(constants);

            RCA rca = new RCA(filteredCache, processingStatus, processIncidentId, servercons);
            try
            {
              /** Update global alerts to DB*/
              ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(filteredCache));
              rca.triggerRCA();
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            
          }
          else
          {
            Constants.rcaEngineLogger.info("Cannot start rca for " + processIncidentId + 
                " valid vector: " + validVector + " filtered cache size: " + filteredCache.size());
          }
        }
      }
      // Cleared after each run so the next RCAProcess reloads them from the database.
      Constants.idToname = new ConcurrentHashMap<>();
      Constants.nameToid = new ConcurrentHashMap<>();
      if(MetricCache.dataCache.size() > 1)
      {
        Constants.rcaEngineLogger.debug("Datacache size exceeding limit. ID: " + MetricCache.dataCache.keySet().toString());
        Helper.CheckOldEntriesinCache(constants.cacheRefreshtimeInterval);
      }
      
      emptyCache(processIncidentId);
    }
    // Runs even when cache is null, so a priority incident is still moved to status 2.
    if (processingStatus == 1)
    {
      try
      {
        ExecuteQuery.updatePriorityIncidentId(processIncidentId, 2);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

  } 

  /**
   * Persists the incident's MetricCache entry to IncidentdataDir only when one exists for that id.
   */
  public void emptyCache(String processIncidentId)
  {
    if(MetricCache.dataCache.containsKey(processIncidentId)){
      Helper.writetoCache(processIncidentId, constants.IncidentdataDir);
    }
  }

}
