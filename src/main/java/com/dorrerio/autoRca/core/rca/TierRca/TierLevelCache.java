/*
 * Groups alerts into tier-level incidents in a static cache shared by every instance and thread.
 * alertCaching keys each alert by group id, graph id, vector ends and ip, appends it through
 * addtocache, upserts the alerts tagged with the incident id and then runs addActivetoComplete.
 * Once an entry spans the cutoff time, addTocompletedincident writes or updates the incident and,
 * if filters pass, pushes its id onto RCAProcessStack. Entries older than cutoff plus hold window
 * are dropped from the cache along with their active-incident rows. A thread only completes keys
 * that end with its name before "|", and each entry's relock guards its alert list.
 */
package com.dorrerio.autoRca.core.rca.TierRca;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;
import com.dorrerio.autoRca.core.rca.RcaFilter;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.FilterRules;
import db.schema.Incident;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TierLevelCache {
    protected static ConcurrentHashMap<String, TierCacheAlertData> TierCache = new ConcurrentHashMap<>();
    /**
     * Incident id to cache key, queued for removal; flushed and replaced with a new table at every
     * completion pass.
     */
    private Hashtable<String, String> removeKeys = new Hashtable<String, String>();
    /**
     * Incident id to cache key for incidents already written, so a later pass updates instead of
     * inserting and can later delete the active row.
     */
    private Hashtable<String, String> processedIds = new Hashtable<String, String>();
    private static GrpGraphName grpGraphobj = new GrpGraphName();
    Constants constants;
    public TierLevelCache(Constants nodeConstants) {
	if (nodeConstants != null)
	{
	    constants = nodeConstants;
	}
    }
    public void alertCaching(ArrayList<Alert_Data> alertCache, String toTime) {
	ArrayList<Alert> alertList = new ArrayList<>();
	for (Alert_Data alert : alertCache) {
	    String[] vector = alert.getVector().split(">");
	    String[] grpgraphId = alert.getId().split("_");
	    String key;

	    // Skips alerts whose vector or id split to nothing, e.g. a vector made only of ">"; the id
	    // must still contain "_" for grpgraphId[1].
	    if ((vector.length == 0) || (grpgraphId.length == 0))
		continue;
	    // Example: id "10_20", vector "T1>S1>I1>M1", ip "a##b" gives "10$*$20$*$T1$*$M1$*$a";
	    // vectors of three parts or fewer use only the first part. The ip part ends the key and is
	    // matched against the thread name.
	    if (vector.length > 3)
		key = grpgraphId[0] + "$*$" + grpgraphId[1] + "$*$" + vector[0] + "$*$" + vector[vector.length - 1] + "$*$"
			+ (alert.Ip).split("##")[0];
	    else
		key = grpgraphId[0] + "$*$" + grpgraphId[1] + "$*$" + vector[0] + "$*$" + (alert.Ip).split("##")[0];

	    // An existing entry is checked first, because an alert too far past its first alert closes
	    // it and must start a new entry.
	    if (TierCache.containsKey(key)) {
		checkIfCachecompleted(key, alert, toTime);
	    }
	    String tierIncidentid = addtocache(key, alert);

	    if (tierIncidentid != null) {

		// This code is used to fetch that combination of grpname and graph name for the alert
		String grpGraphName = "";
		String groupName = "";
		String graphName = "";
		grpGraphName = grpGraphobj.getGrpGraphName(grpgraphId[0], grpgraphId[1], alert.Alert_time.toString(), alert.Alert_time.toString(), alert.getIp().split("##")[0], constants.systemProxy);
		String names[] = grpGraphName.split(":");
		// For tsdb the names come from the alert; otherwise the lookup string must hold
		// "group:graph", or names[1] fails.
		if (constants.alertInterface.equalsIgnoreCase("tsdb"))
		{
		    groupName = alert.getGroname();
		    graphName = alert.getGrpname();
		}
		else
		{
		    groupName = names[0];
		    graphName = names[1];    
		}

		// Group and graph are stored as name plus "_" plus id.
		Alert dbAlert = new Alert(alert.aId, alert.Alert_Type, alert.Status, alert.Tier, alert.vName, groupName + "_" + alert.getGroId(), graphName + "_" + alert.getGraId(), (alert.Severity).toString(), (alert.pSev).toString(), TimeMorpher.millisToDate(alert.Alert_time,Constants.psqlInputFormat), alert.incidentId, alert.Alert_Value, alert.Threshold, alert.Alert_Message, tierIncidentid, alert.rName, alert.Ip,Constants.rcaVersion,-2,-1);
		alertList.add(dbAlert);
		alert.tierIncidentId = tierIncidentid;
	    }

	}

	// Database failures are printed and do not stop the completion pass that follows.
	try {
	    ExecuteQuery.upsertAlerts(alertList); // add alert details to DB
	} catch (Exception e) {
	    e.printStackTrace();
	}

	try {
	    addActivetoComplete(toTime);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private synchronized void addActivetoComplete(String toTime) throws Exception {
	// Cutoff plus hold window in milliseconds, e.g. 30 and 10 minutes give 2,400,000 ms.
	Long cutoffHoldTime = ((constants.Tierincidentcutofftime * 60L * 1000L) + (constants.IncidentHoldwindowmin * 60 * 1000));
	Long totimeinMillis = TimeMorpher.dateToMillis(toTime, Constants.INPUTFORMAT);
	for (Map.Entry<String, TierCacheAlertData> entrySet : TierCache.entrySet()) {
	    if (entrySet.getKey().endsWith(Thread.currentThread().getName().split("\\|")[0])) {

		ArrayList<Alert_Data> alertCache = entrySet.getValue().getAlertCache();
		Alert_Data alert = alertCache.get((alertCache.size() - 1));
		long cutoffTime = ((constants.Tierincidentcutofftime * 60L) * 1000L); // convert cutoff time to millis
		long toTimeinmillis = TimeMorpher.dateToMillis(toTime, Constants.INPUTFORMAT);
		String incidentprocessed = null;
		// An entry is complete when its last alert is at least the cutoff after its first, or the
		// poll time has reached first alert plus cutoff; e.g. cutoff 30 minutes, first alert at
		// minute 0, toTime at minute 30 completes it.
		if ((alert.Alert_time - alertCache.get(0).Alert_time >= cutoffTime) || (toTimeinmillis >= alertCache.get(0).Alert_time + (cutoffTime))) {

		    // -1 means not yet handed to RCA; addTocompletedincident sets the last alert time on a
		    // push, so each entry is pushed at most once.
		    if ((entrySet.getValue().getRcatimestamp() == -1)) {
			boolean locked = (entrySet.getValue().relock.isLocked());
			boolean breakloop = false;

			// Polls every 500 ms until the entry's lock is free, then takes it so alerts are not
			// appended while the incident is built.
			while (!breakloop) {
			    if (!locked) {
				try {
				    entrySet.getValue().relock.lock();

				    incidentprocessed = addTocompletedincident(entrySet.getKey(), alertCache, entrySet.getValue());
				    if (incidentprocessed != null) {
					RCAProcessStack.TierRCAProcessStack.push(incidentprocessed);
				    }
				    TierCache.put(entrySet.getKey(), entrySet.getValue());
				    breakloop = true;
				} catch (Exception e) {
				    e.printStackTrace();
				    // The entry is still not handed to RCA (-1), so the next poll tries it again.
				    breakloop = true;
				} finally {
				    entrySet.getValue().relock.unlock();
				}
			    } else {
				try {
				    Thread.sleep(500);
				} catch (Exception e) {
				    e.printStackTrace();
				}
				locked = entrySet.getValue().relock.isLocked();
			    }
			}
		    }
		    // After cutoff plus hold, the entry is queued for removal under the last alert's tier
		    // incident id.
		    if ((totimeinMillis >= alertCache.get(0).Alert_time + (cutoffHoldTime))) {
			removeKeys.put(alert.tierIncidentId, entrySet.getKey());
		    }

		}
	    }
	}

	try {
	    // Flushes keys queued here and by addTocompletedincident: cache entry, active-incident row
	    // and processedIds entry.
	    for (Map.Entry<String, String> kVp : removeKeys.entrySet()) {
		TierCache.remove(kVp.getValue());
		ExecuteQuery.deleteActiveIncident(kVp.getKey());
		processedIds.remove(kVp.getKey());
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

	removeKeys = new Hashtable<String, String>();

	HashSet<String> deletedActiveIncidents = new HashSet<String>();

	// Ids whose entry is gone or past cutoff plus hold are collected and removed after the loop,
	// so processedIds is not changed during iteration.
	for (Map.Entry<String, String> incidentidkey : processedIds.entrySet()) {
	    if (TierCache.containsKey(incidentidkey.getValue())) {
		Long firstAlertTime = (TierCache.get(incidentidkey.getValue()).getAlertCache().get(0)).Alert_time;

		if ((totimeinMillis >= firstAlertTime + (cutoffHoldTime))) {
		    ExecuteQuery.deleteActiveIncident(incidentidkey.getKey());
		    TierCache.remove(incidentidkey.getValue());
		    deletedActiveIncidents.add(incidentidkey.getKey());
		}
	    } else {
		deletedActiveIncidents.add(incidentidkey.getKey());
	    }
	}

	for (String key : deletedActiveIncidents) {
	    processedIds.remove(key);
	}
    }

    private synchronized void checkIfCachecompleted(String key, Alert_Data alert, String toTime) {

	TierCacheAlertData td = TierCache.get(key);
	long firstAlertTime = (td.getAlertCache().get(0)).Alert_time;
	Long cutoffHoldTime = ((constants.Tierincidentcutofftime * 60L * 1000L) + (constants.IncidentHoldwindowmin * 60 * 1000)); // cutoff time + holdwindow

	// Only for this thread's keys: an alert more than cutoff plus hold after the first closes the
	// old entry, deletes its active row and removes it, so addtocache starts a fresh entry with a
	// new id.
	if ((key.endsWith(Thread.currentThread().getName().split("\\|")[0])) && ((alert.Alert_time - firstAlertTime) > cutoffHoldTime)) {
	    try {
		String incidentId = ((TierCache.get(key).getAlertCache()).get(0)).tierIncidentId;
		addActivetoComplete(toTime);
		ExecuteQuery.deleteActiveIncident(incidentId);
	    }catch (Exception e) {
	    e.printStackTrace();
	    }
	    try {
		TierCache.remove(key);
	    }catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Gets or creates the entry, appends the alert under its lock, stores it back and rewrites the
     * active-incident row so count and end time follow the new alert.
     */
    private synchronized String addtocache(String key, Alert_Data alert_data) {
	ArrayList<Alert_Data> alertCache = new ArrayList<>();
	TierCacheAlertData tdata;
	if (TierCache.containsKey(key)) {
	    tdata = TierCache.get(key);
	} else {
	    tdata = new TierCacheAlertData(alertCache);
	}
	boolean locked = tdata.relock.isLocked();
	boolean breakloop = false;

	while (!breakloop) {
	    if (!locked) {
		try {
		    tdata.relock.lock();
		    tdata.getAlertCache().add(alert_data);
		    breakloop = true;
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    tdata.relock.unlock();
		}
	    } else {
		try {
		    Thread.sleep(500);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		locked = tdata.relock.isLocked();
	    }
	}

	TierCache.put(key, tdata);
	return addActiveIncidentDB(tdata);
    }

    private String addActiveIncidentDB(TierCacheAlertData tierCacheAlertData) {
	// The id depends only on the first alert, so every alert of an entry shares it; e.g. aId "A7"
	// and time 5000 give "TA75000".
	String incidentid = "T" + (tierCacheAlertData.getAlertCache().get(0)).aId + (tierCacheAlertData.getAlertCache().get(0)).Alert_time;
	try {
	    // Deleting before writing replaces the previous active row for this id.
	    ExecuteQuery.deleteActiveIncident(incidentid);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	ArrayList<Incident> activeList = new ArrayList<>();
	Incident incident = new Incident();

	incident.setId(incidentid);
	incident.setStatus("TierLevel");
	incident.setStartTime(TimeMorpher.millisToDate((tierCacheAlertData.getAlertCache().get(0)).Alert_time,Constants.psqlInputFormat));
	incident.setEndTime(TimeMorpher.millisToDate((tierCacheAlertData.getAlertCache().get(tierCacheAlertData.getAlertCache().size() - 1)).Alert_time,Constants.psqlInputFormat));
	incident.setTier((tierCacheAlertData.getAlertCache().get(0)).Tier.replace("\"", ""));
	incident.setServer((tierCacheAlertData.getAlertCache().get(0)).Server.replace("\"", ""));
	incident.setAlertCount(tierCacheAlertData.getAlertCache().size());
	incident.setAnomalous(-2);
	incident.setIp(tierCacheAlertData.getAlertCache().get(0).getIp().split("##")[0]);
	incident.setVersion(Constants.rcaVersion);
	activeList.add(incident);
	try {
	    ExecuteQuery.writeActiveIncidents(activeList);
	} catch (Exception e) {
	    StringWriter sw = new StringWriter();
	    PrintWriter px = new PrintWriter(sw);
	    e.printStackTrace(px);
	    // On a write failure the stack trace is logged with the id, and the id is still returned.
	    Utils.logEvents(sw.toString(), "Exception in writeActiveIncidents: " + incidentid);
	    try {
		sw.flush();
		sw.close();
		px.flush();
		px.close();
	    } catch (Exception exception) {
		exception.printStackTrace();
	    }
	}
	return incidentid;
    }

    private synchronized String addTocompletedincident(String key, ArrayList<Alert_Data> finishedCache, TierCacheAlertData tdentry) {
	String incidentid = "T" + (finishedCache.get(0)).aId + (finishedCache.get(0)).Alert_time;
	int sevFilterPos = constants.sevFilterPos;
	HashSet<FilterRules> posFilter = ExecuteQuery.getFilterPatterns("rca", true);
	HashSet<FilterRules> negFilter = ExecuteQuery.getFilterPatterns("rca", false);

	if (finishedCache != null) {
	    // An incident whose alerts all continue is not reported: its alerts are removed, the entry
	    // is queued for removal and null is returned.
	    boolean continuesIncident = RcaFilter.checkIfAllIncidentAlertsContinues(finishedCache);
	    boolean filterIncident = RcaFilter.rcafiltered(finishedCache, posFilter, negFilter);

	    // When the severity check passes, the incident is treated as not filtered, whatever the
	    // patterns said.
	    if (RcaFilter.sevFltrValidation(sevFilterPos,finishedCache)) {
		filterIncident = false;
            }

	    if (!continuesIncident) {

		Incident incidentInstance = new Incident();
		incidentInstance.setId(incidentid);
		incidentInstance.setStatus("TierLevel");
		incidentInstance.setStartTime(TimeMorpher.millisToDate(finishedCache.get(0).Alert_time,Constants.psqlInputFormat));
		incidentInstance.setEndTime(TimeMorpher.millisToDate(finishedCache.get(finishedCache.size() - 1).Alert_time,Constants.psqlInputFormat));
		// Servers are joined without brackets, e.g. [s1, s2] becomes "s1, s2".
		incidentInstance.setServer(tdentry.getUniqueServers().toString().replace("[", "").replace("]", ""));
		incidentInstance.setTier((finishedCache.get(0)).Tier);
		incidentInstance.setAlertCount(finishedCache.size());

		// Anomalous -2 marks incidents sent on to RCA; -1 marks those written only and then queued
		// for removal.
		if (filterIncident) {
		    incidentInstance.setAnomalous(-2);
		} else {
		    incidentInstance.setAnomalous(-1);
		}
		incidentInstance.setIp(finishedCache.get(0).getIp().split("##")[0]);
		incidentInstance.setVersion(Constants.rcaVersion);

		ArrayList<Incident> inc = new ArrayList<Incident>();
		inc.add(incidentInstance);

		try {
		    // The first completion inserts and records the id; later ones for the same id update.
		    if (processedIds.containsKey(incidentid)) {
			ExecuteQuery.updateIncidents(incidentInstance);
		    } else {
			ExecuteQuery.writeIncidents(inc);
			processedIds.put(incidentid, key);
		    }
		} catch (Exception e) {
		    Constants.rcaEngineLogger.error("Can't insert incident id :" + incidentid);
		    e.printStackTrace();
		}

		if (!filterIncident) {
		    removeKeys.put(incidentid, key);
		    return null;
		} else {
		    // Recording the last alert time stops addActivetoComplete from pushing this entry
		    // again.
		    tdentry.setRcatimestamp(tdentry.getLastAlertTime());
		    return incidentid;
		}
	    } else {
		ExecuteQuery.removeFalseTierIncidentAlerts(incidentid);
		removeKeys.put(incidentid, key);
	    }
	}
	return null;
    }
}
