/*
 * Keeps the per-server RCA state: a time window, RCA nodes keyed by metric name and vector, a root
 * node, an anomalous flag and group-to-instance lookups. addToCheckGraphCache builds a metric list
 * from the alerts through getMetricList and has MetricCache prefetch data over the widened window.
 * getRcaNode keeps one node per key and replaces it when an earlier sample arrives. clearAll sets
 * the window to -1 and empties both maps so the instance can be reused for another incident.
 */
package com.dorrerio.autoRca.core.rca.ServerRca;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.RcaNode;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class Referencer
{
    protected ConcurrentHashMap<String,ArrayList<String>> groupToInstanceMapper = new ConcurrentHashMap<String, ArrayList<String>>();
    protected long startTime;
    protected long endTime;
    protected RcaNode root = null;
    protected ConcurrentHashMap<String,RcaNode> rcaNodeMapper = new ConcurrentHashMap<String,RcaNode>();
    protected String Tier;
    protected String Server;
    protected String ip;
    
    protected boolean anomalous = false;
    
    protected String TestRun;
    
    public Referencer() {
	
    }
    
    public void clearAll() {
	groupToInstanceMapper.clear();
	startTime = -1;
	endTime = -1;
	rcaNodeMapper.clear();
	root = null;
	anomalous = false;
    }
    public void addToCheckGraphCache(ArrayList<Alert_Data> alerts, Constants constants){
	
	GrpGraphName metricsList = getMetricList(alerts, constants.systemProxy);
	// Needs at least one alert, because tier, server and ip come from alerts.get(0); the ip must
	// contain "##". The window is widened on both sides, e.g. with backwardSkipTimeInminutes 5 a
	// startTime of 600000 ms becomes 600000 - 300000 = 300000 ms.
	MetricCache.makeCache(metricsList, alerts.get(0).Tier+">"+alerts.get(0).Server+".*", TimeMorpher.millisToDate(startTime-(Constants.backwardSkipTimeInminutes*60*1000), Constants.INPUTFORMAT), TimeMorpher.millisToDate(endTime+(Constants.forwardSkipTimeInminutes*60*1000), Constants.INPUTFORMAT), alerts.get(0).getIp().split("##")[1], ip, Constants.debugMode,constants.dcIpmapDebugmode, constants.usefetchApi, constants.dcIp, Constants.machineConfigMap, constants.systemProxy, constants.alertInterface);

    }
    private GrpGraphName getMetricList(ArrayList<Alert_Data> alerts, Proxy systemProxy){
	GrpGraphName grpGraphName = new GrpGraphName();
	for (Alert_Data alert : alerts)
	{
	    // Called once per alert on the same GrpGraphName, which is then returned, using the part
	    // of the alert ip before "##".
	    grpGraphName.getGrpGraphName(alert.getId(), alert.getIp().split("##")[0], systemProxy);
	}
	
	return grpGraphName;
	
    }

    /**
     * Reads and writes the map of the referencer argument, not this instance's own map.
     */
    public RcaNode getRcaNode(Referencer referencer, String id, String name, String vector, SampleData data) {
	
	String key = name + "#" + vector;
	// First sighting of a key stores a node built from this sample; with an equal timestamp the
	// check below leaves it as is.
	if ((referencer.rcaNodeMapper.get(key)) == null) {
	    referencer.rcaNodeMapper.put(key, new RcaNode(id, name, vector, data, key));
	}
	
	if (referencer.rcaNodeMapper.containsKey(key))
	{
	    RcaNode prevNode = referencer.rcaNodeMapper.get(key);
	    
	    // An earlier sample replaces the stored node and keeps only causers at or before the new
	    // time plus the explored flag, e.g. stored at 1000, new at 800: a causer at 900 is dropped
	    // and one at 700 kept.
	    if (prevNode.data.getTimeStampMillis() > data.getTimeStampMillis()) {
		
		ArrayList<RcaNode> Causers = new ArrayList<RcaNode>();
		
		for (RcaNode causer : prevNode.getCausers()) {
		    if (causer.data.getTimeStampMillis() <= data.getTimeStampMillis())
		    {
			Causers.add(causer);
		    }
		}
		RcaNode newRcaNode = new RcaNode(id, name, vector, data,key);
		newRcaNode.setCausers(Causers);
		newRcaNode.setExplored(prevNode.isExplored());
		referencer.rcaNodeMapper.put(key, newRcaNode);
	    }
	}
	
	return referencer.rcaNodeMapper.get(key);
    }
    
    /**
     * The group is the metric name up to the first ":"; the first vector stored for a group wins,
     * and a repeat returns false without overwriting.
     */
    public boolean setGrpToInstance(HashMap<String, String> groupToInstanceMap, RcaNode rcaNode)
    {
	String group = rcaNode.getMetName().split(":")[0];
	if (groupToInstanceMap.get(group) == null)
	{
	    groupToInstanceMap.put(group, rcaNode.getVector());
	}
	else
	{
	    return false;
	}
	
	return true;
    }
    
    /**
     * Undoes setGrpToInstance by dropping the node's group, so a later node of that group can
     * claim it.
     */
    public void removegrpToInstance(RcaNode rcaNode,HashMap<String,String > groupToInstanceMap)
    {
	String group = rcaNode.getMetName().split(":")[0];
	groupToInstanceMap.remove(group);
    }
    
    public ConcurrentHashMap<String, ArrayList<String>> getGroupToInstanceMapper()
    {
        return groupToInstanceMapper;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public RcaNode getRoot()
    {
        return root;
    }

    public ConcurrentHashMap<String, RcaNode> getRcaNodeMapper()
    {
        return rcaNodeMapper;
    }

    public String getTier()
    {
        return Tier;
    }

    public String getServer()
    {
        return Server;
    }

    public String getIp()
    {
        return ip;
    }

    public boolean isAnomalous()
    {
        return anomalous;
    }

    public String getTestRun()
    {
        return TestRun;
    }

    public void setTestRun(String testRun)
    {
        TestRun = testRun;
    }
}
