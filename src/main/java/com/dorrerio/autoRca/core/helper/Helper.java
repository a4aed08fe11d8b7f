/*
 * Static helpers for the root-cause engine. They convert alerts between the in-memory Alert_Data
 * form and database Alert rows, and rewrite metric vectors into wildcard forms using per-group
 * regexes parsed from JSON. They fetch metric series through MetricCache, locate anomalies with
 * Nearest, and rank transactions by impact. They also build root-cause summaries from child
 * incidents and write them to the parent incident. The shared state is MetricCache.dataCache,
 * keyed by incident id: writetoCache persists an entry and then evicts it, and
 * CheckOldEntriesinCache evicts expired entries, each also clearing the Plugin's cache for that
 * incident.
 */
package com.dorrerio.autoRca.core.helper;

import Cav.ML.Utility.Compress;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.ExcepHotspot.Plugin;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.Nearest;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.PeakMetric;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.AnalysisSummary;
import db.schema.Incident;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no fields; every method is static and works only on its arguments or on shared state held
 * elsewhere (MetricCache.dataCache, the database, the Plugin cache).
 */
public class Helper {

	// Replaces the tier color with a wildcard and appends the removed color
	public static String removeColortier(String tier, Set<String> tiercolors)
	{
		// Stays empty when no color matches, giving "tier#@#". Every matching color is replaced,
		// but the suffix keeps only the last match in the set's iteration order. Example:
		// "App-Red" with {"Red"} gives "App-*#@#Red".
		String color = "";
		for (String tierColor : tiercolors)
		{
			if(tier.contains(tierColor)){
				color = tierColor; 
				tier = tier.replace(tierColor, "*");
			}
		}
		return tier+"#@#"+color;
	}
	/**
	 * Builds one Alert per Alert_Data, in input order. The alert time in millis is formatted with
	 * psqlInputFormat, Constants.rcaVersion is stamped on each row, and the anomalous string is
	 * parsed as an int. No exception is caught, so one bad element ends the whole conversion.
	 */
	public static ArrayList<Alert> converttoDbAlerts(ArrayList<Alert_Data> alerts) 
	{
		ArrayList<Alert> alertList = new ArrayList<Alert>();
		for(Alert_Data alert_data : alerts)
		{
			Alert dbAlert = new Alert(alert_data.aId, alert_data.Alert_Type,alert_data.Status,alert_data.Tier,alert_data.vName,alert_data.getGroId(),alert_data.getGraId(), alert_data.Severity.toString(),alert_data.pSev.toString(),TimeMorpher.millisToDate(alert_data.Alert_time, Constants.psqlInputFormat) ,alert_data.incidentId,alert_data.Alert_Value,alert_data.Threshold,alert_data.Alert_Message,alert_data.tierIncidentId,alert_data.rName,alert_data.Ip,Constants.rcaVersion,Integer.parseInt(alert_data.anomalous), alert_data.rcaFlag);
			alertList.add(dbAlert);
		}
		return alertList;

	}
	public static ArrayList<Alert_Data> getAlertforIncidentID(String ID)
	{
		ArrayList<Alert> alertsList = new ArrayList<Alert>();
		// If the query throws, the trace is printed and the empty list stays, so the method
		// returns an empty result.
		try {
			alertsList = ExecuteQuery.getAlertsByIncidentId(ID);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		ArrayList<Alert_Data> resAlerts = new ArrayList<Alert_Data>();
		for(Alert alert : alertsList)
		{
			try {
				// Keeps only the text before the first "|$", so "Web|$x" becomes "Web".
				String tier =alert.getTier().split("\\|\\$")[0];
				// The server must contain '>' because its second segment is passed separately.
				// Only the ParseException from date conversion is caught, which drops just that
				// alert; other exceptions leave the method.
				Alert_Data newAlert = new Alert_Data(alert.getId(), alert.getAlertType(), Integer.parseInt(alert.getSeverity()), alert.getStatus(), TimeMorpher.dateToMillis(alert.getAlertTime(), Constants.psqlInputFormat), alert.getAlert_Message(), tier, alert.getServer(),alert.getServer().split(">")[1], alert.getAlertValue(), alert.getThreshold(),null , null, null, alert.getGroupId(), alert.getGraphId(), Integer.parseInt(alert.getPrevSeverity()), alert.getrName(), alert.getIncidentId(), alert.getTierIncidentid(), alert.getAnomalous().toString(),alert.getIp());
				newAlert.setRcaFlag(alert.getRcaFlag());
				resAlerts.add(newAlert);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// The order comes from Alert_Data's own natural ordering.
		Collections.sort(resAlerts);
		return resAlerts;
	}

	/**
	 * Expects a JSON array of objects, each with "GroupName" and an "info" object holding the
	 * regexes "AggregatedInstance" and "AggregatedTransaction". It returns groupName mapped to
	 * those two keys. A repeated GroupName overwrites the earlier one.
	 */
	public static HashMap<String, HashMap<String, String>> aggregatedinstanceFileParser(String jsonString)
	{
		HashMap<String,HashMap<String,String>> metrices=new HashMap<String, HashMap<String,String>>();
		try{
			JsonParser jp=new JsonParser();
			JsonElement jsonElement=jp.parse(jsonString);
			JsonArray jsonArray=jsonElement.getAsJsonArray();

			for (JsonElement groupElement : jsonArray) 
			{
				HashMap<String,String> map=new HashMap<>();
				JsonObject jobj=groupElement.getAsJsonObject();
				String groupName=jobj.get("GroupName").getAsString();
				JsonElement info=jobj.get("info");	
				JsonObject infObj=info.getAsJsonObject();
				String AggregatedInstance=infObj.get("AggregatedInstance").getAsString();
				String AggregatedTransaction=infObj.get("AggregatedTransaction").getAsString();
				map.put("AggregatedInstance",AggregatedInstance);
				map.put("AggregatedTransaction", AggregatedTransaction);
				metrices.put(groupName,map);
			}
		}catch(Exception e)
		{
			// This runs for any exception, not only empty input. Groups parsed before the failing
			// element stay in the returned map.
			Constants.rcaEngineLogger.info("Aggregated Instances are empty");
		}
		return metrices;
	}

	/**
	 * A metric like "Group:Graph" is cut to "Group" so it matches the group keys from
	 * aggregatedinstanceFileParser.
	 */
	public static String getVectorPattern(String vector, String metric, ConcurrentHashMap<String, HashMap<String, String>> aggregatedInstances)
	{
		if(metric.contains(":")) {
			metric = metric.split(":")[0];
		}
		try 
		{
			String newVector = vector;
			for(Entry<String, HashMap<String, String>> aggregatedMetrics : aggregatedInstances.entrySet())
			{
				if(metric.equals(aggregatedMetrics.getKey()))
				{
					// Both regexes of the group are tried against the original vector. Each
					// rewrite, however, applies to newVector, so a second match edits an already
					// rewritten string.
					for(Entry<String, String> patternEntry : aggregatedMetrics.getValue().entrySet())
					{
						Pattern p = Pattern.compile(patternEntry.getValue());
						Matcher matcher = p.matcher(vector);
						if (matcher.matches())
						{
							// The pattern is a regex for matching but literal text for
							// replacement: its pieces between ".*" are each replaced everywhere
							// with ".*". Example: pattern "Tier1>.*>Txn1" against
							// "Tier1>srvA>Txn1" splits into "Tier1>" and ">Txn1", giving
							// ".*srvA.*".
							String[] patternSplitter = patternEntry.getValue().split("\\.\\*");
							for(String eachPattern : patternSplitter)
							{
								if(!eachPattern.isEmpty()) {
									newVector = newVector.replace(eachPattern,".*");
								}
							}
						}
					}
				}
			}
			return newVector;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// An invalid regex or a null pattern lands here, and the vector is returned unchanged.
			return vector;
		}
	}

	/**
	 * Same rewrite as getVectorPattern, but it uses only the group's "AggregatedTransaction"
	 * regex. A group without that key makes Pattern.compile throw, so the vector comes back
	 * unchanged. topNimpactedtransactions reads an unchanged result as "not rewritten by the
	 * pattern".
	 */
	public static String getTransactionPattern(String vector, String metric,
			ConcurrentHashMap<String, HashMap<String, String>> aggregatedInstances) {
		if(metric.contains(":")) {
			metric = metric.split(":")[0];
		}
		try 
		{
			String newVector = vector;
			for(Entry<String, HashMap<String, String>> aggregatedMetrics : aggregatedInstances.entrySet())
			{
				if(metric.equals(aggregatedMetrics.getKey()))
				{
					String transactionPatter =aggregatedMetrics.getValue().get("AggregatedTransaction");  
					Pattern p = Pattern.compile(transactionPatter);
					Matcher matcher = p.matcher(vector);
					if (matcher.matches())
					{
						String[] patternSplitter = transactionPatter.split("\\.\\*");
						for(String eachPattern : patternSplitter)
						{
							if(!eachPattern.isEmpty()) {
								newVector = newVector.replace(eachPattern,".*");
							}
						}

					}
				}
			}
			return newVector;
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			return vector;
		}
	}

	public static double getTxncount(ArrayList<SampleData> dataSet) {
		// The sum starts at 1, not 0, so the result is (1 + sum of counts) / n. Example: counts 2
		// and 4 give 7/2 = 3.5. An empty list divides by zero in double arithmetic and yields
		// Infinity.
		double count = 1;
		for (SampleData sampleData : dataSet) {
			count += sampleData.getCount();
		}
		return count / dataSet.size();
	}

	// To Write to Cache input with compress format
	public static  HashMap<String,HashMap<String,HashMap<String, ArrayList<SampleData>>>> writetoCache(String incidentId ,String IncidentDir)
	{
		// Steps run in order: read the cached metric data, serialize it to JSON with Gson,
		// compress it, write it to IncidentDir + incidentId + ".txt", then evict the entry and
		// clear the Plugin cache. IncidentDir is concatenated directly, so it needs its trailing
		// separator. A missing entry or a failed write is printed, no eviction happens, and the
		// returned map may be empty.
		HashMap<String,HashMap<String,HashMap<String, ArrayList<SampleData>>>> tiermetricData = new HashMap<String,HashMap<String,HashMap<String, ArrayList<SampleData>>>>();
		try
		{
			tiermetricData.put(incidentId, MetricCache.dataCache.get(incidentId).getMetricData());
			Gson gson = new Gson();
			String cacheJson = Compress.serializeObjectToString(gson.toJson(MetricCache.dataCache.get(incidentId).getMetricData()));
			Utils.writeDatatofile(IncidentDir+incidentId+".txt", false, cacheJson, "\n");
			Constants.rcaEngineLogger.trace("Api time in incident :"+incidentId+" = "+MetricCache.dataCache.get(incidentId).getApiHitTime());
			MetricCache.dataCache.remove(incidentId);
			Plugin plugin = new Plugin();
			plugin.deleteExceptionIntegrationpointCache(incidentId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tiermetricData;
	}
	
	// To insert statistics of rca analysis in db 
	public static void dumpRcaStats(String IncidentId, String startTime,Long rcaDuration, Integer metricCount)
	{

		// Wraps the single summary in a one-element list because the writer takes a list.
		AnalysisSummary analysisSummary = new AnalysisSummary(IncidentId, startTime,  rcaDuration, metricCount);
		ArrayList<AnalysisSummary> summaries = new ArrayList<AnalysisSummary>();
		summaries.add(analysisSummary);
		db.psql.execute.AnalysisSummary.writeIncidentSummary(summaries);
	}
	
	// Calculate metrics count in grpGraphCache
	public static int getMetricCount(HashMap<String, HashMap<String, ArrayList<SampleData>>> chckGraphcache) {
		// Counts the inner entries across all outer keys. Example: {g1:{v1,v2}, g2:{v3}} gives 3.
		int metricCount = 0;
		for (Entry<String, HashMap<String, ArrayList<SampleData>>> kVp : chckGraphcache.entrySet()) {
			metricCount += kVp.getValue().size();
		}
		return metricCount;
	}
	public static void getRootcause(String childIncidentId ,Incident incidentdb , String integrationTierprefix)
	{
		// The parent id is the suffix starting at the last 'T', so "GB12T34" gives "T34". An id
		// without 'T' makes lastIndexOf return -1 and substring throw.
		String parentId =childIncidentId.substring(childIncidentId.lastIndexOf('T'),childIncidentId.length());
		ArrayList<Incident> childIncident = ExecuteQuery.getServersOfTierIncident(parentId);
		Incident oldIncidentEntry = null;
		// The stored row for this child is swapped for incidentdb so the rebuilt summary uses its
		// new root cause. If no stored row matches, incidentdb is not added.
		for(Incident entry : childIncident){
			if(entry.getId().equals(childIncidentId)){
				oldIncidentEntry = entry;
			}
		}
		if(oldIncidentEntry != null){
			childIncident.remove(oldIncidentEntry);
			childIncident.add(incidentdb);
		}
		String updatedRootCause = getRootcause(childIncident,integrationTierprefix);
		// The parent is reloaded and only its root cause is replaced before saving.
		Incident parentIncident = ExecuteQuery.getIncident(parentId);
		parentIncident.setRootCause(updatedRootCause);
		ExecuteQuery.updateIncidents(parentIncident);


	}
	/* Builds a root cause summary from the child incidents: each suspected metric with the
	 * number of anomalous servers it was found on and the tiers involved
	 **/
	public static String getRootcause(ArrayList<Incident> childIncident,String integrationTierprefix )
	{
		// Two parallel tallies are kept. Children whose id starts with "GB" fill the probable*
		// maps and the rest fill metricCount and metricinTiers. Each maps a metric to the number
		// of servers naming it and to the tiers they belong to.
		HashMap<String,Integer> metricCount = new HashMap<>();
		HashMap<String,HashSet<String>> metricinTiers = new HashMap<>();
		// Reverse order makes iteration start at the highest server count, so the most common
		// metrics print first.
		TreeMap<Integer, HashSet<String>> sortedMetricCountMap = new TreeMap<Integer, HashSet<String>>(Collections.reverseOrder());
		HashSet<String> uniqServers = new HashSet<>();
		HashSet<String> uniqprobableServers = new HashSet<>(); 
		HashMap<String, HashSet<String>> probableTier = new HashMap<>();
		HashMap<String, Integer> probablemetricCount = new HashMap<>();
		TreeMap<Integer, HashSet<String>> sortedproblematicMetricCountMap = new TreeMap<Integer, HashSet<String>>(Collections.reverseOrder());
		HashMap<String,String> serverTierMap =new HashMap<>();
		StringBuilder rootcauseSummary = new StringBuilder();
		for(Incident rcadata :childIncident)
		{
			String server = rcadata.getServer().split(">")[0];
			// Only the first incident per server (text before '>') with anomalous >= 0 counts. The
			// server is recorded even when its root cause is empty, which also skips later
			// incidents for that server.
			if(rcadata.getAnomalous() >= 0 && !serverTierMap.containsKey(server)){
				serverTierMap.put(server, rcadata.getTier());
				if(!rcadata.getRootCause().isEmpty()) 
				{
					// The root cause is a comma-separated list with quotes. For example, "\"cpu\",
					// \"mem\"" yields cpu and mem after the replace and trim.
					String[] roots = rcadata.getRootCause().split(",");
					for(String metric: roots)
					{
						metric = metric.replace("\"", "").trim();
						if(rcadata.getId().startsWith("GB")){
							if(probableTier.containsKey(metric)) 
							{
								HashSet<String> tiers = probableTier.get(metric);
								tiers.add(rcadata.getTier());
								probableTier.put(metric, tiers);
								// The count key always exists here because probableTier and
								// probablemetricCount are filled together. A metric named twice in
								// one root cause is counted twice.
								probablemetricCount.computeIfPresent(metric, (k, v) -> v + 1);  
								uniqprobableServers.add(server);
							} 
							else
							{
								HashSet<String> tiers = new HashSet<>();
								tiers.add(rcadata.getTier());
								probableTier.put(metric, tiers);
								probablemetricCount.put(metric, 1);
								uniqprobableServers.add(server);
							} 
						}else{
							if(metricinTiers.containsKey(metric)) 
							{
								HashSet<String> tiers = metricinTiers.get(metric);
								tiers.add(rcadata.getTier());
								metricinTiers.put(metric, tiers);
								metricCount.computeIfPresent(metric, (k, v) -> v + 1);  
								uniqServers.add(server);
							} 
							else
							{
								HashSet<String> tiers = new HashSet<>();
								tiers.add(rcadata.getTier());
								metricinTiers.put(metric, tiers);
								metricCount.put(metric, 1);
								uniqServers.add(server);
							} 
						}
					}

				}
			}
		}
		// Group metrics by how many servers reported them, most common first
		for(Entry<String, Integer> entry :metricCount.entrySet())
		{
			if(sortedMetricCountMap.containsKey(entry.getValue()))
			{
				HashSet<String> metrics = sortedMetricCountMap.get(entry.getValue());
				metrics.add(entry.getKey());
				sortedMetricCountMap.put(entry.getValue(), metrics);
			}
			else
			{
				HashSet<String> metrics = new HashSet<>();
				metrics.add(entry.getKey());
				sortedMetricCountMap.put(entry.getValue(), metrics);
			}
		}
		for(Entry<String, Integer> entry :probablemetricCount.entrySet())
		{
			if(sortedproblematicMetricCountMap.containsKey(entry.getValue()))
			{
				HashSet<String> metrics = sortedproblematicMetricCountMap.get(entry.getValue());
				metrics.add(entry.getKey());
				sortedproblematicMetricCountMap.put(entry.getValue(), metrics);
			}
			else
			{
				HashSet<String> metrics = new HashSet<>();
				metrics.add(entry.getKey());
				sortedproblematicMetricCountMap.put(entry.getValue(), metrics);
			}
		}
		// The plural is chosen from the regular servers. The later check for probable servers can
		// only switch it to plural, never back.
		String serverPlural=" server";
		if(uniqServers.size() > 1) serverPlural =" servers";
		if(!metricCount.isEmpty())
		{
			// The header is written at most once; the same check before the probable section adds
			// it when only that section exists.
			if(rootcauseSummary.toString().isEmpty()) 
			{
				rootcauseSummary.append("Suspected increase of:"+ System.getProperty("line.separator"));
			}
			for(Entry<Integer, HashSet<String>> kVp : sortedMetricCountMap.entrySet())
			{
				for(String metric :kVp.getValue())
				{
					// Metrics carrying the integration tier prefix are left out of the regular
					// section.
					if(!metric.startsWith(integrationTierprefix))
					{
						int count = kVp.getKey();
						// Clamps counts that exceed the number of servers, which happens when a
						// server names a metric twice. Example: a count of 2 with 1 server prints
						// "1 out of 1".
						if(kVp.getKey() > uniqServers.size()){
							count = uniqServers.size();
						}
						// The metric name is wrapped in "#$#" markers. A resulting line reads
						// "#$#cpu#$# in 2 out of 3 analyzed anomalous servers of Tier: Web, App".
						rootcauseSummary.append("#$#").append(metric).append("#$#")
						.append(" in ").append(count).append(" out of ").append(uniqServers.size())
						.append(" analyzed anomalous");
						rootcauseSummary.append(serverPlural);
						rootcauseSummary.append(" of Tier: ").append(metricinTiers.get(metric).toString().replace("[","").replace("]",""));
						rootcauseSummary.append(System.getProperty("line.separator"));
					}
				}
			}
		}
		if(uniqprobableServers.size() > 1) serverPlural =" servers";
		if(!probablemetricCount.isEmpty())
		{
			if(rootcauseSummary.toString().isEmpty()) 
			{
				rootcauseSummary.append("Suspected increase of:"+ System.getProperty("line.separator"));
			}
			HashSet<String>  probableTiers = new HashSet<>();
			for(Entry<String, HashSet<String>> entry :probableTier.entrySet()){
				probableTiers.addAll(entry.getValue());
			}
			// The probable section opens with one line: the prefix followed by every tier of every
			// probable metric, joined with ", ".
			rootcauseSummary.append(integrationTierprefix).append(probableTiers.toString().replace("]", "").replace("[", ""))
			.append(System.getProperty("line.separator"));
			for(Entry<Integer, HashSet<String>> kVp : sortedproblematicMetricCountMap.entrySet())
			{
				for(String metric :kVp.getValue())
				{
					int count = kVp.getKey();
					if(kVp.getKey() > uniqprobableServers.size()){
						count = uniqprobableServers.size();
					}
					rootcauseSummary.append("#$#").append(metric).append("#$#")
					.append(" in ").append(count).append(" out of ").append(uniqprobableServers.size())
					.append(" analyzed anomalous");
					rootcauseSummary.append(serverPlural);
					rootcauseSummary.append(" of Tier: ").append(probableTier.get(metric).toString().replace("[","").replace("]",""));
					rootcauseSummary.append(System.getProperty("line.separator"));
				}
			}
		}
		// Trimming drops the final line separator. With no metrics at all, the result is empty.
		return rootcauseSummary.toString().trim();
	}

	// To remove the old entries in cache
	public static void CheckOldEntriesinCache(double cacheRefreshtimeInterval)
	{
		// Keys are collected first and removed afterwards, so the cache is not modified while its
		// entries are being iterated.
		HashSet<String> removeKeys = new HashSet<>();
		for(Entry<String, Cache> CacheEntry : MetricCache.dataCache.entrySet())
		{ 
			Long timeDiff = System.currentTimeMillis()- CacheEntry.getValue().getEntryTimeStamp();
			// Age is measured in milliseconds and compared inclusively. Example: with an interval
			// of 3600000, an entry two hours old is removed.
			if(timeDiff >= cacheRefreshtimeInterval)
			{
				removeKeys.add(CacheEntry.getKey());
			}
		}
		for(String incidentId : removeKeys)
		{
			MetricCache.dataCache.remove(incidentId);
			Plugin plugin = new Plugin();
			plugin.deleteExceptionIntegrationpointCache(incidentId);
			Constants.rcaEngineLogger.info("Removing incident id: "+incidentId+" from cache(old Entries).");
		}
	}
	public static String getVectorFromCheckGraph(Alert_Data alert_data, String vector, Constants constants)
	{
		// The fetch window spans 300000 ms (five minutes) on each side of the alert time.
		String startTime=TimeMorpher.millisToDate(alert_data.Alert_time-300000,Constants.INPUTFORMAT);
		String endTime=TimeMorpher.millisToDate(alert_data.Alert_time+300000,Constants.INPUTFORMAT);
		// The trailing ".*" lets the fetch return every series under this vector.
		vector = vector +".*" ;
		String metName = "";
		String alertmetName = "";
		alertmetName = alert_data.getGroname()+":"+alert_data.getGrpname();
		GrpGraphName grpGraphName = new GrpGraphName();
		// The alert's ip value must hold "##": the part before it serves as the lookup address,
		// and the part after it is passed to the fetch. The lookup yields "group:graph".
		metName = grpGraphName.getGrpGraphName(alert_data.getGroId(), alert_data.getGraId(),alert_data.Alert_time.toString(), alert_data.Alert_time.toString(), alert_data.getIp().split("##")[0],constants.systemProxy);
		// For tsdb, the alert's own names are used. Otherwise, the looked-up group and graph names
		// are written back into alert_data, a side effect the caller sees.
		if(constants.alertInterface.equalsIgnoreCase("tsdb")){
			metName = alertmetName;
		}else{
			String[] mets = metName.split(":");
			alert_data.setGroname(mets[0]);
			alert_data.setGrpname(mets[1]);
		}
		HashMap<String, ArrayList<SampleData>> rootCauseGraphValue =  MetricCache.getmetricDataAlert(metName, alert_data.getId(), vector, startTime, endTime,alert_data.getIp().split("##")[1],alert_data.getIp().split("##")[0], Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
		ArrayList<String> vectorsKeys = new ArrayList<>(rootCauseGraphValue.keySet());
		if(vectorsKeys.size() > 0 ){
			// Takes the first key in HashMap order, replaces its fourth '>' segment with
			// "AllTransactions" and returns it. Example: "T>S>I>Login" becomes
			// "T>S>I>AllTransactions". The key needs at least four segments.
			vector=vectorsKeys.get(0).replace("\"","" );
			String replacer = vector.split(">")[3];
			vector = vector.replace(replacer, "AllTransactions");
			return vector;
		}else{
			// With no data, every ".*", including the one appended above, is stripped.
			return vector.replace(".*","").trim();
		}


	}
	/**
	 * Ranks transactions by score = getTxncount(series) × graph value at the nearest anomaly, and
	 * returns up to N_Anomaloustxn series, highest scores first.
	 */
	public static HashMap<String, ArrayList<SampleData>> topNimpactedtransactions(Alert_Data alert,long reffTime, Constants constants)
	{
		Nearest peakDetector = new Nearest();
		TreeMap<Double, String> sortedVals = new TreeMap<Double, String>(Collections.reverseOrder());
		String[] vectorsplit = alert.vName.split(">");
		String vector = alert.vName;
		// Non-custom alerts keep only the first and last segments, with AggregatedServInst in
		// between. Example: "Tier>Srv>Inst>Txn" becomes "Tier>" + AggregatedServInst + ">Txn".
		if(!alert.Alert_Message.toLowerCase().contains("custom")){
			vector = vectorsplit[0]+">"+constants.AggregatedServInst+">"+vectorsplit[vectorsplit.length-1]; 
		} 
		String filteredVector = getTransactionPattern(vector, alert.getGrpGraphName(), constants.aggregatedInstances);
		Constants.rcaEngineLogger.info("filteredVector || alert vector || alert grpgraphname || alert grpid ==>"+filteredVector+" || "+alert.getVector()+" || "+alert.getGrpGraphName()+" || "+alert.getId());
		HashMap<String, ArrayList<SampleData>> metricData = MetricCache.getmetricData(alert.getGrpGraphName(),alert.getId(),filteredVector,alert.Alert_time.toString(),alert.Alert_time.toString(),constants.TestRun,alert.getIp().split("##")[0],Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp,Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
		Constants.rcaEngineLogger.info("metricdata size ==>"+metricData.size());
		// The cutoff is tWinNrstmin minutes before reffTime; for example, 10 gives reffTime -
		// 600000. It stays -1 when tWinNrstmin is -1.
		long cutOffTime = -1;
		if(constants.tWinNrstmin !=-1){
			cutOffTime = reffTime - (constants.tWinNrstmin * 60 * 1000);
		}
		if(alert.getVector().contains("*")) //in case of Avg
		{
			for(String vec : metricData.keySet())
			{
				String txnpatternVector = getTransactionPattern(vec, alert.getGrpGraphName(), constants.aggregatedInstances);
				Constants.rcaEngineLogger.info("txnpatternVector ===>"+txnpatternVector);
				// Only series the transaction pattern leaves unchanged are ranked.
				if(txnpatternVector.equals(vec))
				{
					// The reference time passed as a string is the alert time shifted forward by
					// forwardSkipTimeInminutes.
					int anomalyIndex = peakDetector.getnearestAnomaly(metricData.get(vec),alert.getId(),vec,TimeMorpher.millisToDate(alert.Alert_time+(Constants.forwardSkipTimeInminutes*60.0*1000.0),Constants.INPUTFORMAT),alert.getIp().split("##")[0],constants,reffTime,cutOffTime);
					if(anomalyIndex >-1){
						Double averageImpact = getTxncount(metricData.get(vec));
						averageImpact = averageImpact*metricData.get(vec).get(anomalyIndex).getGraphVal();
						// A tie is bumped by 0.001 until the key is free, so every entry survives.
						while(sortedVals.containsKey(averageImpact) && averageImpact + 0.001 > averageImpact) {
							averageImpact = averageImpact+0.001;
						}
						sortedVals.put(averageImpact, vec);
					}
				}
			}
		}
		else // Sum ,Cnt ,Min ,Max
		{ 
			// When the filter rewrote the vector, the aggregate series must first show an anomaly.
			// Only then are individual transactions searched.
			if(!filteredVector.equals(alert.getVector()))
			{
				int index  = peakDetector.getnearestAnomaly(metricData.get(vector),alert.getId(),alert.getVector(),TimeMorpher.millisToDate(alert.Alert_time+(Constants.forwardSkipTimeInminutes*60.0*1000.0),Constants.INPUTFORMAT),alert.getIp().split("##")[0],constants, reffTime ,cutOffTime );
				if(index>-1)
				{
					for(String vec : metricData.keySet())
					{
						String txnpatternVector = getTransactionPattern(vec, alert.getGrpGraphName(), constants.aggregatedInstances);
						if(txnpatternVector.equals(vec))
						{
							int anomalyIndex = peakDetector.getnearestAnomaly(metricData.get(vec),alert.getId(),vec,TimeMorpher.millisToDate(alert.Alert_time+(Constants.forwardSkipTimeInminutes*60.0*1000.0),Constants.INPUTFORMAT),alert.getIp().split("##")[0],constants,reffTime,cutOffTime);
							if(anomalyIndex >-1){
								Double averageImpact = getTxncount(metricData.get(vec));
								averageImpact = averageImpact*metricData.get(vec).get(anomalyIndex).getGraphVal();
								while(sortedVals.containsKey(averageImpact) && averageImpact + 0.001 > averageImpact) {
									averageImpact = averageImpact+0.001;
								}
								sortedVals.put(averageImpact, vec);
							}
						}
					}
					// If no single transaction shows an anomaly, the aggregate's series, where the
					// index was found, is ranked.
					if(sortedVals.isEmpty()){
						Double averageImpact = getTxncount(metricData.get(vector));
						averageImpact = averageImpact*metricData.get(vector).get(index).getGraphVal();
						if(sortedVals.containsKey(averageImpact)) {
							averageImpact = averageImpact+0.001;
						}
						sortedVals.put(averageImpact, vector);

					}
				}
			}else
			{
				// When the filter left the alert vector unchanged, only the alert's own series is
				// scored.
				int index = peakDetector.getnearestAnomaly(metricData.get(alert.getVector()),alert.getId(),alert.getVector(),TimeMorpher.millisToDate(alert.Alert_time+(Constants.forwardSkipTimeInminutes*60.0*1000.0),Constants.INPUTFORMAT),alert.getIp().split("##")[0],constants, reffTime ,cutOffTime );
				if(index>-1)
				{
					Double averageImpact = getTxncount(metricData.get(alert.getVector()));
					averageImpact = averageImpact*metricData.get(alert.getVector()).get(index).getGraphVal();
					if(sortedVals.containsKey(averageImpact)) {
						averageImpact = averageImpact+0.001;
					}
					sortedVals.put(averageImpact, alert.getVector());
				}
			}
		}

		HashMap<String, ArrayList<SampleData>> mostImpactedTxns = new HashMap<String, ArrayList<SampleData>>();
		//To limit the number of anomalous transaction collected for estimation 
		int count = 0;
		// Keys are distinct because ties were bumped, so iteration visits every ranked vector from
		// highest score down.
		for(Entry<Double, String> entry : sortedVals.entrySet())
		{
			// N_Anomaloustxn caps the result; with 3, only the three highest scores are kept.
			if(count >= Constants.N_Anomaloustxn){
				break;
			}
			mostImpactedTxns.put(entry.getValue(), metricData.get(entry.getValue()));
			count++;
		}
		return mostImpactedTxns;
	}


	/**
	 * Delegates to Nearest.getnearestAnomaly, passing refftime both as millis and formatted with
	 * INPUTFORMAT. checkAnomaly treats -1 as "no anomaly".
	 */
	public static int getNearestAnomalyIndex(ArrayList<SampleData> dataForAnomaly, long refftime, String metNameOrId, String vector, String ip, Long cutOffTime, Constants constants )
	{
		ArrayList<Double> list = new ArrayList<>();
		for (int i = 0; i < dataForAnomaly.size(); i++) 
		{
			list.add(dataForAnomaly.get(i).getGraphVal());
		}
		Nearest nearestpeakDetector = new Nearest();
		return nearestpeakDetector.getnearestAnomaly(dataForAnomaly, metNameOrId, vector,TimeMorpher.millisToDate(refftime,Constants.INPUTFORMAT) ,ip,constants,refftime, cutOffTime);
	}
	/**
	 * Same delegation as getNearestAnomalyIndex, but to Nearest.getFlatness. checkAnomaly treats
	 * -1 as "not flat".
	 */
	public static int checkFlattness(ArrayList<SampleData> dataForAnomaly, long refftime, String metNameOrId, String vector,
			String ip, Long cutOffTime, Constants constants) {
		ArrayList<Double> list = new ArrayList<>();
		for (int i = 0; i < dataForAnomaly.size(); i++) 
		{
			list.add(dataForAnomaly.get(i).getGraphVal());
		}
		Nearest nearestpeakDetector = new Nearest();
		return nearestpeakDetector.getFlatness(dataForAnomaly, metNameOrId, vector,TimeMorpher.millisToDate(refftime,Constants.INPUTFORMAT) ,ip,constants,refftime, cutOffTime);


	}
	public static PeakMetric checkAnomaly(String metName, String vector,
			long refftime, String ip, Constants constants, int polarity, int resource ) {
		ArrayList<SampleData> dataList ;
		String grpGraphId;
		try {

			// The fetch window runs from backwardSkipTimeInminutes before refftime to
			// forwardSkipTimeInminutes after it. Any failure here, including the group/graph id
			// lookup, returns null.
			dataList = MetricCache.getData(metName, GrpGraphName.getGrpGraphId(metName, ip,constants.systemProxy), vector, TimeMorpher.millisToDate(refftime-(Constants.backwardSkipTimeInminutes*60.0*1000.0),Constants.INPUTFORMAT),  TimeMorpher.millisToDate(refftime+(Constants.forwardSkipTimeInminutes*60.0*1000.0),Constants.INPUTFORMAT),constants.TestRun,ip,Constants.debugMode,constants.dcIpmapDebugmode,constants.usefetchApi,constants.dcIp, Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
			grpGraphId = GrpGraphName.getGrpGraphId(metName, ip,constants.systemProxy);
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		int index = -1;
		long cutOffTime = -1;
		if(constants.tWinNrstmin !=-1){
			cutOffTime = refftime - (constants.tWinNrstmin * 60 * 1000);
		}
		// Empty data leaves the index at -1, which leads to the flatness path or to null.
		if(!dataList.isEmpty())
		{
			index = getNearestAnomalyIndex(dataList, refftime, grpGraphId, vector,  ip,cutOffTime,constants);
		}
		Constants.rcaEngineLogger.info("Helper function checkAnomloy index ===> "+index);
		// With no spike, polarity 3 and resource 1 trigger a flatness check instead. A flat index
		// yields a PeakMetric, and no flat index yields null.
		if(index == -1 && polarity == 3 && resource == 1){	
			int flatIndex = -1;
			Constants.rcaEngineLogger.info("metName | anomalyindex | polarity | resource ====>"+metName+" | "+index+" | "+polarity+" | "+resource);
			Constants.rcaEngineLogger.info("going to check the flatness");
			flatIndex = checkFlattness(dataList, refftime, metName, vector, ip, cutOffTime, constants);
			if(flatIndex != -1){
				PeakMetric peakMet = new PeakMetric(grpGraphId, metName, vector, dataList.get(flatIndex));
				Constants.rcaEngineLogger.info("Added Anomalous metric resource exhaustion");
				return peakMet;
			}
			return null;

		}

		// The PeakMetric carries the sample at the anomaly index, along with the group/graph id,
		// name and vector.
		if(index != -1 && !dataList.isEmpty()) {
			return new PeakMetric(grpGraphId, metName, vector, dataList.get(index));
		}

		return null;
	}


	/**
	 * Copies by Java serialization round trip, so every object reachable from the argument must be
	 * Serializable. Any failure is printed and null is returned. Closing the byte-array stream
	 * does not clear its buffer, so toByteArray still returns the written bytes.
	 */
	public static Object deepCopyv1(Object object)
	{
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			oos.flush();
			oos.close();
			bos.close();
			byte[] byteData = bos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
			return new ObjectInputStream(bais).readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}



}
