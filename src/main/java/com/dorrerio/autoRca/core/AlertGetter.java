/*
 * Polls alerts in consecutive fixed-length time windows on its own thread, starting at the
 * configured from-timestamp. Each batch goes to AlertGroup for per-server grouping and then to
 * TierLevelCache for tier-level caching. The alert source is chosen once before the loop: a
 * file-backed history in debug mode, otherwise an API-backed one, with an RTG or TSDB retriever
 * picked by the alert interface setting. Each successful pass moves the window start to the
 * previous window end, so windows follow on without gaps. Grouping runs while holding the lock of
 * AlertGroup's static active cache, which is shared across instances.
 */
package com.dorrerio.autoRca.core;

import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.rca.TierRca.TierLevelCache;
import com.dorrerio.autoRca.utility.AlertHistoryApi;
import com.dorrerio.autoRca.utility.AlertHistoryFile;
import com.dorrerio.autoRca.utility.AlertRetrive;
import com.dorrerio.autoRca.utility.AlertSimmulator;
import com.dorrerio.autoRca.utility.Alert_Data;
import com.dorrerio.autoRca.utility.RetrivealertRTG;
import com.dorrerio.autoRca.utility.RetrivealertTSDB;

import db.psql.ExecuteQuery;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

public class AlertGetter implements Runnable
{
  /**
   * Replaced with a fresh list on every pass, so it holds only the latest window's alerts.
   */
  ArrayList<Alert_Data> datagetterList= new ArrayList<>(); 
  AlertGroup alertGrouping;
  Constants constants;
  TierLevelCache tierLevelCache;
  /**
   * Reset to true when run starts. Cleared in debug mode once the window reaches the configured
   * stop time, or when an interrupt arrives during the sleep.
   */
  boolean alertThreadRunning=true;
  
  
 public AlertGetter(Constants constantObj){
    constants=constantObj;
    alertGrouping= new AlertGroup(constantObj);
    tierLevelCache= new TierLevelCache(constantObj);
 }
  
  @Override
  public void run() 
  {

    if(constants.debugMode) Thread.currentThread().setName((constants.API + "|" + constants.TestRun));
    constants.rcaEngineLogger.info(Thread.currentThread().getName()+" Alert thread started");

    // Stays 0 if the configured from-timestamp fails to parse, so polling then starts from time 0
    // instead of the thread ending.
    long time = 0;
    try {
    time = TimeMorpher.dateToMillis(constants.fromTimeStamp,Constants.INPUTFORMAT);
    
          
      
    constants.rcaEngineLogger.info("from timestamp given in config ==== " + constants.fromTimeStamp);
    }catch (ParseException e) {
      constants.rcaEngineLogger.error("unable to parse fromTimestamp: " + e.toString());
      e.printStackTrace();
    }
    AlertSimmulator alertSimmulator = new AlertHistoryApi();
    if(constants.debugMode)
    {
      alertSimmulator = new AlertHistoryFile();
      constants.rcaEngineLogger.info("Debug Mode. Reading Alerts from File");
    }
    AlertRetrive alertRetriever = new RetrivealertRTG();
    String AlertURL = constants.rtgalertAPI;
    if(constants.alertInterface.equalsIgnoreCase("tsdb")){
        alertRetriever = new RetrivealertTSDB();
        constants.rcaEngineLogger.info("Retirving alerts from TSDB");
        AlertURL = Constants.masterConfig.get("masterProtocol")+ "://" + constants.tsdbalertAPI;
    }
      
    alertThreadRunning=true;
    while(alertThreadRunning)
    {

      long startCurrMillis=System.currentTimeMillis();
      String Fromtimestamp = TimeMorpher.millisToDate(time, Constants.INPUTFORMAT);
      alertRetriever.setFromTimeStamp(Fromtimestamp);
      // Window end is start plus onehitTime_ms, e.g. a start of 10:00:00 with onehitTime_ms 300000
      // gives 10:05:00.
      double toTimeMillis = time + constants.onehitTime_ms;
      String totime = TimeMorpher.millisToDate(toTimeMillis, Constants.INPUTFORMAT);
      alertRetriever.setToTimeStamp(totime);
      datagetterList= new ArrayList<>();
      // Called on every pass after the window bounds are set on the retriever.
      alertRetriever.init(constants.alertConfig,AlertURL, constants.tsdbalertrequestconf);
      try
      {
        constants.rcaEngineLogger.info("Fetching Alerts from " + Fromtimestamp + " to " + totime);
        datagetterList = alertSimmulator.fetchAlerts(alertRetriever,constants,AlertURL,Fromtimestamp,totime);
        constants.rcaEngineLogger.info("Fetching Alerts list size:- " + datagetterList.size());
        
        alertCorrelator(datagetterList,totime);
        // Runs only after correlation returns; if fetching or correlating throws, time is
        // unchanged and the same window is fetched again on the next pass.
        time = TimeMorpher.dateToMillis(totime, Constants.INPUTFORMAT);
        if(constants.debugMode){

          long debugModeAlertMillis = TimeMorpher.dateToMillis(constants.debugModeAlertTime, Constants.INPUTFORMAT);
          if(time >= debugModeAlertMillis)
          {
            alertThreadRunning=false;
            constants.rcaEngineLogger.info(Thread.currentThread().getName() + " Alert thread stopped");
          }
        }

        // Sleeps only when the pass took less than sleepTime and the window end lags wall clock by
        // less than alertEnginelaginmin minutes; a lagging window is followed at once so the
        // poller catches up. E.g. sleepTime 60000, a 5000 ms pass and a 2-minute lag under a
        // 5-minute limit give a 55000 ms sleep.
        long timediff = System.currentTimeMillis() - startCurrMillis;
        if(constants.sleepTime > timediff) {
          long windowLagMillis = System.currentTimeMillis() - TimeMorpher.dateToMillis(totime,Constants.INPUTFORMAT);
          if(windowLagMillis < constants.alertEnginelaginmin*60*1000){
            constants.rcaEngineLogger.trace("Alert Thread sleeping for "+ (constants.sleepTime - windowLagMillis));
            Thread.sleep(constants.sleepTime - timediff);
          }
        }
        
      }
      catch (InterruptedException e){
        alertThreadRunning=false;
        constants.rcaEngineLogger.info(Thread.currentThread().getName() + " Alert thread stopped");
      }
      catch (Exception e){
                // Any other failure is logged with the window and URL, and the loop goes on.
                e.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter px = new PrintWriter(sw);
                e.printStackTrace(px);
                Utils.logEvents(sw.toString(), "Exception in: fetching Alerts from "+Fromtimestamp+" to "+totime+" for Api: "+AlertURL);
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

  }
  /**
   * Sorts and groups a non-empty batch. For an empty one, closes every active group that is
   * complete relative to the window end. Tier-level caching runs in both cases. Grouping holds the
   * lock of AlertGroup's static cache, which every data centre's poller shares.
   */
  private void alertCorrelator(ArrayList<Alert_Data> datagetterList, String totime) throws ParseException {
      // Holding this lock keeps the check, closure and removal of cache keys in one step relative
      // to other pollers that share the static map.
      synchronized (AlertGroup.activeAlertcache) {
        if(!(datagetterList.isEmpty()))
        {
          Collections.sort(datagetterList);
          alertGrouping.alertCaching(datagetterList);
        }
        else
        {
          String incidentid="";
          // An empty window still supplies the window end as the reference time, so groups can
          // close even when no new alerts arrive.
          ArrayList<String> completeKeys = alertGrouping.getCompleteKeys(TimeMorpher.dateToMillis(totime, Constants.INPUTFORMAT),alertGrouping.activeAlertcache);

          for(String cKey: completeKeys){
            alertGrouping.addActiveGraphToInactiveGraph(cKey);
            // Read before the key is removed, because the id comes from the cached list's first
            // alert.
            incidentid= alertGrouping.activeAlertcache.get(cKey).get(0).aId+""+alertGrouping.activeAlertcache.get(cKey).get(0).Alert_time;
            alertGrouping.activeAlertcache.remove(cKey);

            try{
               ExecuteQuery.deleteActiveIncident(incidentid);
            }catch(Exception e)
            {
              e.printStackTrace();
            }
          }
        }  
      }
         // Runs outside the lock, and for empty batches too.
         tierLevelCache.alertCaching(datagetterList,totime);
    } 
}
