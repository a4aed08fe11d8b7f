/*
 * Fetches alert history by POSTing a JSON request body to an alert URL and turns the reply into
 * Alert_Data objects. The reply is read in one of two formats, chosen by the configured alert
 * interface: a generic "data" array or a TSDB event-history reply. Both parsers keep an alert only
 * if its severity rose above the previous severity, its vector names at least a tier and a server,
 * and no "alert" filter rule matches it. A response-time alert whose vector has only two parts
 * gets its vector rebuilt through Helper. fetchAlerts sets the constants field that both parsers
 * read, so it must run before either parser is called directly.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.rca.RcaFilter;
import com.dorrerio.web.dto.alert.event.ActiveEvent;
import com.dorrerio.web.dto.alert.event.EventResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

public class AlertHistoryApi implements AlertSimmulator{
	
	/**
	 * Shared by all instances; maps severity names to integers and TSDB reasons to status strings.
	 */
	private static AlertConstants alertConstants = new AlertConstants();
	Constants constants;
	
	
	@Override
	public ArrayList<Alert_Data> fetchAlerts(AlertRetrive retrievalDataObj, Constants constObj, String Alerturl, String FromTime, String Totime) {
		this.constants = constObj;
		constants.rcaEngineLogger.info("Alerturl === " + Alerturl);
		constants.rcaEngineLogger.info("request body ===" + retrievalDataObj.jsonify()); 
		String payload = retrievalDataObj.jsonify();
		
		// The same connectionTimeoutinmillis value is passed for all three timeout arguments.
		String json  = OkhttpConnections.sendPostRequest(Alerturl, payload, constants.connectionTimeoutinmillis , constants.connectionTimeoutinmillis ,constants.connectionTimeoutinmillis, constants.systemProxy);
		
		// "tsdb" in any letter case selects the event-history parser; any other value uses the
		// generic "data" parser.
		if(constObj.alertInterface.equalsIgnoreCase("tsdb")) {
			
			return jsonparserTSDB(json);
			
		}else {
			
			return jsonparser(json);
		}
		
		
	}
	
	public ArrayList<Alert_Data> jsonparser(String json) {
		
		ArrayList<Alert_Data> alerts = new ArrayList<Alert_Data>();
		
		HashSet<String> alertFilterRules = RcaFilter.getFilterRulesPatt("alert");

		String testRun = constants.sysConfig.get("testRun");
		try {
			JsonParser jp = new JsonParser();
			
			JsonElement jsonElement = jp.parse(json);
			JsonObject jsonObject = (JsonObject)jsonElement;
			
			JsonArray jsonArray = jsonObject.getAsJsonArray("data");
			for (int i = 0; i < jsonArray.size(); i++) {
				
				JsonObject jsonObj = (JsonObject) jsonArray.get(i);
				
				
				// String.valueOf on a Gson element yields its JSON text, so quotes are stripped
				// afterwards; a missing field becomes the text "null".
				String alerttype = String.valueOf(jsonObj.get("aType")).replace("\"", "");
				String rName = String.valueOf(jsonObj.get("rName")).replace("\"", "");
				
				if(alerttype.replace("\"", "").equalsIgnoreCase("Behavior"))
				{
					// Pattern.matches must match the whole name, so ".*LIB.*" keeps Behavior
					// alerts whose rule name contains "LIB" anywhere, case-sensitively.
					if(!Pattern.matches(".*LIB.*", rName))
						continue;
				}
				
				String severity = String.valueOf(jsonObj.get("sev")).replace("\"", "");
				String prevseverity = String.valueOf(jsonObj.get("pSev")).replace("\"", "");
				if(!severity.isEmpty() && !prevseverity.isEmpty() && !severity.equalsIgnoreCase(null) && !prevseverity.equalsIgnoreCase(null))
				{
					Integer sev = alertConstants.getAlertSeverity(String.valueOf(jsonObj.get("sev")).replace("\"", ""));
					Integer psev = alertConstants.getAlertSeverity(String.valueOf(jsonObj.get("pSev")).replace("\"", ""));
					
					// Only escalations are kept: a severity of 3 over a previous 2 passes, while
					// equal or lower severities are dropped.
					if(sev>psev)
					{
							// The raw JSON text keeps its quotes, so a value "10:20" splits into a
							// quoted 10 and 20, then stripping gives group id 10 and graph id 20;
							// without a ':' the alert is skipped.
							String[] ggvParts = String.valueOf(jsonObj.get("mcSatisfiedGGV")).split(":");
							if (ggvParts.length > 1)
							{
								String groId = ggvParts[0].replace("\"", "");
								String graId = ggvParts[1].replace("\"", "");
								
								String vector = String.valueOf(jsonObj.get("vName")).replace("\"", "");
								
								// vName needs at least two '>' parts; an alert without a server is
								// skipped.
								if (vector.split(">").length < 2)
									continue;
								String Tier = vector.split(">")[0];
								String Server = vector.split(">")[1];
								
								rName = String.valueOf(jsonObj.get("rName")).replace("\"", "");
								
								// The last argument joins the trimmed API address and the test run
								// with "##", the "ip##testRun" shape that TxnAnalyzer.findOutlier
								// splits apart again.
								Alert_Data alert_data = new Alert_Data(String.valueOf(jsonObj.get("aId")).replace("\"", ""), 
										String.valueOf(jsonObj.get("aType")).replace("\"", ""), 
										sev,
										String.valueOf(jsonObj.get("status")).replace("\"", ""), 
										TimeMorpher.dateToMillis(String.valueOf(jsonObj.get("aTime")).replace("\"", ""), Constants.INPUTFORMAT), 
										String.valueOf(jsonObj.get("aMsg")).replace("\"", ""), 
										Tier.replace("\"", ""),
										vector, 
										Server.replace("\"", ""),
										String.valueOf(jsonObj.get("av")).replace("\"", ""),
										String.valueOf(jsonObj.get("conInfo")).replace("\"", ""), 
										String.valueOf(jsonObj.get("dVectors")).replace("\"", ""), 
										String.valueOf(jsonObj.get("gType")).replace("\"", ""), 
										String.valueOf(jsonObj.get("inst")).replace("\"", ""), 
										groId, 
										graId, 
										psev,			
										rName,
										constants.API.trim()+"##"+testRun);
								
								// only for resp time id
								if (alert_data.getId().equals(constants.responseTimeMetricId) && vector.split(">").length == 2) {
				    				vector = Helper.getVectorFromCheckGraph(alert_data, vector,constants);
				    				alert_data.vName = vector;
									
				    			  }
								// checkAlertFilterAlike returning true means a filter rule
								// matched, and that alert is left out.
								if(!RcaFilter.checkAlertFilterAlike(alert_data, alertFilterRules)){
								alerts.add(alert_data);}
							
							}
					}
				
				}
			}

		}catch(Exception e) {
			// Any parse failure ends the loop, and alerts collected before it are still returned.
			e.printStackTrace();
			System.out.println("data: "+ json);
		}
		return alerts;
	}

	//********************************** to read alerts data from tsdb **********************************//
	public ArrayList<Alert_Data> jsonparserTSDB(String response) {
		String vector = "";
		String vectorLevels[] = new String[2]; 
		String Tier = "";
		String Server = "";
		String Instance = "";
		String Transaction = "";
		
		String BT = "";
		String Inst = "";
		
		String condInfo = "";
		String dVectors = "";
		String gType = "";
		
		ArrayList<Alert_Data> alertDatas = new ArrayList<>();
		
		// Falls back to an empty rule set if loading the filter rules throws.
		HashSet<String> alertFilterRules = new HashSet<>();
		try {
			 alertFilterRules = RcaFilter.getFilterRulesPatt("alert");
		}catch(Exception e) {
			
		}
		
		try {
			String testRun = constants.sysConfig.get("testRun");
			// Every TSDB alert is typed Capacity.
			String alertType = "Capacity";
			
			Gson gson = new Gson();
			EventResponse eventHistoryResponse = gson.fromJson(response, EventResponse.class);
			if(eventHistoryResponse.getFilterdEvents().size() == 0)
			{
				throw new Exception();
			}
			
			constants.rcaEngineLogger.info("==============================================================================");
			constants.rcaEngineLogger.info("event size :"+eventHistoryResponse.getFilterdEvents().get(0).getEvents().size());
			constants.rcaEngineLogger.info("==============================================================================");
			
			// Only the first filtered-event group is read.
			for(ActiveEvent event: eventHistoryResponse.getFilterdEvents().get(0).getEvents())
			{   
				
				String rName = event.getRuleName(); //Rule name from event history
				
				//skip Behavior alerts whose rule name has no LIB
				if(alertType.replace("\"", "").equalsIgnoreCase("Behavior"))
				{
					if(!Pattern.matches(".*LIB.*", rName))
						continue;
				}
				
				//Fetch severity and previous severity to check GreaterThan or Less than
				Integer severity = Integer.parseInt(String.valueOf(event.getSeverity())); //current severity
				Integer prevseverity = Integer.parseInt(String.valueOf(event.getPrevSeverity())); //previous severity
				
				if(!severity.equals("") && !prevseverity.equals("") && !severity.equals(null) && !prevseverity.equals(null))
				{
					//Only store alerts whose severity is greater than the previous severity
					if(severity>prevseverity)
					{ 
						// Store MainGroupId and GraphId
						String groId = String.valueOf((event.getMetrics().get(0)).getMeasure().getMgId());
						String graId = String.valueOf((event.getMetrics().get(0)).getMeasure().getMetricId());
						
						// These holders are declared outside the loop, so they are cleared for
						// each event; otherwise Inst and vector would keep text from the previous
						// event.
						vector = "";
						Tier = "";
						Server = "";
						Instance = "";
						Transaction = "";
						
						BT = "";
						Inst = "";
						
						// An event whose first subject has no tags is skipped.
						if((event.getMetrics().get(0)).getSubject().get(0).getTags().size()>0)
						{
							//Add tag ArrayList values in a key named vector
							int subTaglength = (event.getMetrics().get(0)).getSubject().get(0).getTags().size();
							
							// Tag values are joined with '>', so tags T1, S1, Txn give
							// "T1>S1>Txn".
							for(int i =0; i<subTaglength; i++)
							{
								if(i==0)
								{
									vector +=  event.getMetrics().get(0).getSubject().get(0).getTags().get(i).getValue();
									
								}else{
									vector +=  ">"+event.getMetrics().get(0).getSubject().get(0).getTags().get(i).getValue();
								}
							}
							
							// Tier/Server/Instance/Vector |vector[TxnName,TxnName,TxnName.....]
							vectorLevels = vector.split(">");
							// An event with a single tag names no server and is skipped.
							if(vectorLevels.length < 2)
								continue;
							Tier = vectorLevels[0];
							Server = vectorLevels[1];
							
							// Levels after the server are joined back into the instance:
							// "T1>S1>I1>Txn" gives Inst "I1>Txn".
							if(vectorLevels.length>2)
							{
								for(int h=2; h<vectorLevels.length; h++)
								{
									if(h==2)
									{
										Inst +=  vectorLevels[h];
										
									}else{
										Inst +=  ">"+vectorLevels[h];
									}
								}
							}
							
							condInfo = "";
							dVectors = "";
							gType = "";

							//Set data into custom pojo class AlertData
							Alert_Data alert_data = new Alert_Data (
									String.valueOf(event.getSequenceId()), 
									alertType, 
									severity, 
									alertConstants.getAlertStatusTSDB(String.valueOf(event.getReason())), 
									(event.getEt()), 
									event.getMsg(), 
									Tier,
									vector, 
									Server,
									event.getCurrentValue(),
									condInfo, 
									dVectors, 
									gType, 
									Inst, 
									groId, 
									graId, 
									prevseverity,			
									rName,
									constants.API.trim()+"##"+testRun,
									(event.getMetrics().get(0).getMeasure().getMg()),
									(event.getMetrics().get(0).getMeasure().getMetric()));
								
								
								
								// As in the generic parser, a two-part response-time vector is
								// rebuilt through Helper.
								if (alert_data.getId().equals(constants.responseTimeMetricId) && vector.split(">").length == 2) {
									 vector = Helper.getVectorFromCheckGraph(alert_data, vector,constants);
									 alert_data.vName = vector;
									
								}
								if(!RcaFilter.checkAlertFilterAlike(alert_data, alertFilterRules)){
								alertDatas.add(alert_data);}
							}
						}
				}
			}
		}catch(Exception e) {
			
			// An empty reply throws a bare Exception; any other failure is logged as such. Both
			// return what was collected.
			if(e.getClass() == Exception.class)
				constants.rcaEngineLogger.info("no Event data is present in between the time period");
			else
				constants.rcaEngineLogger.error("Unable to read the events reply: " + e);
			
		}
		
		return alertDatas;
		
		
	}

		

		
	
}
