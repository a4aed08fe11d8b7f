/*
 * Declares the request builder that an alert source fills with its settings and a time window and
 * then serialises into a request body.
 */
package com.dorrerio.autoRca.utility;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the request body of one alert query. The caller sets the time window first, then calls
 * init, then jsonify.
 */
public interface AlertRetrive {

	/**
	 * Implementations may read the time window here, which is why both setters have to be called
	 * before init.
	 */
	public void init(ConcurrentHashMap<String, String> props, String Url, String alertRequestconf);

	public void setFromTimeStamp(String fromTimeStamp);

	public void setToTimeStamp(String toTimeStamp);

	public String jsonify();

}
