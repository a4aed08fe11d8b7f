/*
 * Declares a two-step metric fetcher: fetchData performs the retrieval, and getSampleData returns
 * its result afterwards.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.fetch.resJson.SampleData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches metric samples. getSampleData is keyed by metric name, then by vector.
 */
public interface DataFetch {

	public void fetchData();

	public HashMap<String, HashMap<String, ArrayList<SampleData>>> getSampleData();

}
