/*
 * Finds the tiers where a transaction's response problem starts, and then the servers within those
 * tiers. A stored flow graph and a tier-to-IP map are loaded in the constructor or in
 * initialiseGraph. getRootTiersinTxn walks downstream from the alerting tier, fetching metric
 * samples through MetricCache and keeping each tier whose series has an anomaly near the reference
 * time. It keeps drilling into the children of those tiers until no deeper tier is anomalous.
 * getproblematicservers then expands the surviving tiers into per-server results and
 * priority-ordered incident IDs. getRootTiersinTxn must run first, because it sets tierTxnKey and
 * fills the shared maps that the later calls read.
 */
package com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.Nearest;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.Graph;

import db.psql.ExecuteQuery;
import db.schema.TxnFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class RootierAnalysis
{
  /**
   * Raw flow graph as comma-separated "from->to" edges, where each node is "tier#@#txn"; it stays
   * empty unless initialiseGraph finds a row.
   */
  String graph = "";
  String Tier;
  String Txn;
  /**
   * Flow edges that have been examined, stored as "key->child", or as the bare key when the
   * alerting tier itself was examined.
   */
  HashSet<String> txnflow = new HashSet<String>();
  /**
   * Adjacency map built from graph; it is filled lazily by graphParser, so it is empty until that
   * runs.
   */
  HashMap<String,HashSet<String>> parsedGraph=new HashMap<String, HashSet<String>>();
  HashSet<String> dbFlow=new HashSet<String>();
  HashMap<String, String> tierIpmap = new HashMap<String, String>();
  /**
   * Root-tier results keyed by "tier#@#txn"; it is pruned to the final rootTiers and later
   * supplies the tiers that getproblematicservers expands.
   */
  HashMap<String ,RooTieresult> problematicOverallServers=new HashMap<String,RooTieresult>();
  /**
   * Every tier checked, including those with no outlier (outlier index -1 and an empty value); it
   * is never pruned.
   */
  HashMap<String ,RooTieresult> allprobable=new HashMap<String,RooTieresult>();
  LinkedList<String>   rootTiers=new LinkedList<String>();
  /**
   * Per root tier, the incident IDs of its anomalous servers, ordered by descending peak value.
   */
  HashMap<String,LinkedHashSet<String>> priorityRcaMap = new HashMap<String,LinkedHashSet<String>>();
              
  String tierTxnKey="";

  Constants constants;
  /**
   * With setGraph false, the graph stays empty until initialiseGraph is called, and
   * getRootTiersinTxn then falls back to the alerting tier alone.
   */
  public RootierAnalysis( String tier, String txn, boolean setGraph,Constants constants)
  {
    this.Tier = tier;
    this.Txn = txn;
    this.constants = constants;

    if (setGraph)
    {
      ArrayList<TxnFlow> tx = ExecuteQuery.ReadTxnGraph(this.Tier, this.Txn);
      initialiseGraph(tx);
    }
  }

  public void initialiseGraph(ArrayList<TxnFlow> readTxnGraph)
  {
    // Only the first row is used; an empty result leaves graph and tierIpmap unchanged.
    if(!readTxnGraph.isEmpty())
    {
      this.graph=readTxnGraph.get(0).getGraph();
      jsonparser(readTxnGraph.get(0).getTierIpmap());
    }
  }
  /**
   * Re-splits the whole graph on every call and merges the edges into parsedGraph; the sets absorb
   * repeated edges, so calling it many times gives the same adjacency. Spaces are stripped from
   * both ends of each edge, and a node with no outgoing edge yields a new empty set.
   */
  private HashSet<String> graphParser(String Key)
  {

    String[] edges = this.graph.split(",");
    for (String edge : edges)
    {
      String[] kvp = edge.split("->");

      if (parsedGraph.containsKey(kvp[0].replace(" ", "")))
      {
        this.parsedGraph.get(kvp[0].replace(" ", "")).add(kvp[1].replace(" ", ""));

      } else
      {
        HashSet<String> set = new HashSet<>();
        set.add(kvp[1].replace(" ", ""));
        parsedGraph.put(kvp[0].replace(" ", ""), set);
      }
    }
    if(this.parsedGraph.containsKey(Key))
    {
      return this.parsedGraph.get(Key);
    }else
      return new HashSet<>();



  }
  /**
   * Reads the flat map by hand: it drops quotes, splits on commas, then splits each pair on the
   * first colon only, so a value such as h1:80 stays whole. For example, {"T1":"h1:80"} maps T1 to
   * h1:80.
   */
  private void jsonparser(String tierips)
  {
    String[] tierIpPairs = tierips.replace("\"", "").split(",");
    for (String tierIpPair: tierIpPairs)
    {

      String[] splitter = tierIpPair.split(":", 2);
      this.tierIpmap.put(splitter[0].replace("\"", "").replace("{", "").replace("}", "").trim(), splitter[1].replace("\"", "").replace("}", "").replace("{", "").trim());

    }
  }

  public void getRootTiersinTxn(Long refftime, Alert_Data alert)
  {
    // Quotes and outer spaces are removed so that the key matches the form of the node names in
    // the graph.
    tierTxnKey=this.Tier.replace("\"","").trim()+"#@#"+this.Txn.replace("\"","").trim();
    int currpos=0;
    if (!graph.isEmpty())
    {
      HashSet<String> flow=graphParser(tierTxnKey);
      // Children of the alerting node are the first candidates, and addflow records each examined
      // edge in txnflow.
      ArrayList<RooTieresult> problematicTiers=findRootTiers(flow,refftime,alert,tierTxnKey,true);
      for(int i=0; i<problematicTiers.size(); i++)
      {
        this.rootTiers.add(problematicTiers.get(i).getTR()+"#@#"+problematicTiers.get(i).getTXN());
      }
      // Worklist drill-down: a candidate whose downstream tiers also show outliers is replaced by
      // them, and each new key is appended only once, so the list moves toward the deepest
      // problematic tiers. The candidate that shifts into a removed one's place is checked next,
      // and each key is drilled at most once, so a cycle in the flow ends.
      HashSet<String> drilled=new HashSet<>();
      while(currpos < this.rootTiers.size())
      {
        String candidateTier=this.rootTiers.get(currpos);
        HashSet<String> set=graphParser(candidateTier);
        if(!set.isEmpty() && drilled.add(candidateTier))
        {
          ArrayList<RooTieresult> list=findRootTiers(set,refftime,alert,candidateTier,true);

          if (list.size() > 0)
          {
            this.rootTiers.remove(currpos);
            currpos=currpos-1;
            for (int i = 0; i < list.size(); i++)
            {
              if (!this.rootTiers.contains(list.get(i).getTR() + "#@#" + list.get(i).getTXN()))
                this.rootTiers.add(list.get(i).getTR() + "#@#" + list.get(i).getTXN());
            }
          }
        }
        currpos=currpos+1;
      }
    }
    // No anomalous downstream tier was found, so the alerting tier itself is checked. A self-edge
    // is appended to the graph text and the tier's IP is taken from the alert's IP (the part
    // before "##") so that findRootTiers can look it up.
    if(this.rootTiers.isEmpty())
    {
      //problem is in root tier only
      HashSet<String> alertingTier=new HashSet<>();
      alertingTier.add(tierTxnKey);
      graph=graph+","+this.Tier+"#@#"+this.Txn+"->"+this.Tier+"#@#"+this.Txn;
      this.tierIpmap.put(this.Tier, alert.getIp().split("##")[0]);
      ArrayList<RooTieresult> problematicTiers=findRootTiers(alertingTier,refftime,alert,tierTxnKey,false);

      for(int i=0; i<problematicTiers.size(); i++)
      {
        this.rootTiers.add(problematicTiers.get(i).getTR()+"#@#"+problematicTiers.get(i).getTXN());
      }
    }
    // Drops any tier that drill-down replaced with deeper tiers, so only the final root tiers keep
    // entries.
    problematicOverallServers(this.rootTiers);
    setDbFlow();
  }

  public void problematicOverallServers(LinkedList<String> list)
  {
    HashSet<String> removekeys=new HashSet<>();
    for(Map.Entry<String,RooTieresult> kvp:problematicOverallServers.entrySet())
    {
      if(!list.contains(kvp.getKey()))
      {
        removekeys.add(kvp.getKey());
      }
    }
    for(String s:removekeys)
    {
      problematicOverallServers.remove(s);
    }
  }
  /**
   * Checks each "tier#@#txn" candidate over a window around the alert and records it in
   * allprobable. Candidates with an outlier are also recorded in problematicOverallServers and
   * returned. A failure on one candidate is printed and skips only that candidate, including its
   * txnflow entry.
   */
  private ArrayList<RooTieresult> findRootTiers(HashSet<String> TrTxn,Long reftime,Alert_Data alert,String Txnkey,boolean addflow)
  {
    ArrayList<RooTieresult> rooTieresults=new ArrayList<>();
    String testRun=constants.TestRun;
    for (String parent:TrTxn)
    {
      try
      {
        boolean zoneShiftPriority=false;
        String[] candidatesplit = parent.split("#@#");
        // The colour comes from the alerting tier and replaces any "*" in the candidate's tier
        // name. The vector has the form tier>aggregated-instance>txn.
        String[] colorSplitter=Helper.removeColortier(alert.Tier,constants.tierColors).split("#@#");
        String color=colorSplitter[1];
        String tier=candidatesplit[0];
        String vector=tier.replace("*",color)+">"+constants.AggregatedServInst+">"+candidatesplit[1];
        String[] vectorSplit = vector.split(">");
        // The window runs from backwardSkipTimeInminutes before the alert to
        // forwardSkipTimeInminutes after it.
        String startTime =TimeMorpher.millisToDate(alert.Alert_time - Constants.backwardSkipTimeInminutes*60.0*1000.0,Constants.INPUTFORMAT);
        String endTime   =TimeMorpher.millisToDate(alert.Alert_time + Constants.forwardSkipTimeInminutes*60.0*1000.0,Constants.INPUTFORMAT);
        String ip=this.tierIpmap.get(candidatesplit[0]);
        // In debug mode, a mapped IP redirects the fetch to dcIp under that IP's test run.
        if(Constants.debugMode)
        {
          if(this.constants.dcIpmapDebugmode.containsKey(ip))
          {
            testRun=this.constants.dcIpmapDebugmode.get(ip);
            ip=this.constants.dcIp;
          }
        }
        String rootTier = null;

        try
        {

          // A successful lookup replaces ip even when the candidate is not the alerting tier. A
          // failed lookup leaves rootTier null and only logs.
          String[] TierIp=ExecuteQuery.getRootTierIPRCA(vectorSplit[0], "NA").getRootTier().split("##");
          rootTier=TierIp[0];
          ip=TierIp[1];

        }catch(Exception e)
        {
          Constants.rcaEngineLogger.info("No entry found for tier: " + vectorSplit[0]);
        }
        if(rootTier != null)
        {

          // The tier name in the vector is switched to the looked-up root tier only for the
          // alerting tier itself.
          if (alert.Tier.equals(vectorSplit[0]))
          {
              vector = vector.replace(vectorSplit[0], rootTier);
              zoneShiftPriority = true;
          }
        }

        String[] grpgraphId=alert.getId().split("_");
        GrpGraphName grpGraphName=new GrpGraphName();
        String grpGrphName=grpGraphName.getGrpGraphName(grpgraphId[0],grpgraphId[1],alert.Alert_time.toString(),alert.Alert_time.toString(),alert.getIp().split("##")[0],constants.systemProxy);
        // Under the tsdb interface, the group graph name comes from the alert's group fields
        // instead of the id-based lookup.
        if(constants.alertInterface.equalsIgnoreCase("tsdb"))
        {
          grpGrphName = alert.getGroname()+":"+alert.getGrpname();
        }
        ArrayList<SampleData> graphvalues=MetricCache.getData(grpGrphName, alert.getId(), vector, startTime, endTime, testRun, ip, Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
        // If the switched vector returns no traffic (this includes an empty sample list), the
        // original tier name is restored and the data is fetched again.
        if (zoneShiftPriority)
        {
          boolean noTraffic = chekTrafficStatus(graphvalues);
          if (noTraffic)
          {
            vector = vector.replace(rootTier, vectorSplit[0]);
            graphvalues = MetricCache.getData(grpGrphName, alert.getId(), vector, startTime, endTime, testRun, ip, Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
          }
        }

        // alertTime is -1 here, so only the nearest-anomaly search decides the outlier.
        int outlierIndex = findOutliers(graphvalues, alert.getId(), vector, endTime, ip, testRun, Constants.AggregationApiMode,reftime, -1);

        if (outlierIndex != -1)
        {
          String alertVal =graphvalues.get(outlierIndex).getGraphVal()+","+TimeMorpher.millisToDate(graphvalues.get(outlierIndex).getTimeStampMillis(),Constants.INPUTFORMATyy);
          RooTieresult result = new RooTieresult(candidatesplit[0].replace("\"", "").trim(), candidatesplit[1].replace("\"", "").trim(), vector.replace("\"", "").trim(), alertVal, outlierIndex, TimeMorpher.millisToDate(reftime, Constants.INPUTFORMAT));
          rooTieresults.add(result);
          problematicOverallServers.put(candidatesplit[0].replace("\"", "").trim()+"#@#"+ candidatesplit[1].replace("\"", "").trim(), result);
          allprobable.put(candidatesplit[0].replace("\"", "").trim()+"#@#"+ candidatesplit[1].replace("\"", "").trim(), result);
        }else
          {
            RooTieresult result = new RooTieresult(candidatesplit[0].replace("\"", "").trim(),candidatesplit[1].replace("\"", "").trim(),vector.replace("\"", "").trim(), "", -1, TimeMorpher.millisToDate(reftime, Constants.INPUTFORMAT));
            allprobable.put(candidatesplit[0].replace("\"", "").trim() + "#@#" + candidatesplit[1].replace("\"", "").trim(), result);
          }

          if(addflow)
            txnflow.add(Txnkey+"->"+parent);
          else
            txnflow.add(Txnkey);
      }catch (Exception e)
      {
        e.printStackTrace();
      }

    }
    return rooTieresults;
  }
  /**
   * Returns true only when every sample has count 0 and value -1. An empty list also returns true,
   * because 0 equals the size.
   */
  private boolean chekTrafficStatus(ArrayList<SampleData> graphvalue)
  {
    int noTrafficCount = 0;
    for (int i = 0; i<graphvalue.size(); i++)
    {
      if(graphvalue.get(i).getCount() == 0 && graphvalue.get(i).getGraphVal() == -1)
      {
        noTrafficCount++;
      }
    }
    if (noTrafficCount == graphvalue.size())
    {

      return true;
    } else
    {
    return false;
    }
  }
  /**
   * Asks Nearest for the anomaly closest to refftimeStamp. When tWinNrstmin is set, nothing
   * earlier than that many minutes is considered; for example, 5 gives a cutoff of refftimeStamp -
   * 300000 ms. When nothing is found and alertTime is given, it falls back to the first sample
   * stamped exactly at alertTime with a positive value.
   */
  private int findOutliers(ArrayList<SampleData> value, String grpgrphid, String vector, String endDate, String ip, String testrun, String mode, long refftimeStamp,long alertTime)
  {
    Nearest Nearestpeak = new Nearest();
    long cutOffTime = -1;
    if (this.constants.tWinNrstmin != -1)
    {
      cutOffTime = refftimeStamp - (this.constants.tWinNrstmin * (60*1000));
    }
    int index = Nearestpeak.getnearestAnomaly(value, grpgrphid, vector, endDate, ip,this.constants, refftimeStamp, cutOffTime);
    if (index == -1 && alertTime != -1)
    {
      for(int i=0; i< value.size(); i++)
      {
        if(value.get(i).getTimeStampMillis() == alertTime && value.get(i).getGraphVal() > 0)
        {
          return i;
        }
      }
    }
    return index;
  }

  /**
   * Fetches per-server series for each root tier over the window ending at the alert time and
   * attaches every anomalous server to that tier's result. It also records the server incident IDs
   * in priorityRcaMap.
   */
  protected HashMap<String,RooTieresult> getproblematicservers(Long refftime,String RCAincidentId,Alert_Data alert,HashSet<String> uniqServers)
  {

    // The map copy shares the same RooTieresult objects, so the servers added below also appear on
    // the results in problematicOverallServers.
    HashMap<String ,RooTieresult> rootCause=new HashMap<>(problematicOverallServers);
    // Shared across all tiers, so server IDs stay unique within one call. For example, with count
    // 1 and incident R7, the first server gets S1R7.
    int count=1;
    String testRun=constants.TestRun;
    for(Map.Entry<String,RooTieresult> resultSet :problematicOverallServers.entrySet())
    {
      // Sorted by peak value in descending order. Two servers with the same peak share one key, so
      // only the later one is kept in the ordering.
      TreeMap<Double,String> priorityRcalist=new TreeMap<Double,String>(Collections.reverseOrder());
      String startTime =TimeMorpher.millisToDate(alert.Alert_time - Constants.backwardSkipTimeInminutes*60.0*1000.0,Constants.INPUTFORMAT);
      String endTime   =TimeMorpher.millisToDate(alert.Alert_time,Constants.INPUTFORMAT);
      String tier=resultSet.getValue().getVector().split(">")[0];
      // A ".*" in the server position asks for every server of the tier. The server name is then
      // read from the second field of each returned key.
      String newvector=tier+">.*>"+resultSet.getValue().getTXN();
      String[] grpgraphId=alert.getId().split("_");
      GrpGraphName grpGraphName=new GrpGraphName();
      String grpGrphName=grpGraphName.getGrpGraphName(grpgraphId[0],grpgraphId[1],alert.Alert_time.toString(),alert.Alert_time.toString(),alert.getIp().split("##")[0],constants.systemProxy);
      if(constants.alertInterface.equalsIgnoreCase("tsdb"))
      {  
        grpGrphName = alert.getGroname()+":"+alert.getGrpname();
      }

      String ip=tierIpmap.get(resultSet.getValue().getTR());
      if(Constants.debugMode)
      {
        if(this.constants.dcIpmapDebugmode.containsKey(ip))
        {
          testRun=this.constants.dcIpmapDebugmode.get(ip);
          ip=this.constants.dcIp;
        }
      }
      HashMap<String, ArrayList<SampleData>> data = MetricCache.getmetricData(grpGrphName, alert.getId(), newvector, startTime, endTime, testRun, ip, Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);

      for (Map.Entry<String,ArrayList<SampleData>> datakvp:data.entrySet())
      {

        String filteredVector=Helper.getVectorPattern(datakvp.getKey(), alert.getGrpGraphName(),constants.aggregatedInstances);
        String Server = datakvp.getKey().split(">")[1];

        // Only keys that Helper.getVectorPattern returns unchanged are evaluated.
        if(filteredVector.equals(datakvp.getKey()))
        {
          int index;
          // Servers listed in uniqServers also get the exact-alert-time fallback in findOutliers.
          if(uniqServers.contains(Server))
             index = findOutliers(datakvp.getValue(), alert.getId(), datakvp.getKey(), endTime, tierIpmap.get(resultSet.getValue().getTR()), constants.TestRun, Constants.AggregationApiMode,refftime,alert.Alert_time);
          else
            index = findOutliers(datakvp.getValue(), alert.getId(), datakvp.getKey(), endTime, tierIpmap.get(resultSet.getValue().getTR()), constants.TestRun, Constants.AggregationApiMode,refftime,-1);

          if(index!=-1)
          {
            RooTieresult tierResult=rootCause.get(resultSet.getKey());
            String[] vectorSplit=datakvp.getKey().split(">");
            String alertVal =datakvp.getValue().get(index).getGraphVal()+","+TimeMorpher.millisToDate(datakvp.getValue().get(index).getTimeStampMillis(),Constants.INPUTFORMATyy)+","+refftime;
            RooTieresult result=new RooTieresult(vectorSplit[0],vectorSplit[vectorSplit.length-1].replace("\"","").trim(),datakvp.getKey().replace("\"","").trim(),alertVal,index,"S"+count++ +RCAincidentId,TimeMorpher.millisToDate(refftime,Constants.INPUTFORMAT),alert.aId);
            tierResult.rootServers.add(result);
            rootCause.put(resultSet.getKey(),tierResult);
            // count has already been incremented, so count-1 rebuilds the ID given to the result
            // just created.
            priorityRcalist.put(datakvp.getValue().get(index).getGraphVal(), "S"+(count-1)+RCAincidentId);
          }
        }  
      }

      LinkedHashSet<String> incidentIds = new LinkedHashSet<String>();     
      for (Map.Entry<Double,String> kVp:priorityRcalist.entrySet())
      {
        incidentIds.add(kVp.getValue());
      }
      priorityRcaMap.put(resultSet.getKey(), incidentIds);
    }


    return rootCause;
  }

  /**
   * The getters return the live collections, so changes made by callers affect this object.
   */
  public HashSet<String> getTxnflow()
  {
    return this.txnflow;
  }
  public HashMap<String, String> getTierIpmap()
  {
    return this.tierIpmap;
  }

  public HashMap<String,RooTieresult> getProblematicOverallServers()
  {
    return this.problematicOverallServers;
  }

  public HashMap<String,RooTieresult> getAllprobable()
  {
    return this.allprobable;
  }

  public HashMap<String,LinkedHashSet<String>> getPriorityRcaMap()
  {
    return this.priorityRcaMap;
  }


  public HashMap<String, HashSet<String>> getParsedGraph()
  {
    return parsedGraph;
  }

  public HashSet<String> getDbFlow()
  {
    return dbFlow;
  }

  /**
   * Builds the set of nodes connected to tierTxnKey in parsedGraph, so it must run after
   * getRootTiersinTxn has set that key and parsed the graph.
   */
  public void setDbFlow()
  {
    Graph graphObj=new Graph(this.parsedGraph);
    dbFlow=graphObj.getconnectedComponent(this.tierTxnKey);

  }


}
