/*
 * Keeps per-server groups of alerts in a static map keyed by tier, server and first IP part,
 * extending a group while new alerts stay close in time and closing it otherwise. alertCaching
 * first closes groups that are complete as of each incoming alert. It then routes every alert into
 * its group, mirrors the group as an active incident row with anomalous -2, and writes the whole
 * batch of alerts in one call. Closing a group writes a finished incident unless all its alerts
 * are continuous; the caller then removes the key and deletes the active incident. Incident ids
 * are the first alert's aId joined with its alert time.
 */
package com.dorrerio.autoRca.core;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;
import com.dorrerio.autoRca.core.rca.RcaFilter;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;
import db.schema.Alert;
import db.schema.FilterRules;
import db.schema.Incident;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlertGroup{
  /**
   * Static, so shared by every AlertGroup instance and every thread using one. AlertGetter groups
   * under its lock.
   */
  protected static  ConcurrentHashMap<String, ArrayList<Alert_Data>> activeAlertcache = new ConcurrentHashMap<>();
  Constants constants;
  public AlertGroup(Constants constants){
    this.constants=constants;
  }
////////////////////////////////////////////Active Graph To Inactive Graph/////////////////////////////////////////////////////////////////////////
  public void addActiveGraphToInactiveGraph(String key){
      
     // The cached list itself is passed on, so the sort in the overload reorders the list held in
     // the cache.
     ArrayList<Alert_Data> finishedCache = activeAlertcache.get(key);
     
     //To use the filter of the corresponding module from the DB.
      HashSet<FilterRules> PosFilter = ExecuteQuery.getFilterPatterns("rca", true);
      // Positive and negative rule sets both come from the rca module, with one database call each
      // per closed group.
      HashSet<FilterRules> NegFilter = ExecuteQuery.getFilterPatterns("rca", false);

     addActiveGraphToInactiveGraph(finishedCache,PosFilter,NegFilter);
  }
  
  /**
   * Writes one finished ServerLevel incident for a closed group whose alerts are not all
   * continuous, and writes nothing for a continuous one.
   */
  public void addActiveGraphToInactiveGraph(ArrayList<Alert_Data> finishedCache,HashSet<FilterRules> posFilter,HashSet<FilterRules> negFilter){
      Collections.sort(finishedCache);
      int sevFilterPos = constants.sevFilterPos;
              
      if(finishedCache != null){

         // Quotes are stripped from tier and server; start and end times come from the first and
         // last alert after the sort.
         String Tier = finishedCache.get(0).Tier.replace("\"","");
         String Server = finishedCache.get(0).Server.replace("\"","");
         String incidentId = getIncidentId(finishedCache);
         ArrayList<Incident> inc = new ArrayList<>();
         
         boolean continuesIncident = RcaFilter.checkIfAllIncidentAlertsContinues(finishedCache);
         boolean filterIncident = RcaFilter.rcafiltered(finishedCache, posFilter, negFilter);
         
         // An incident ends at -2 only when rcafiltered returns true and sevFltrValidation returns
         // false; every other pairing gives -1.
         if(RcaFilter.sevFltrValidation(sevFilterPos, finishedCache)){
            filterIncident = false; //severity validation passed, so don't filter the incident
         }
/***** For NON-Continuous Alerts, store them directly in database */
         if (!continuesIncident) {
            Incident incidentInstance = new Incident(); 
            incidentInstance.setId(incidentId);
            incidentInstance.setStatus("ServerLevel");
            incidentInstance.setStartTime(TimeMorpher.millisToDate(finishedCache.get(0).Alert_time, Constants.psqlInputFormat));
            incidentInstance.setEndTime(TimeMorpher.millisToDate(finishedCache.get(finishedCache.size()-1).Alert_time, Constants.psqlInputFormat));
            incidentInstance.setServer(Server);
            incidentInstance.setTier(Tier);
            incidentInstance.setAlertCount(finishedCache.size());
            if(filterIncident)
              incidentInstance.setAnomalous(-2);
            else
              incidentInstance.setAnomalous(-1);

           // Ip can hold several parts joined by ##, and only the first is stored, matching the
           // key built in alertCaching.
           incidentInstance.setIp(finishedCache.get(0).getIp().split("##")[0]);

          incidentInstance.setVersion(constants.rcaVersion);
           inc.add(incidentInstance);
           try{   
            ExecuteQuery.writeIncidents(inc);
           // Only -2 incidents are queued for server RCA, and only once written.
           if(filterIncident)RCAProcessStack.ServerRCAProcessStack.push(incidentId);
            }catch(Exception e)
            {
              e.printStackTrace();
            }
          }    
      }
 }

  private String getIncidentId(ArrayList<Alert_Data> finishedCache) {
    // E.g. aId 42 and time 1700000000000 give 421700000000000; the active incident row is written
    // under the same id, so deleteActiveIncident can match it.
    return finishedCache.get(0).aId+""+finishedCache.get(0).Alert_time;
  }
  
///////////////////////////////////////////////////////Alert Caching///////////////////////////////////////////////////////////////////////
      public ArrayList<Alert_Data> alertCaching(ArrayList<Alert_Data> datagetterList){
        // Collects one database Alert per input alert, and all of them are written together after
        // the loop.
        ArrayList<db.schema.Alert> alertList = new ArrayList<db.schema.Alert>();
        GrpGraphName gg = new GrpGraphName();
        for(Alert_Data alert_data : datagetterList)
        {
            // complete finished graph and add into non active graph
            ArrayList<String> completeKeys = new ArrayList<String>();
            String incidentid="";
            // AlertGetter passes the batch sorted, so the reference time rises through this loop
            // and groups close in time order.
            completeKeys=getCompleteKeys(alert_data,activeAlertcache);
            for(String cKey :completeKeys ){
              addActiveGraphToInactiveGraph(cKey);
              // Read before the key is removed, because the id comes from the cached list's first
              // alert.
              incidentid= activeAlertcache.get(cKey).get(0).aId+""+activeAlertcache.get(cKey).get(0).Alert_time;
              activeAlertcache.remove(cKey);
              
              try{
                 ExecuteQuery.deleteActiveIncident(incidentid);
              }catch(Exception e)
              {
                e.printStackTrace();
              }
            }
        }

        for(Alert_Data alert_data : datagetterList)
        {
          String Tier = alert_data.Tier;
          String Server = alert_data.Server;
          String key = Tier + ","+ Server+","+alert_data.Ip.split("##")[0];

          String incidentid="";

          if(activeAlertcache.containsKey(key)){
            // Three cases: a key that is present and still in window extends its group; a key that
            // is present but out of window closes the old group and restarts it with this alert;
            // an absent key starts a new group.
            if(checkIfActive(alert_data,key)){
              activeAlertcache.get(key).add(alert_data);
              incidentid= activeAlertcache.get(key).get(0).aId+""+activeAlertcache.get(key).get(0).Alert_time;
              try{
                  // Extending only updates the active incident's end time, with anomalous kept at
                  // -2; incidentid stays the group's first-alert id, so the alert joins that
                  // incident.
                  ExecuteQuery.updateactiveIncident(incidentid,TimeMorpher.millisToDate(alert_data.Alert_time, Constants.psqlInputFormat),-2);
                }catch(Exception e)
                {
                     System.out.println(alert_data.Alert_time+" "+alert_data.incidentId+" "+TimeMorpher.millisToDate(alert_data.Alert_time, Constants.INPUTFORMAT)+" "+alert_data.aId+" "+TimeMorpher.millisToDate(alert_data.Alert_time, Constants.psqlInputFormat));
                     e.printStackTrace();
                }
            }else{
              // complete finished graph and add into non active graph
              addActiveGraphToInactiveGraph(key);
              // The old id is read before the list is cleared, so the right active incident row is
              // deleted.
              incidentid= activeAlertcache.get(key).get(0).aId+""+activeAlertcache.get(key).get(0).Alert_time;
              try{
                 ExecuteQuery.deleteActiveIncident(incidentid);
              }catch(Exception e)
              {
                e.printStackTrace();
              }
              

              incidentid= alert_data.aId+""+alert_data.Alert_time;
              // The list is reused under the same key; the new group's id comes from this alert.
              activeAlertcache.get(key).clear();
              activeAlertcache.get(key).add(alert_data);
              ArrayList<Incident> activeList = new ArrayList<>();
              Incident incident= new Incident();
              incident.setId(incidentid);
              incident.setStatus("ServerLevel");
              incident.setStartTime(TimeMorpher.millisToDate(activeAlertcache.get(key).get(0).Alert_time, Constants.psqlInputFormat));
              incident.setEndTime(TimeMorpher.millisToDate(activeAlertcache.get(key).get(activeAlertcache.get(key).size()-1).Alert_time, Constants.psqlInputFormat));
              incident.setTier(activeAlertcache.get(key).get(0).Tier.replace("\"",""));
              incident.setIp(activeAlertcache.get(key).get(0).getIp().split("##")[0]);
              incident.setServer(activeAlertcache.get(key).get(0).Server.replace("\"",""));
              incident.setAlertCount(activeAlertcache.get(key).size());
              
              incident.setAnomalous(-2);
              // Overwrites the ip set above, but both come from this alert because the list now
              // holds only it.
              incident.setIp(alert_data.getIp().split("##")[0]);

            incident.setVersion(constants.rcaVersion);
              activeList.add(incident);
              try{
                 ExecuteQuery.writeActiveIncidents(activeList);
              }catch(Exception e)
              {
                StringWriter sw = new StringWriter();
                PrintWriter px = new PrintWriter(sw);
                e.printStackTrace(px);
                Utils.logEvents(sw.toString(), "Exception in inserting custom Alerts.Id: "+incidentid);
                try{
                 sw.flush();
                 sw.close();
                 px.flush();
                 px.close();
                }catch(Exception ex)
                {
                  ex.printStackTrace();
                }
              }
            }
          }else{
            // First alert for this key, so its own aId and time form the incident id.
            incidentid= alert_data.aId+""+alert_data.Alert_time;
            activeAlertcache.put(key, new ArrayList<>());
            activeAlertcache.get(key).add(alert_data);

                ArrayList<Incident> activeList = new ArrayList<>();
                Incident incident= new Incident();
                incident.setId(incidentid);
                incident.setStatus("ServerLevel");
                incident.setStartTime(TimeMorpher.millisToDate(activeAlertcache.get(key).get(0).Alert_time, Constants.psqlInputFormat));
                incident.setEndTime(TimeMorpher.millisToDate(activeAlertcache.get(key).get(activeAlertcache.get(key).size()-1).Alert_time, Constants.psqlInputFormat));
                incident.setTier(activeAlertcache.get(key).get(0).Tier.replace("\"",""));
                incident.setServer(activeAlertcache.get(key).get(0).Server.replace("\"",""));
                incident.setIp(activeAlertcache.get(key).get(0).getIp().split("##")[0]);

                incident.setAlertCount(activeAlertcache.get(key).size());
                
                incident.setAnomalous(-2);
                incident.setIp(alert_data.getIp().split("##")[0]);
                incident.setVersion(constants.rcaVersion);
                activeList.add(incident);
                try{
                   ExecuteQuery.writeActiveIncidents(activeList);
                }catch(Exception e)
                {
                  StringWriter sw = new StringWriter();
                  PrintWriter px = new PrintWriter(sw);
                  e.printStackTrace(px);
                  Utils.logEvents(sw.toString(), "Exception in writeActiveIncidents.Id: "+incidentid);
                  try{
                   sw.flush();
                   sw.close();
                   px.flush();
                   px.close();
                  }catch(Exception ex)
                  {
                    ex.printStackTrace();
                  }
                }
          }
          


  ////////////////////////////////////////////////Active / In-Active Graph generation///////////////////////////////////////////////////////

          String[] grpgraphId= alert_data.getId().split("_");
          String groupName="";
          String graphName="";
          // The alert id must have at least two parts split by _, and the lookup result is split
          // on : into group and graph names, which are used only when the interface is not TSDB.
          String grpGraphName = gg.getGrpGraphName(grpgraphId[0], grpgraphId[1], alert_data.Alert_time.toString(), alert_data.Alert_time.toString(), alert_data.getIp().split("##")[0], constants.systemProxy);
          String[] grpGraphNameParts=grpGraphName.split(":");
          //If alert interface is tsdb get groupname and graphname directly from object else use the looked-up names
          if(constants.alertInterface.equalsIgnoreCase("tsdb")){
              groupName=alert_data.getGroname();
              graphName=alert_data.getGrpname();
          }else{
              groupName=grpGraphNameParts[0];
              graphName=grpGraphNameParts[1];
          }

          // incidentid holds the group's first-alert id from whichever branch ran, so every alert
          // row links to its group's incident.
          alert_data.incidentId=incidentid;

          // The group and graph columns append the numeric ids, e.g. group name disk with id 3
          // gives disk_3.
          db.schema.Alert alert = new db.schema.Alert(alert_data.aId,alert_data.Alert_Type,alert_data.Status,alert_data.Tier,alert_data.vName,groupName + "_"+ alert_data.getGroId(),graphName + "_"+alert_data.getGraId(),alert_data.Severity.toString(),alert_data.pSev.toString(),TimeMorpher.millisToDate(alert_data.Alert_time, Constants.psqlInputFormat),incidentid,alert_data.Alert_Value,alert_data.Threshold,alert_data.Alert_Message,"",alert_data.rName,alert_data.Ip,constants.rcaVersion,-2,-1);
          alertList.add(alert);
      }
     
      try 
        {
          // One write for the whole batch; on failure the log lists every incident id in the
          // batch, separated by commas.
          ExecuteQuery.writeAlerts(alertList);
        }
        catch (Exception e1) 
        {
          e1.printStackTrace();
          StringWriter sw = new StringWriter();
          PrintWriter px = new PrintWriter(sw);
          e1.printStackTrace(px);
          String ids="";
          for(db.schema.Alert al:alertList)
          {
            ids+=al.getIncidentId()+",";
          }
          Utils.logEvents(sw.toString(), "Exception in writeAlerts.Id: "+ids);
          try{
           sw.flush();
           sw.close();
           px.flush();
           px.close();
          }catch(Exception ex)
          {
            ex.printStackTrace();
          }
          
        }  
        return datagetterList;
      }

    /**
     * Method to get the All the Keys from the activeAlertCache for which the corresponding alert has completed.
     * We consider an alert to be completed if the time difference between current time and lastAlert_time is greater than breakTime
     * (for keys ending with this thread's name prefix), or if the alerts of the key span more than breakTime.
     *   
     * @param time: 'Time' will be the current timestamp or for the last alert time.
     * @param activeAlertCache: cache of active alerts per key.
     * @return the completed keys
     */
    public ArrayList<String> getCompleteKeys(long time, ConcurrentHashMap<String, ArrayList<Alert_Data>> activeAlertCache) {
        
        ArrayList<String> completeKeys = new ArrayList<>();
        
        for(Map.Entry<String, ArrayList<Alert_Data>> entry : activeAlertCache.entrySet()) {
            ArrayList<Alert_Data> activeAlerts = activeAlertCache.get(entry.getKey());//Sorted list of active alerts.
            // Sorting in place makes the first and last elements the earliest and latest times,
            // and it also reorders the shared cached lists.
            Collections.sort(activeAlerts);
            
            // The thread-name rule uses the part before the first |. With activeBreakTimemin 5 the
            // limit is 300000 ms, so a matching key whose last alert is at 1000000 closes at time
            // 1400000, and any key closes once its alerts span more than 300000 ms.
            if( (entry.getKey().endsWith(Thread.currentThread().getName().split("\\|")[0]) && (time - activeAlerts.get(activeAlerts.size()-1).Alert_time > ((constants.activeBreakTimemin*60*1000))))
                || ((activeAlerts.get(activeAlerts.size()-1).Alert_time - activeAlerts.get(0).Alert_time) > ((constants.activeBreakTimemin*60*1000)))
                ){
                
                completeKeys.add(entry.getKey());
            }
        }
        
        return completeKeys;
    }
    
    /**
     * Method to get the All the Keys from the activeAlertCache for which the corresponding alert has completed,
     * using the time of the given alert.
     *   
     * @param alert_data: alert whose time is used as the reference time.
     * @param activeAlertCache: cache of active alerts per key.
     * @return the completed keys
     */
    public ArrayList<String> getCompleteKeys(Alert_Data alert_data, ConcurrentHashMap<String, ArrayList<Alert_Data>> activeAlertCache) {
        // The alert's own time is the reference time, so closure follows alert time, not wall
        // clock.
        long time = alert_data.Alert_time;
        return getCompleteKeys(time, activeAlertCache);
    }
    
    /**
     * An alert joins the group only if it is within activeBreakTimemin of the group's first alert
     * and less than timeInterval_ms after the last cached alert. E.g. with a 5-minute break and an
     * interval of 60000, first at 0 and last at 240000: an alert at 290000 joins, and one at
     * 310000 fails the span test.
     */
    private boolean checkIfActive(Alert_Data alert_data,String key)
    {
      int size = activeAlertcache.get(key).size();
      Alert_Data lastalertInCache = activeAlertcache.get(key).get(size-1);
        if(alert_data.Alert_time - activeAlertcache.get(key).get(0).Alert_time > ((constants.activeBreakTimemin*60*1000))) return false;

      double diff = alert_data.Alert_time - lastalertInCache.Alert_time;
      // Because the test is >=, a gap exactly equal to timeInterval_ms already breaks the group.
      if(diff >= constants.timeInterval_ms) return false;
      else return true;
    }
}
