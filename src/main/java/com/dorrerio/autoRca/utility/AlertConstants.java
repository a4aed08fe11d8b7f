/*
 * Normalises the severity, status and type values of incoming alerts through three lookup tables
 * that are filled once in the constructor and never changed afterwards. Every lookup trims and
 * lower-cases its input first, so " Major " and "MAJOR" map alike; String.valueOf turns null into
 * "null", which matches no key.
 */
package com.dorrerio.autoRca.utility;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Maps the severity, status and type forms of the alert sources to the ones the engine compares.
 */
public class AlertConstants {

	private final HashMap<String, Integer> severityMap = new HashMap<String, Integer>();
	private final HashMap<String, String> statusMap = new HashMap<String, String>();
	private final HashMap<String, String> typeMap = new HashMap<String, String>();

	public AlertConstants() {
		// higher is worse
		severityMap.put("normal", 0);
		severityMap.put("minor", 1);
		severityMap.put("major", 2);
		severityMap.put("critical", 3);

		// names and their numeric codes
		statusMap.put("started", "started");
		statusMap.put("continuing", "continuing");
		statusMap.put("ended", "ended");
		statusMap.put("0", "started");
		statusMap.put("1", "continuing");
		statusMap.put("2", "ended");

		typeMap.put("capacity", "Capacity");
		typeMap.put("behavior", "Behavior");
		typeMap.put("0", "Capacity");
		typeMap.put("1", "Behavior");
	}

	/**
	 * Unknown names give -1.
	 */
	public Integer getAlertSeverity(String severity) {
		// Example: " Critical" gives 3, and null becomes "null" and gives -1, so an unknown
		// severity ranks below normal in any comparison.
		Integer sev = severityMap.get(String.valueOf(severity).trim().toLowerCase());
		return sev == null ? -1 : sev;
	}

	/**
	 * Status of the RTG and alert history forms. Unknown values come back trimmed and in lower case.
	 */
	public String getAlertStatus(String status) {
		String key = String.valueOf(status).trim().toLowerCase();
		// Example: "1" gives "continuing", while " Paused " gives "paused", the normalised key
		// itself.
		return statusMap.getOrDefault(key, key);
	}

	/**
	 * Status of a TSDB event, given by its reason code or name.
	 */
	public String getAlertStatusTSDB(String reason) {
		return getAlertStatus(reason);
	}

	/**
	 * Unknown types are returned as given.
	 */
	public String getAlertType(String type) {
		// Unlike getAlertStatus, the fallback returns the original string untrimmed and in its own
		// case; "0" gives "Capacity".
		return typeMap.getOrDefault(String.valueOf(type).trim().toLowerCase(), type);
	}

	/**
	 * The alert history keeps characters such as ',' percent-encoded ("%2C"). Values that are not
	 * valid encodings are returned as given.
	 */
	public String removeDbencoding(String value) {
		try {
			// '+' is re-encoded as %2B first, because URLDecoder would otherwise turn it into a
			// space; "a%2Cb+c" decodes to "a,b+c". A null value, or a bad escape such as "%zz", is
			// caught and comes back unchanged.
			return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return value;
		}
	}

}
