/*
 * Keeps metric samples per thread, keyed by the running thread's name, so that later lookups for
 * the same incident can reuse data fetched earlier. init or makeCache creates the thread's Cache
 * along with a time window. getData, getVectors and getmetricData read from that Cache and call
 * makeCache when a metric or vector is absent. makeCache fetches the whole tier (tier + ">.*")
 * through Fetchapi or CheckgraphApi over the cached window and merges the result under metric name
 * plus Ip. getmetricDataAlert fetches directly for the given times and never touches the cache.
 */
package com.dorrerio.autoRca.core.knowledgebase;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.DataFetch;
import com.dorrerio.autoRca.utility.VectorInstance;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetricCache {
  
  /**
   * Maps a thread name to that thread's Cache, which holds a map from metric name + Ip to a map
   * from vector to samples, plus a creation time and the window bounds in millis.
   */
  public static ConcurrentHashMap<String,Cache> dataCache = new ConcurrentHashMap<>(); //key will be incidentId   


//this function will intialize the Cache for a specific incidentId 
  public static void init(long firstalertTime,long lastalertTime){
      // The window is widened on both sides. For example, with a backward skip of 5 minutes, a
      // first alert at 600000 ms gives a bound start of 600000 - 300000 = 300000.
      long backwardSkip = (long)(Constants.backwardSkipTimeInminutes*60.0*1000) ; 
      long boundStartTime = firstalertTime -backwardSkip; 
      long boundEndTime = lastalertTime+ (long) (Constants.forwardSkipTimeInminutes*60.0*1000);
      
      // An existing entry for this thread is left as it is, so a second call with other alert
      // times neither moves the window nor clears the data.
      if(!dataCache.containsKey(Thread.currentThread().getName())){
        dataCache.put(Thread.currentThread().getName(), new Cache(new HashMap<>(), System.currentTimeMillis(), boundStartTime, boundEndTime));
      }      
    }
     
  
  
  /**
   * Returns the cached samples for one exact vector key under metName + Ip, fetching the vector's
   * tier first when the metric or vector is absent. Returns an empty list when the vector is still
   * missing after the fetch, or when the metric key is absent.
   */
  public static ArrayList<SampleData> getData(String metName,String metId,String vector, String startTime, String endTime,String TestRun,String Ip,boolean debugMode,ConcurrentHashMap<String, String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String, MachineConfig> machineConfigMap,Proxy proxy,String alertInterface){
    ArrayList<SampleData> data = new ArrayList<SampleData>();
    GrpGraphName metricsMap=new GrpGraphName();
    metricsMap.addTomaps(metName, metId);
    VectorInstance vectorInstance=new VectorInstance(vector,">");  
   
    // a missing metric or vector throws here and triggers a fetch
    try{
            // A key that is present but holds an empty list is only logged and is not fetched
            // again.
            if(dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).get(vector).isEmpty())
              System.out.println("Key Found but empty rechecking data");
    }
    catch(Exception e)
    {
    	// Fetches every vector of the tier, not just this one, so later calls for sibling vectors
    	// are served from the cache.
    	makeCache(metricsMap,vectorInstance.getTier() + ">.*",startTime,endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp,machineConfigMap,proxy,alertInterface);
    }
    try
    {
      // Without this check, a missing vector would assign null; instead data stays the empty list
      // it started as.
      if(dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).containsKey(vector))
        data=dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).get(vector);
      return data;
    }catch(Exception e)
    {
      Constants.rcaEngineLogger.error("Metric not found: IncidentId= " + Thread.currentThread().getName() + " ,vec= " + vector +" ,MetName= " + metName +" ,metId= " + metId + " ,Ip= "+ Ip);
      return new ArrayList<>();
    }    
  }
 
 //this function will return all the vector for a particular metric 
  public static Set<String> getVectors(String metName,String metId,String vector, String startTime, String endTime,String TestRun,String Ip,boolean debugMode,ConcurrentHashMap<String, String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String, MachineConfig> machineConfigMap,Proxy proxy,String alertInterface)
  {
    // Returns the cached vector keys of metName + Ip that match vector used as a regex, fetching
    // the tier when nothing matches.
    GrpGraphName metricsMap=new GrpGraphName();
    metricsMap.addTomaps(metName, metId);
    VectorInstance vectorInstance=new VectorInstance(vector,">");
    HashMap<String, ArrayList<SampleData>> filteredData = new HashMap<String, ArrayList<SampleData>>();
    try{
      // A missing thread entry or metric key throws a NullPointerException here, which reaches the
      // catch and triggers a fetch, just as an empty key set does.
      if(!dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).keySet().isEmpty())
      {
    	  	HashMap<String, ArrayList<SampleData>> data = dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip);
          for(String vec : data.keySet())
          {
          	String vectorPattern = vec;
              // In this pass the cached key is the input and only its "*" is widened, while vector
              // itself is the regex, unchanged; the second pass below reverses this.
              vectorPattern = vectorPattern.replace("*", ".*");
              if(Pattern.matches(vector, vectorPattern))
              {
                filteredData.put(vec, data.get(vec));
              }
          }
          
          // nothing matched in the cache, fetch again
          if(filteredData.isEmpty())
          {
        	  	// Jumping to the catch triggers a fetch of the tier. An invalid regex in vector
        	  	// also ends up there, through Pattern.matches.
        	  	throw new Exception();
          }
          return filteredData.keySet();
      }
      else
      {
    	  	makeCache(metricsMap,vectorInstance.getTier() + ">.*",startTime,endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp,machineConfigMap,proxy,alertInterface);
      }
    }
    catch(Exception e)
    {
    	makeCache(metricsMap,vectorInstance.getTier() + ">.*",startTime,endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp,machineConfigMap,proxy,alertInterface);
    }
     
    try{    	 
	  // Still absent after the fetch means the source returned no vectors for this metric.
	  if(dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip)==null){
		  return new HashSet<>();
	  }
	    HashMap<String, ArrayList<SampleData>> data =dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip);
	    // Widening lets a request such as "T1>*" become "T1>.*" and match cached keys such as
	    // "T1>s2".
	    vector = vector.replaceAll("\\*", ".*");
	    for(String vec : data.keySet())
	    {
	      if(Pattern.matches(vector, vec))
	      {
	        filteredData.put(vec, data.get(vec));
	      }
	    }
	    // filteredData is empty when this pass starts, because the first pass returns as soon as
	    // it has matched anything.
	    return filteredData.keySet();
      
    }catch(Exception e)
    {
      Constants.rcaEngineLogger.error("Metric not found: IncidentId= " + Thread.currentThread().getName() + " ,vec= " + vector +" ,MetName= " + metName +" ,metId= " + metId + " ,Ip= "+ Ip);
      return new HashSet<>();
     
    }    
  
  }
  
  /**
   * Returns the cached vector-to-samples entries of metName + Ip whose keys match vector as a
   * prefix pattern, fetching the tier first when the metric is missing or empty. Returns an empty
   * map when nothing matches or the lookup throws.
   */
  public static HashMap<String, ArrayList<SampleData>> getmetricData(String metName,String metId,String vector,String startTime,String endTime,String TestRun, String Ip,boolean debugMode,ConcurrentHashMap<String, String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String, MachineConfig> machineConfigMap,Proxy proxy,String alertInterface)
  {
    GrpGraphName metricsMap=new GrpGraphName();
    metricsMap.addTomaps(metName, metId);
    VectorInstance vectorInstance=new VectorInstance(vector,">");
    String tierVector = vectorInstance.getTier() + ">.*";
    // if null 
    try{
        if((dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip))==null || dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).isEmpty()){
          makeCache(metricsMap,tierVector,startTime,endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp,machineConfigMap,proxy, alertInterface);
        }
     }catch(Exception e){
      makeCache(metricsMap,tierVector,startTime,endTime,TestRun, Ip,debugMode,dcIpmapDebugmode,usefetchApi,dcIp,machineConfigMap,proxy,alertInterface);
    }
    HashMap<String, ArrayList<SampleData>> filteredData = new HashMap<String, ArrayList<SampleData>>();
    try{
    // A missing metric key makes isEmpty throw, so the catch logs it and an empty map
    // is returned.
    if(!dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip).isEmpty() && dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip)!=null)
    {
    Constants.rcaEngineLogger.info("getMetricData vector: "+vector);
    	// An "Overall" vector is cut down to its first segment, the tier, so that with the
    	// trailing ".*" it matches every vector of that tier; for example, "T1>Overall" becomes
    	// "T1".
    	if(vector.contains("Overall"))
    	{
    		vector = vector.split(">")[0];
    	}
    	// The vector is used as a regex once each "*" is widened to ".*", so "T1>*>i3" matches any
    	// server and its "." keeps its regex meaning. The trailing ".*" lets "T1" match "T1>s2>i3".
      vector = vector.replaceAll("\\*", ".*");
    	Pattern p = Pattern.compile(vector +".*");
      HashMap<String, ArrayList<SampleData>> data =dataCache.get(Thread.currentThread().getName()).getMetricData().get(metName + Ip);

      for(String vec : data.keySet())
      {
    	  // Matching happens only when checkIPRCAVectorconfig is empty and the thread name does
    	  // not start with "GB". Otherwise every cached vector of the metric is returned.
    	  if(Constants.checkIPRCAVectorconfig.isEmpty() && !Thread.currentThread().getName().startsWith("GB"))
    	  {
    		  String vectorPattern = vec;
    		  Constants.rcaEngineLogger.info("getMetricdata Vectorpattern: "+vectorPattern);
    		  // Cached keys may contain "*" as well; widening it lets p match such a key as
    		  // ordinary text.
    		  vectorPattern = vectorPattern.replaceAll("\\*", ".*");

    		  //Matching incident vector with sampledata vecs....
    		  Matcher matcher = p.matcher(vectorPattern);
    		  if(matcher.matches()){    	
    			  filteredData.put(vec, data.get(vec));
    		  }
    	  }
      else
      {
    	  	filteredData.put(vec, data.get(vec));
      }
    }

    }
    }
    catch(Exception e)
    {
    	Constants.rcaEngineLogger.error("Metric not found: IncidentId= " + Thread.currentThread().getName() + " ,vec= " + vector +" ,MetName= " + metName +" ,metId= " + metId + " ,Ip= "+ Ip);
    }
    return filteredData;
    
  }

  
 /*
  *call the fetch Api with this METADATA to get the data and merge it into the cache of the current incident
  */  
 public static void makeCache(GrpGraphName metricsMap, String Vector,String startTime,String endTime,String TestRun,String Ip,boolean debugMode,ConcurrentHashMap<String, String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String, MachineConfig> machineConfigMap,Proxy proxy,String alertInterface){
      DataFetch dataFetchobj;  
      
      // This window comes from the passed start and end strings, parsed with
      // Constants.INPUTFORMAT. It applies only when init has not already created this thread's
      // entry, so an existing window always takes precedence.
      if(!dataCache.containsKey(Thread.currentThread().getName())){
        try{
          long boundStartTime = TimeMorpher.dateToMillis(startTime, Constants.INPUTFORMAT); 
          long boundEndTime = TimeMorpher.dateToMillis(endTime, Constants.INPUTFORMAT);         
          dataCache.put(Thread.currentThread().getName(), new Cache(new HashMap<>(), System.currentTimeMillis(), boundStartTime, boundEndTime));
        }catch(Exception e){
          e.printStackTrace();
        }
      }
      
      Cache cacheObj = dataCache.get(Thread.currentThread().getName());      
      //Rather then taking the start and end time of the alert  we take it from cacheObj which contains the time verry close to the alertTime + some backward and forward time  
      String fetchStartTime =  TimeMorpher.millisToDate(cacheObj.getBoundStartTime(),Constants.INPUTFORMAT);
      String fetchEndTime  =  TimeMorpher.millisToDate(cacheObj.getBoundEndTime(),Constants.INPUTFORMAT);      

      // Outside debug mode, the test run configured for this Ip replaces the one passed in. In
      // debug mode, a mapped Ip switches the test run and queries dcIp instead; the data is still
      // cached under Ip, where the lookups read it.
      String fetchIp = Ip;
      if(!debugMode && machineConfigMap.containsKey(Ip))
      	TestRun = machineConfigMap.get(Ip).getNdTestrun();
      if(debugMode && dcIpmapDebugmode.containsKey(Ip)){
      	TestRun = dcIpmapDebugmode.get(Ip);
      	fetchIp = dcIp;
      }
      // Both fetchers receive the same window, tier pattern, Ip, test run, metric map and proxy;
      // only CheckgraphApi also takes alertInterface.
      if(usefetchApi)
        dataFetchobj = new Fetchapi(fetchStartTime,fetchEndTime,Vector,fetchIp,TestRun,metricsMap,proxy);
      else
      	dataFetchobj = new CheckgraphApi(fetchStartTime,fetchEndTime,Vector,fetchIp,TestRun,metricsMap,proxy,alertInterface);
      dataFetchobj.fetchData();
      // The result maps each metric name to the samples of its vectors. The cache key appends the
      // requested Ip, not fetchIp, so lookups by Ip still find the data.
      HashMap<String, HashMap<String,ArrayList<SampleData>>> dataset = dataFetchobj.getSampleData();
      HashMap<String,HashMap<String,ArrayList<SampleData>>> cacheData = new HashMap<>(); //key will be metName + Ip combination 
      //fetch the old data and combined with the data fetches now 
      if(dataCache.containsKey(Thread.currentThread().getName())){
        // This is the live map inside the thread's Cache, so the merge below changes it in place.
        cacheData = dataCache.get(Thread.currentThread().getName()).getMetricData();
      }
      
      for (Map.Entry<String,HashMap<String,ArrayList<SampleData>>> kvp : dataset.entrySet()){        
        // Metrics that came back with no vectors are skipped, which keeps any earlier non-empty
        // entry intact.
        if(kvp.getValue().isEmpty())
          continue;
        else if(cacheData.containsKey(kvp.getKey() + Ip)){
          HashMap<String,ArrayList<SampleData>> vectorData = cacheData.get(kvp.getKey() + Ip);
          // putAll replaces the samples of any vector that was fetched again and keeps cached
          // vectors that this fetch did not return.
          vectorData.putAll(kvp.getValue());
          cacheData.put(kvp.getKey() + Ip, vectorData);
        }else{
          cacheData.put(kvp.getKey() + Ip, kvp.getValue());
        }             
      }
      Cache cache = dataCache.get(Thread.currentThread().getName());
      cache.setMetricData(cacheData);
      dataCache.put(Thread.currentThread().getName(),cache);    
  }
  
  /**
   * Fetches metName for the exact vector and times given, without reading or writing the cache.
   * Returns null when the fetch result holds no entry for metName, since this is a plain HashMap
   * lookup.
   */
  public static HashMap<String, ArrayList<SampleData>> getmetricDataAlert(String metName,String id,String vector, String startTime,String endTime,String testRun,	String Ip,boolean debugMode,ConcurrentHashMap<String, String> dcIpmapDebugmode,boolean usefetchApi,String dcIp,ConcurrentHashMap<String, MachineConfig> machineConfigMap,Proxy proxy,String alertInterface) 
  {
	DataFetch dataFetchobj;  
	GrpGraphName metricsMap=new GrpGraphName();
    metricsMap.addTomaps(metName, id);
    
    if(!debugMode && machineConfigMap.containsKey(Ip))
    	testRun = machineConfigMap.get(Ip).getNdTestrun();
    if(debugMode && dcIpmapDebugmode.containsKey(Ip)){
    	testRun = dcIpmapDebugmode.get(Ip);
    	// Unlike makeCache, this replaces Ip itself, because nothing is cached under the original
    	// Ip here.
    	Ip = dcIp;
    }
	if(usefetchApi)
	  dataFetchobj = new Fetchapi(startTime,endTime,vector,Ip,testRun,metricsMap,proxy);
	else
	dataFetchobj = new CheckgraphApi(startTime,endTime,vector,Ip,testRun,metricsMap,proxy,alertInterface);
	dataFetchobj.fetchData();
    return dataFetchobj.getSampleData().get(metName);
}
}
