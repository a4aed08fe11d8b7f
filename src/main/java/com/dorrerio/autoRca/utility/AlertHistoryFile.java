package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.TimeMorpher;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.core.rca.RcaFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * This class fetches alerts between a timeframe from the current debug file.
 * condition--> 1. alerts without a group:graph id pair in column #44 of the splitted alert data are skipped.
 *              2. fetch alerts only from fromTimeStamp (inclusive) to toTimeStamp (exclusive).
 */
public class AlertHistoryFile implements AlertSimmulator{
	
	/**
	 * Not read by any method here; the per-thread lists are kept in alertHistorymap instead.
	 */
	private static ArrayList<Alert_Data>alertHistory=new ArrayList();
    /**
     * Static, so shared by every instance: maps a thread name and debug file to that file's parsed
     * alerts, sorted by Alert_time.
     */
    private static ConcurrentHashMap <String,ArrayList<Alert_Data>> alertHistorymap=new ConcurrentHashMap();
    private static AlertConstants alertConstants = new AlertConstants();
    
	@Override
	public ArrayList<Alert_Data> fetchAlerts(AlertRetrive retrievalDataObj, Constants constants,String alertURL ,
			String FromTime,String Totime) throws Exception 
   {
		  // The thread name, with the debug file, is the cache key; its part before "|" is the ip
		  // suffix used to filter in getAlertinTimerange. Every debug file's thread has the same name.
		  String historyKey = Thread.currentThread().getName() + "|" + constants.CurrentDebugFileName;
		  // parse each file only once per thread
		  if(alertHistorymap.size()==0 || !alertHistorymap.containsKey(historyKey))
		  {
			  BufferedReader br = null;
		      HashMap<String, HashSet<String>> alertdata = new HashMap<String,HashSet<String>>();
		      HashSet<String> alerts=new HashSet();
		      File f = new File(constants.sysConfig.get("workDir") + File.separator +constants.CurrentDebugFileName);// always read the current debug file
		      br = new BufferedReader(new FileReader(f));
		      String line;
		      int count=0;
		      //read alert lines up to the first empty line
              while ((line = br.readLine()) != null && !line.trim().isEmpty()) {
            	  //only get alert data and ignore column descriptive data
            	  if(count==0){
            		  count++;
            		  continue;
            	  }
                  alerts.add(line);
              }
              alertdata.put(constants.CurrentDebugFileName, alerts);
              br.close();
              ArrayList <Alert_Data> alertHistory=parseAlertFileLines(alertdata,constants,constants.CurrentDebugFileName);
              // Restores time order, using Alert_Data.compareTo on Alert_time.
              Collections.sort(alertHistory);
              alertHistorymap.put(historyKey, alertHistory);
		  }
		return getAlertinTimerange(FromTime ,Totime, historyKey);
		
   
   }
	/**
     * Returns the alerts of the current thread within the time range whose ip ends with the thread name prefix.
	 */
    private ArrayList<Alert_Data> getAlertinTimerange(String fromTimeStamp, String toTimeStamp, String historyKey) throws Exception
    {
    	// The start bound is inclusive, the end bound exclusive, as consecutive windows share it.
    	// Each is parsed with Constants.INPUTFORMAT.
    	Long startMillis = TimeMorpher.dateToMillis(fromTimeStamp,Constants.INPUTFORMAT);
        Long endMillis =  TimeMorpher.dateToMillis(toTimeStamp,Constants.INPUTFORMAT);
        ArrayList <Alert_Data> alertDataList=new ArrayList<>();
        ArrayList <Alert_Data> alerthistory= alertHistorymap.get(historyKey);
        for(Alert_Data alert:alerthistory)
        {
        	String ip=alert.getIp().split("##")[0];
        	String ipSuffix=Thread.currentThread().getName().split("\\|")[0];
        	if(alert.Alert_time >= startMillis &&  alert.Alert_time < endMillis 
        			&& ip.endsWith(ipSuffix))
        	{
        		alertDataList.add(alert);
        	}
        }
        return alertDataList;
    }

	private ArrayList <Alert_Data> parseAlertLines(HashSet<String> alertData,Long timeDiff,Constants constants) {
		 ArrayList <Alert_Data> alerts=new ArrayList();
		 HashSet<String> alertFilterRules = RcaFilter.getFilterRulesPatt("alert");
		 Long startTime=System.currentTimeMillis();
	        try{
	            for(String alert:alertData){
	              try{
					// Columns are taken by position after splitting on every comma. A field
					// containing a comma would shift every later column.
					String []alertDatasplit=alert.split(",");
					String alerttype=alertConstants.getAlertType(alertDatasplit[9].replace("\"", ""));
					String rName = alertDatasplit[7].replace("\"", "");
					// Behavior alerts are kept only when the rule name (column 7) contains "LIB".
					if(alerttype.replace("\"", "").equalsIgnoreCase("Behavior") && !Pattern.matches(".*LIB.*",  rName ))continue; 
	                String severity = alertDatasplit[2].replace("\"", "");
	                String prevseverity = alertDatasplit[3].replace("\"", "");
	                if (severity.isEmpty() || prevseverity.isEmpty() || severity.equalsIgnoreCase("null") || prevseverity.equalsIgnoreCase("null"))
	                	continue;
					// A non-numeric severity throws here, and the row is skipped.
					Integer sev = Integer.parseInt(severity);
	                Integer psev = Integer.parseInt(prevseverity);

	                // only alerts whose severity rose
	                if(sev>psev){
		                // Column 44 must hold "group:graph". With no ":" the alert is dropped.
		                String[] mcsatisfiedggvs=alertConstants.removeDbencoding(alertDatasplit[44]).split(":");// unique id for group and graph
		                if(mcsatisfiedggvs.length >1){//skip entries without a group:graph pair
		                String groId = mcsatisfiedggvs[0].replace("\"","");
		                String graId = mcsatisfiedggvs[1].replace("\"","");
		                
		                String vector=alertConstants.removeDbencoding(alertDatasplit[39].replace("\"",""));
		                // The vector must contain ">": "T1>S1>I1" gives Tier "T1" and Server "S1".
		                // Without ">", indexing [1] throws and the row is skipped.
		                String Tier=vector.split(">")[0];
		                String Server=vector.split(">")[1];
		                // Column 1 is shifted by timeDiff. A null timeDiff fails on unboxing, and
		                // the row is skipped.
		                long timeStamp = Long.parseLong(alertDatasplit[1].trim()) + timeDiff;
		                String alertVal=alertConstants.removeDbencoding(alertDatasplit[40].replace("\"", ""));
		                String threshold=alertConstants.removeDbencoding(alertDatasplit[43].replace("\"", ""));
		                Alert_Data alert_data=new Alert_Data(alertDatasplit[21].replace("\"", ""),alerttype,
		                		sev,
		                		alertConstants.getAlertStatus(alertDatasplit[5].replace("\"", "")),
		                		timeStamp,alertDatasplit[12].replace("\"", ""),Tier.replace("\"",""),
		                		vector,Server.replace("\"",""),
		                		alertVal,
		                		threshold,
		                		alertDatasplit[33].replace("\"",""),
		                		alertDatasplit[32].replace("\"",""),
		                		alertDatasplit[15].replace("\"",""),
		                		groId,graId,psev,
		                		rName, constants.API.trim());
		                		
		                // for the response time metric the vector is resolved from the check graph
	                	if(alert_data.getId().equals(constants.responseTimeMetricId) && vector.split(">").length == 2) {
	                		vector = Helper.getVectorFromCheckGraph(alert_data, vector, constants);
	                		alert_data.vName= vector;
	                	}
		                
	                	// Alerts matching any "alert" filter rule are dropped.
	                	if(RcaFilter.checkAlertFilterAlike(alert_data, alertFilterRules)) continue;
	                	alerts.add(alert_data);
		                }
	                }
	              }catch(Exception e){
	                e.printStackTrace();
	              }
	            }
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        // Integer division in whole minutes, so 90000 ms logs 1 and anything under 60000 ms
	        // logs 0.
	        Constants.rcaEngineLogger.info("Alert Parsing time: " + (System.currentTimeMillis()- startTime)/(1000 * 60)+" min");
	        return alerts;
	}
	
	
	private ArrayList <Alert_Data> parseAlertFileLines(HashMap<String, HashSet<String> > alertData,Constants constants,String debugfileName) {
		 ArrayList <Alert_Data> alerts=new ArrayList();
		 HashSet<String> alertFilterRules = RcaFilter.getFilterRulesPatt("alert");
		 Long startTime=System.currentTimeMillis();
	        try{
	        	for (Map.Entry<String, HashSet<String>> fileEntry : alertData.entrySet()) {
	        		// Offset and test run are looked up by debugfileName, not by the entry key.
	        		// The caller passes a single entry under that same name.
	        		Long timeDiff = constants.alertFileNametocavEpoch.get(debugfileName);
	        		String testRun = constants.alertEpochtoTestrun.get(debugfileName);
	        		for(String alert:fileEntry.getValue()){
	        		  try{
						String []alertDatasplit=alert.split(",");
						// Same column layout and filters as parseAlertLines. The difference is that the
						// ip field also carries "##" plus the test run.
						String alerttype=alertConstants.getAlertType(alertDatasplit[9].replace("\"", ""));
						String rName = alertDatasplit[7].replace("\"", "");
						if(alerttype.replace("\"", "").equalsIgnoreCase("Behavior") && !Pattern.matches(".*LIB.*",  rName ))continue; 
		                String severity = alertDatasplit[2].replace("\"", "");
		                String prevseverity = alertDatasplit[3].replace("\"", "");
		                if (severity.isEmpty() || prevseverity.isEmpty() || severity.equalsIgnoreCase("null") || prevseverity.equalsIgnoreCase("null"))
		                	continue;
						Integer sev = Integer.parseInt(severity);
		                Integer psev = Integer.parseInt(prevseverity);

		                // only alerts whose severity rose
		                if(sev>psev){
			                String[] mcsatisfiedggvs=alertConstants.removeDbencoding(alertDatasplit[44]).split(":");// unique id for group and graph
			                if(mcsatisfiedggvs.length >1){//skip entries without a group:graph pair
			                String groId = mcsatisfiedggvs[0].replace("\"","");
			                String graId = mcsatisfiedggvs[1].replace("\"","");
			                
			                String vector=alertConstants.removeDbencoding(alertDatasplit[39].replace("\"",""));
			                String Tier=vector.split(">")[0];
			                String Server=vector.split(">")[1];
			                long timeStamp = Long.parseLong(alertDatasplit[1].trim()) + timeDiff;
			                String alertVal=alertConstants.removeDbencoding(alertDatasplit[40].replace("\"", ""));
			                String threshold=alertConstants.removeDbencoding(alertDatasplit[43].replace("\"", ""));
			                Alert_Data alert_data=new Alert_Data(alertDatasplit[21].replace("\"", ""),alerttype,
			                		sev,
			                		alertConstants.getAlertStatus(alertDatasplit[5].replace("\"", "")),
			                		timeStamp,alertDatasplit[12].replace("\"", ""),Tier.replace("\"",""),
			                		vector,Server.replace("\"",""),
			                		alertVal,
			                		threshold,
			                		alertDatasplit[33].replace("\"",""),
			                		alertDatasplit[32].replace("\"",""),
			                		alertDatasplit[15].replace("\"",""),
			                		groId,graId,psev,
			                		rName, constants.API.trim()+"##"+testRun);
			                		
			                // for the response time metric the vector is resolved from the check graph
		                	if(alert_data.getId().equals(constants.responseTimeMetricId) && vector.split(">").length == 2) {
		                		vector = Helper.getVectorFromCheckGraph(alert_data, vector, constants);
		                		alert_data.vName= vector;
		                	}
			                
		                	if(RcaFilter.checkAlertFilterAlike(alert_data, alertFilterRules)) continue;
		                	alerts.add(alert_data);
			                }
		                }
	        		  }catch(Exception e){
	        		    e.printStackTrace();
	        		  }
		            }
	        	}
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        Constants.rcaEngineLogger.info("Alert Parsing time: " + (System.currentTimeMillis()- startTime)/(1000 * 60)+" min");
	        return alerts;
	}
}
