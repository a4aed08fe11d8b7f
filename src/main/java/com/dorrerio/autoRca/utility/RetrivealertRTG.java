/*
 * Builds the RTG alert request as a Gson JsonObject: init copies the configuration properties and
 * converts the two window strings to millis, and jsonify serialises the result. The timestamps
 * have to be set before init, because init reads them only once and setting them later leaves the
 * request unchanged.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.TimeMorpher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request of the RTG alert API: every property of AlertRetriever.conf but ALERTURL (so the test
 * run goes along), plus "st" and "et", the window bounds in epoch millis.
 */
public class RetrivealertRTG implements AlertRetrive {

	String fromTimeStamp;
	String toTimeStamp;
	String alertUrl;
	JsonObject request;

	@Override
	public void init(ConcurrentHashMap<String, String> props, String Url, String alertRequestconf) {

		try{
			alertUrl = Url;
			request = new JsonObject();
			// Every other property, whatever its name, goes into the body as a string value.
			for (Map.Entry<String, String> prop : props.entrySet()) {
				if(!prop.getKey().equals("ALERTURL"))
					request.addProperty(prop.getKey(), prop.getValue());
			}
			// Both bounds must be in the MM/dd/yyyy HH:mm:ss form; an exception from the property
			// loop or from these conversions becomes the IllegalStateException below and leaves
			// request partly filled.
			request.addProperty("st", TimeMorpher.dateToMillis(fromTimeStamp, "MM/dd/yyyy HH:mm:ss"));
			request.addProperty("et", TimeMorpher.dateToMillis(toTimeStamp, "MM/dd/yyyy HH:mm:ss"));

		}catch (Exception e) {
			// A request without its settings or time window is not sent.
			throw new IllegalStateException("Information Missing in RTG", e);
		}
	}

	@Override
	public void setFromTimeStamp(String fromTimeStamp) {
		this.fromTimeStamp = fromTimeStamp;
	}

	@Override
	public void setToTimeStamp(String toTimeStamp) {
		this.toTimeStamp = toTimeStamp;
	}

	/**
	 * Serializes whatever init built, and returns "" if serialization throws.
	 */
	@Override
	public String jsonify() {
		Gson gson = new Gson();
		String json = "";
		try {
			// If jsonify is called before init, request is null and Gson writes the text null.
			json = gson.toJson(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

}
