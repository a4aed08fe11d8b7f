/*
 * Finds the metrics recorded as causers of an anomalous metric and keeps those that are anomalous
 * themselves near a reference time. getCausers drives the flow: it can record exception or hotspot
 * details through Plugin, gets causer names from getBackCorrelationsByName, checks each one with
 * getAnomalous, writes a correlation weight per causer through ExecuteQuery, and wraps the
 * anomalous peaks as RcaNode objects through the Referencer. getAnomalous ranks its peaks with
 * getTopNmetrics, which reads MetricCache.dataCache under the current thread's name. Causer
 * strings move between these methods in the form "group:graph:polarity:resource".
 */
package com.dorrerio.autoRca.core.helper;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.DataCollect;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.ServerRca.Referencer;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.dorrerio.autoRca.utility.RcaNode;
import com.dorrerio.autoRca.utility.VectorInstance;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import db.psql.ExecuteQuery;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BackCorrelations
{

  /**
   * Returns one "name:polarity:resource" string per causer id. Ids whose text contains "null" or
   * "undefined", in any case, are skipped. The method returns null if anything throws, such as a
   * failed id or name lookup.
   */
  public static ArrayList<String> getBackCorrelationsByName(String metName, Constants constants, String ip)
  { 
    ArrayList<String> res = new ArrayList<String>();
    
    try
    {
		ArrayList<String> backCorrIds = getBackCorrelationsById(GrpGraphName.getGrpGraphId(metName, ip, constants.systemProxy), constants);
		GrpGraphName grpGraphName = new GrpGraphName();
		for(String id : backCorrIds)
		  {
			String checkid = id.toLowerCase();
			  if (checkid.contains("null") || checkid.contains("undefined")){
			    continue;
			  }else {
				// The id "12_34_3_1" gives actualid "12_34", polarity "3" and resource "1", while
				// "12_34" keeps both at "0". With exactly three parts, polarity is set, the read
				// of idParts[3] throws and is ignored, and resource stays "0". An id with no "_"
				// throws here, and the outer catch then returns null.
				String[] idParts = id.split("_");
				String actualid = idParts[0]+"_"+idParts[1];
				String polarity = "0";
				String resource = "0";
				try {
					if(idParts.length > 2) {
					polarity = idParts[2];
					resource = idParts[3];
					}
				}catch(Exception e) {
					 
				}
				String causerName = grpGraphName.getGrpGraphName(actualid, ip, constants.systemProxy);
			    res.add(causerName+":"+polarity+":"+resource);
			  }
		  }
		Constants.rcaEngineLogger.info("Causer for:- " +metName+" {"+res.toString()+"}");
		return res;
    }catch (Exception e) {
    	e.printStackTrace();
    	return null;
	}
  }

  /**
   * Reads the causer id list from constants.BackCorrAPI when USEAPI is set, and otherwise from the
   * database with Constants.confScore as the filter. Either path returns an empty list instead of
   * throwing.
   */
  public static ArrayList<String> getBackCorrelationsById(String metId, Constants constants)
  {
	  if(constants.USEAPI) 
	  {
		  try 
		  {
			  Constants.rcaEngineLogger.debug("getting causers");
			  Constants.rcaEngineLogger.debug(constants.BackCorrAPI);
			  String json = DataCollect.runApi(metId, constants.BackCorrAPI, constants.systemProxy);
			  Constants.rcaEngineLogger.debug("back correlation"+json);
			  return jsonParserBackCorr(json);
		  }catch(Exception e) {
			  return new ArrayList<String>();
		  }
	  }
	  
     try 
     {
      String json = ExecuteQuery.getBackCorrMetricesIdsJson(metId, Constants.confScore);
      Constants.rcaEngineLogger.debug("Name"+metId);
      Constants.rcaEngineLogger.debug("back correlation" + json);
      return jsonParserBackCorr(json);
     }catch(Exception e) {
		 return new ArrayList<String>();
     }
  }
  
  /**
   * Expects a JSON array of strings, for example ["12_34_3_1","56_78"].
   */
  private static ArrayList<String> jsonParserBackCorr(String json)
  {
    Gson gson = new Gson();
    Type type = new TypeToken<ArrayList<String>>()
    {

    }.getType();
    return gson.fromJson(json, type);
  }

/**
 * Returns the anomalous causers of node as RcaNode objects, or null when no causer list could be
 * obtained.
 */
static  public ArrayList<RcaNode> getCausers(RcaNode node,HashMap<String , String> groupToInstanceMap, long refftime,Referencer referencer, String ip,long cutOffTime, Constants constants)
  {
    String metName = node.getMetName();
    String checkkey = "";
    int excpHotspot=0;
    boolean getCauserNode = false;
    Plugin plugin = new Plugin();
    // The incident id is derived from the current thread name, and checkExorHotSpot picks the
    // case. Case 1 means exception stats and also sets getCauserNode; case 2 means hotspot stats.
    // checkkey joins the incident id and the node key so the integration point can be looked up
    // further down.
    if(Boolean.parseBoolean(constants.pluginconfig.get("BackendExceptionHotspotengine")))
    {
	    	String incidentid = Thread.currentThread().getName();
		    String actualincidentid = plugin.getIncidentId(incidentid);
		    excpHotspot = plugin.checkExorHotSpot(node);
    	
	    if(excpHotspot==1) {
	    	getCauserNode=true;
	    	plugin.dumpExcpDetails(node, referencer.getStartTime(),referencer.getEndTime(),referencer.getIp(),referencer.getTestRun(),referencer.getTier(),referencer.getServer(),actualincidentid);
	    	Constants.rcaEngineLogger.debug("metric contains:- Exception stats");
	    }else if (excpHotspot==2) {
	    plugin.dumpHotSpotDetails(node, referencer.getStartTime(),referencer.getEndTime(),referencer.getIp(),referencer.getTestRun(),referencer.getTier(),referencer.getServer(),actualincidentid);
	    	Constants.rcaEngineLogger.debug("metric contains:- Hotspot stats");
	    }
	    checkkey = actualincidentid+"@@"+node.key;
    }
    
    
    
    
    ArrayList<String> causers = getBackCorrelationsByName(metName, constants, ip);
    ArrayList<RcaNode> res = new ArrayList<RcaNode>();
    try
    {
      // When causers is null, this loop throws a NullPointerException, and the catch below turns
      // that into a null return.
      for (String met : causers)
      {
		String checkmet = met.toLowerCase();
		if (checkmet.toLowerCase().contains("null") || checkmet.toLowerCase().contains("undefined")){
		  continue;
		}
		ArrayList<PeakMetric> anomalousTxns = getAnomalous(met,groupToInstanceMap, node, refftime,ip, cutOffTime, constants,getCauserNode);
		// getAnomalous returns its peaks ordered by weight, so only the strongest one is written
		// as a positive correlation. A causer with no peak is written as negative, and both ids
		// are looked up again by name.
		if (anomalousTxns.size() > 0)
		{
			PeakMetric topAnomaly = anomalousTxns.get(0);
			ExecuteQuery.writeCorrelationWeights(topAnomaly.grpIdGraphId, topAnomaly.grpGraphName, node.getMetId(), node.getMetName(), true);
		}
        else
        {
          // met carries ":polarity:resource"; the causer is stored under its plain name
          String[] causerParts = met.split(":");
          ExecuteQuery.writeCorrelationWeights(GrpGraphName.getGrpGraphId(met, ip, constants.systemProxy), causerParts[0] + ":" + causerParts[1], GrpGraphName.getGrpGraphId(metName, ip, constants.systemProxy), node.getMetName(), false);
        }
        for (PeakMetric anomCause : anomalousTxns)
        {
          
          RcaNode rcaNode =  referencer.getRcaNode(referencer,anomCause.grpIdGraphId, anomCause.grpGraphName, anomCause.vector, anomCause.data);
		  // Filtering applies only when the plugin is on, exception stats were found for this
		  // node, and the causer is an IntegrationPoint Stats metric; every other causer is added
		  // unchanged.
		  if(Boolean.parseBoolean(constants.pluginconfig.get("BackendExceptionHotspotengine"))) {
			if(excpHotspot==1 && rcaNode.metName.contains("IntegrationPoint Stats")){
				
				String integrationpoint = Plugin.excpintegrationpointmap.get(checkkey);
				Constants.rcaEngineLogger.debug("Node :- "+node.getKey()+"\t anomalous causer node :-"+rcaNode.getKey()+"\t integrationpoint from Api"+integrationpoint);
				// keep only causers on the integration point reported for this incident, if one is known
				if(!"NA".equals(integrationpoint) &&integrationpoint!=null )  {
					if(rcaNode.vector.contains(integrationpoint)) {
					res.add(rcaNode);
					}
				}else {
					res.add(rcaNode);
				}
				
				
			}else{
				res.add(rcaNode);
			}
		  }
		else {
		  res.add(rcaNode);
		}
        }
      }
      return res;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // When a causer list existed, the nodes gathered before the failure are still returned.
      if (causers == null)
        return null;
      else
        return res;
    }
  }

   

  /**
   * causer must be "group:graph:polarity:resource" with integer polarity and resource. "A:B:3:1"
   * gives metric "A:B", polarity 3 and resource 1. A shorter or non-numeric name throws.
   */
  private static ArrayList<PeakMetric> getAnomalous(String causer, HashMap<String,String> groupToInstanceMap,RcaNode node , long refftime,String ip,long cutOffTime, Constants constants, boolean getCauserNode)
  {

    long timeStamp = node.getData().getTimeStampMillis();
    // causer name format: group:graph:polarity:resource
    String[] causerParts = causer.split(":");
    int polarity = Integer.parseInt(causerParts[2]);
    int resource = Integer.parseInt(causerParts[3]);
    String metName = causerParts[0]+":"+causerParts[1];
    String metId = GrpGraphName.getGrpGraphId(metName, ip, constants.systemProxy);
    ArrayList<PeakMetric> anomalies = new ArrayList<PeakMetric>();
	// An id lookup whose text contains "null" or "undefined" ends the check with no anomalies.
	String checkmetId = metId.toLowerCase();
	if (checkmetId.toLowerCase().contains("null") || checkmetId.toLowerCase().contains("undefined")){
	  return anomalies;
	}
	
	String vector ,group;
	vector= "NaN";
	
	// The group key is the text before the first "_" when the name has one, and otherwise the text
	// before the first ":", so "A:B" gives "A".
	if(metName.contains("_"))
	  group  = metName.split("_")[0];
	else
	  group  = metName.split(":")[0];
	
	if(groupToInstanceMap.get(group) != null)
       vector = groupToInstanceMap.get(group);
	
	Constants.rcaEngineLogger.info("Anomalous function Vector: " + vector);
	// A group listed in groupToInstanceMap already has a vector and goes straight to
	// Helper.checkAnomaly. Otherwise vector stays "NaN" and the samples for every vector are
	// fetched and scanned.
	if(vector.equals("NaN")) {
    // The fetch covers the tier/server part of the node's vector, from backwardSkipTimeInminutes
    // before the node's sample time to forwardSkipTimeInminutes after it. With 5 and 2, that is
    // timeStamp minus 300000 ms to timeStamp plus 120000 ms.
    HashMap<String, ArrayList<SampleData>> vectorsdata = MetricCache.getmetricData(metName, metId, VectorInstance.getTierServVec(node.getVector(), ">"), TimeMorpher.millisToDate(timeStamp - Constants.backwardSkipTimeInminutes * 60.0 * 1000.0 , Constants.INPUTFORMAT), TimeMorpher.millisToDate(timeStamp + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT), constants.TestRun,ip,Constants.debugMode, constants.dcIpmapDebugmode, constants.usefetchApi,constants.dcIp, Constants.machineConfigMap,constants.systemProxy, constants.alertInterface);
	Constants.rcaEngineLogger.info("Get anomalous fucntion going to get vectorsdata ===>" + vectorsdata.keySet());
    for (Map.Entry<String, ArrayList<SampleData>> entry : vectorsdata.entrySet())
    {
    	   int flatIndex= -1;
    	   // Threads whose name starts with "GB" check every vector. Other threads only check the
    	   // vectors that getTransactionPattern returns unchanged.
    	   if(Thread.currentThread().getName().startsWith("GB"))
           {
           int anomalyIndex = Helper.getNearestAnomalyIndex(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
       	   Constants.rcaEngineLogger.info("metName | anomalyindex | polarity | resource ====>"+metName+" | "+anomalyIndex+" | "+polarity + " | "+ resource);
           // With polarity 3 and resource 1, a vector that has no nearby anomaly is checked for
           // flatness instead, and a flat sample is taken as its peak. Since the normal check
           // needs anomalyIndex other than -1, each vector adds at most one peak.
           if(anomalyIndex==-1 && (polarity ==3 && resource == 1))
           {
        	   Constants.rcaEngineLogger.info("going to check the flatness");
        	   flatIndex = Helper.checkFlattness(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
        	   if(flatIndex != -1) {
        		   PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(flatIndex));
                    anomalies.add(peakMet);
                    Constants.rcaEngineLogger.info("Added Anomalous metric resource exhaustion");
        	   }
           }
       	   if(anomalyIndex != -1 && !entry.getValue().isEmpty())
           {
        	   PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(anomalyIndex));
               anomalies.add(peakMet);
               Constants.rcaEngineLogger.info("Added Anomalous metric in normal");
           }
           Constants.rcaEngineLogger.info("not added");
           continue;
       
           }
    	String filteredVector = Helper.getTransactionPattern(entry.getKey(), metName, constants.aggregatedInstances);
    	
    	if(filteredVector.equals(entry.getKey())) {
        
    	int anomalyIndex = Helper.getNearestAnomalyIndex(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
    	Constants.rcaEngineLogger.info("metName | anomalyindex | polarity | resource ====>"+metName+" | "+anomalyIndex+" | "+polarity + " | "+ resource);
       	if(anomalyIndex==-1 && (polarity ==3 && resource == 1))
           {
        	Constants.rcaEngineLogger.info("going to check the flatness");
        	flatIndex = Helper.checkFlattness(entry.getValue(), refftime, metName, entry.getKey(), ip, cutOffTime, constants);
        	   if(flatIndex != -1) {
        		   PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(flatIndex));
                    anomalies.add(peakMet);
                    Constants.rcaEngineLogger.info("Added Anomalous metric in resource exhaustion");
        	   }
           }
       	if(anomalyIndex != -1 && !entry.getValue().isEmpty())
        {
     	   PeakMetric peakMet = new PeakMetric(metId, metName, entry.getKey(), entry.getValue().get(anomalyIndex));
            anomalies.add(peakMet);
            Constants.rcaEngineLogger.debug("Added Anomalous metric in normal ");
        }
    	
    }
    }
	}else {
		
		PeakMetric nearestAnomaly = Helper.checkAnomaly(metName, vector, refftime,ip,constants, polarity, resource);
		if(nearestAnomaly != null)
		anomalies.add(nearestAnomaly);	
	}
  // Any non-empty result is sorted by weight and cut to the top N.
  if(anomalies.size()>0)
      return getTopNmetrics(anomalies, ip);
	else
	return anomalies;
  }

  /**
   * Orders the peaks by graph value times transaction count, highest first, and returns at most
   * Constants.N_Anomaloustxn of them. A peak with value 2.0 and count 10 weighs 20.0 and ranks
   * above one with 5.0 and count 3, which weighs 15.0.
   */
  public static ArrayList<PeakMetric> getTopNmetrics(ArrayList<PeakMetric> metrics,String ip)
  {
    TreeMap<Double, PeakMetric> sortedMap = new TreeMap<Double, PeakMetric>(Collections.reverseOrder());
    for (PeakMetric peakMetric : metrics)
    {
      SampleData data = peakMetric.data;
      // The count is taken from the samples cached for the current thread name, keyed first by
      // grpGraphName plus ip and then by vector.
      double count = Helper.getTxncount(MetricCache.dataCache.get(Thread.currentThread().getName()).getMetricData().get(peakMetric.grpGraphName + ip).get(peakMetric.vector));
      double weight = data.getGraphVal() * count;
      // A repeated weight is raised by 0.001 until it is free, so it does not overwrite an earlier
      // entry. Three weights of 50.0 become 50.0, 50.001 and 50.002. A weight that 0.001 cannot
      // raise (infinite, NaN or huge) still overwrites.
      while (sortedMap.containsKey(weight) && weight + 0.001 > weight) 
        weight += 0.001; 
      sortedMap.put(weight, peakMetric);
    }
    ArrayList<PeakMetric> anomalies = new ArrayList<PeakMetric>();
    int count = 0;
    for (Map.Entry<Double, PeakMetric> entry : sortedMap.entrySet())
    {
      // If N_Anomaloustxn is zero or less, the result is empty.
      if (count >= Constants.N_Anomaloustxn)
        break;
      anomalies.add(entry.getValue());
      ++count;
    }
    return anomalies;
  }
}
