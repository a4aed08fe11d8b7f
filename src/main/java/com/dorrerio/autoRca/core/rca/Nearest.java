/*
 * Finds the sample nearest to a reference time at which a metric shows an anomaly or flatness, and
 * returns that sample's index in the caller's list. getnearestAnomaly and getFlatness both do the
 * same setup: they trim the samples to a window around endDate and resolve the group/graph id and
 * name from whichever one was given. They then build a 10:00–16:00 query window and ask
 * OutlierDetector.findOutliers for outlier indices into the trimmed list. getnearestAnomaly passes
 * those indices to getnearestourtliers, which keeps the outliers near refftime and picks one, and
 * then maps the result back to the caller's list by timestamp. getFlatness takes the first outlier
 * directly. The Vectr field is set by getnearestAnomaly and is read only in getnearestourtliers'
 * "not found" log, so calls on one instance share it.
 */
package com.dorrerio.autoRca.core.rca;

import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.utility.HierarchicalComponent;
import com.ml.OutlierDetector;
import com.ml.Outliers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Nearest
{
  /**
   * Last vector passed to getnearestAnomaly; used only for logging.
   */
  private String Vectr;

  /**
   * Returns an index into responsedata (not the caller's original list), or -1 when no outlier
   * qualifies.
   */
  public Integer getnearestourtliers(ArrayList<SampleData> responsedata, ArrayList<Integer> outliers, long refftime, 
      Long cutOffTime, Integer tWinNrstmin)
  {
    ArrayList<Integer> nearestStack = new ArrayList<Integer>();
    int timewindow = -1;
    boolean applyNearestWindow = false;
    // -1 turns off the time window, so any outlier at or before refftime qualifies.
    if(tWinNrstmin != -1)
    {
      // Minutes to milliseconds, e.g. 15 gives 900000.
      timewindow = tWinNrstmin * 60 * 1000;
      applyNearestWindow = true;
    }
    ArrayList<String> outlier_time = new ArrayList<String>();
    for(int i = 0; i < outliers.size(); i++)
    {
      long outlierTime = responsedata.get(outliers.get(i)).getTimeStampMillis();
      String outltime = epochtodate(outlierTime);
      outlier_time.add(outltime);
      if(applyNearestWindow)
      {
        // An outlier is kept when it is within the window on either side, at most one minute after
        // refftime, and not before cutOffTime. With a 15-minute window, outliers 10 minutes before
        // or 30 seconds after refftime pass, while one 2 minutes after fails.
        if(Math.abs(refftime - outlierTime) < timewindow && 
            outlierTime <= (refftime + 60000) &&
            outlierTime >= cutOffTime)
          nearestStack.add(outliers.get(i));
      }
      else
      {
        if(outlierTime <= refftime)
          nearestStack.add(outliers.get(i));
      }
    }
    // Returns the first index of the last run of consecutive indices in nearestStack. For [3, 7,
    // 8, 9], 9 steps back to 8 and then 7, and 3 breaks the run, so 7 is returned.
    if(!nearestStack.isEmpty())
    {
      // walk back to the start of the last run of consecutive indices
      int runStart = nearestStack.get(nearestStack.size() - 1);
      for(int i = nearestStack.size() - 2; i >= 0; i--)
      {
        if(runStart - nearestStack.get(i) == 1)
        {
          runStart = nearestStack.get(i);
        }
        else
        {
          return runStart;
        }
      }
      return runStart;
    }
    // No outlier qualified: log the outliers with their values and times before returning -1.
    String dateTime = epochtodate(refftime);
    ArrayList<SampleData> outlierVal = new ArrayList<SampleData>();
    for(int x = 0; x < outliers.size(); x++)
    {
      outlierVal.add(responsedata.get(outliers.get(x)));
    }
    ArrayList<Double> outlierValues = responsetoDoubleList(outlierVal);
    Constants.rcaEngineLogger.info("Outlier indices: " + outliers + " values" + outlierValues.toString() + 
        "at time: " + outlier_time + ", timewindow(min): " + tWinNrstmin +
        ", refftime: " + dateTime + ", nearestStack: " + nearestStack + ", Vector: " + Vectr);
    return -1;
  }

  /**
   * Formats epoch millis as dd/MM/yyyy HH:mm:ss; the returned string is in Asia/Calcutta time.
   */
  private String epochtodate(long referenceTime)
  {
    Date date = new Date(referenceTime);
    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
    String formatted = format.format(date);
    format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
    formatted = format.format(date);
    return formatted;
  }

  /**
   * Keeps the samples whose timestamps fall in [endDate − backward skip, endDate + forward skip],
   * both ends inclusive and in list order. The same SampleData objects are added, not copies. If
   * endDate cannot be parsed, the list comes back empty.
   */
  private ArrayList<SampleData> getsampleDataforWindow(ArrayList<SampleData> list, String endDate)
  {
    SimpleDateFormat sdf = new SimpleDateFormat(Constants.INPUTFORMAT);
    ArrayList<SampleData> sampleData = new ArrayList<SampleData>();
    try
    {
      Date date = sdf.parse(endDate);
      // Skip minutes are converted to milliseconds in double math and then cast to long.
      long starttime = (long)(date.getTime() - Constants.backwardSkipTimeInminutes*60.0*1000.0);
      long endtime = (long) (date.getTime() + Constants.forwardSkipTimeInminutes*60.0*1000.0); 
      for(int i = 0; i < list.size(); i++)
      {
        if((list.get(i).getTimeStampMillis() >= starttime) && ((list.get(i).getTimeStampMillis()) <= (endtime)))
        {
          sampleData.add(list.get(i));
        }
      }
    }catch(Exception e)
    {
      e.printStackTrace();
    }
    return sampleData;
  }

  /**
   * Returns an index into value, or -1 on empty input, when no anomaly is near refftimeStamp, or
   * on any exception.
   */
  public int getnearestAnomaly(ArrayList<SampleData> value, String grpgrph, String vector, String endDate, 
      String ip, Constants constants, long refftimeStamp, Long cutOffTime)
  {
    Vectr = vector;
    if((value == null || value.isEmpty()))
      return -1;
    OutlierDetector detector = new OutlierDetector();
    int anomalyindex;
    ArrayList<SampleData> graphVals = getsampleDataforWindow(value, endDate); 
    ArrayList<Double> doubleList = responsetoDoubleList(graphVals);
    String grpgrphId = "";
    String grpgrphName = "";
    try
    {
      GrpGraphName grpGraphNameobj = new GrpGraphName();
      // A string containing ':' is treated as a name and resolved to an id; otherwise one
      // containing '_' is treated as an id and resolved to a name. If it contains neither, both
      // stay empty, ids[1] throws, and the catch returns -1.
      if(grpgrph.contains(":"))
      {
        grpgrphName = grpgrph;
        grpgrphId = GrpGraphName.getGrpGraphId(grpgrph, ip, constants.systemProxy);
      }
      else if(grpgrph.contains("_"))
      {
        grpgrphId = grpgrph;
        grpgrphName = grpGraphNameobj.getGrpGraphName(grpgrph, ip, constants.systemProxy);
      }

      String[] ids = grpgrphId.split("_");
      String[] names = grpgrphName.split(":");

      SimpleDateFormat sdf = new SimpleDateFormat(Constants.INPUTFORMAT);
      Date date = null;
      anomalyindex = -1;  

      date = sdf.parse(endDate);
      // Steps back AggregationApibizzday hours from endDate and truncates to midnight in the JVM's
      // default zone. st and et are then 10:00 and 16:00 of that day. For example, with 24 and an
      // endDate of a day at 09:30, the query covers 10:00–16:00 of the previous day.
      long millis = date.getTime() - 3600000 * constants.AggregationApibizzday;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(millis);
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      sdf.format(calendar.getTime());


      calendar.set(Calendar.HOUR_OF_DAY, 10);
      String st = sdf.format(calendar.getTime());
      calendar.set(Calendar.HOUR_OF_DAY, 16);
      String et = sdf.format(calendar.getTime());
      String [] vectorArr = vector.split(">");
      String testrun = constants.TestRun;
      // The vector pattern is the first '>' segment plus ".*", with the fourth segment appended only
      // when the vector has exactly four parts. For example, "A>B>C>D" gives "A.*D".
      String vectorPattern = vectorArr[0] + ".*";
      if (vectorArr.length == 4)
      {
        vectorPattern = vectorPattern + vectorArr[3];
      }

      // A per-ip test run overrides the default unless debug mode is on.
      if(!Constants.debugMode && constants.DcTestrun.containsKey(ip))
        testrun = constants.DcTestrun.get(ip);

      String tsdbCheckGraphAPI = Constants.masterConfig.get("masterProtocol") +  "://" + Constants.tsdbcheckgraphAPI;
      // Fills the access-token and SID placeholders from this ip's machine config; an ip with no
      // entry throws and ends in the catch.
      String CheckGraphAPI = Constants.masterConfig.get("masterProtocol") + "://" + 
          Constants.CheckGraphAPI.replace("<accesstoken>", Constants.machineConfigMap.get(ip).getChkgraphApiAccessToken()).replace("<SID>", Constants.machineConfigMap.get(ip).getChkgraphApiSID());
      
      // call the method to get HComp
      HierarchicalComponent hcomp = new HierarchicalComponent();
      // testrun must parse as an integer, or the catch returns -1.
      String hComp = hcomp.getHierarchialComponentLevel(ids[0], Integer.parseInt(testrun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
      
      Outliers outliers = detector.findOutliers(CheckGraphAPI, Constants.fetchAPI, ip, 
          ids[0], ids[1], names[0], names[1], vectorPattern, testrun, st, 
          et, Constants.AggregationApiMode, doubleList, null, constants.DupperFenceSupport, 
          constants.VupperFenceSupport, 
          constants.datapercentageAnomalywindow, constants.applyAggregation, 
          constants.usefetchApi,
          Constants.INPUTFORMAT, constants.systemProxy, 
          Constants.connectionTimeoutinmillis, tsdbCheckGraphAPI, constants.alertInterface, hComp);

      // The detector's indices refer to graphVals, the trimmed list, so they are resolved against
      // graphVals here.
      anomalyindex = getnearestourtliers(graphVals, (ArrayList<Integer>) (outliers.getIndices()), refftimeStamp, cutOffTime, constants.tWinNrstmin);

      Constants.rcaEngineLogger.debug("GrpGraphName:- " + grpgrphName + 
          ", Vector:- " + vector + ", Graph Vals:{" + doubleList.toString() + "}, Anomaly index:- " + anomalyindex + 
          ", ApiThreshold:- " + outliers.getAggregatedValue());
      // add the time taken for the API call(s)
      long prevTime = MetricCache.dataCache.get(Thread.currentThread().getName()).getApiHitTime();
      MetricCache.dataCache.get(Thread.currentThread().getName()).setApiHitTime(prevTime + outliers.getApiTime());
      int timewindow = constants.tWinNrstmin * 60 * 1000;
      if(anomalyindex > -1)
      {
        if (!outliers.getCacheHit() && outliers.getAggregatedValue() != -1)
          Constants.rcaEngineLogger.debug("Metric: "+ names[0] + ":" + names[1] + " Agg. vector: " + outliers.getAggregationVector() +
              " Agg. Value: " + outliers.getAggregatedValue());
        Constants.rcaEngineLogger.info("Anomaly found within time range[" + 
            epochtodate(refftimeStamp - timewindow) + ", " + epochtodate(refftimeStamp) + 
            "] at time stamp: " + epochtodate(graphVals.get(anomalyindex).getTimeStampMillis()) + ", GraphName: " + grpgrphName);
        // Maps the trimmed-list index back to value by matching timestamps; the first sample with
        // an equal timestamp is returned.
        for(int i = 0; i < value.size(); i++)
          if(value.get(i).getTimeStampMillis() == graphVals.get(anomalyindex).getTimeStampMillis())
          {
            return i;
          }
      }
      else
      {
        Constants.rcaEngineLogger.info("No anomalies found within time range: [" + 
            epochtodate(refftimeStamp - timewindow) + ", " + epochtodate(refftimeStamp) + 
            "], GraphName: " + grpgrphName);
      }
    }
    catch(Exception e)
    {
      // Any failure in lookup, parsing or detection is logged and reported as -1.
      Constants.rcaEngineLogger.error("Exception in Spike Detection." +
          "Ip= " + ip + " vector= " + vector + " GrpGraphId= " + grpgrphId + " endDate= " + endDate);
      e.printStackTrace();
      return -1;
    }
    return -1;
  }

  
  /**
   * Like getnearestAnomaly, returns an index into value, or -1.
   */
  public int getFlatness(ArrayList<SampleData> value, String grpgrph, String vector, String endDate, 
      String ip, Constants constants, long refftimeStamp, Long cutOffTime)
  {
    // Unlike getnearestAnomaly, Vectr is not set, the reference-time window is not applied, and
    // API time is not added to MetricCache.
    if(value == null || value.isEmpty())
      return -1;
    OutlierDetector detector = new OutlierDetector();
    int anomalyindex;
    ArrayList<SampleData> graphVals = getsampleDataforWindow(value, endDate); 
    ArrayList<Double> doubleList = responsetoDoubleList(graphVals);
    String grpgrphId = "";
    String grpgrphName = "";
    try
    {
      GrpGraphName grpGraphNameobj = new GrpGraphName();
      if(grpgrph.contains(":"))
      {
        grpgrphName = grpgrph;
        grpgrphId = GrpGraphName.getGrpGraphId(grpgrph, ip, constants.systemProxy);
      }
      else if(grpgrph.contains("_"))
      {
        grpgrphId = grpgrph;
        grpgrphName = grpGraphNameobj.getGrpGraphName(grpgrph, ip, constants.systemProxy);
      }

      String[] ids = grpgrphId.split("_");
      String[] names = grpgrphName.split(":");

      SimpleDateFormat sdf = new SimpleDateFormat(Constants.INPUTFORMAT);
      Date date = null;
      anomalyindex = -1;  

      date = sdf.parse(endDate);
      long millis = date.getTime() - 3600000 * constants.AggregationApibizzday;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(millis);
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      sdf.format(calendar.getTime());      

      calendar.set(Calendar.HOUR_OF_DAY, 10);
      String st = sdf.format(calendar.getTime());
      calendar.set(Calendar.HOUR_OF_DAY, 16);
      String et = sdf.format(calendar.getTime());
      String [] vectorArr = vector.split(">");
      String testrun = constants.TestRun;
      String vectorPattern = vectorArr[0] + ".*";
      if (vectorArr.length == 4)
      {
        vectorPattern = vectorPattern + vectorArr[3];
      }

      if(!Constants.debugMode && constants.DcTestrun.containsKey(ip))
        testrun = constants.DcTestrun.get(ip);

      String tsdbCheckGraphAPI = Constants.masterConfig.get("masterProtocol") +  "://" + Constants.tsdbcheckgraphAPI;
      String CheckGraphAPI = Constants.masterConfig.get("masterProtocol") + "://" + 
          Constants.CheckGraphAPI.replace("<accesstoken>", Constants.machineConfigMap.get(ip).getChkgraphApiAccessToken()).replace("<SID>", Constants.machineConfigMap.get(ip).getChkgraphApiSID());
      
      // call the method to get HComp
      HierarchicalComponent hcomp = new HierarchicalComponent();
      String hComp = hcomp.getHierarchialComponentLevel(ids[0], Integer.parseInt(testrun), Constants.masterConfig.get("masterProtocol") + "://" + ip, null);
      
      // Same request as in getnearestAnomaly plus the resource threshold percentage and the
      // consecutive-flatness count.
      Outliers outliers = detector.findOutliers(CheckGraphAPI, Constants.fetchAPI, ip, 
          ids[0], ids[1], names[0], names[1], vectorPattern, testrun, st, 
          et, Constants.AggregationApiMode, doubleList, null, constants.DupperFenceSupport, 
          constants.VupperFenceSupport, 
          constants.datapercentageAnomalywindow, constants.applyAggregation, 
          constants.usefetchApi,
          Constants.INPUTFORMAT, constants.systemProxy, 
          Constants.connectionTimeoutinmillis, tsdbCheckGraphAPI, constants.alertInterface, hComp, constants.resourceThresholdpct, constants.Nconsecutiveflatnesscheck);

      Constants.rcaEngineLogger.info("Outlier Indices ==> " +  outliers.getIndices());

      // Takes the first outlier. indexOf finds it in value by equals, and graphVals holds elements
      // taken from value.
      if (outliers.getIndices().size() == 0)
        anomalyindex = -1;
      else
        anomalyindex = value.indexOf(graphVals.get(outliers.getIndices().get(0)));

      return anomalyindex;
    }
    catch(Exception e)
    {
      // Errors are logged by graph name only and reported as -1.
      Constants.rcaEngineLogger.info("issue in checking in Flatness of Metric ===> " + grpgrphName);
      return -1;
    }
  }
  /**
   * Graph values of each sample, in the same order, so list positions line up with the sample
   * list.
   */
  private ArrayList<Double> responsetoDoubleList(ArrayList<SampleData> graphVals)
  {
    ArrayList<Double> doubles = new ArrayList<Double>();
    for(SampleData data : graphVals)
    {
      doubles.add(data.getGraphVal());
    }
    return doubles;
  }
}
