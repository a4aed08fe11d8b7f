/*
 * Reads every line of the monitor config, prepares one Constants instance per data centre and
 * starts two threads on it: an RCAProcessStack and an AlertGetter. In debug mode the AlertGetter
 * is replaced by a runner that replays each debug file in turn. A data centre whose init throws is
 * reported and skipped, and the others still start.
 */
package com.dorrerio.autoRca;

import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.AlertGetter;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;

import java.io.File;

/**
 * Starts the engine on a config directory: one data centre per line "host:port|testRun" of
 * sysConfig/hostRCAMon.conf, each with its RCA dispatcher and its alert poller.
 */
public class AutoRca
{
  public static void main(String[] args)
  {
    // Normalises the base directory to end with a separator, e.g. "/opt/rca" becomes "/opt/rca/",
    // so the config paths below can be appended directly.
    String base = args[0].endsWith(File.separator) ? args[0] : args[0] + File.separator;
    for(String line : Utils.extractProperties(base + "sysConfig" + File.separator + "hostRCAMon.conf"))
    {
      String dcIp = line.split("\\|")[0].trim();
      // A new Constants for each line, so the threads of one data centre share their settings and
      // state with each other but not with other data centres.
      Constants constants = new Constants();
      try
      {
        constants.init(base, dcIp);
      }
      catch(Exception e)
      {
        // A DC whose config is incomplete is skipped; the others still start.
        e.printStackTrace();
        System.err.println("Init failed for " + dcIp);
        continue;
      }
      new File(constants.IncidentdataDir).mkdirs();
      Constants.rcaEngineLogger.info("Initialized " + dcIp + ": " + constants.printInitializeProperty(dcIp, constants));
      new Thread(new RCAProcessStack(constants)).start();
      if(!Constants.debugMode)
      {
        // The thread name is "dcIp|testRun", the form Plugin.getIncidentId cuts back to its first
        // part.
        new Thread(new AlertGetter(constants), constants.dcIp + "|" + constants.TestRun).start();
        continue;
      }
      // Debug mode replays the alert-history files one after another, each up to DebugModeAlertTime.
      new Thread(() -> {
        for(String fileName : constants.debugFileName)
        {
          // The shared constants carry the current file name, so the join below ensures that only
          // one poller reads it and the next file is set only after that poller has finished.
          constants.CurrentDebugFileName = fileName;
          Thread alertThread = new Thread(new AlertGetter(constants));
          alertThread.start();
          try
          {
            alertThread.join();
          }
          catch(InterruptedException e)
          {
            // An interrupt ends the replay and leaves the remaining files unread.
            return;
          }
        }
      }).start();
    }
  }
}
