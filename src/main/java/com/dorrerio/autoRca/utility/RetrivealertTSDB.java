/*
 * Builds an alert event-history request for a time window and serializes it to JSON. Both
 * timestamp setters must run before init, which parses them and fills in the request template;
 * jsonify then gives the request body.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.TimeMorpher;

import com.dorrerio.tsdb.dto.data.Cctx;
import com.dorrerio.web.dto.alert.event.EventQuery;
import com.dorrerio.web.dto.alert.event.SeverityFilter;
import com.dorrerio.web.dto.alert.history.EventHistoryRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class RetrivealertTSDB implements AlertRetrive {
	
	String fromTimeStamp;
	String toTimeStamp;
	String alertUrl;
	EventHistoryRequest eventHistoryRequest;
	EventQuery eventQuery;

	@Override
	public void init(ConcurrentHashMap<String, String> props, String Url, String alertRequestconf) {
		
		try{
			Gson gson = new Gson();
			eventHistoryRequest = gson.fromJson(alertRequestconf, EventHistoryRequest.class);
			alertUrl = Url;
			
			eventQuery = new EventQuery();
			// Reads the fields set by setFromTimeStamp and setToTimeStamp, so these must be called
			// first; both use the pattern 'MM/dd/yyyy HH:mm:ss'.
			Long starttimemillis = TimeMorpher.dateToMillis(fromTimeStamp, "MM/dd/yyyy HH:mm:ss");
			Long endtimemillis = TimeMorpher.dateToMillis(toTimeStamp, "MM/dd/yyyy HH:mm:ss");
			
			Cctx cx = new Cctx();
			cx.setCck("");
			cx.setPk("");
			cx.setU("");
			cx.setProdType("");
			
			ArrayList<SeverityFilter> severityFilters = new ArrayList<SeverityFilter>();
			
			eventQuery.setSeverityFilter(severityFilters);
			eventQuery.setRuleNames(new ArrayList<>());
			eventQuery.setOthers(new ArrayList<>());
			
			eventQuery.setSt(starttimemillis);
			eventQuery.setEt(endtimemillis);
			// These overwrite the template: op type -1, empty app and client ids, a context of
			// empty strings and a query with empty filter and rule lists.
			eventHistoryRequest.setOpType((short)-1);
			eventHistoryRequest.setAppId("");
			eventHistoryRequest.setClientId("");
			eventHistoryRequest.setCctx(cx);
			eventHistoryRequest.setEventQuery(eventQuery);
		
		}catch (Exception e) {
			// A request without its settings or time window is not sent.
			throw new IllegalStateException("Information Missing in TSDB", e);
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

	@Override
	public String jsonify() {
    Gson gson = new Gson();
    String json = "";
    try {
      // A serialization error is printed and gives the empty string.
      json = gson.toJson(eventHistoryRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return json;
	}

}
