/*
 * Schedules queued incident ids onto a fixed pool of RCAProcess workers and never returns. The
 * three static stacks hold the ids waiting for priority, tier and server RCA. On each pass it
 * refills the priority stack from the database if it is empty, then waits while the executor queue
 * is longer than the worker count. It then drains every priority id (status 1), drains every tier
 * id, and submits one server id, so priority and tier work is rechecked between server runs. When
 * every stack is empty it sleeps rcaEngineSleepMin minutes and polls the database again. Stacks
 * are LIFO, so the most recently pushed id runs first.
 */
package com.dorrerio.autoRca.core.rca;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.Helper;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.psql.ExecuteQuery;
import db.schema.PriorityIncidentID;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RCAProcessStack implements Runnable
{
  /**
   * Shared static queues of incident ids; Stack methods are synchronized individually, but
   * check-then-pop sequences are not atomic.
   */
  public static Stack<String> ServerRCAProcessStack = new Stack<String>();
  public static Stack<String> TierRCAProcessStack   = new Stack<String>();
  public static Stack<String> PriorityStack   = new Stack<String>();
  Constants constants;
  public RCAProcessStack(Constants config) {
      constants = config;
   }

  @Override
  public void run()
  {
    // One pool of nRcaWorkerThread threads for the life of this loop.
    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(constants.nRcaWorkerThread);
    // The outer loop restarts scheduling after any exception, so the thread keeps running.
    while(true)
    {
      try
      {
        while(true)
        {
          if(!TierRCAProcessStack.isEmpty() || !PriorityStack.isEmpty() || !ServerRCAProcessStack.isEmpty())
          {
            if(PriorityStack.isEmpty()) /** If Priority stack is empty , Fetch data from DB */
              fillPriorityStack();          
           
            // Back-pressure is checked once per pass, so draining the priority or tier stacks can
            // still queue many tasks at once.
            while(executor.getQueue().size() > constants.nRcaWorkerThread){
              try
              {
                Thread.sleep(1000);
              }
              catch (InterruptedException e){
                e.printStackTrace();
              }
            }
            while(PriorityStack.size() > 0)
            {
              Constants.rcaEngineLogger.debug("PriorityStack Size: " + PriorityStack.size());
              String processIncidentId = PriorityStack.pop();
              ArrayList<Alert_Data> incidentAlerts;
              
              /** If Priority Incident ID exist in ServerStack , remove it from Server Stack and execute from Priority Stack*/
              if(ServerRCAProcessStack.contains(processIncidentId))
                ServerRCAProcessStack.remove(processIncidentId);
              if(TierRCAProcessStack.contains(processIncidentId))
                TierRCAProcessStack.remove(processIncidentId);

             /** fetch alerts from DB*/
              incidentAlerts = Helper.getAlertforIncidentID(processIncidentId);
              Constants.rcaEngineLogger.debug("No. of alerts fetched : " + incidentAlerts.size());
              Constants cons = (Constants) Helper.deepCopyv1(constants);
              
              try
              {  
                executor.execute(new RCAProcess(incidentAlerts, 1, processIncidentId, cons));
              }catch (Exception e) {
                e.printStackTrace();
              }
              Helper.CheckOldEntriesinCache(cons.cacheRefreshtimeInterval);
            }
            while(!TierRCAProcessStack.isEmpty())
            {
              String processIncidentId = TierRCAProcessStack.pop();
              ArrayList<Alert_Data> incidentAlerts;
              incidentAlerts = Helper.getAlertforIncidentID(processIncidentId);

              Constants tiercons = (Constants) Helper.deepCopyv1(constants);
              // -1 marks a normal, non-priority run in RCAProcess.
              executor.execute(new RCAProcess(incidentAlerts, -1, processIncidentId, tiercons));
              Helper.CheckOldEntriesinCache(tiercons.cacheRefreshtimeInterval);
            }

            if(!ServerRCAProcessStack.isEmpty())
            {
              String processIncidentId = ServerRCAProcessStack.pop();
              ArrayList<Alert_Data> incidentAlerts;
              incidentAlerts = Helper.getAlertforIncidentID(processIncidentId);

              Constants servercons = (Constants) Helper.deepCopyv1(constants);
              executor.execute(new RCAProcess(incidentAlerts, -1, processIncidentId, servercons));
              Helper.CheckOldEntriesinCache(servercons.cacheRefreshtimeInterval);
            }         
          }
          else
          {
            try{
              // Idle wait converted from minutes to milliseconds in long arithmetic.
              Thread.sleep(constants.rcaEngineSleepMin * 60L * 1000L);
               if(PriorityStack.isEmpty()) /** If Priority stack is empty , Fetch data from DB */
                 fillPriorityStack();
           } catch (Exception e) {
              e.printStackTrace();
           }
          }
        }
      }catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Pushes pending priority ids for this API (status 0 in the query) in list order, so the last
   * one returned is popped first. A failed query leaves the stack unchanged.
   */
  private void fillPriorityStack()
  {
    ArrayList<PriorityIncidentID> priorityIncidentIds = new ArrayList<PriorityIncidentID>();
    try
    {
      priorityIncidentIds = ExecuteQuery.getPriorityIncidentId(constants.API , 0);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
        
    if(priorityIncidentIds != null) 
    {  
      for (PriorityIncidentID pid : priorityIncidentIds)
        this.PriorityStack.push(pid.getIncidentId());
    }
  }
}
