/*
 * A plain holder pairing a metric's group/graph id, its name and its vector with the one sample
 * picked for it; all fields are public and mutable.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.fetch.resJson.SampleData;

/**
 * The anomalous sample of one metric vector.
 */
public class PeakMetric {

	public String grpIdGraphId;
	public String grpGraphName;
	public String vector;
	public SampleData data;

	public PeakMetric(String grpIdGraphId, String grpGraphName, String vector, SampleData data) {
		this.grpIdGraphId = grpIdGraphId;
		this.grpGraphName = grpGraphName;
		this.vector = vector;
		this.data = data;
	}

}
