/*
 * Declares one call that turns a request builder, the engine constants, an alert URL and a from/to
 * window into a list of alerts.
 */
package com.dorrerio.autoRca.utility;

import com.dorrerio.autoRca.constants.Constants;

import java.util.ArrayList;

/**
 * A source of alerts for a time window: the alert API or a replayed alert history file.
 */
public interface AlertSimmulator {

	public ArrayList<Alert_Data> fetchAlerts(AlertRetrive retrievalDataObj, Constants constants, String alertURL,
			String FromTime, String Totime) throws Exception;

}
