/*
 * Runs tier-level root-cause analysis for one tier incident, given its list of alerts. triggerRca
 * picks a path from the first alert's id. The response-time path uses ResponseTimeAnalysis and
 * TxnAnalyzer on one anomalous alert, then updateRCAinDb, which builds custom alerts (getAlerts)
 * and runs server-level RCA on them (queueTorca). The other path uses MetricAnalysis, then
 * updateIncident. On either path, if TierLevelCache still holds the same first alert, triggerRca
 * waits for the hold window, reloads the alerts and analyses them again. metricCount, apifails and
 * allServerLevelRcaStatusAborted are only ever added to or set true, so their values carry across
 * every call on the same instance.
 */
package com.dorrerio.autoRca.core.rca.TierRca;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.Integrations.Mail.MailTriggerThread;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.Nearest;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;
import com.dorrerio.autoRca.core.rca.ServerRca.RCA;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RooTieresult;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RootierAnalysis;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.TxnAnalyzer;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.RcaNode;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.Incident;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map.Entry;

public class TierRCA {
  /**
   * Running total of metrics read for this incident, summed from Helper.getMetricCount and
   * reported through Helper.dumpRcaStats.
   */
  private  Integer metricCount = 0;
  /**
   * Set true when every server-level RCA status in one batch is "Aborted"; while true, the
   * incident's Rcastatus is never set to a Completed value. An empty batch also sets it, because 0
   * equals 0.
   */
  private boolean allServerLevelRcaStatusAborted = false;
  /**
   * Gets one "true" or "false" for each server-level RCA result; a single "true" turns the final
   * status into "Completed[Apifailure]".
   */
  private  ArrayList<String> apifails = new ArrayList<>();
  /**
   * Other methods read configuration through this field, so it must be set before they run;
   * triggerRca assigns it first.
   */
  public Constants constants;
  /**
   * Requires a non-empty cache, since its first and last alerts are read directly. The thread is
   * renamed to the tier incident id and gets its previous name back at the end.
   */
  public void triggerRca(ArrayList<Alert_Data> cache,String IncidentId,int processingStatus,Constants constants){
    this.constants = constants;
    Long Rca_startTime = System.currentTimeMillis();
    String prevThreadname = Thread.currentThread().getName();
    Thread.currentThread().setName(cache.get(0).tierIncidentId);
    HashMap<String, Incident> rcaOut = new HashMap<String, Incident>();
    TierCacheAlertData tierData = new TierCacheAlertData(cache);
    // Resets this incident's API-failure flag to "false" in the shared map, keyed by tier incident
    // id.
    Constants.apifailurecase.put(cache.get(0).tierIncidentId, "false");
    // Sets the metric cache's time range from the first and last alerts' times.
    MetricCache.init(cache.get(0).Alert_time,cache.get(cache.size()-1).Alert_time);
    boolean responseTimeIncident ;
    // A substring match on the first alert's id alone decides the path for the whole incident.
    if (cache.get(0).getId().contains(constants.responseTimeMetricId)){
      responseTimeIncident = true;
    }else{
      responseTimeIncident = false;
    }
    Constants.rcaEngineLogger.info("responseTimeIncident ===>"+responseTimeIncident);
    // processingStatus 1 means a re-run, so earlier tier-level rows are deleted first. A failure there
    // is only printed and analysis continues.
    if(processingStatus ==1){
      try {
        Constants.rcaEngineLogger.info("Incident id: " + IncidentId + " - Removing data of previous IncidentId due to Re-Rca");
        ExecuteQuery.deleteIncidentsTierLevel(IncidentId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (responseTimeIncident) {
      HashMap<String, RootierAnalysis> analysisOutput = new HashMap<>();
      // analysisOutput and analyzedAlerts are shared by both analysis passes. The second pass
      // skips alerts the first pass handled and adds its results to the same map.
      String alertId = null;
     
      HashSet<String> analyzedAlerts = new HashSet<>();
      // alertId is passed in and returned unchanged when nothing new is found, so a second pass
      // that finds nothing keeps the first pass's id.
      alertId = ResponseTimeAnalysis(tierData, IncidentId, analysisOutput, alertId, analyzedAlerts);
      
      // The incident counts as still open when TierLevelCache holds the same cache key with the
      // same first alert. Then the thread sleeps IncidentHoldwindowmin minutes (for example 5
      // gives 300000 ms), reloads the alerts from the store and runs the analysis again.
      if (TierLevelCache.TierCache.containsKey(tierData.getCachekey()) && TierLevelCache.TierCache.get(tierData.getCachekey()).getAlertCache().get(0).aId.equals(tierData.getAlertCache().get(0).aId)){
       
      try {
        Thread.sleep(constants.IncidentHoldwindowmin * 60 * 1000);
      } catch (Exception e) {
        e.printStackTrace();
      }
      ArrayList<Alert_Data> incidentcache = Helper.getAlertforIncidentID(IncidentId);
      tierData = new TierCacheAlertData(incidentcache);
      alertId = ResponseTimeAnalysis(tierData, IncidentId, analysisOutput, alertId, analyzedAlerts);
      }
      
      Constants.rcaEngineLogger.info("responsetimeincidentid alertID ===> "+alertId);
      // With no result, updateRCAinDb still builds an incident with anomalous 0. Because the
      // metric id is the response-time id, it also stores that incident.
      if (alertId == null || analysisOutput.isEmpty()) {
        Constants.rcaEngineLogger.info("Incident id: "+IncidentId+" - No issue found on analysis.");
        updateRCAinDb(new HashMap<String, RootierAnalysis>(), tierData.getAlertCache(), tierData.getUniqueServers().toString(),
            new HashSet<String>(), constants.responseTimeMetricId, 0L);
        Helper.writetoCache(IncidentId,constants.IncidentdataDir);
        
      } else {
        HashSet<String> incindentIds = new HashSet<>();
        incindentIds.add(IncidentId);
        // The matching loop keeps the time of the last alert whose aId equals alertId; alertTime
        // stays 0 if none matches.
        Long alertTime = 0L;
        for (Alert_Data alertData : tierData.getAlertCache()) {
          if (alertData.aId.equals(alertId)) {
            alertTime = alertData.Alert_time;
          }
        }
        
        // Any exception here, such as a missing cache entry, is only printed and metricCount stays
        // as it was.
        try {
        metricCount = metricCount + Helper.getMetricCount(MetricCache.dataCache.get(IncidentId).getMetricData());
        
        }catch (Exception e) {
          e.printStackTrace();
        }
       
        Incident incidentdb = updateRCAinDb(analysisOutput, tierData.getAlertCache(), tierData.getUniqueServers().toString(),
            incindentIds,constants.responseTimeMetricId, alertTime);
        // The alerts are written again so the anomalous flag set during analysis reaches the
        // store.
        ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(tierData.getAlertCache()));
        // The cached metric series are returned here and passed to the mail as its data.
        HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>>
      metricData =  Helper.writetoCache(IncidentId, constants.IncidentdataDir);
      // updateRCAinDb sets anomalous to 1 only when at least one probable root cause was parsed,
      // so no mail goes out otherwise.
      if(incidentdb.getAnomalous() ==1)
      triggerMail(metricData,tierData.getAlertCache(),incidentdb);
      Long Rca_endTime = System.currentTimeMillis();
      Helper.dumpRcaStats(IncidentId,incidentdb.getStartTime(),Rca_endTime - Rca_startTime,metricCount);
      Plugin plugin = new Plugin();
      plugin.deleteExceptionIntegrationpointCache(IncidentId);
      }
    } else {
    // MetricAnalysis can return null, which means "not a tier-level issue"; see its return rules.
    Boolean tierLevel= false;
    tierLevel = MetricAnalysis(tierData, IncidentId, rcaOut,tierLevel);
    
    if (TierLevelCache.TierCache.containsKey(tierData.getCachekey()) && TierLevelCache.TierCache.get(tierData.getCachekey()).getAlertCache().get(0).aId.equals(tierData.getAlertCache().get(0).aId)){
      try {
        Thread.sleep(constants.IncidentHoldwindowmin * 60 * 1000);
      } catch (Exception e) {
        e.printStackTrace();
      }
      ArrayList<Alert_Data> incidentcache = Helper.getAlertforIncidentID(IncidentId);
      tierData = new TierCacheAlertData(incidentcache);
      // If the first pass returned null, it is reset to false before the second pass.
      // MetricAnalysis unboxes this value with `!`, which would throw on null.
      if (tierLevel == null) tierLevel = false;
      tierLevel = MetricAnalysis(tierData, IncidentId, rcaOut,tierLevel);
    }
    // Null or no results means this is not a tier-level issue. The incident's alerts, tier rows,
    // incident row and priority id are removed from the store.
    if (rcaOut.isEmpty() || tierLevel == null) {
      Constants.rcaEngineLogger.info("No rca found for Id :"+ tierData.getAlertCache().get(0).tierIncidentId+"...Deleting..");
      ExecuteQuery.removeFalseTierIncidentAlerts(tierData.getAlertCache().get(0).tierIncidentId);
      ExecuteQuery.deleteIncidentsTierLevel(tierData.getAlertCache().get(0).tierIncidentId);
      ExecuteQuery.deleteIncident(tierData.getAlertCache().get(0).tierIncidentId);
      ExecuteQuery.deletePriorityIncidnetId(tierData.getAlertCache().get(0).tierIncidentId);  
      // The metric cache entry and the exception-integration cache are cleared only when the
      // metric cache holds this incident.
      if (MetricCache.dataCache.containsKey(tierData.getAlertCache().get(0).tierIncidentId)){
        MetricCache.dataCache.remove(tierData.getAlertCache().get(0).tierIncidentId);
        Plugin plugin = new Plugin();
        plugin.deleteExceptionIntegrationpointCache(tierData.getAlertCache().get(0).tierIncidentId);
        Constants.rcaEngineLogger.info("Removing incident id: "+ tierData.getAlertCache().get(0).tierIncidentId + " from cache(Not a tierlevel Issue).");
        
      }
    } else {
      int anomalous = 0;
      ArrayList<Incident> incidents = new ArrayList<Incident>();
      String rootcause = "";
      // anomalous becomes the highest value across results. rootcause is taken from whichever
      // entry comes last, and HashMap iteration order is not specified.
      for (Entry<String,Incident> rcaOutput : rcaOut.entrySet()){
        incidents.add(rcaOutput.getValue());
        rootcause = rcaOutput.getValue().getRootCause();
        if (rcaOutput.getValue().getAnomalous() > anomalous){
          anomalous = rcaOutput.getValue().getAnomalous();
        }
      }
   
      // A null tierLevel was excluded above, so updateIncident can unbox it.
      Incident incidentdb = updateIncident(rcaOut, tierData.getAlertCache(), rootcause, anomalous, tierData.getUniqueServers(),tierLevel);
      try {
      metricCount = metricCount + Helper.getMetricCount(MetricCache.dataCache.get(IncidentId).getMetricData());
      }catch (Exception e) {
          e.printStackTrace();
      }
      
      HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>>
      cacheData = Helper.writetoCache(IncidentId, constants.IncidentdataDir);
     long Rca_endTime = System.currentTimeMillis();
     // The reported start time is the first alert's time in the psql format; the duration is in
     // milliseconds.
     Helper.dumpRcaStats(IncidentId, TimeMorpher.millisToDate(tierData.getAlertCache().get(0).Alert_time, Constants.psqlInputFormat),Rca_endTime - Rca_startTime,metricCount);
     Plugin plugin = new Plugin();
     plugin.deleteExceptionIntegrationpointCache(IncidentId);
     if(incidentdb.getAnomalous() ==1)
      triggerMail(cacheData,tierData.getAlertCache(),incidentdb);
    } 
    }
    Thread.currentThread().setName(prevThreadname);
  }
  
  /*
   * returns the alertId of anomalous alert on the tier
   */
  public String ResponseTimeAnalysis(TierCacheAlertData tierData,String IncidentId,HashMap<String, RootierAnalysis> analysisOutput,String alertId,HashSet<String> analyzedAlerts){
    Constants.rcaEngineLogger.info("tierData.getUniqueServers.size ====> "+tierData.getUniqueServers().size());
    // Example: with TierIncidentServCount 3 and alerts from 2 unique servers, the per-alert
    // outlier scan runs.
    if (tierData.getUniqueServers().size() < constants.TierIncidentServCount) {
      int index = -1;
      boolean tierlevelIssue = false;
      long refftimeStamp = -1;
      // The scan runs from the end of the list, so the last started, not-yet-analysed alert with
      // an outlier is chosen, and the scan stops there.
      for (int i = tierData.getAlertCache().size() -1; i >= 0; i--) {
        if (tierData.getAlertCache().get(i).getStatus().equalsIgnoreCase("started") && !analyzedAlerts.contains(tierData.getAlertCache().get(i).aId)) {
          refftimeStamp = findOutlieronTier(tierData.getAlertCache().get(i));
          Constants.rcaEngineLogger.info("refftimeStamp ===> "+refftimeStamp);
          if(refftimeStamp > -1){
            index = i;
            tierlevelIssue = true;
            tierData.getAlertCache().get(i).setAnomalous("1");
            alertId = tierData.getAlertCache().get(i).aId;
            break;
          }
        }
      }
      Constants.rcaEngineLogger.info("tierlevelIssue ==>"+tierlevelIssue);
      if (tierlevelIssue) {
        
        // The tier flag and the server-stack removal come before the upsert, so the stored alerts
        // carry the anomalous flag.
        tierData.setRcaflagTierlevel();
        removeidfromServerStack(tierData.getAlertCache());
        ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(tierData.getAlertCache()));
        TxnAnalyzer txnAnalyzer = new TxnAnalyzer(IncidentId, -1, tierData,constants);
        // refftimeStamp is the reference time from findOutlieronTier: a peak time or the alert
        // time, shifted by jumpTimeinMin.
        HashMap<String, RootierAnalysis> Output = txnAnalyzer.doAnalyze(tierData.getAlertCache().get(index),refftimeStamp);
        if(Output != null){
        analysisOutput.putAll(Output);
        }
        analyzedAlerts.add(tierData.getAlertCache().get(index).aId);
      }
    }else{
    
    Alert_Data alert = getReferenceAlert(tierData.getAlertCache());
    // The tier-level flag is set even when no reference alert is found.
    tierData.setRcaflagTierlevel();
    // If the same latest alert was handled in the first pass, the second pass adds nothing.
    if (alert == null || analyzedAlerts.contains(alert.aId)) {
      Constants.rcaEngineLogger.info("Incident id: "+IncidentId+" - No anomalous alert was found for response time tier Level Incident");
    }else{
      // the latest started alert is taken as the anomalous one
      alert.setAnomalous("1");
      removeidfromServerStack(tierData.getAlertCache());
      ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(tierData.getAlertCache()));
      TxnAnalyzer txnAnalyzer = new TxnAnalyzer(IncidentId, -1, tierData,constants);
      // -1L is passed as the reference time because no outlier search was done on this path.
      HashMap<String, RootierAnalysis> Output = txnAnalyzer.doAnalyze(alert,-1L);
      if(Output != null){
      analysisOutput.putAll(Output);
      }
      analyzedAlerts.add(alert.aId);
      alertId=alert.aId;
    }
  }
    return alertId;
  }
  
  /**
   * Return value. Small tier: true when an outlier alert is found; otherwise the incoming value if
   * it is true, or null if it is false. Large tier: false once any server-level RCA returns;
   * otherwise the incoming value. Each result is added to rcaOut, keyed by the alert's aId.
   */
  public Boolean MetricAnalysis(TierCacheAlertData tierData,String IncidentId,HashMap<String, Incident> rcaOut,Boolean tierLevelinOverall){
    HashMap<String, RootierAnalysis> analysisOutput = new HashMap<>();
  
    if (tierData.getUniqueServers().size() < constants.TierIncidentServCount) {
      int index = -1;
      long refftimeStamp = -1;
      for (int i =tierData.getAlertCache().size() -1; i >= 0; i--) {
        // Alerts already in rcaOut are skipped, so the second pass does not analyse them again.
        if (tierData.getAlertCache().get(i).getStatus().equalsIgnoreCase("started") && !rcaOut.containsKey(tierData.getAlertCache().get(i).aId)) {
          refftimeStamp = findOutlieronTier(tierData.getAlertCache().get(i));
          if(refftimeStamp > -1){
            index = i;
            tierLevelinOverall = true;
            tierData.getAlertCache().get(i).setAnomalous("1");
            break;
          }
        }
      }
      if (index != -1) {
        tierData.setRcaflagTierlevel();
        removeidfromServerStack(tierData.getAlertCache());
        ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(tierData.getAlertCache()));
        TxnAnalyzer txnAnalyzer = new TxnAnalyzer(IncidentId, -1, tierData,constants);
        analysisOutput = txnAnalyzer.doAnalyze(tierData.getAlertCache().get(index),refftimeStamp);
        HashSet<String> incindentIds = new HashSet<>();
        incindentIds.add(IncidentId);
        // The alert's own metric id is passed. Unless it equals the response-time id,
        // updateRCAinDb does not store the incident; updateIncident stores it later.
        Incident incidentdb =
            updateRCAinDb(analysisOutput, tierData.getAlertCache(), tierData.getUniqueServers().toString(), incindentIds,
                tierData.getAlertCache().get(index).getId(), tierData.getAlertCache().get(index).Alert_time);
        rcaOut.put(tierData.getAlertCache().get(index).aId,incidentdb);
      }else if (!tierLevelinOverall){
        return null;
      }
     
    } else {
      // Large tier: each started alert not yet in rcaOut gets its own server-level RCA on a
      // one-alert list. All of these runs share integrationEntriesMap.
      tierData.setRcaflagTierlevel();
      ArrayList<Alert_Data> alertData = tierData.getAlertCache();
      removeidfromServerStack(tierData.getAlertCache());
      ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alertData));
      HashMap<String, RcaNode> integrationEntriesMap = new HashMap<String, RcaNode>();
      ArrayList<String> checkrcaStatus = new ArrayList<String>();
      int count = 0;
      for (Alert_Data alert : alertData) {
        if (alert.getStatus().equalsIgnoreCase("started") && !rcaOut.containsKey(alert.aId)) {
          ArrayList<Alert_Data> alertcache = new ArrayList<Alert_Data>();
          alertcache.add(alert);
          RCA rca = new RCA(alertcache, -1, IncidentId, constants);
          try{
          // If triggerRCA throws, that alert gets no rcaOut entry and no status, and the return
          // value is not changed for it.
          Incident rcaoutput = rca.triggerRCA(alertcache, false, integrationEntriesMap);
          rcaOut.put(alert.aId, rcaoutput);
          String rcastatus = rcaoutput.getRcastatus();
          checkrcaStatus.add(rcastatus);
          if(rcastatus.equals("Aborted"))
           {
            count++;
          }
          if(rcastatus.equals("Completed[Apifailure]"))
          {
            apifails.add("true");
          }
         else
         {
          apifails.add("false");
         }
          tierLevelinOverall = false;
          }catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      // Every recorded status being "Aborted" sets the flag. So does having no recorded statuses
      // at all, since 0 equals 0.
      if(count ==checkrcaStatus.size())
      {
       allServerLevelRcaStatusAborted = true;
      }
    }
    return tierLevelinOverall;
  }
  
  /**
   * Returns the last alert in list order whose status matches Constants.startedStatus, ignoring
   * case; returns null for an empty list or when none match.
   */
  private Alert_Data getReferenceAlert(ArrayList<Alert_Data> alerts) {
    for (int i = alerts.size() -1; i >= 0; i--) {
      if (alerts.get(i).getStatus().toLowerCase().equalsIgnoreCase(Constants.startedStatus)) {
        return alerts.get(i);
      }
    }
    return null;
  }
  
  /**
   * Returns a reference time in milliseconds, or -1 when no outlier applies. The outlier search
   * covers backwardSkipTimeInminutes before the alert to forwardSkipTimeInminutes after it; for
   * example 30 minutes back means 1800000 ms earlier.
   */
  private long findOutlieronTier(Alert_Data alert) {
    String startTime = TimeMorpher.millisToDate(alert.Alert_time
        - ((Constants.backwardSkipTimeInminutes * 60.0) * 1000), Constants.INPUTFORMAT);
    String endTime = TimeMorpher.millisToDate((alert.Alert_time
        + ((Constants.forwardSkipTimeInminutes * 60.0) * 1000)), Constants.INPUTFORMAT);

    int index = -1;
    // The aggregated vector keeps the first and last parts of vName and puts AggregatedServInst
    // between them. For example, "A>B>C" becomes "A>" + AggregatedServInst + ">C".
    String[] vectorsplit = alert.vName.split(">");

    String vector = vectorsplit[0] + ">" + constants.AggregatedServInst + ">"
        + vectorsplit[vectorsplit.length - 1];
    String group = alert.getGrpGraphName().split(":")[0];
    boolean isaggregatedInstance = false;
    // The group is the part of grpGraphName before ':'. The search runs only when that group is
    // configured with an AggregatedInstance pattern other than ".*".
    for (Entry<String, HashMap<String,String>> aggregatedInstance : constants.aggregatedInstances.entrySet()) {
    if (group.equals(aggregatedInstance.getKey())) {
      if(!aggregatedInstance.getValue().get("AggregatedInstance").equals(".*"))
      isaggregatedInstance = true;
    }
    }
    Constants.rcaEngineLogger.info("findOutlieronTier vector ===> "+vector+" group ===> " +group+ " isaggregatedInstance"+isaggregatedInstance);
   if(isaggregatedInstance)
   {
     String  grpGraphName = alert.getGrpGraphName();
     String id = alert.getId();
     // The alert's ip field holds "ip##testRun", so it must contain "##".
     String testRun = alert.getIp().split("##")[1];
     String ip = alert.getIp().split("##")[0];
     
     ArrayList<SampleData> graphvalues =
         MetricCache.getData(grpGraphName, id, vector, startTime, endTime, testRun,ip, Constants.debugMode, constants.dcIpmapDebugmode,
             constants.usefetchApi, constants.dcIp, Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
              
      if (!graphvalues.isEmpty()) {
        long cutOffTime = -1;
        // When tWinNrstmin is -1, cutOffTime stays -1; otherwise it lies tWinNrstmin minutes
        // before the alert time.
        if (constants.tWinNrstmin != -1) {
          cutOffTime = alert.Alert_time - (constants.tWinNrstmin * 60 * 1000);
        }
        Nearest Nearestpeak = new Nearest();
        index = Nearestpeak.getnearestAnomaly(graphvalues,alert.getId(),vector,endTime,alert.getIp().split("##")[0],constants,alert.Alert_time,cutOffTime);
        if (index != -1) {
          long millis = graphvalues.get(index).getTimeStampMillis();
          // The nearest anomaly's sample time is moved forward by jumpTimeinMin. For example, with
          // 2 minutes, a peak at t gives t + 120000.
          millis += constants.jumpTimeinMin * 60 * 1000;
          return millis;
        }else{
          // With no nearest anomaly, the result falls back to the alert time plus the jump, but
          // only when vName already names the aggregated instance.
          if(alert.vName.contains(constants.AggregatedServInst))
          return alert.Alert_time +constants.jumpTimeinMin * 60 * 1000;
        }
      }
   }
   return -1;
  }

  /**
   * For each tier analysis, custom alerts are built and server-level RCA is queued on them. The IP
   * RCA maps are then copied onto the matching probable entries, and each status is counted.
   * Probable causes are stored as "refftime$date$anomalyIndex$ip", all-probable ones as
   * "refftime$anomalyIndex$ip". The incident is marked anomalous and gets root-cause JSON only
   * when at least one probable cause parsed. It is stored here only for the response-time metric.
   */
  public Incident updateRCAinDb(HashMap<String, RootierAnalysis> rootAnalysis, ArrayList<Alert_Data> alertCache,String servers,HashSet<String> incindentIds,String metricId ,Long alertTime) {
    HashMap<String, String> probablerootcauses = new HashMap<String, String>();
    HashMap<String, String> allProbablerootcauses = new HashMap<String, String>();
    HashMap<String, LinkedHashSet<String>> priorityRcalist = new HashMap<>();
    boolean probableBool = false;
    HashMap<String, responsetimeDbdata> dbData = new HashMap<String, responsetimeDbdata>();
    HashMap<String, RcaNode> integrationEntryMap = new HashMap<String, RcaNode>();
    HashSet<String> uniqServers = new HashSet<String>();
    ArrayList<String> rcaStatus = new ArrayList<String>();
    int count = 0;
    for (Entry<String, RootierAnalysis> resultSet : rootAnalysis.entrySet()) {
      HashMap<String, RooTieresult> probable = resultSet.getValue().getProblematicOverallServers();
      HashMap<String, RooTieresult> allprobable = resultSet.getValue().getAllprobable();
      HashMap<String, String> tierIps = resultSet.getValue().getTierIpmap();
      HashMap<String, LinkedHashSet<String>> priorityMap = resultSet.getValue().getPriorityRcaMap();
      priorityRcalist.putAll(priorityMap);
      // The test run comes from the first alert's ip field, after "##".
      HashMap<String,Incident> serverRca = queueTorca(getAlerts(resultSet.getValue(),metricId,alertTime,alertCache.get(0).getIp().split("##")[1]), priorityMap,incindentIds,integrationEntryMap,uniqServers);
      for(Entry<String,Incident> kVp :serverRca.entrySet()){
        if(!kVp.getValue().getIpRcaMap().isEmpty()){
          // This assumes every key returned by queueTorca, which are the priority-map keys, is
          // also a key of the problematic-servers map.
          probable.get(kVp.getKey()).setIpRcaMap(kVp.getValue().getIpRcaMap());
        }
        if(kVp.getValue().getRcastatus().equals("Aborted"))
        {
          count++;
        }
        rcaStatus.add(kVp.getValue().getRcastatus());
        if(kVp.getValue().getRcastatus().equals("Completed[Apifailure]"))
        {
          apifails.add("true");
        }
       else
       {
        apifails.add("false");
       }
      }
      
      responsetimeDbdata responsetimeDbdata = new responsetimeDbdata(probable, allprobable, tierIps, resultSet.getValue().getTxnflow(), resultSet.getValue().getDbFlow());
      dbData.put(resultSet.getKey(), responsetimeDbdata);
      for (Entry<String, RooTieresult> entry : probable.entrySet()) {
        try {
          // The alert value is comma-separated; its second field is a quoted date in
          // INPUTFORMATyy, rewritten in INPUTFORMAT. A ParseException skips only that entry, and
          // probableBool is set only after a successful put.
          String[] value = entry.getValue().getAlertVal().split(",");
          probablerootcauses.put(entry.getValue().getVector(), entry.getValue().getRefftime() + "$"
              +TimeMorpher.millisToDate(TimeMorpher.dateToMillis(value[1].replace("\"",""),Constants.INPUTFORMATyy),Constants.INPUTFORMAT) + "$" + entry.getValue().getAnomalyIndex() + "$"+tierIps.get(entry.getValue().getTR()));
          probableBool = true;
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
      for (Entry<String, RooTieresult> entry : allprobable.entrySet()) {
        String tier = entry.getValue().getTR();
        allProbablerootcauses.put(entry.getValue().getVector(),
            entry.getValue().getRefftime() + "$" + entry.getValue().getAnomalyIndex() + "$"+tierIps.get(tier));
      }
    }
    // When no statuses were collected, the counts are both 0, so the all-aborted flag is still
    // set.
    if(count == rcaStatus.size())
    {
     allServerLevelRcaStatusAborted = true;
    }
    Gson gsonobj = new Gson();
    Dbdata dbResult;
    
    // The first Dbdata flag marks a response-time result; server RCA results are left empty here.
    if(metricId.equals(constants.responseTimeMetricId))
    {
      dbResult = new Dbdata(true,dbData,new HashMap<String,Incident>(),true);
    }
    else
    {
      dbResult = new Dbdata(false,dbData,new HashMap<String,Incident>(),true);
    }
    int anomalous = 0;
    // The group graph keys are added after the loop, so they do not count toward probableBool.
    probablerootcauses.put("GroupGraphId",alertCache.get(0).getId());
    probablerootcauses.put("GroupGraphName",alertCache.get(0).getGrpGraphName());
    
   
    // The servers text is a set's toString with its brackets removed, so "[a, b]" becomes "a, b".
    // anomalous starts at 0 and the ip is the part before "##".
    Incident incidentdb = new Incident(alertCache.get(0).tierIncidentId, "TierLevel", "",
        TimeMorpher.millisToDate(alertCache.get(0).Alert_time, Constants.psqlInputFormat),
        TimeMorpher.millisToDate(alertCache.get(alertCache.size() - 1).Alert_time, Constants.psqlInputFormat), "",
        "", servers.replace("[", "").replace("]", "").trim(),
        alertCache.get(0).Tier, "", anomalous, alertCache.size(), Constants.rcaVersion,"",(alertCache.get(0).getIp().split("##")[0]));
    
    if(probableBool){
      Thread.currentThread().setName(alertCache.get(0).tierIncidentId);  
      ArrayList<Incident> childIncident = ExecuteQuery.getServersOfTierIncident(alertCache.get(0).tierIncidentId);
      // The root cause comes from the child incidents stored for this tier incident, so it depends
      // on queueTorca having written them first.
      String rootcause = Helper.getRootcause(childIncident, constants.integrationTierprefix);
      incidentdb.setRootCause(rootcause);
      incidentdb.setProbableRootCause(gsonobj.toJson(probablerootcauses));
      incidentdb.setAllProbableRootCauses(gsonobj.toJson(allProbablerootcauses));
      incidentdb.setAnomalous(1);
      incidentdb.setGraph(gsonobj.toJson(dbResult)); 
      // When every server-level RCA aborted, Rcastatus is left as the constructor set it.
      if (!allServerLevelRcaStatusAborted) {
      if(!apifails.contains("true"))
      {
        incidentdb.setRcastatus("Completed");
      }
      else
      {
       incidentdb.setRcastatus("Completed[Apifailure]");
      }
     }
    }
    if(metricId.equalsIgnoreCase(constants.responseTimeMetricId)){
      try {
        ExecuteQuery.updateIncidents(incidentdb);
      }catch(Exception e)
      {
       e.printStackTrace(); 
      }
    }
  
    return incidentdb;
  }
  
  /**
   * When tierLevel is true, the probable-cause JSON is copied from the first rcaOut entry that has
   * both probable fields non-empty. Which entry that is follows HashMap order. The group graph
   * keys are then added and the all-probable text is kept as is. Otherwise both cause fields are
   * empty. Either way, rcaOut is embedded in the graph JSON and the incident and its alerts are
   * stored.
   */
  private Incident updateIncident(HashMap<String, Incident> rcaOut,ArrayList<Alert_Data> alertData,String rootcause,Integer anomalous,HashSet<String> uniqueServers,Boolean tierLevel){
    Gson gsonobj = new Gson();
    Dbdata dbdata = new Dbdata(false,new HashMap<>(),rcaOut,tierLevel);
    Incident incidentdb;
    if(tierLevel){
       HashMap<String, String> probableRootcause = new HashMap<String, String>();
       String AllprobableRootcause = "";
       
       JsonParser jp = new JsonParser();
       JsonObject job;
       try{
         for (Entry<String, Incident> incidentRca : rcaOut.entrySet()){
         if (!incidentRca.getValue().getProbableRootCause().isEmpty() && !incidentRca.getValue().getAllProbableRootCauses().isEmpty()){
           String probableJson = incidentRca.getValue().getProbableRootCause();
           
           // getAsString fails on values that are not JSON primitives. The exception ends the loop
           // and keeps what was copied so far.
           job = jp.parse(probableJson).getAsJsonObject();
           for (Entry<String,JsonElement> jele : job.entrySet()){
             probableRootcause.put(jele.getKey(),jele.getValue().getAsString());
           }
           AllprobableRootcause = incidentRca.getValue().getAllProbableRootCauses().trim();
           break;
         }
        }
       }catch (Exception e) {
         e.printStackTrace();
       }
       probableRootcause.put("GroupGraphId",alertData.get(0).getId());
       probableRootcause.put("GroupGraphName",alertData.get(0).getGrpGraphName());
    incidentdb = new Incident(alertData.get(0).tierIncidentId, "TierLevel", "",
        TimeMorpher.millisToDate(alertData.get(0).Alert_time, Constants.psqlInputFormat), TimeMorpher
            .millisToDate(alertData.get(alertData.size() - 1).Alert_time, Constants.psqlInputFormat),
        rootcause.replace("[", "").replace("]", "").trim(), gsonobj.toJson(probableRootcause), uniqueServers
            .toString().replace("[", "").replace("]", "").trim(), alertData.get(0).Tier, AllprobableRootcause,
        anomalous, alertData.size(), Constants.rcaVersion,gsonobj.toJson(dbdata),alertData.get(0).getIp().split("##")[0]);
    }else{
      incidentdb = new Incident(alertData.get(0).tierIncidentId, "TierLevel", "",
          TimeMorpher.millisToDate(alertData.get(0).Alert_time, Constants.psqlInputFormat), TimeMorpher
              .millisToDate(alertData.get(alertData.size() - 1).Alert_time, Constants.psqlInputFormat),
          rootcause.replace("[", "").replace("]", "").trim(), "", uniqueServers
              .toString().replace("[", "").replace("]", "").trim(), alertData.get(0).Tier, "",
          anomalous, alertData.size(), Constants.rcaVersion,gsonobj.toJson(dbdata),alertData.get(0).getIp().split("##")[0]);
    }
   
   if (!allServerLevelRcaStatusAborted) {
    if(!apifails.contains("true"))
    {
      incidentdb.setRcastatus("Completed");
    }
    else
    {
     incidentdb.setRcastatus("Completed[Apifailure]");
    }
   }
  
    // Alerts are upserted before the incident update; a failure in either is printed and the built
    // incident is still returned.
    try {
      ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alertData));
      ExecuteQuery.updateIncidents(incidentdb);
    } catch (Exception e) {
     e.printStackTrace();
    }
    return incidentdb;
  }
  
  /**
   * A "ServerLevel" placeholder incident (anomalous -2, one alert, start time equal to end time)
   * is written for each custom alert. Then, for each priority entry, server-level RCA runs over
   * its incident ids in order. Servers already in uniqServers are skipped, and that set is shared
   * across calls from one updateRCAinDb. Results are keyed by the entry key, so when several
   * servers run for one entry, only the last result remains.
   */
  private HashMap<String, Incident> queueTorca(ArrayList<Alert> alerts, HashMap<String, LinkedHashSet<String>> rcaservers,HashSet<String> incindentIds,HashMap<String, RcaNode> integrationEntriesMap, HashSet<String> uniqServers) {
    if (alerts.isEmpty()) {
      return new HashMap<String, Incident>();
    }
    ArrayList<Incident> inc = new ArrayList<>();
    HashMap<String, Incident> serverRca = new HashMap<String, Incident>();
    for(Alert alert:alerts){
      Incident incidentInstance = new Incident();
      incidentInstance.setId(alert.getIncidentId());
      incidentInstance.setStatus("ServerLevel");
      incidentInstance.setStartTime(alert.getAlertTime());
      incidentInstance.setEndTime(alert.getAlertTime());
      // For a server text with '>', the part after the first '>' becomes the incident's server.
      String[] server = alert.getServer().split(">");
      if(server.length >=2)
       incidentInstance.setServer(server[1]);
      else
       incidentInstance.setServer(alert.getServer());
      incidentInstance.setIp(alert.getIp().split("##")[0]);
      incidentInstance.setVersion(Constants.rcaVersion);
      incidentInstance.setTier(alert.getTier());
      incidentInstance.setAlertCount(1);
      incidentInstance.setAnomalous(-2);
      inc.add(incidentInstance);
  
    }
    try {
      ExecuteQuery.writeIncidents(inc);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Constants.N_AnomalousServers is a static value. When it is -1 it is replaced by the entry
    // count plus one (3 entries give 4), and that value then holds for later calls.
    if (Constants.N_AnomalousServers == -1) {
      Constants.N_AnomalousServers = rcaservers.size() + 1;
    }
    for (Entry<String, LinkedHashSet<String>> tierRcaServers : rcaservers.entrySet()) {
      int count = 0;
      boolean noPendingIds = false;
      for (String incidentid : tierRcaServers.getValue()) {
        if (count >= Constants.N_AnomalousServers) {
          break;
        }
        // Every id tried is added to incindentIds, including ids whose RCA throws.
        incindentIds.add(incidentid);
        try{
        ArrayList<Alert_Data> cache = Helper.getAlertforIncidentID(incidentid);
        String server = cache.get(0).Server;
        String[] vector = server.split(">");
        if(vector.length >1) server =vector[1];
        if(!uniqServers.contains(server)){
        RCA rca = new RCA(cache, -2, incidentid, constants);
        serverRca.put(tierRcaServers.getKey(),rca.triggerRCA(cache, true,integrationEntriesMap));    
        count++;
        uniqServers.add(server);
        noPendingIds = true;
        }
        }catch (Exception e) {
          e.printStackTrace();
        }
      }
      // every server was already analysed: rerun for up to two of them
      if(!noPendingIds){
        for (String incidentid : tierRcaServers.getValue()) {
          if (count >= 2) {
            break;
          }
          incindentIds.add(incidentid);
          try{
          ArrayList<Alert_Data> cache = Helper.getAlertforIncidentID(incidentid);
          String server = cache.get(0).Server;
          String[] vector = server.split(">");
          if(vector.length >1) server =vector[1];
          // This pass does not check uniqServers, so a server can be analysed again.
          RCA rca = new RCA(cache, -2, incidentid, constants);
          serverRca.put(tierRcaServers.getKey(),rca.triggerRCA(cache, true,integrationEntriesMap));    
          count++;
          uniqServers.add(server);
          }catch (Exception e) {
           e.printStackTrace();
          }
        }
      }
    }
    return serverRca;
  }
  
  /**
   * One custom alert is built for each root server of each problematic entry. The ids are numbered
   * across all entries, starting at 1, as count + "cId" + alertId (for example "1cId" followed by
   * the alert id). The group graph name must contain ':' and the metric id '_'; otherwise the
   * index exception is caught and that alert is skipped.
   */
  private ArrayList<Alert> getAlerts(RootierAnalysis rootproblemoTiers, String metricId, Long alertTime ,String testRun) {
    ArrayList<Alert> alerts = new ArrayList<>();
    GrpGraphName grpGraphName = new GrpGraphName();
    int count = 1;
    HashMap<String,RooTieresult> problematicservers = rootproblemoTiers.getProblematicOverallServers();
    HashMap<String,String>tierips = rootproblemoTiers.getTierIpmap();
    for(Entry<String,RooTieresult> kvp :problematicservers.entrySet()){
      String tier = kvp.getValue().getTR();
      for(RooTieresult causingServs : kvp.getValue().getRootServers()){
      String[] vector = causingServs.getVector().split(">");
      String[] alertanomaly = causingServs.getAlertVal().split(",");
      
      String[] metricIdSplit = metricId.split("_");
      String[] grpgprhname = (grpGraphName.getGrpGraphName(metricId,tierips.get(tier),constants.systemProxy)).split(":");
      try {
        
        // The ip field is rebuilt as "tierIp##testRun", the same layout other methods split on
        // "##".
        alerts.add(new Alert(count+"cId"+causingServs.getAlertId(),"Capacity", "Started",vector[0],causingServs.getVector(), grpgprhname[0]+"_"+metricIdSplit[0], grpgprhname[1]+"_"+metricIdSplit[1], "3", "3", 
                         TimeMorpher.millisToDate(alertTime, Constants.psqlInputFormat), causingServs.getIncidentId(), alertanomaly[0],
                            "NA", "CA : Custom Generated Alert", "","Custom Alert : Anomalous Behaviour",tierips.get(tier)+"##"+testRun,Constants.rcaVersion,1,-2));
              count++;
      }catch(Exception e){
       e.printStackTrace();
      }
      }
    }
    // If writing fails, the stack trace and the incident ids, joined with a trailing comma, are
    // logged. The list is still returned, so queueTorca still runs.
    try {
      ExecuteQuery.writeAlerts(alerts);
    } catch (Exception e) {
      StringWriter sw = new StringWriter();
      PrintWriter px = new PrintWriter(sw);
      e.printStackTrace(px);
      String ids = "";
      for(Alert al :alerts)
      {
        ids = ids +al.getIncidentId()+",";
      }
      Utils.logEvents(sw.toString(),"Exception in inserting custom Alerts."+"Id: "+ids);
      try
      {
        sw.flush();
        sw.close();
        px.flush();
        px.close();
       } catch (Exception e1) {
       e1.printStackTrace();
      }
    }
    return alerts;
  }
  /**
   * Builds a MailTriggerThread from the configured frequency, paths, proxy and working directory,
   * and calls triggerMail on it. Any exception is printed and not rethrown.
   */
  public void triggerMail(HashMap<String,HashMap<String,HashMap<String,ArrayList<SampleData>>>>chckGraphcache ,ArrayList<Alert_Data> alertCache,Incident incidentdb)
  {
    try{
      Constants.rcaEngineLogger.info("Mail triggered for : " + incidentdb.getId());
      double mailFrequency = constants.mailFrequencyMin;
      String configFilesPath = constants.configFilesPath;
      Proxy systemProxy = constants.systemProxy;
      String workDir = constants.sysConfig.get("workDir");
      MailTriggerThread mailTriggerThread = new MailTriggerThread(alertCache,incidentdb,false,chckGraphcache,mailFrequency,configFilesPath,systemProxy,workDir, Constants.machineConfigMap);
      mailTriggerThread.triggerMail();
    }catch(Exception e)
    {
     e.printStackTrace();
    }
    }
  /**
   * Removes each alert's incidentId from the shared server RCA process stack, checking membership
   * before each removal.
   */
  private void removeidfromServerStack(ArrayList<Alert_Data> alertCache){
    for(Alert_Data alert : alertCache){
      if(RCAProcessStack.ServerRCAProcessStack.contains(alert.incidentId)){
        RCAProcessStack.ServerRCAProcessStack.remove(alert.incidentId);
      }
    }
  }
}
