/*
 * Runs root-cause analysis for one incident's alerts and builds an Incident record from it.
 * triggerRCA sorts the alerts and uses the first and last as the analysis window. It turns them
 * into first-level RcaNodes under a root, then walks causers back through BackCorrelations
 * depth-first, with all nodes held in one Referencer. It may hand integration points or
 * response-time alerts to RCABeyondServer, then reduces the node graph to root names, a JSON graph
 * and optional pruned roots. Output goes to the database, a per-incident cache, a mail thread and
 * stats, and the thread name is restored before every return after the early empty-input one.
 */
package com.dorrerio.autoRca.core.rca.ServerRca;

import Cav.ML.Utility.Connection;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.Integrations.Mail.MailTriggerThread;
import com.dorrerio.autoRca.Integrations.NodeReduction.ParseReduction;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.GraphRCA;
import com.dorrerio.autoRca.core.helper.BackCorrelations;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.RCAProcess;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.DbRca;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.dorrerio.autoRca.utility.RcaNode;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.Incident;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Holds no state of its own beyond what RCAProcess keeps (cache, processingStatus,
 * processIncidentId, constants); every call builds a fresh Referencer, so node graphs are never
 * shared between runs.
 */
public class RCA extends RCAProcess
{

  public RCA(ArrayList<Alert_Data> cache, int processingStatus, String processIncidentId, Constants constants)
  {
    super(cache, processingStatus, processIncidentId, constants);
  }

  public void triggerRCA()
  {
    // Analyses the stored alert cache, writes results to the database, and starts with an empty
    // integration-point map, so no IP RCA node from an earlier run is reused.
    triggerRCA(cache, true, new HashMap<String, RcaNode>());
  }

  /**
   * Precondition: each alert's getIp() must hold "##", with the IP before it and the test run
   * after it, or the split lookups throw. Returns an empty Incident without touching the thread
   * name when there are no alerts.
   */
  public Incident triggerRCA(ArrayList<Alert_Data> alerts, boolean updateDb, HashMap<String, RcaNode> integrationEntriesMap)
  {
    Constants.rcaEngineLogger.debug("starting RCA.java");
    Integer metricCount = 0;
    
    if(alerts.size()== 0)
    {
        return new Incident();
    }     
    // Every return from here on must put this name back, since the thread is renamed to the
    // incident id for logging.
    String prevThreadname = Thread.currentThread().getName();
    Long Rca_startTime = System.currentTimeMillis();
    // Renaming the thread to incidentid
    
    if(!updateDb && !processIncidentId.startsWith("S"))
      Thread.currentThread().setName(alerts.get(0).tierIncidentId);
    else
      Thread.currentThread().setName(alerts.get(0).incidentId);
    
    // After sorting, element 0 supplies tier, server and incident id, and elements 0 and size-1
    // bound the time window.
    Collections.sort(alerts);
    
    String Tier = alerts.get(0).Tier;
    String Server = alerts.get(0).Server;
    String incidentId = alerts.get(0).incidentId;

    // Other code may set this entry to "true" during the run; it is removed and read near the end
    // to choose the final rcastatus.
    Constants.apifailurecase.put(incidentId, "false");

    Constants.rcaEngineLogger.debug("init metric cahce");
    MetricCache.init(alerts.get(0).Alert_time, alerts.get(alerts.size()-1).Alert_time);

    //Set testRun from alert
    constants.TestRun = alerts.get(0).getIp().split("##")[1];
    Constants.rcaEngineLogger.info("Setting testRun from the alert: " + constants.TestRun);
    

    //Initilize referencer, root node and start RCA
    Referencer referencer = initializeReferencer(alerts.get(0).Alert_time, alerts.get(alerts.size()-1).Alert_time, Tier, Server, alerts.get(0).getIp().split("##")[0]);
    referencer.setTestRun(alerts.get(0).getIp().split("##")[1]);
    
    double graphVal = -1.0;

    // Only "GB" incidents carry a meaningful value on the root sample; all others use -1.0.
    if(incidentId.contains("GB"))
    {	
      graphVal = Double.parseDouble(alerts.get(0).Alert_Value);
      Constants.rcaEngineLogger.info("graphVals of iprca: " + graphVal);
    }  
    referencer.root = referencer.getRcaNode(referencer,incidentId, "root", Tier+">"+Server, new SampleData(graphVal,alerts.get(0).Alert_time,TimeMorpher.millisToDate(alerts.get(alerts.size()-1).Alert_time, Constants.INPUTFORMAT)));
    Constants.rcaEngineLogger.debug("setting root ");
    Incident incidentdb = new Incident();
    ArrayList<RcaNode> firstLevelRCANodes = new ArrayList<RcaNode>();
    
    Constants.rcaEngineLogger.debug("getting firstlevelnodes");
    // Alerts are upserted only after this pass, because getRCANodes sets each alert's anomalous
    // flag or an rcaFlag of -2 before they are saved.
    firstLevelRCANodes = getRCANodes(referencer,alerts);

    ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(alerts)); 

    // Fallback when no alert showed an anomaly: every started alert becomes a node as it stands,
    // and the run is marked non-anomalous, which later sets anom to 0 and widens the IP RCA
    // mapping.
    if(firstLevelRCANodes.isEmpty())
    {
  	   firstLevelRCANodes =  getRCANonContinuousNodes(referencer,alerts);
       referencer.anomalous = false;
    }	
  	else
      referencer.anomalous = true;
    

    referencer.root.setCausers(firstLevelRCANodes);
    referencer = rca(referencer, referencer.root.getCausers());
   
    // A null Referencer means a causer lookup returned null, so the run stops here and stores a
    // bare "TierLevel" incident with anomalous -3 and no root causes.
    if(referencer==null)
    {
      incidentdb.setId(incidentId);
      incidentdb.setStatus("TierLevel");
      incidentdb.setStartTime(TimeMorpher.millisToDate(cache.get(0).Alert_time, Constants.psqlInputFormat));
      incidentdb.setEndTime(TimeMorpher.millisToDate(cache.get(cache.size()-1).Alert_time, Constants.psqlInputFormat));
      incidentdb.setServer(Server);
      incidentdb.setTier(Tier);
      incidentdb.setAlertCount(cache.size());
      incidentdb.setAnomalous(-3);
      incidentdb.setIp(cache.get(0).getIp().split("##")[0]);
      incidentdb.setVersion(Constants.rcaVersion);
    
      ExecuteQuery.updateIncidents(incidentdb);
      Thread.currentThread().setName(prevThreadname);
      return incidentdb;
    }

    // Marks the root explored so that no later traversal re-expands it.
    referencer.root.setExplored(true);

    boolean incidentConverted = false;
    // check if incident can be further explored if explored incidents looks normal
    if(!incidentId.contains("GB"))
    {	
      Constants.rcaEngineLogger.debug("Going to check for IPRCA");
      incidentConverted = checkForIPRCA(referencer, incidentId , alerts , incidentdb, integrationEntriesMap,Rca_startTime);
      
    }

    HashMap<String , HashMap<String , HashMap<String , ArrayList<SampleData>>>> chckGraphcache = new HashMap <String , HashMap<String , HashMap<String , ArrayList<SampleData>>>> ();

    if(!incidentConverted)
    {
    
      Gson gson = new Gson();

      GraphRCA graphRCA = new GraphRCA();

      HashMap<String, ArrayList<String>> adjList = new HashMap<String, ArrayList<String>>();

      // The adjacency list comes either from node reduction or from the full node mapper; the same
      // map is later stored as JSON and passed to the mail thread.
      if(constants.reducedNodeEngine)
      {
        adjList = ParseReduction.ParseNodeMapper(referencer);
      }
      else
        adjList = graphRCA.getGraphAdj(referencer.rcaNodeMapper);
      
     
      ArrayList<String> roots = GraphRCA.getRoot(adjList);
      DbRca dbRca = graphRCA.getGraphNodes(referencer.rcaNodeMapper);
      HashMap<String, RcaNode> rcaNodeReMap = graphRCA.getRcaNodeMapperHashasKey(referencer.rcaNodeMapper);
     
      HashSet<String> rootsunique = new HashSet<String>();
      try
      {
      	// Root names are de-duplicated through a set: "GB" integration nodes map to the
      	// integration-tier prefix plus the second "##" part of their key (or "Integration Tier"
      	// when the key has two parts or fewer), and other nodes map to their metric name.
      	for(int i=0;i<roots.size();i++)
        {
          RcaNode rcaNode = rcaNodeReMap.get(roots.get(i));
          if(rcaNode.getKey().startsWith("GB"))
          {
              String[] iprcaKey = rcaNode.getKey().split("##");
              String iprcaVector = "Integration Tier";
              if(iprcaKey.length>2)
                iprcaVector = iprcaKey[1];
              rootsunique.add(constants.integrationTierprefix+" "+ iprcaVector );
          }
          else
            rootsunique.add(rcaNode.getMetName());
       	}
      }
      catch(Exception e){
      	e.printStackTrace();
      	System.out.println("Exception in Roots of Incident Graph");
      }
    		
      // Joins the set with ", " between entries but not after the last; for three roots the count
      // goes 3, 2, 1, so only the first two get a separator, as in "a, b, c". Set order is not
      // fixed.
      StringBuilder rootSb = new StringBuilder();
      int rootSize = rootsunique.size();
      for(String root : rootsunique)
      {
      	rootSb.append(root);
      	if(rootSize>1)
        {
          rootSb.append(", ");
        }
        rootSize--;
        
      }			

    	
      String probableRootCauses = gson.toJson(dbRca);
      String AllProbableRootCauses="";

      String Status = "ServerLevel";

      int anom = 0;
      
      // A server incident is anomalous whenever the referencer is; a "GB" incident also needs both
      // a non-empty JSON graph and a non-empty root string.
      if(referencer.anomalous)
      {
      	if(incidentId.startsWith("GB"))
        {
          if(!probableRootCauses.isEmpty() && !rootSb.toString().isEmpty())
             anom = 1;
        }
        else
          // server incidents
          anom = 1;
      }
     
      
      List<String> sysGeneratedrootCause = new ArrayList<String>();

      // Pruned roots are asked for only when enabled and at least one root exists; on failure the
      // list stays empty.
      if(constants.prunRoots && !rootSb.toString().isEmpty())
      {
        sysGeneratedrootCause = getPrunedroots(incidentId,rootSb.toString(),probableRootCauses,alerts.get(0).getIp().split("##")[0]);
      }

      // The IP RCA map is read before incidentdb is replaced, so entries that checkForIPRCA
      // gathered into the old object carry over to the new one.
      HashMap <String,HashSet<String>> ipRcaMap = incidentdb.getIpRcaMap();
      incidentdb = new Incident(incidentId, Status, "", TimeMorpher.millisToDate(alerts.get(0).Alert_time, Constants.psqlInputFormat), TimeMorpher.millisToDate(alerts.get(alerts.size()-1).Alert_time, Constants.psqlInputFormat), rootSb.toString() , probableRootCauses, Server, Tier, AllProbableRootCauses, anom, alerts.size(),Constants.rcaVersion, gson.toJson(adjList),alerts.get(0).getIp().split("##")[0]);
      // remove() both reads the flag and clears the shared entry so it does not leak into a later
      // run.
      if("true".equals(Constants.apifailurecase.remove(incidentId)))
      {
        incidentdb.setRcastatus("Completed[Apifailure]");
      }
      else
      {
        incidentdb.setRcastatus("Completed");
      }
      incidentdb.setSystemGeneratedRoots(sysGeneratedrootCause);
      incidentdb.setIpRcaMap(ipRcaMap);
      if(updateDb){
        
        try
        {
          ExecuteQuery.updateIncidents(incidentdb);
          
          // For "S" process ids the cached alerts are re-saved with rcaFlag 0, and with
          // processingStatus 1 their root cause is also resolved.
          if(processIncidentId.startsWith("S"))
          {
            for(Alert_Data alert : cache)
            {
              alert.setRcaFlag(0);
            }
            ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(cache)); 

             if(processingStatus == 1)
               Helper.getRootcause(processIncidentId, incidentdb,constants.integrationTierprefix);
          }
          
          // The cache written here feeds both the mail and the metric count below and is cleared
          // after use.
          chckGraphcache = Helper.writetoCache(incidentId, constants.IncidentdataDir);

          // Mail goes out only for ids not starting with "S" or "GB", only when the incident is
          // anomalous, and only when no stored alert for it still has rcaFlag 1.
          if(!processIncidentId.startsWith("S") && !processIncidentId.startsWith("GB"))
          {
            ArrayList<Alert> dbCache = ExecuteQuery.getAlertsByIncidentId(incidentId);
            boolean sendMail = true;
            for(Alert alertData : dbCache){
              if(alertData.getRcaFlag()==1)
              	sendMail = false;
            }
            if(sendMail && anom==1)
            {
              Constants.rcaEngineLogger.info("Mail triggered for : " + incidentdb.getId());
              MailTriggerThread mailTriggerThread = new MailTriggerThread(cache,incidentdb,adjList,true,chckGraphcache,constants.mailFrequencyMin,constants.configFilesPath, constants.systemProxy,constants.sysConfig.get("workDir"),Constants.machineConfigMap);
              mailTriggerThread.triggerMail();
            }
          }

          metricCount  += Helper.getMetricCount(chckGraphcache.get(incidentId));

          chckGraphcache.clear();
          Constants.checkIPRCAVectorconfig.clear();
        }
        catch(Exception e){
          e.printStackTrace();
        }
        
        // Stats are written even when the block above threw, with the metric count gathered up to
        // that point.
        Helper.dumpRcaStats(incidentId, incidentdb.getStartTime(), System.currentTimeMillis() - Rca_startTime,metricCount);

        Plugin plugin = new Plugin();

        plugin.deleteExceptionIntegrationpointCache(incidentId);
      }
    }
    // "GB" incidents are also written through the IP RCA update, whether or not the graph was
    // built.
    if(incidentId.startsWith("GB"))
    {
      ExecuteQuery.updateIPRCA(incidentdb);
    }
    Thread.currentThread().setName(prevThreadname);
    return incidentdb;
  }

  /**
   * Posts incident id, root string, full node JSON and IP to the pruning API and returns the
   * "Prediction" field as a list of root names; any failure in the call or parsing is logged and
   * yields an empty list.
   */
  private List<String> getPrunedroots(String incidentId,String rootCause, String probableRootCauses, String Ip)
{

  HashMap<String, String> jsonMap = new HashMap<>();
  List<String> prunedRoots = new ArrayList<String>();

  jsonMap.put("incident",incidentId);
  jsonMap.put("rootcause",rootCause);
  jsonMap.put("allnode",probableRootCauses);
  jsonMap.put("ip",Ip);

  Gson gson = new Gson();
  String postJson = gson.toJson(jsonMap);

  try
  {
    String json = Connection.sendhttpPostrequest(constants.PruningApi, postJson, Constants.connectionTimeoutinmillis);
    JsonParser jp = new JsonParser();
    JsonElement jsonElement = jp.parse(json);
    JsonObject jobj = jsonElement.getAsJsonObject();
    // The prediction is a JSON string "a,b" or an array ["a","b"]; its text is read, not its JSON.
    JsonElement prediction = jobj.get("Prediction");
    // Arrays.asList gives a fixed-size list, so callers cannot add to the result.
    prunedRoots = Arrays.asList(prediction.isJsonArray() ? gson.fromJson(prediction, String[].class) : prediction.getAsString().split(","));
  } 
  catch (Exception e) 
  {
    Constants.rcaEngineLogger.error("Pruning error in incident id: " + incidentId);
    e.printStackTrace();
  }
  return prunedRoots;
}

  /**
   * Builds a node for each started alert with the sample found at its exact alert time, without
   * any anomaly test; other alerts get rcaFlag -2.
   */
  private ArrayList<RcaNode> getRCANonContinuousNodes(Referencer referencer,ArrayList<Alert_Data> alerts) 
  {
    ArrayList<RcaNode> rcaNodes = new ArrayList<RcaNode>();
    GrpGraphName grpGraphName = new GrpGraphName();
    for(Alert_Data alert : alerts)
    {
      if(alert.getStatus().equalsIgnoreCase(Constants.startedStatus))
      {
        String metName = grpGraphName.getGrpGraphName(alert.getId(),alert.getIp().split("##")[0], constants.systemProxy);
        rcaNodes.add(referencer.getRcaNode(referencer,alert.getId(),metName,alert.getVector(),getAlertSampleData(alert,metName)));
      }
      else
      {
        alert.setRcaFlag(-2) ;
      }
    }
    return rcaNodes;
  }

  /**
   * Fetches the metric within the backward and forward skip minutes around the alert and keeps the
   * value whose timestamp equals the alert time exactly, the last such match winning; with no
   * exact match the value is -1.
   */
  private SampleData getAlertSampleData(Alert_Data alert, String metName) 
  {
    String time = TimeMorpher.millisToDate(alert.Alert_time, Constants.INPUTFORMAT);
    String startTime = TimeMorpher.millisToDate(alert.Alert_time - (Constants.backwardSkipTimeInminutes * 60D * 1000D), Constants.INPUTFORMAT);
    String endTime = TimeMorpher.millisToDate(alert.Alert_time+ (Constants.forwardSkipTimeInminutes * 60D * 1000D), Constants.INPUTFORMAT);
    ArrayList<SampleData> dataList = MetricCache.getData(metName, alert.getId(), alert.vName, startTime, endTime,constants.TestRun,alert.getIp().split("##")[0],Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
    
    Double graphVal = -1D;
    for(SampleData data : dataList)
    {
      if(data.getTimeStampMillis() == alert.Alert_time)
      {
        graphVal = data.getGraphVal();      
      }
    }
    return new SampleData(graphVal, alert.Alert_time, time);
  }

  /**
   * Expands each unexplored first-level node; group-to-instance entries added for a node are
   * removed after its subtree is done, so they only scope that subtree.
   */
  private Referencer rca(Referencer referencer, ArrayList<RcaNode> causers)
  {
    for (RcaNode rcaNode : causers) {
      if(!rcaNode.isExplored())
      {
        HashMap<String,String> groupToInstanceMap = new HashMap<String,String>();
        boolean groupAdded = referencer.setGrpToInstance(groupToInstanceMap, rcaNode);
        long cutOffTime = -1;
        // A tWinNrstmin of -1 means no cutoff; otherwise the cutoff lies that many minutes before
        // the node's time, e.g. 10 gives 600000 ms earlier.
        if(constants.tWinNrstmin != -1)
          cutOffTime = rcaNode.data.getTimeStampMillis() - (constants.tWinNrstmin * 60 * 1000);
        referencer = rcaUtil(referencer, rcaNode, groupToInstanceMap, rcaNode.data.getTimeStampMillis(),referencer.ip,cutOffTime);
        if(referencer==null)
        {
          return null;
        }
        if(groupAdded)
        {
          referencer.removegrpToInstance(rcaNode,groupToInstanceMap);
        }
      }
    }
    return referencer;
  }

  /**
   * Depth-first expansion: the explored flag stops revisits of a node reached by more than one
   * path, and each child's own timestamp becomes the reference time for its causers.
   */
  private Referencer rcaUtil(Referencer referencer, RcaNode node ,HashMap<String , String> groupToInstanceMap, long refftime, String Ip, long cutOffTime)
  {
    if(node.isExplored()){
      return referencer;
    }
    ArrayList<RcaNode> causers = BackCorrelations.getCausers(node, groupToInstanceMap, refftime, referencer,Ip,cutOffTime,constants);
    // Null from getCausers stops expansion at this level and is passed up to the caller.
    if(causers == null)
    {
      return null;
    }
    node.setCausers(causers);
    node.setExplored(true);
    
    for (RcaNode rcaNode : causers) {
      boolean groupAdded = referencer.setGrpToInstance(groupToInstanceMap, rcaNode);
      // The child's return value is not checked here, so a null deeper down does not stop its
      // siblings.
      rcaUtil(referencer, rcaNode, groupToInstanceMap, rcaNode.getData().getTimeStampMillis(),referencer.ip,cutOffTime);
      if(groupAdded)
      {
        referencer.removegrpToInstance(rcaNode,groupToInstanceMap);
      }
    }

    return referencer;
  }

  /**
   * Sorts alerts into first-level nodes: ids containing "10101" take the root's sample, custom
   * started alerts take their own value at the root's time, other started alerts need an anomaly
   * found in their data, and the rest get rcaFlag -2.
   */
  public ArrayList<RcaNode> getRCANodes(Referencer referencer,ArrayList<Alert_Data> alerts)
  {
    ArrayList<RcaNode> rcaNodes = new ArrayList<RcaNode>();

    // Must run before the loop so that check-graph and service data are cached before any anomaly
    // lookup.
    referencer.addToCheckGraphCache(alerts,constants);//adding checkgraph and service data to cache

    for(Alert_Data alert : alerts)
    {
      if(alert.getId().contains("10101"))
      {
        GrpGraphName grpgrphDetails = new GrpGraphName();
        String metName = grpgrphDetails.getGrpGraphName(alert.getId(),alert.getIp().split("##")[0],constants.systemProxy);
        SampleData sampleData = new SampleData(referencer.root.data.getGraphVal(),referencer.root.data.getTimeStampMillis(),referencer.root.data.getTimeStampStr());
        RcaNode node = referencer.getRcaNode(referencer,alert.getId(), metName,alert.getVector(), sampleData);
        rcaNodes.add(node);
        alert.setAnomalous("1");
      }
      else if(alert.getStatus().toLowerCase().equalsIgnoreCase(Constants.startedStatus))
      {
        if(alert.Alert_Message.toLowerCase().contains("custom"))//check for custom alerts and add to rcaNodes
        {
            GrpGraphName grpgrphDetails = new GrpGraphName();
            String metName = grpgrphDetails.getGrpGraphName(alert.getId(),alert.getIp().split("##")[0], constants.systemProxy);
            SampleData sampleData = new SampleData(Double.parseDouble(alert.Alert_Value),referencer.root.data.getTimeStampMillis(),referencer.root.data.getTimeStampStr());
            RcaNode node = referencer.getRcaNode(referencer,alert.getId(), metName,alert.getVector(), sampleData);
            rcaNodes.add(node);
            alert.setAnomalous("1");
        }
        else
        {

          // checkIfAnomalous appends its own nodes to rcaNodes, so this branch may add zero or
          // several nodes.
          boolean anomalous = checkIfAnomalous(referencer,alert, rcaNodes);
          
          if(anomalous)
            alert.setAnomalous("1");
          else
            alert.setAnomalous("0");
          
          Constants.rcaEngineLogger.info("Alert[Time: " + epochtodate(alert.getTime()) + ", Vector: " + alert.getVector() + ", Message: " + alert.getMessage() + ", Status: " + alert.getStatus() + " Anomalous: " + anomalous + "]");
        }
      }
      else
      {
        alert.setRcaFlag(-2) ;
      }
    }
    return rcaNodes;
  }

  /**
   * Returns true when at least one anomaly was found. For vectors an aggregated-instance pattern
   * changes, an anomaly on the alert's own vector leads to scanning sibling vectors of the same
   * transaction pattern instead.
   */
  private boolean checkIfAnomalous(Referencer referencer,Alert_Data alert, ArrayList<RcaNode> rcaNodes)
  {
    GrpGraphName grpGraphName = new GrpGraphName();
    String vector = alert.getVector();
    String metId = alert.getId();
    String metName = grpGraphName.getGrpGraphName(metId,alert.getIp().split("##")[0],this.constants.systemProxy);
    
    ArrayList<PeakMetric> anomalies = new ArrayList<PeakMetric>();
    String groupName = alert.getGrpGraphName().split(":")[0];
    String filteredVector = Helper.getTransactionPattern(alert.getVector(), alert.getGrpGraphName(),this.constants.aggregatedInstances);
    String transaction = "";
    if(this.constants.aggregatedInstances.containsKey(groupName))
    {
      // The stored pattern has ".*" stripped so that it can be found literally inside vectors.
      transaction = this.constants.aggregatedInstances.get(groupName).get("AggregatedTransaction").replace(".*", "");
    }
    if(!filteredVector.equals(alert.getVector()))
    {
      PeakMetric nearestAnomaly = checkAnomalyonAlert(metName, vector, alert.Alert_time,alert.getIp().split("##")[0]);
      if(nearestAnomaly != null)
      {
        if(!transaction.isEmpty() && !transaction.equals(".*") && alert.getVector().contains(transaction))
        {
          // Turns the transaction into a wildcard, e.g. "T>S>Login" with transaction "Login" gives
          // "T>S>.*", to fetch all matching vectors in the window.
          String txnpatternVector = alert.getVector().replace(transaction, ".*");
          ArrayList<String> vectors = new ArrayList<String>(MetricCache.getVectors(metName, metId,txnpatternVector, TimeMorpher.millisToDate(alert.Alert_time - (Constants.backwardSkipTimeInminutes * 60D * 1000D), Constants.INPUTFORMAT),TimeMorpher.millisToDate(alert.Alert_time + (Constants.forwardSkipTimeInminutes * 60D * 1000D), Constants.INPUTFORMAT),constants.TestRun,alert.getIp().split("##")[0],Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy, constants.alertInterface));
          for(String vec : vectors)
          {
            // Only vectors without the aggregated transaction are checked; if none of them is
            // anomalous, the alert's own anomaly is kept.
            if(!vec.contains(transaction))
            {
              PeakMetric peakMet = checkAnomalyonAlert(metName, vec, alert.Alert_time,alert.getIp().split("##")[0]);
              if(peakMet != null)
              {
                anomalies.add(peakMet);
              }
            }
          }
          if(anomalies.size() == 0)
          {
            anomalies.add(nearestAnomaly);
          }
        }
        else
          anomalies.add(nearestAnomaly);
      }
    }
    else
    {
      PeakMetric nearestAnomaly = checkAnomalyonAlert(metName, vector, alert.Alert_time,alert.getIp().split("##")[0]);
      if(nearestAnomaly != null)
      {
        anomalies.add(nearestAnomaly);
      }
    }
    
    // Ranking and the N_Anomaloustxn limit are applied here, so not every anomaly found becomes a
    // node.
    rcaNodes.addAll(rcaNodesFromAnomalies(referencer,anomalies,alert.Alert_time,alert.getIp().split("##")[0]));
    
    if(!anomalies.isEmpty())
      return true;
    else
      return false;
  }

  /**
   * Looks in the window from backwardSkipTimeInminutes before to forwardSkipTimeInminutes after
   * the timestamp for the nearest anomaly; a failed fetch, empty data or no index gives null.
   */
  private PeakMetric checkAnomalyonAlert(String metName,String vector, long timeStamp,String ip)
  {
    ArrayList<SampleData> dataList;
    String grpGraphId ;
    try
    {
      dataList = MetricCache.getData(metName, GrpGraphName.getGrpGraphId(metName,ip,constants.systemProxy) , vector, TimeMorpher.millisToDate(timeStamp - (Constants.backwardSkipTimeInminutes * 60D * 1000D), Constants.INPUTFORMAT), TimeMorpher.millisToDate(timeStamp + (Constants.forwardSkipTimeInminutes * 60D * 1000D), Constants.INPUTFORMAT),constants.TestRun,ip,Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
      grpGraphId = GrpGraphName.getGrpGraphId(metName,ip,constants.systemProxy);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return null;
    }

    int index=-1;
    long cutOffTime = -1;
    // Same cutoff rule as in rca: -1 disables it, otherwise the window starts tWinNrstmin minutes
    // before the timestamp.
    if(constants.tWinNrstmin != -1)
      cutOffTime = timeStamp - (constants.tWinNrstmin * 60 * 1000);
    if(!dataList.isEmpty())
      index = Helper.getNearestAnomalyIndex(dataList,timeStamp,grpGraphId,vector,ip,cutOffTime,constants);
    if(index != -1)
      return new PeakMetric(grpGraphId,metName,vector,dataList.get(index));
    else return null;
  }


  /**
   * Ranks anomalies by transaction count times peak value, largest first, and keeps the top
   * N_Anomaloustxn; e.g. weights 50, 200 and 80 with a limit of 2 give nodes for 200 and 80.
   */
  private ArrayList<RcaNode> rcaNodesFromAnomalies(Referencer referencer, ArrayList<PeakMetric> anomalies, Long timeStamp, String ip)
  {
    TreeMap<Double, PeakMetric> SortedVals = new TreeMap<Double, PeakMetric>(Collections.reverseOrder());

    for (int i=0; i<anomalies.size(); i++) {

      PeakMetric peakMetric = anomalies.get(i);
      ArrayList<SampleData> graphValues = MetricCache.getData(peakMetric.grpGraphName, peakMetric.grpIdGraphId, peakMetric.vector, TimeMorpher.millisToDate(timeStamp - (Constants.backwardSkipTimeInminutes * 60D * 1000D), Constants.INPUTFORMAT), TimeMorpher.millisToDate(timeStamp + (Constants.forwardSkipTimeInminutes * 60D * 1000D), Constants.INPUTFORMAT),constants.TestRun,ip,Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
      Double weight = Helper.getTxncount(graphValues);
      weight = weight*anomalies.get(i).data.getGraphVal();
      // The second condition ends the loop once the weight is too large for 0.001 to change it,
      // and the later put then replaces the earlier entry under that key.
      while(SortedVals.containsKey(weight) && weight + 0.001 > weight)
      {
        // Equal weights get 0.001 nudges until the key is free, so all stay as separate TreeMap
        // keys. For example, three 50.0 weights become 50.0, 50.001 and 50.002.
        weight = weight + 0.001;
      }
      SortedVals.put(weight, anomalies.get(i));
    }

    ArrayList<RcaNode> nodes = new ArrayList<RcaNode>();

    int count = 0;

    for (Map.Entry<Double,PeakMetric> entry : SortedVals.entrySet()) {
      if(count >= Constants.N_Anomaloustxn)
      {
        break;
      }
      nodes.add(referencer.getRcaNode(referencer,entry.getValue().grpIdGraphId , entry.getValue().grpGraphName, entry.getValue().vector, entry.getValue().data));
      count++;
    }
    return nodes;
  }

  /**
   * clearAll runs before the fields are set so the new Referencer starts with no nodes.
   */
  private Referencer initializeReferencer(long starttime,long endTime,String Tier,String Server,String Ip) 
  {
    Referencer referencer = new Referencer();
    referencer.clearAll();
    referencer.startTime = starttime;
    referencer.endTime = endTime;
    referencer.Tier = Tier;
    referencer.Server = Server;
    referencer.ip = Ip;
    return referencer;
  }

  /**
   * Returns true only when response-time analysis finds a tier incident, after clearing the
   * referencer. Otherwise it may attach IP RCA nodes to integration points in rcaNodeMapper and
   * returns false.
   */
  public boolean checkForIPRCA(Referencer referencer, String incidentId, ArrayList<Alert_Data> alerts, Incident incidentdb , HashMap<String, RcaNode> integrationptEntriesMap,Long Rca_startTime)
  {
    HashMap<String, RcaNode> integrationPts = new HashMap<String, RcaNode>();
    boolean httpIntegrationpt = false;
    boolean isTierIncident = false;
    RCABeyondServer rcbS = new RCABeyondServer();
    // For non-anomalous runs the extra metric ids are added to the shared iprcaMapping, so more
    // nodes count as integration points below.
    if(!referencer.anomalous)
    {
      Constants.rcaEngineLogger.info("nonanomalousiprcaMapping adding to iprcamapping ===>"+constants.nonanomalousiprcaMapping.toString());
      for(String nonipMetrics : constants.nonanomalousiprcaMapping)
      {
        constants.iprcaMapping.add(nonipMetrics);
      }   
    }
    
    for(Map.Entry<String, RcaNode> entry : referencer.rcaNodeMapper.entrySet())
    {
      if(constants.iprcaMapping.contains(entry.getValue().getMetId()))
      {
          String vectorSplit[] = entry.getValue().vector.split(">");

          // A point counts as HTTP when the last ">" segment of its vector contains "http",
          // ignoring case.
          if(vectorSplit[vectorSplit.length-1].toLowerCase().contains("http"))
              httpIntegrationpt = true;

          Constants.rcaEngineLogger.info("added: "+entry.getKey() +" for IP RCA");
          integrationPts.put(entry.getKey(), entry.getValue());
      }
    }
    Constants.rcaEngineLogger.info("httpIntegrationpt: "+httpIntegrationpt +", integrationPts: "+integrationPts.size());

    // Tier analysis runs only for HTTP points, only for ids not starting with "S" or "T", and only
    // when both response-time alerts and first-level response-time nodes exist.
    if(httpIntegrationpt && !incidentId.startsWith("S") && !incidentId.startsWith("T"))
    {
        ArrayList<RcaNode> firstLvlnodes = findAffectedNode(referencer);
        ArrayList<Alert_Data> btAlerts = findBTAlerts(alerts);
        
        if(btAlerts == null || btAlerts.isEmpty())
        {
          System.out.println("null in first level nodes");
        }
        else if(firstLvlnodes == null || firstLvlnodes.isEmpty())
        {
            System.out.println("first level nodes not found");
        }
        else
        {
          isTierIncident = rcbS.analyzeFlow(btAlerts,Rca_startTime,constants);
          if(isTierIncident)
          {
            referencer.clearAll();
            return true;
          }
          
        }
        
    }
    
    if(!integrationPts.isEmpty() && !isTierIncident) 
    {   
        
        int count = 1;
        for(Map.Entry<String, RcaNode> integrationEntries : integrationPts.entrySet())
        {
          try{
              PeakMetric peakMetric = new PeakMetric(integrationEntries.getValue().getMetId(),integrationEntries.getValue().getMetName(),integrationEntries.getValue().getVector(),integrationEntries.getValue().getData());  //creating peakmetric for ip
            String vectorSplit[] = integrationEntries.getValue().getVector().split(">");
            // The key is metric name, first vector segment and last segment, so points differing
            // only in middle segments share one IP RCA run.
            String integrationEntryKey = integrationEntries.getValue().getMetName() + "," + vectorSplit[0] +">" + vectorSplit[vectorSplit.length-1];
           
            if(!integrationptEntriesMap.containsKey(integrationEntryKey))
            {
                Constants.rcaEngineLogger.info("Started rca beyond IP RCA==> intergrationEntryKey || count ====>"+integrationEntryKey + " || "+count);

                // Ids take the form "I<count>##<incidentId>"; count numbers only successful runs,
                // since the decrement below and the increment after the try cancel out on failure.
                String id = rcbS.IP_RCA(peakMetric, "I"+count +"##"+incidentId, incidentdb,constants);
                
                Constants.rcaEngineLogger.info("iprca id ==>"+id);

                if(id != null)
                {
                  Constants.rcaEngineLogger.info("id is not null "+id);
                  ArrayList<RcaNode> causers = referencer.rcaNodeMapper.get(integrationEntries.getKey()).getCausers();
                  RcaNode rcaNode = new RcaNode(integrationEntries.getValue().getMetId(),integrationEntries.getValue().getMetName(),"NA",integrationEntries.getValue().getData(),id);
                  
                  causers.add(rcaNode);
                  integrationEntries.getValue().setCausers(causers); //setting causers to integration
                  // The new node is stored under its id and recorded in the shared map, so later
                  // points with the same key, even in another call, reuse it.
                  referencer.rcaNodeMapper.put(id,rcaNode);
                  referencer.rcaNodeMapper.put(integrationEntries.getKey(), integrationEntries.getValue());
                  integrationptEntriesMap.put(integrationEntryKey, rcaNode);
                  Constants.rcaEngineLogger.info("added integra"); 
                }
                else
                {
                	count--;
                }
            }

            else
            {
              // reuse the node already created for the same integration point
              ArrayList<RcaNode> causers = referencer.rcaNodeMapper.get(integrationEntries.getKey()).getCausers();
              RcaNode node = integrationptEntriesMap.get(integrationEntryKey);
              causers.add(node);
              integrationEntries.getValue().setCausers(causers);
              referencer.rcaNodeMapper.put(integrationEntries.getKey(), integrationEntries.getValue());
              referencer.rcaNodeMapper.put(node.getKey(), node);
            }
              
          
          }
          catch(Exception e){

              e.printStackTrace();
          }
          count++;  

      }

    }
    return false;
  }

  /**
   * Returns root's first-level causers whose metric id is the response-time id; requires root to
   * be set.
   */
  public ArrayList<RcaNode> findAffectedNode(Referencer referencer)
  {
    ArrayList<RcaNode> rcaNodes = referencer.root.getCausers();
    ArrayList<RcaNode> btNodes = new ArrayList<RcaNode>();
    for(RcaNode rcaNode : rcaNodes)
    {
      if(rcaNode.getMetId().equals(constants.responseTimeMetricId))
        btNodes.add(rcaNode);
    }
    return btNodes;
  }

  /**
   * Picks started alerts on the response-time metric, in input order.
   */
  public ArrayList<Alert_Data> findBTAlerts(ArrayList<Alert_Data> alerts)
  {
    ArrayList<Alert_Data> btAlerts = new ArrayList<Alert_Data>();
    for(int i=0;i<alerts.size();i++)
    {
      Alert_Data alert_data = alerts.get(i);
      if(alert_data.getId().equals(constants.responseTimeMetricId) && alert_data.Status.equalsIgnoreCase(Constants.startedStatus))
        btAlerts.add(alert_data);
    }
    return btAlerts;
  }

  /**
   * The returned text is in the Asia/Calcutta zone, as that is the zone set last before
   * formatting.
   */
  private String epochtodate(long referenceTime)
  {
    Date date = new Date(referenceTime);
    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
    String formatted = format.format(date);
    format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
    formatted = format.format(date);
    return formatted;
  }
}
