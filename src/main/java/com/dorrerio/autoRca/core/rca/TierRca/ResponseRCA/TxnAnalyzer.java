/*
 * Finds the root tiers and servers behind an alert for its most impacted transactions. A reference
 * time is either passed in or derived: the nearest anomaly in the aggregated-server series around
 * the alert time, shifted forward by the jump interval. At that time, Helper picks the top
 * impacted transactions. A RootierAnalysis runs for each one, and it is kept only if some tier in
 * it has at least one root server. The constructor binds the incident's alert cache and unique
 * servers, which doAnalyze and getRootTierServers then read.
 */
package com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.core.rca.Nearest;
import com.dorrerio.autoRca.core.rca.TierRca.TierCacheAlertData;
import com.dorrerio.autoRca.utility.Alert_Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TxnAnalyzer {
    
	Constants constants;
	ArrayList<Alert_Data> alerts;
	String RCAincidentId;
	int processingStatus;
	TierCacheAlertData tierincidentData;

	public TxnAnalyzer(String incidentId, int processingStatus, TierCacheAlertData tdentry,Constants constants) {
		alerts = tdentry.getAlertCache();
		this.RCAincidentId = incidentId;
		this.processingStatus = processingStatus;
		this.tierincidentData = tdentry;
		this.constants = constants;

	}

	public HashMap<String,RootierAnalysis> doAnalyze(Alert_Data resAlert, long reffTime) {
		boolean setGraph = false;
		// Reorders the alert cache in place, in descending order of Alert_Data's natural ordering.
		Collections.sort(alerts, Collections.reverseOrder());
		HashMap<String, RootierAnalysis> rootierAnalysisHashMap = new HashMap<String, RootierAnalysis>();
		// without a reference time, find the nearest peak around the alert
		if (reffTime == -1) {
			reffTime = findOutlier(resAlert);
		}
		HashMap<String, ArrayList<SampleData>> anomalousvectors = Helper.topNimpactedtransactions(resAlert, reffTime, constants);
		// Graphs are enabled in each RootierAnalysis only for the response-time metric, matched
		// case-insensitively.
		if (resAlert.getId().equalsIgnoreCase(constants.responseTimeMetricId)) {
			setGraph = true;
		}
		int count = 1;
		for(Map.Entry<String, ArrayList<SampleData>> txnEntry : anomalousvectors.entrySet()) {
			// Keys are '>'-separated vectors: the first part carries the tier and the last part is
			// the transaction.
			String vectorStr[] = txnEntry.getKey().split(">");

			// After the colour tag is stripped, the text before the first "#@#" is the tier name.
			String colorSplitter[] = Helper.removeColortier(vectorStr[0],constants.tierColors).split("#@#");
			String tier = colorSplitter[0];
			// find root tiers and servers for this transaction
			RootierAnalysis rtAnalyzer = getRootTierServers(tier, vectorStr[vectorStr.length - 1], resAlert, reffTime, "Tx" + count + resAlert.tierIncidentId, setGraph);
			
			// keyed by tier, transaction and time
			if (rtAnalyzer != null) {
				// The time shown is reffTime minus the jump, undoing the shift added in
				// findOutlier: with a 5-minute jump, a peak at 10:05 gives reffTime 10:10 and the
				// key shows 10:05.
				rootierAnalysisHashMap.put(tier + "," + vectorStr[vectorStr.length - 1] + "," + TimeMorpher.millisToDate(reffTime - constants.jumpTimeinMin * 60 * 1000, Constants.INPUTFORMATyy), rtAnalyzer);
				count++;
			}
		}
		return rootierAnalysisHashMap;
	}

	/**
	 * Returns null unless the analysis marks at least one tier with a non-empty set of root
	 * servers, so callers drop transactions with no server-level cause.
	 */
	private RootierAnalysis getRootTierServers(String tier, String txn, Alert_Data resAlert, Long refftime, String incidentId, boolean setGraph) {
		//get root cause for Tier/svr/web
		RootierAnalysis rtAnalyzer = new RootierAnalysis(tier, txn, setGraph,constants);
		rtAnalyzer.getRootTiersinTxn(refftime, resAlert);
		rtAnalyzer.getproblematicservers(refftime, incidentId, resAlert, tierincidentData.getUniqueServers());
		boolean anomalouServers = false;
		// Checks every tier entry; a single entry with root servers is enough to keep the result.
		for(Map.Entry<String, RooTieresult> problematicTiers : rtAnalyzer.getProblematicOverallServers().entrySet()) {
			if (!problematicTiers.getValue().rootServers.isEmpty()) {
				anomalouServers = true;
			}
		}
		if (!rtAnalyzer.problematicOverallServers.isEmpty() && anomalouServers)
			return rtAnalyzer;
		return null;
	}

	/**
	 * Searches from backwardSkipTimeInminutes before to forwardSkipTimeInminutes after the alert
	 * time. The chosen sample's timestamp plus the jump interval becomes the reference time; with
	 * no anomaly found, the result is the alert time plus the jump.
	 */
	private long findOutlier(Alert_Data resAlert) {
		String startTime = TimeMorpher.millisToDate(resAlert.Alert_time - (Constants.backwardSkipTimeInminutes) * 60.0 * 1000.0, Constants.INPUTFORMAT);
		String endTime = TimeMorpher.millisToDate(resAlert.Alert_time + Constants.forwardSkipTimeInminutes * 60.0 * 1000.0, Constants.INPUTFORMAT);
		// use the aggregated server instance
		String vector = null;
		String vectorStr[] = resAlert.vName.split(">");
		
		// The server level is replaced by the aggregated instance, so "T1>S1>Txn" becomes T1, then
		// AggregatedServInst, then Txn, joined by '>'.
		vector =  vectorStr[0] + ">" + constants.AggregatedServInst + ">" + vectorStr[vectorStr.length - 1];
		
		String grpGraphName = resAlert.getGrpGraphName();
		String grpGraphId = resAlert.getId();
		// getIp must hold "ip##testRun", or index 1 throws.
		String testRun = resAlert.getIp().split("##")[1];
		String hostIp = resAlert.getIp().split("##")[0];
		boolean debugmode = Constants.debugMode;
		ConcurrentHashMap<String, String> dcIpmapDebugmode = constants.dcIpmapDebugmode;
		boolean usefetchApi = constants.usefetchApi;
		String dcIp = constants.dcIp;
		
		ArrayList<SampleData> graphvalues = MetricCache.getData(grpGraphName, grpGraphId, vector, startTime, endTime, testRun, hostIp, debugmode, dcIpmapDebugmode, usefetchApi, dcIp, Constants.machineConfigMap,constants.systemProxy,constants.alertInterface);
		Nearest Nearestpeak = new Nearest();
		long cutOffTime = -1;
		// A value of -1 turns off the lower time bound, and cutOffTime stays -1.
		if(constants.tWinNrstmin != -1)
		  cutOffTime = resAlert.Alert_time - constants.tWinNrstmin * 60 * 1000;
		// Nearest returns an index into graphvalues, or -1 when no anomaly qualifies.
		int index = Nearestpeak.getnearestAnomaly(graphvalues, resAlert.getId(), vector, endTime, resAlert.getIp().split("##")[0], constants ,resAlert.Alert_time,cutOffTime);
		if (index != -1) {
			long reftime = graphvalues.get(index).getTimeStampMillis(); // here  get time stamp from sampledata
			reftime += constants.jumpTimeinMin * 60 * 1000;
			return reftime;
		}
		return resAlert.Alert_time + constants.jumpTimeinMin * 60 * 1000;

	}

	
}
