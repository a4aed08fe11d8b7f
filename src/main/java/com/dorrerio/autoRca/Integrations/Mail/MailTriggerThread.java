/*
 * Sends one plain-text mail per call to triggerMail, on the caller's thread. The SMTP session and
 * addresses are built from MailSettings.conf, and the subject and body from the incident, its
 * alerts, the graph size and a summary of the metric samples. A static timestamp guarded by the
 * class lock is shared by every instance, so the throttle applies across all incidents and data
 * centres in the JVM. The constructor's proxy, workDir and machineConfigMap are not stored.
 */
package com.dorrerio.autoRca.Integrations.Mail;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.schema.Incident;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Mails the analysis of one incident over SMTP (settings in rcaConfig/MailSettings.conf). At most
 * one mail goes out per mailFrequencyMin minutes; triggerMail sends on the calling thread.
 */
public class MailTriggerThread
{
  /**
   * One shared log4j logger named MailLogger records sent, skipped and failed mails.
   */
  public static final Logger mailLogger = Logger.getLogger("MailLogger");

  // time of the last mail sent, -1 before the first
  private static long lastMailTime = -1;

  private ArrayList<Alert_Data> alerts;
  private Incident incident;
  private HashMap<String, ArrayList<String>> adjList;
  private boolean serverLevel;
  private HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricData;
  /**
   * Minutes; each caller's own value is compared against the last mail sent by any caller.
   */
  private double mailFrequencyMin;
  private String configFilesPath;

  public MailTriggerThread(ArrayList<Alert_Data> alerts, Incident incident, HashMap<String, ArrayList<String>> adjList, boolean serverLevel,
      HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricData, double mailFrequencyMin, String configFilesPath,
      Proxy proxy, String workDir, ConcurrentHashMap<String, MachineConfig> machineConfigMap)
  {
    this.alerts = alerts;
    this.incident = incident;
    this.adjList = adjList;
    this.serverLevel = serverLevel;
    this.metricData = metricData;
    this.mailFrequencyMin = mailFrequencyMin;
    this.configFilesPath = configFilesPath;
  }

  public MailTriggerThread(ArrayList<Alert_Data> alerts, Incident incident, boolean serverLevel,
      HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricData, double mailFrequencyMin, String configFilesPath,
      Proxy proxy, String workDir, ConcurrentHashMap<String, MachineConfig> machineConfigMap)
  {
    // Passes a null graph, so the body then omits the graph line.
    this(alerts, incident, null, serverLevel, metricData, mailFrequencyMin, configFilesPath, proxy, workDir, machineConfigMap);
  }

  /**
   * A mail inside the mailFrequencyMin window of the last one is skipped. A failed send does not
   * start a new window.
   */
  public void triggerMail()
  {
    // The whole send runs under the class lock, so concurrent incidents wait for each other's SMTP
    // exchange, bounded by the timeouts set below.
    synchronized(MailTriggerThread.class)
    {
      long now = System.currentTimeMillis();
      // e.g. mailFrequencyMin 0.5 gives a 30000 ms window, so a mail 20 s after the last one is
      // skipped; a value of 0 or less never skips.
      if(lastMailTime != -1 && now - lastMailTime < mailFrequencyMin * 60 * 1000)
      {
        mailLogger.info("Mail skipped for incident " + incident.getId() + ": last mail sent " + (now - lastMailTime) + " ms ago, mailFrequencyMin " + mailFrequencyMin);
        return;
      }
      try
      {
        // The settings file is read again at each send.
        HashMap<String, String> settings = Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "MailSettings.conf", "=");
        Properties props = new Properties();
        // A missing key gives null here, and Properties rejects null values, so the mail ends in
        // the catch below as a logged error.
        props.put("mail.smtp.host", settings.get("smtpHost"));
        props.put("mail.smtp.port", settings.get("smtpPort"));
        // The same timeout is used for connecting and for each read, so a dead SMTP host holds the
        // lock at most about that long per phase.
        props.put("mail.smtp.connectiontimeout", String.valueOf(Constants.connectionTimeoutinmillis));
        props.put("mail.smtp.timeout", String.valueOf(Constants.connectionTimeoutinmillis));
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(settings.get("mailFrom")));
        // InternetAddress.parse accepts a comma-separated list, so mailTo may name several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(settings.get("mailTo")));
        message.setSubject((serverLevel ? "Server" : "Tier") + " incident " + incident.getId() + " on " + incident.getTier() + ">" + incident.getServer() + ": " + incident.getRootCause());
        message.setText(getMailBody());
        Transport.send(message);

        // Updated only after Transport.send returns, so a failed send leaves the previous window
        // in force and the next incident may try at once.
        lastMailTime = now;
        mailLogger.info("Mail sent for incident " + incident.getId() + " to " + settings.get("mailTo"));
      }
      catch(Exception e)
      {
        e.printStackTrace();
        mailLogger.error("Mail not sent for incident " + incident.getId() + ": " + e);
      }
    }
  }

  private String getMailBody()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Incident: ").append(incident.getId()).append("\n");
    sb.append("Status: ").append(incident.getStatus()).append(" (").append(incident.getRcastatus()).append(")\n");
    sb.append("Tier: ").append(incident.getTier()).append("\n");
    sb.append("Server: ").append(incident.getServer()).append("\n");
    sb.append("Start time: ").append(incident.getStartTime()).append("\n\n");

    sb.append("Alerts (").append(alerts.size()).append("):\n");
    for(Alert_Data alert : alerts)
    {
      // One line per alert: time, rule name, metric id, vector, status, severity, value and
      // message, separated by " | ".
      sb.append("  ").append(TimeMorpher.millisToDate(alert.Alert_time, Constants.INPUTFORMAT)).append(" | ").append(alert.rName).append(" | ")
        .append(alert.getId()).append(" | ").append(alert.getVector()).append(" | ").append(alert.getStatus()).append(" | severity ")
        .append(alert.Severity).append(" | value ").append(alert.Alert_Value).append(" | ").append(alert.getMessage()).append("\n");
    }

    sb.append("\nRoot cause: ").append(incident.getRootCause()).append("\n");
    sb.append("Probable root causes: ").append(incident.getProbableRootCause()).append("\n");
    if(adjList != null)
      sb.append("Graph: ").append(adjList.size()).append(" nodes\n");

    sb.append("\nMetric samples:\n");
    // metricData is keyed by incident id, then by metric name + ip, then by vector
    HashMap<String, HashMap<String, ArrayList<SampleData>>> incidentData = new HashMap<>();
    if(metricData != null)
      for(HashMap<String, HashMap<String, ArrayList<SampleData>>> data : metricData.values())
        if(data != null)
          incidentData.putAll(data);
    if(incidentData.isEmpty())
      sb.append("  none\n");
    else
    {
      for(Map.Entry<String, HashMap<String, ArrayList<SampleData>>> metric : incidentData.entrySet())
      {
        int samples = 0;
        // Starting at -1 means a metric with no samples, or only negative ones, reports max -1 on
        // "NA".
        double max = -1;
        String maxVector = "NA";
        for(Map.Entry<String, ArrayList<SampleData>> vector : metric.getValue().entrySet())
        {
          samples += vector.getValue().size();
          for(SampleData data : vector.getValue())
          {
            // A strict comparison keeps the first vector seen when several share the maximum.
            if(data.getGraphVal() > max)
            {
              max = data.getGraphVal();
              maxVector = vector.getKey();
            }
          }
        }
        sb.append("  ").append(metric.getKey()).append(": ").append(metric.getValue().size()).append(" vectors, ").append(samples)
          .append(" samples, max ").append(max).append(" on ").append(maxVector).append("\n");
      }
    }
    return sb.toString();
  }
}
