/*
 * Runs server-level RCA past an integration point, and separately promotes response-time alerts to
 * tier-level incidents. IP_RCA matches the alert's transaction to a configured pattern and looks
 * up the root-tier config. It builds one synthetic alert, gathers candidate vectors on the root
 * tier, then writes a GBS incident and alert for each vector. RCA runs on each until the cap of
 * anomalous servers is reached, and the sets are stored under a GB key in the IPRCA table and the
 * incident's IP-RCA map. analyzeFlow runs transaction-flow analysis and, through
 * updateIncidentindb, renames the incident to its TI id and moves its metric cache. Both paths
 * share the static Constants.checkIPRCAVectorconfig and MetricCache.dataCache maps.
 */
package com.dorrerio.autoRca.core.rca.ServerRca;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RootierAnalysis;
import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.TxnAnalyzer;
import com.dorrerio.autoRca.core.rca.TierRca.TierCacheAlertData;
import com.dorrerio.autoRca.core.rca.TierRca.TierRCA;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.HierarchicalComponent;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.dorrerio.autoRca.utility.RcaNode;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.IPRCA;
import db.schema.Incident;
import db.schema.IprcaConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

public class RCABeyondServer {

  /**
   * Returns the GB key of the run, or null when no pattern or root-tier config matches. Failures
   * after the key is built are printed and still return the key. The vector is read as
   * ">"-separated, with the tier first and the transaction at index 3, so it needs at least four
   * segments.
   */
  public String IP_RCA(PeakMetric integrationPointEntry, String IncidentId, Incident incidentdb,Constants constants) {

    HashSet<String> beyondRCAPattern = getIPRCAPatterns();
    Constants.rcaEngineLogger.info("beyondRCAPattern ==>" + beyondRCAPattern);
    String[] splitVector = integrationPointEntry.vector.split(">");
    String tier = splitVector[0];
    // Helper.removeColortier gives "tier#@#color". When there is no "#@#" part, the index read
    // below throws, is caught, and color stays empty.
    String[] colorSplitter = Helper.removeColortier(tier, constants.tierColors).split("#@#");

    tier = colorSplitter[0];
    String color = "";
    try {
      color = colorSplitter[1];
    } catch (Exception e) {
      Constants.rcaEngineLogger.info("Tier with no color ====>" + tier);
    }

    String transaction = splitVector[3].toLowerCase();
    String tempMachineId = "";
    String pattern = "";
    // Graph ids listed in AllTransactionPatternsCheckIprca skip pattern matching and use "*" as
    // the pattern.
    if (constants.AllTransactionPatternsCheckIprca.contains(integrationPointEntry.grpIdGraphId)) {
      pattern = "*";
    } else {
      pattern = getMatchingPattern(transaction, beyondRCAPattern);
    }
    if (pattern == null) {
      Constants.rcaEngineLogger.trace("No pattern found for transaction: " + transaction);
      return null;
    }

    String metricReference = getReferenceMet(pattern, integrationPointEntry.grpIdGraphId); // get Reference_MetricID
    Constants.rcaEngineLogger.info("metricRefernce ===> " + metricReference);

    IprcaConfig configObj = getRootTier(tier, pattern);// DB

    if (configObj == null) {
      Constants.rcaEngineLogger.trace("No roottier found for tier: " + tier + " and pattern: " + pattern);
      return null;
    }

    String rootTier = configObj.getRootTier();
    String metric = configObj.getMetric();
    String restVector = configObj.getTransaction();
    Constants.rcaEngineLogger.info(
        "tier || pattern || rootTier || metric || restVector ====>" + tier + " || " + pattern + " || " + rootTier
            + " || " + metric + " || " + restVector);
    String beyondRCAkey = "";

    // shift by the jump time so that tier data is fetched
    long time = integrationPointEntry.data.getTimeStampMillis() + (constants.jumpTimeinMin * 60 * 1000);
    // turn glob wildcards in the root tier into regex wildcards
    rootTier = rootTier.replace("*", ".*.");
    String startTime;
    String endTime;

    // to get the cluster config data
    String[] rootTierParts = rootTier.split("##");

    // An "@@" suffix such as "tier@@Cluster:c1>Server:s1" seeds the shared static vector config
    // with level-to-name pairs. Each segment needs a ":" or the split read throws. The tier part
    // before "@@" becomes the root tier.
    String[] checkIPRcaVector = rootTierParts[0].split("@@");
    if(checkIPRcaVector.length>1) {
    	integrationPointEntry.vector.split(">");
    	Constants.rcaEngineLogger.info("have to set cluster names mentioned in db");
    	String [] vecHierrachy = checkIPRcaVector[1].split(">");
    	for (String v : vecHierrachy) {
    		String [] actualname = v.split(":");
    		Constants.checkIPRCAVectorconfig.put(actualname[0], actualname[1]);
    	}
    	rootTier = checkIPRcaVector[0];
    }
    else {
    	 rootTier = rootTierParts[0];
    }
    Constants.rcaEngineLogger.info("clusterconfig =====> "+Constants.checkIPRCAVectorconfig.toString());
    tempMachineId = rootTierParts[1];
    // The start is four minutes (240000 ms) before the shifted time. The end is the unshifted
    // alert timestamp.
    startTime = TimeMorpher.millisToDate(time - 240000, Constants.INPUTFORMAT).replace("\"", "");
    endTime = TimeMorpher.millisToDate(integrationPointEntry.data.getTimeStampMillis(), Constants.INPUTFORMAT);
    beyondRCAkey = getBeyondRCAKey(rootTier, IncidentId);

    // delete all previous data related to the key
    deleteAllEntriesIfAlreadyExist(beyondRCAkey);

    try {
      Constants.rcaEngineLogger
          .info("Creating custom alert with metric reference || rootTier || GraphVal || temMachinID === >"
              + metricReference + " || " + rootTier + " || " + integrationPointEntry.data.getGraphVal() + " || "
              + tempMachineId);
      // One Alert_Data object is built here and reused for every vector in the loop below. Fields
      // set in one iteration, such as the alert value, persist into later ones unless overwritten.
      // The finished cache list holds this same object.
      Alert_Data customAlert =
          getCustomAlert(metricReference, "", time, rootTier, "T>S", String.valueOf(integrationPointEntry.data.getGraphVal()),
              tempMachineId, "", constants.systemProxy,constants.TestRun);

      // 1. Retrieving metric data on rootier
      LinkedHashSet<String> allVectors = null;
      // The reference prefix picks which metric is queried. With prefix 10101 the config metric is
      // used, otherwise the reference metric itself.
      if (metricReference.startsWith("10101")) {
        Constants.rcaEngineLogger.info("Custom Metric so it will check on ===> " + metric);
        allVectors = getMetToVectorsMap(rootTier, restVector, metric, startTime, endTime, tempMachineId, customAlert,constants);// returning anomalous vector
        Constants.rcaEngineLogger.info("Get all the vectors" + allVectors);
      } else {
        Constants.rcaEngineLogger.info("Not a Custom Metric so it will check on ===>" + metricReference);
        allVectors = getMetToVectorsMap(rootTier, restVector, metricReference,  // returning anomalous vector
            startTime, endTime, tempMachineId, customAlert,constants);
        Constants.rcaEngineLogger.info("Get all the vectors" + allVectors);
      }

      HashSet<String> anomalousServersIds = new HashSet<>();
      HashSet<String> nonAnomalousServerIds = new HashSet<>();
      int count = 1;
      // create incident for all vectors
      HashMap<String, HashSet<String>> incidentdbIpRcaMap = incidentdb.getIpRcaMap();
      HashSet<String> bottomMservers = new HashSet<>();
      int servCount=0;
      // Each vector is either "vector" or "vector@@sample" from getMetToVectorsMap. When the
      // sample is present it becomes the alert value.
      for (String vec : allVectors) {
    	  String vector ="";
    	  String graphval = "";
    	  String[] Vecs = vec.split("@@");
    	  if(Vecs.length>1) {
    		  vector = Vecs[0];
    		  graphval = Vecs[1];
    		  customAlert.setAlert_Value(graphval);
    	  }
    	  else {
    		  vector = Vecs[0];
    	  }
    	  HierarchicalComponent hcomp = new HierarchicalComponent();
    	  // The alert IP is "machine##testrun". The test run part is parsed as an int, so a
    	  // non-numeric value throws to the outer catch, which ends the loop and skips
    	  // insertIntoTable.
    	  Constants.rcaEngineLogger.info("metric | tesrun | IP ===>"+metricReference.split("_")[0] +" | "+Integer.parseInt((customAlert.getIp()).split("##")[1])+" | "+Constants.masterConfig.get("masterProtocol")+"://"+(customAlert.getIp()).split("##")[0]);
    	  // The hierarchy levels come from the group id of the config metric, not the reference
    	  // metric.
    	  String hComp= hcomp.getHierarchialComponentLevel(metric.split("_")[0], Integer.parseInt((customAlert.getIp()).split("##")[1]), Constants.masterConfig.get("masterProtocol")+"://"+(customAlert.getIp()).split("##")[0], null);
    	  Constants.rcaEngineLogger.info("hcomp ===>"+hComp);
    	  Constants.checkIPRCAVectorconfig = setHierarchyforIPrcaVector (hComp ,vector, Constants.checkIPRCAVectorconfig );
    	  Constants.rcaEngineLogger.info("Setting setHierarchyforIPrcaVector == >"+Constants.checkIPRCAVectorconfig.toString());
    	  
    	  // The count starts at 1 and rises per vector. Example: key "GB##web-app##INC1" with
    	  // count 2 gives "GBS2##web-app##INC1".
    	  String incidentId = getIncidentId(beyondRCAkey, count++);
    	  customAlert.incidentId = incidentId;
    	  customAlert.vName = vector;
    	  String[] vectorSplit = vector.split(">");
    	  customAlert.Tier = vectorSplit[0];
    	  // A one-segment vector leaves Server at the value set by getCustomAlert.
    	  if (vectorSplit.length >= 2)
    		  customAlert.Server = vector.split(">")[1];

    	  // -2 means RCA was not run or threw, 0 means RCA found no root cause, and 1 means
    	  // anomalous. Any value other than 1 puts the id in the non-anomalous set.
    	  int anom = -2;
    	  ArrayList<Alert_Data> finishedCache = new ArrayList<>();
    	  finishedCache.add(customAlert);
    	  try {
    		  addGBIncidentAndAlerts(finishedCache, incidentId, tempMachineId);

    		  // RCA runs only until N_AnomalousServers anomalous vectors are found. Later vectors
    		  // still get an incident and alert but no RCA. They are listed as bottom servers and,
    		  // with anom still -2, also as non-anomalous.
    		  if(servCount<Constants.N_AnomalousServers) {
    			  Constants.rcaEngineLogger.info("Starting the rca for ip incident ====>"+incidentId);
    			  RCA rca = new RCA(finishedCache, -1, incidentId,constants);
    			  Incident incidentresult = rca.triggerRCA(finishedCache, true,new HashMap<String,RcaNode>());
    			  // A result counts as anomalous only when both the probable root cause and the
    			  // root cause are non-empty. Only anomalous results add to the cap count.
    			  if (incidentresult.getProbableRootCause().isEmpty() || incidentresult.getRootCause().isEmpty()) {
    				  Constants.rcaEngineLogger.info("nonanomalous iprca");
    				  anom = 0;
    			  }else {
    				  Constants.rcaEngineLogger.info("anomalous iprca");
    			  anom = 1;
    			  servCount++;}
    		  }else {
    			  bottomMservers.add(incidentId);
    		  }
    		 
      } catch (Exception e) {
        e.printStackTrace();
      }

      HashSet<String> entries = new HashSet<>();
      if (anom == 1) {
        anomalousServersIds.add(incidentId);
      } else {
        nonAnomalousServerIds.add(incidentId);
      }


      // The incident's IP-RCA map gathers every GBS id under the root tier, so repeated runs add
      // to the same entry.
      if (incidentdbIpRcaMap.containsKey(rootTier)) {
        entries = incidentdbIpRcaMap.get(rootTier);
      }
      entries.add(incidentId);
      incidentdbIpRcaMap.put(rootTier, entries);
    }
    incidentdb.setIpRcaMap(incidentdbIpRcaMap);
      insertIntoTable(beyondRCAkey, rootTier, anomalousServersIds, nonAnomalousServerIds,bottomMservers);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return beyondRCAkey;
  }

  /**
   * Pairs hierarchy level names with vector segments by position, and only when their counts
   * match. Example: "Tier>Server" and "web>srv1" add Tier→web and Server→srv1. Keys already
   * present keep their first value. The passed map is changed in place and returned.
   */
  private HashMap<String, String> setHierarchyforIPrcaVector(String hcomp, String vector,
		HashMap<String, String> checkIPRCAVectorconfig) {
	  String[] hComps = hcomp.split(">");
	  String[] convVector= vector.split(">");
	  
	  
	  if(hComps.length == convVector.length) {
		  
	  for (int i = 0; i < hComps.length; i++) {
		  if(!(checkIPRCAVectorconfig.containsKey(hComps[i])))
		  checkIPRCAVectorconfig.put(hComps[i], convVector[i]);
	  }
	  }
	return checkIPRCAVectorconfig;
}


  /**
   * get the metric name for reference metrics and collect the vectors for that metric based on root tiers
   *
   * @param rootTier
   * @param vectoraddon
   * @param met
   * @param startTime
   * @param endTime
   * @param Ip
   * @param customAlert
   * @return set of vectors, anomalous ones suffixed with "@@" and the sample at the nearest anomaly
   */
  private LinkedHashSet<String> getMetToVectorsMap(String rootTier, String vectoraddon, String met, String startTime,
      String endTime, String Ip, Alert_Data customAlert,Constants constants) {
    //1. separating by _ and :
    //2. getting group id and graph id
    // 3. getting reference metric name.
    GrpGraphName grpGraphName = new GrpGraphName();
    // A metric given as "grp_graph" is taken as an id and its name is resolved. One given as
    // "grpName:graphName" is taken as a name and its id is resolved, with an empty set returned on
    // failure. A metric with neither leaves both empty.
    String metricName = "";
    String metId = "";
    Constants.rcaEngineLogger.info("met ===>" + met);
    if (met.contains("_")) { // custom and normal
      metId = met;
      metricName = grpGraphName.getGrpGraphName(met, customAlert.getIp(), constants.systemProxy);
    } else if (met.contains(":")) {
      metricName = met;
      try {
        metId = GrpGraphName.getGrpGraphId(met, customAlert.getIp(), constants.systemProxy);
      } catch (Exception e) {
        e.printStackTrace();
        return new LinkedHashSet<>();
      }
    }

    Constants.rcaEngineLogger.info("metID ===> " + metId);

    // Any metric other than the CPU metric is filtered by anomaly on impacted transactions. The
    // CPU metric returns every matching vector with no "@@" sample.
    if (!(metId.equals(constants.cpuMetric))) {

      LinkedHashSet<String> anomalousVectors = new LinkedHashSet<>();
      // Non-10101 metrics target the aggregated instance level between the root tier and the
      // add-on.
      if (!metId.startsWith("10101")) {
    	  Constants.rcaEngineLogger.info("setting customAlert vectorname if not custom");
        customAlert.vName = rootTier + ">" +constants.AggregatedServInst+ ">" + vectoraddon;
      }
      else {
    	 Constants.rcaEngineLogger.info("setting customAlert vectorname");
        customAlert.vName = rootTier + ">" + vectoraddon;
      }
      // This path reads both halves of met split on "_", so met must hold "_" here.
      if (!customAlert.groname.contains("10101")) {
    	  Constants.rcaEngineLogger.info("setting metrics for customalert");
        String grpName = metricName.split(":")[0] + "_" + met.split("_")[0];
        String grphName = metricName.split(":")[1] + "_" + met.split("_")[1];
        customAlert.setGroId(met.split("_")[0]);
        customAlert.setGraId(met.split("_")[1]);
      }


      long cutOffTime = -1L;
      // A tWinNrstmin of -1 leaves the cutoff at -1. Example: 10 gives a cutoff 600000 ms before
      // the alert time.
      if (constants.tWinNrstmin != -1) {
        cutOffTime = customAlert.Alert_time - constants.tWinNrstmin * 60 * 1000;
      }
      Constants.rcaEngineLogger.info("getting anomalous txns");
      LinkedHashSet<String> anomalousTxns = new LinkedHashSet<>(
          Helper.topNimpactedtransactions(customAlert, customAlert.Alert_time,constants).keySet());
      Constants.rcaEngineLogger.info("anomalous txn of iprcas are ===> " + anomalousTxns);
      // Each impacted transaction "tier>...>txn" is widened to the regex "tier>.*txn" so data for
      // every server between the two ends is fetched.
      for (String txn : anomalousTxns) {
        String[] tierSplitter = txn.split(">");
        HashMap<String, ArrayList<SampleData>> vectors = MetricCache.getmetricData(metricName, metId,
            tierSplitter[0] + ">.*" + tierSplitter[tierSplitter.length - 1], startTime, endTime, constants.TestRun, Ip,
            Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy,constants.alertInterface);
        // get the matched pattern data 
        for (Map.Entry<String, ArrayList<SampleData>> entry : vectors.entrySet()) {
          String vecPattern = Helper.getVectorPattern(entry.getKey(), metId, constants.aggregatedInstances);
          Integer index =
              Helper.getNearestAnomalyIndex(entry.getValue(), customAlert.Alert_time, metId, entry.getKey(), Ip, cutOffTime,constants);
          // A vector is kept when an anomaly index is found, its key equals its own normalized
          // pattern, and it is not the aggregated instance. The LinkedHashSet drops repeats across
          // transactions and keeps first-seen order.
          if (index != -1 && entry.getKey().equals(vecPattern) && !entry.getKey().toLowerCase().contains(constants.AggregatedServInst.toLowerCase())) {
            String Vec = entry.getKey()+"@@"+entry.getValue().get(index);
            anomalousVectors.add(Vec);
          }
        }
      }

      return anomalousVectors;
    } else {
      // Example: root tier "web" with add-on "checkout" gives "web.*>checkout", while add-on ".*"
      // gives "web.*".
      String vector = rootTier;
      if (!vectoraddon.equals(".*"))
        vector += (".*>" + vectoraddon);
      else
        vector += vectoraddon;

      return new LinkedHashSet<>(
          MetricCache.getVectors(metricName, metId, vector, startTime, endTime, constants.TestRun, Ip,
              Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap,constants.systemProxy,constants.alertInterface));


    }


  }

  /**
   * Alerts are deleted before incidents for each stored id in both lists. The IPRCA row goes last,
   * so it is removed only after the loops finish.
   */
  private void deleteAllEntriesIfAlreadyExist(String beyondRCAkey) {

    IPRCA iprca = ExecuteQuery.getIPRCA(beyondRCAkey);
    if (iprca != null) {
      for (String anom : iprca.getAnomalous_serverIds()) {
        ExecuteQuery.deleteAlerts(anom);
        ExecuteQuery.deleteIncident(anom);
      }

      for (String nonAnom : iprca.getNonAnomalous_serverIds()) {
        ExecuteQuery.deleteAlerts(nonAnom);
        ExecuteQuery.deleteIncident(nonAnom);
      }

      ExecuteQuery.deleteIPRCA(beyondRCAkey);
    }
  }

  private void insertIntoTable(String beyondRCAkey, String rootTier, HashSet<String> anomalousServersIds,
      HashSet<String> nonAnomalousServerIds, HashSet<String> bottomMservers) {

    // The id sets are copied into lists for the IPRCA row, while bottom servers are passed as a
    // set.
    ExecuteQuery
        .insertIntoIPRCA(new IPRCA(beyondRCAkey, rootTier, new ArrayList<>(anomalousServersIds),

            new ArrayList<>(nonAnomalousServerIds),bottomMservers));

  }

  private HashSet<String> getIPRCAPatterns() {
    return ExecuteQuery.getAllIPRCAPattern();
  }

  /**
   * The vector argument is split on ">" and its second part becomes the server, so it needs at
   * least two segments. The group and graph fields join the resolved "group:graph" names with the
   * ids from "grp_graph", for example "Name_grp". The IP field is stored as "machine##testrun",
   * and IP_RCA splits it on "##".
   */
  private Alert_Data getCustomAlert(String metricReference, String incidentid, long time, String rootTier,
      String vector, String graphVal, String tempMachineId, String tierIncidentid, Proxy systemProxy,String Testrun) {
    GrpGraphName grpGraph = new GrpGraphName();
    String[] grpGraphName = grpGraph.getGrpGraphName(metricReference, tempMachineId, systemProxy).split(":");
    String[] grpGraphId = metricReference.split("_");
    Alert_Data alertData =
        new Alert_Data("-", "Capacity", -1, "Started", time, "SCA_GB : Custom Alert",
            rootTier, vector, vector.split(">")[1], graphVal, "-", "-", "-", "-", grpGraphName[0] + "_" + grpGraphId[0],
            grpGraphName[1] + "_" + grpGraphId[1], -1, "Custom Alert : Anomalous Behaviour",
            incidentid, tierIncidentid, "-2",tempMachineId+"##"+Testrun);

    // A fresh custom alert starts with RCA flag 0, and its anomalous field is "-2".
    alertData.setRcaFlag(0);
    return alertData;
  }


  private String getBeyondRCAKey(String rootTier, String incidentId) {
    // Undoes the wildcard form from IP_RCA. "web-.*.-app" becomes "web-app", and the key is
    // "GB##web-app##<incidentId>".
    rootTier = rootTier.replace("-.*.-","-").replace("*","").replace("--","-").trim();
    return "GB" + "##" + rootTier + "##" + incidentId;
  }

  private String getReferenceMet(String pattern, String grpIdGraphId) {


    return ExecuteQuery.getIPRCAReferenceMet(pattern, grpIdGraphId);


  }

  private IprcaConfig getRootTier(String tier, String pattern) {
    return ExecuteQuery.getRootTierIPRCA(tier, pattern);
  }

  /**
   * Returns the first pattern, in HashSet iteration order, whose lowercase form occurs in the
   * lowercase transaction. When several match, which one wins is not fixed. A null or empty set
   * gives null, which makes IP_RCA return null.
   */
  private String getMatchingPattern(String transaction, HashSet<String> beyondRCAPatterns) {
    if (beyondRCAPatterns != null && !beyondRCAPatterns.isEmpty()) {
      for (String pat : beyondRCAPatterns) {
        if (transaction.contains(pat.toLowerCase())) {
          return pat;
        }
      }
      return null;
    } else
      return null;

  }


  /**
   * Alerts are written before the incident. Start and end times come from the first and last
   * alert, and quotes are stripped from tier and server. Any failure to write the incident is
   * handled as a duplicate and retried as an update.
   */
  public void addGBIncidentAndAlerts(ArrayList<Alert_Data> finishedCache, String incidentId, String tempMachineId) {
    Incident incidentInstance = new Incident();

    insertAlertsInDB(finishedCache, incidentId, tempMachineId);

    if (finishedCache.size() > 0) {
      String Tier = finishedCache.get(0).Tier.replace("\"", "");
      String Server = finishedCache.get(0).Server.replace("\"", "");
      incidentInstance.setId(incidentId);
      incidentInstance.setStatus("ServerLevel");
      incidentInstance
          .setStartTime(TimeMorpher.millisToDate(finishedCache.get(0).Alert_time, Constants.psqlInputFormat));
      incidentInstance.setEndTime(
          TimeMorpher.millisToDate(finishedCache.get(finishedCache.size() - 1).Alert_time, Constants.psqlInputFormat));
      incidentInstance.setServer(Server);
      incidentInstance.setTier(Tier);
      incidentInstance.setAlertCount(finishedCache.size());
      incidentInstance.setAnomalous(-1);
      incidentInstance.setIp(tempMachineId);
      incidentInstance.setVersion(Constants.rcaVersion);
      ArrayList<Incident> inc = new ArrayList<Incident>();
      inc.add(incidentInstance);
      try {
        ExecuteQuery.writeIncidents(inc);
      } catch (Exception e) {
        try {
          Constants.rcaEngineLogger.warn("Duplicate GB Incident! Updating data..." + incidentId + "");
          ExecuteQuery.updateIncidents(incidentInstance);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

    }

  }



  /**
   * Each alert is written in its own list, so one failed insert does not stop the rest. The
   * anomalous field must parse as an int.
   */
  public void insertAlertsInDB(ArrayList<Alert_Data> alerts, String incidentId, String tempMachineId) {

    for (Alert_Data alert_data : alerts) {
      ArrayList<Alert> alertList = new ArrayList<>();
      Alert dbAlert = new Alert(alert_data.aId, alert_data.Alert_Type, alert_data.Status, alert_data.Tier,
          alert_data.vName, alert_data.getGroId(), alert_data.getGraId(), alert_data.Severity.toString(),
          alert_data.pSev.toString(),
          TimeMorpher.millisToDate(alert_data.Alert_time, Constants.psqlInputFormat), incidentId,
          alert_data.Alert_Value, alert_data.Threshold, alert_data.Alert_Message, alert_data.tierIncidentId,
          alert_data.rName, tempMachineId, Constants.rcaVersion, Integer.parseInt(alert_data.anomalous),
          alert_data.rcaFlag);
      alertList.add(dbAlert);
      try {
        ExecuteQuery.writeAlerts(alertList);
      } catch (Exception e) {
        e.printStackTrace();
        StringWriter sw = new StringWriter();
        PrintWriter px = new PrintWriter(sw);
        e.printStackTrace(px);
        String ids = "";
        for (Alert al : alertList) {
          ids += al.getIncidentId() + ",";
        }
        // The full stack trace is logged with the incident ids of the failed batch.
        Utils.logEvents(sw.toString(), "Exception in inserting custom GBAlerts.Id: " + ids);
        try {
          sw.flush();
          sw.close();
          px.flush();
          px.close();
        } catch (Exception exception) {
          exception.printStackTrace();
        }

      }


    }


  }


  private String getIncidentId(String gbKey, int count) {
    return gbKey.replace("GB", "GBS" + count);
  }

  /**
   * Returns true only when flow analysis yields root tiers and updateIncidentindb then finds the
   * incident anomalous or non-anomalous (0 or 1). The thread is named "TI"+id while the work runs.
   */
  public boolean analyzeFlow(ArrayList<Alert_Data> btAlerts, Long Rca_startTime,Constants constants) {

    String incidentId = btAlerts.get(0).incidentId;
    HashSet<String> anomalousAlertids = new HashSet<String>();
    HashMap<String, RootierAnalysis> rcaOutput = new HashMap<String, RootierAnalysis>();

    Thread.currentThread().setName("TI" + incidentId); // thread name
    // Sorting uses Alert_Data's natural order. updateIncidentindb relies on it, since it takes the
    // alert time of the last anomalous alert.
    Collections.sort(btAlerts);

    for (Alert_Data alert_data : btAlerts) {

      // Only started response-time alerts not yet handled (RCA flag not 1) are analyzed, each on
      // its own. Results with the same root-tier key overwrite earlier ones.
      if (alert_data.getId().equals(constants.responseTimeMetricId) && alert_data.Status.equalsIgnoreCase("Started")
          && alert_data.rcaFlag != 1) {

        alert_data.tierIncidentId = ("TI" + incidentId);
        anomalousAlertids.add(alert_data.aId);

        ArrayList<Alert_Data> alertData = new ArrayList<Alert_Data>();
        alertData.add(alert_data);
        TierCacheAlertData tierCacheAlertData = new TierCacheAlertData(alertData);
        TxnAnalyzer analyzer = new TxnAnalyzer(("TI" + incidentId), -1, tierCacheAlertData,constants);
        HashMap<String, RootierAnalysis> txnflowAnalysis = analyzer.doAnalyze(alert_data, -1L);

        rcaOutput.putAll(txnflowAnalysis);
      }
    }

    // Removing "TI" restores the thread name to the bare incident id.
    Thread.currentThread().setName((("TI" + incidentId).replace("TI", "")));

    if (!rcaOutput.isEmpty()) {
      return updateIncidentindb(rcaOutput, "TI" + incidentId, btAlerts, anomalousAlertids, Rca_startTime,constants.responseTimeMetricId,
          constants.IncidentdataDir,constants);
    } else {
      // With no root tier found, the TI cache entry is dropped and false is returned.
      if ( MetricCache.dataCache.containsKey("TI" + incidentId)) {

        Constants.rcaEngineLogger.info("No RootTier found in Http integration Analysis for incidentId: " + incidentId);
        MetricCache.dataCache.remove("TI" + incidentId);
        Constants.rcaEngineLogger.info("Removing incident id: " + incidentId + " from cache(No RootTier found).");

      }
    }

    return false;

  }


  private boolean updateIncidentindb(HashMap<String, RootierAnalysis> rcaOutput, String tierIncidentId,
      ArrayList<Alert_Data> btAlerts, HashSet<String> anomalousAlertids, Long Rca_startTime,
      String responseTimeMetricId,String incidentDataDir,Constants constants) {

    int metriccount = 0;
    HashMap<String, String> incidentIdRenames = new HashMap<>();
    // Maps the bare incident id to its TI id, so stored incident rows are renamed.
    incidentIdRenames.put(tierIncidentId.replace("TI", ""), tierIncidentId);

    ArrayList<Alert_Data> alertcache = new ArrayList<>();
    Long alertTime = -1L;
    // The alerts analyzed in analyzeFlow had RCA flag not 1, so each one lands in the alert cache
    // here. That keeps the cache non-empty when rcaOutput is non-empty. The alert time ends as
    // that of the last such alert in sorted order.
    for (Alert_Data alert_data : btAlerts) {
      if (alert_data.rcaFlag != 1) {

        alert_data.tierIncidentId = tierIncidentId;
        if (anomalousAlertids.contains(alert_data.aId)) {
          alert_data.rcaFlag = 1;
          alert_data.anomalous = "1";
          alertTime = alert_data.Alert_time;
          alertcache.add(alert_data);

        }
      }
    }

    // Every alert in the batch is upserted, including ones already flagged before this call.
    ExecuteQuery.upsertAlerts(Helper.converttoDbAlerts(btAlerts));

    ExecuteQuery.updateIncidentIds(incidentIdRenames);

    TierRCA tierRCAobj = new TierRCA();
    tierRCAobj.constants = constants;
     Incident incidentdb = tierRCAobj.updateRCAinDb(rcaOutput, alertcache, alertcache.get(0).Server, new HashSet<String>(),
        responseTimeMetricId,alertTime);

    // Anomalous values 0 and 1 both move the cache and write stats. Only 1 sends mail, and a
    // negative value drops the TI cache.
    if (incidentdb.getAnomalous() >= 0) {

      if (MetricCache.dataCache.containsKey(tierIncidentId.replace("TI", ""))) {

        Cache cache = MetricCache.dataCache.get(tierIncidentId.replace("TI", ""));
        HashMap<String, HashMap<String, ArrayList<SampleData>>> cacheData = cache.getMetricData();
        // The TI entries are copied over the base incident's data, winning on equal keys. The
        // merged cache is then stored under the TI id only.
        cacheData.putAll(MetricCache.dataCache.get(tierIncidentId).getMetricData());

        cache.setMetricData(cacheData);
        MetricCache.dataCache.remove(tierIncidentId.replace("TI", ""));
        MetricCache.dataCache.put(tierIncidentId, cache);
        Constants.rcaEngineLogger.info("Removing incident id: " + tierIncidentId.replace("TI", "") + " from cache(Incident converted to tierLevel).");
      }
      HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricData =
          Helper.writetoCache(tierIncidentId,incidentDataDir);

      // write to cache
      metriccount += Helper.getMetricCount(metricData.get(tierIncidentId));
      // The elapsed time is the time since the start of RCA, in milliseconds.
      Helper.dumpRcaStats(tierIncidentId, incidentdb.getStartTime(), (System.currentTimeMillis() - Rca_startTime),
          metriccount);


      if (incidentdb.getAnomalous() == 1) {
        tierRCAobj.triggerMail(metricData, alertcache, incidentdb);
      }
    	return true;
    } else {
      // Clears both the TI metric cache and the exception plugin's cache for this incident.
      if (MetricCache.dataCache.containsKey(tierIncidentId)) {
        MetricCache.dataCache.remove(tierIncidentId);
        Plugin plugin = new Plugin();
        plugin.deleteExceptionIntegrationpointCache(tierIncidentId);
        Constants.rcaEngineLogger.info("Removing incident id: " + tierIncidentId.replace("TI", "") + " from cache(Incident non-anomalous while analyzing tierLevel).");
	  }
    }

    return false;

  }



}
