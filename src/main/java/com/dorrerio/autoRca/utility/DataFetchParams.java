/*
 * Carries the inputs for one data fetch: start and end dates as strings, a vector, an ip, a test
 * run, a GrpGraphName metric map, a network Proxy and an alert interface name. The fields are
 * protected, and each has a getter and a setter, so any value can be changed after construction.
 */
package com.dorrerio.autoRca.utility;

import com.dorrerio.autoRca.core.helper.GrpGraphName;

import java.net.Proxy;

public class DataFetchParams {

	/**
	 * The dates are kept as text, unparsed, and no format is enforced here.
	 */
	protected String start_date;
	protected String end_date;
	protected String vector;
	protected String ip;
	protected String testRun;
	protected GrpGraphName metricsMap;
	protected Proxy proxy;
	protected String alertInterface;
	
	public DataFetchParams(String start_date, String end_date,
			String vector, String ip, String testRun,
			GrpGraphName metricsMap, Proxy proxy, String alertInterface) {
		this.start_date = start_date;
		this.end_date = end_date;
		this.vector = vector;
		this.ip = ip;
		this.testRun = testRun;
		this.metricsMap = metricsMap;
		this.proxy = proxy;
		this.alertInterface = alertInterface;
	}
	
	/**
	 * Omits alertInterface, which stays null until setAlertInterface is called.
	 */
	public DataFetchParams(String start_date, String end_date,
			String vector, String ip, String testRun,
			GrpGraphName metricsMap, Proxy proxy) {
		this.start_date = start_date;
		this.end_date = end_date;
		this.vector = vector;
		this.ip = ip;
		this.testRun = testRun;
		this.metricsMap = metricsMap;
		this.proxy = proxy;
	}

	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public String getVector() {
		return vector;
	}

	public void setVector(String vector) {
		this.vector = vector;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getTestRun() {
		return testRun;
	}

	public void setTestRun(String testRun) {
		this.testRun = testRun;
	}

	public GrpGraphName getMetricsMap() {
		return metricsMap;
	}

	public void setMetricsMap(GrpGraphName metricsMap) {
		this.metricsMap = metricsMap;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	public String getAlertInterface() {
		return alertInterface;
	}

	public void setAlertInterface(String alertInterface) {
		this.alertInterface = alertInterface;
	}

	
}
