/*
 * Holds one incident's fetched metric samples, along with the time bounds of that fetch and
 * bookkeeping timestamps. Only the sample map and the API time can be replaced after construction,
 * and the map is kept as passed, not copied.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.fetch.resJson.SampleData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Metric samples cached for one incident (metric name + ip -> vector -> samples), the window they
 * were fetched for, when the entry was made, and the time spent in API calls for it.
 */
public class Cache {

	private HashMap<String, HashMap<String, ArrayList<SampleData>>> metricData;
	/**
	 * Fixed at construction; judging the entry's age against the current time is left to the
	 * callers.
	 */
	private long entryTimeStamp;
	private long boundStartTime;
	private long boundEndTime;
	/**
	 * Starts at 0 and is only ever set from outside; nothing here adds to it, so a caller that
	 * makes several calls has to sum their times before setting it.
	 */
	private long apiHitTime = 0;

	public Cache(HashMap<String, HashMap<String, ArrayList<SampleData>>> metricData, long entryTimeStamp,
			long boundStartTime, long boundEndTime) {
		this.metricData = metricData;
		this.entryTimeStamp = entryTimeStamp;
		this.boundStartTime = boundStartTime;
		this.boundEndTime = boundEndTime;
	}

	public HashMap<String, HashMap<String, ArrayList<SampleData>>> getMetricData() {
		return metricData;
	}

	public void setMetricData(HashMap<String, HashMap<String, ArrayList<SampleData>>> metricData) {
		this.metricData = metricData;
	}

	public long getEntryTimeStamp() {
		return entryTimeStamp;
	}

	public long getBoundStartTime() {
		return boundStartTime;
	}

	public long getBoundEndTime() {
		return boundEndTime;
	}

	public long getApiHitTime() {
		return apiHitTime;
	}

	public void setApiHitTime(long apiHitTime) {
		this.apiHitTime = apiHitTime;
	}

}
