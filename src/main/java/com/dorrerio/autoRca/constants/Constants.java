/*
 * Loads the RCA engine's settings for one data centre from a tree of config files and holds them
 * as public fields and concurrent maps for the rest of the engine. init is the entry point: it
 * picks the config folder, has setProperties fill the raw key/value maps and derived paths,
 * configures log4j under workDir, reads DebugModeConfig.json and the proxy file, then parses typed
 * fields out of the constants map. Many fields are static, so each init overwrites values shared
 * by every instance. writeObject and readObject carry the transient proxy through Java
 * serialization, and printInitializeProperty renders an instance as indented JSON.
 */
package com.dorrerio.autoRca.constants;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.core.helper.Helper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Mixes per-instance settings with static ones; the static values are whatever the most recent
 * init in the JVM assigned, and static fields are not written by Java serialization.
 */
public class Constants implements Serializable {
    //output data directory
    public String IncidentdataDir;   
    //minimum number of servers required to show incidnets
    public static int N_AnomalousServers=3;
    public static String startedStatus="started";
    //input format yy
    public static String INPUTFORMATyy="MM/dd/yy HH:mm:ss";
    //corelation Time interval,Its time window in which we will check correlation condition between anomalies
    public double timeInterval_ms=6*60*1000;
    //backward skip time for covered
    public static double backwardSkipTimeInminutes=10;
    /**
     * Replaced in setProperties by metricDataInterval times forwardSkipTimeinminutes, so the
     * default 2 holds only until then; an interval of 2 with a factor of 3 gives 6.
     */
    public static double forwardSkipTimeInminutes = 2;
    //time gap between two hits whre it will be considered as active hit that is co-relation condition hit at some time and not in a hurry of multiple hits
    public double  activeBreakTimemin=4;
    //stability gap of hits to cincger incidents considering startup hits
    public double onehitTime_ms=2*60*1000;
    //input format for psql
    public static String psqlInputFormat="yyyy-MM-dd HH:mm:ss";
    //time format
    public static String INPUTFORMAT="MM/dd/yyyy HH:mm:ss";
    //from time stamp
    public  String fromTimeStamp="-1";
    //sleep time
    public  long sleepTime=2*60*1000;
    //window time of nearest min near requesst
    public  Integer tWinNrstmin=-1;
    //get graph name api
    public static String GetGraphNameAPI;
    //backcorrelation api
    public  String BackCorrAPI;
    //testrun
    public  String TestRun;
    //API
    public  String API;
    //use API
    public boolean USEAPI=false;
    //mail frequency
    public Double mailFrequencyMin = 5.0;
    
    //number of  engine Worker threads number
    public int nRcaWorkerThread = 1;
    
    /**
     * Parsed from the reducedNodeEngine key in init; Boolean.parseBoolean yields false for a
     * missing key or any text other than true in any letter case.
     */
    public boolean reducedNodeEngine = false;
    
    public  String alertInterface;
    
    /**
     * Parsed with Double.parseDouble from resourceThresholdpct, so a missing or non-numeric value
     * makes init throw.
     */
    public Double resourceThresholdpct;
    
    public int Nconsecutiveflatnesscheck;
    
    //rca engine sleep min represent engine run at particular time slot e.g 0 means immidiate run out means sleep time is 0
    public long rcaEngineSleepMin=0;
    
    //response time metric id
    public  String responseTimeMetricId;
    //Integration response time metric id
    public  String integrationresponseTimeMetricId;
    //number of  Anomalous Transitions
    public static int N_Anomaloustxn=3;
    //grp graph name to Id API
    public static String GrpGraphNameToIdAPI;
    //Averagie setting
    public static String Average = "avg";
    //sev hit filterpos
    public int sevFilterPos = 0;
    //use fetch api
    public boolean usefetchApi = false;
    //check graph api
    public static String CheckGraphAPI;
    //fetch api
    public static String fetchAPI;    
    //tsdb alert api
    public String tsdbalertAPI;  
    //rtg alert api
    public String rtgalertAPI;
    //tsdb check graph
    public static String tsdbcheckgraphAPI;
    //grp graph name api
    public static String groupcallAPI;
    //jump time
    public int jumpTimeinMin = 1;
    /**
     * Fixed here; no config key changes it.
     */
    public static String rcaVersion = "v2";
    //confidence score
    public static Double confScore = 50.0;//percentage
    //Incident Hold window min
    public int IncidentHoldwindowmin = 1;
    //Tier hit forcing burtscut off time
    public long Tierincidentcutofftime = 3;
    //Tier Incident server count
    public int TierIncidentServCount = 10;
    //cpu metric
    public String cpuMetric;
    //Pruning of paths
    public boolean prunRoots = false;
    public String PruningApi;
    //connection timeout
    public static Integer connectionTimeoutinmillis = 2000;
    //apply aggregation
    public boolean applyAggregation = true;
    
    /**
     * DupperFenceSupport and VupperFenceSupport keep these defaults only until init parses the
     * keys of the same names.
     */
    public Integer DupperFenceSupport = 3;
    public Integer VupperFenceSupport = 6;
    //datapercentageAnomalywindow
    public Double datapercentageAnomalywindow = 0.8;
    //Integration tier prefix
    public String integrationTierprefix;
    //Aggregated servinst
    public String AggregatedServInst;
    //enable connection pool
    public boolean enabledbConnectionPool;
    //aggregattion API mode
    public static String AggregationApiMode="3";
    //grp request confs
    public static String grouprequestconf = "";
    //tsdb request confs
    public static String tsdbrequestconf = "";
    /**
     * Per instance, unlike grouprequestconf and tsdbrequestconf; setProperties fills all three
     * with raw file text.
     */
    public String tsdbalertrequestconf="";
    //Aggregation api bizz lookup days
    public Integer AggregationApibizzday;
    //alert engine lag
    public Integer alertEnginelaginmin;
    //proxy setting
    // java.net.Proxy is not Serializable: writeObject/readObject below carry it through copies.
    public transient Proxy systemProxy = null;
     
    //Testrun to DC map
    public final ConcurrentHashMap<String, String> DcTestrun = new ConcurrentHashMap <>();
    //aggregated intances
    public final ConcurrentHashMap<String, HashMap<String, String>> aggregatedInstances = new ConcurrentHashMap <>();
        // Constants properties of Rca
    public final ConcurrentHashMap<String, String> constants = new ConcurrentHashMap <>();
    // Sys COnfig properties of Rca
    public final ConcurrentHashMap<String, String> sysConfig = new ConcurrentHashMap <>();
    //Plugin file
    public final ConcurrentHashMap<String, String> pluginconfig = new ConcurrentHashMap <>();
    /**
     * Holds AlertRetriever.conf, with ALERTURL's <IP> replaced by this DC's host:port and an added
     * testRun entry.
     */
    public final ConcurrentHashMap<String, String> alertConfig = new ConcurrentHashMap <>();     
    
    //tiercolor
     public Set <String> tierColors = ConcurrentHashMap.newKeySet();
    
    //mapping of neevdash if and id
    
     public static ConcurrentHashMap<String, String> idToname = new ConcurrentHashMap<>();
    
     public static ConcurrentHashMap<String, String> nameToid = new ConcurrentHashMap<>();
    
   //Cache refresh time interval
    public Double cacheRefreshtimeInterval = (double)(60 * 60 * 1000);
	// configfile path
    public String configFilesPath;
    //DC IP
    public String dcIp;
    
    /**
     * Set from DebugModeConfig.json's DebugMode flag; static, so one instance's init switches it
     * for all.
     */
    public static boolean debugMode = false;
    /**
     * The raw DebugModeAlertTime text; it is not parsed here.
     */
    public static String debugModeAlertTime;
    /**
     * A plain HashSet, unlike the concurrent collections around it; filled in validateDebugConfig
     * with the AlertHistorycsvpath of each AlertHistory element that has a non-empty value.
     */
    public final HashSet<String>  debugFileName = new HashSet<>();
    public  String  CurrentDebugFileName;
    /**
     * Keyed by AlertHistorycsvpath exactly as written in the JSON, whereas alertHistorycsvMap
     * below is keyed by that path resolved as a File under workDir.
     */
    public final ConcurrentHashMap<String,Long>  alertFileNametocavEpoch = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String,String>  alertEpochtoTestrun = new ConcurrentHashMap<>();
    
     public final ConcurrentHashMap<File, Long> alertHistorycsvMap = new ConcurrentHashMap<>();    
     public final ConcurrentHashMap<String, String> dcIpmapDebugmode = new ConcurrentHashMap<>();
    
    /**
     * Shares its name with the RcaEngineLogger appender whose File key loadConfiguration points at
     * Rcatool.log.
     */
    public  static final Logger rcaEngineLogger = Logger.getLogger("RcaEngineLogger");
    //machine config of each DC
    public final static ConcurrentHashMap<String,MachineConfig> machineConfigMap = new ConcurrentHashMap<>();
    
    public static HashMap<String,String>  checkIPRCAVectorconfig = new HashMap<>();
    
    /**
     * Filled from DrillDownMetrices.txt; the two sets below are filled the same way from
     * AllTransactionPatternsCheckIprca.txt and nonanomalousiprcacheckMetric.txt.
     */
    public  final  Set <String> iprcaMapping = ConcurrentHashMap.newKeySet();	
    
    /**
     * Filled from masterdcinf.conf, or, when machine config parsing fails, with this DC's own
     * host, port, testRun and protocol.
     */
    public  final static ConcurrentHashMap <String, String> masterConfig = new ConcurrentHashMap <>();
    
    public static ConcurrentHashMap<String,String>  apifailurecase = new ConcurrentHashMap<>();
    
    public  final  Set <String> AllTransactionPatternsCheckIprca = ConcurrentHashMap.newKeySet();
    public  final  Set <String> nonanomalousiprcaMapping = ConcurrentHashMap.newKeySet();
    
    /**
    * Initalize the rca engine properties from filr
    * @param constantFilePath
    * @param IP
	 * @throws Exception 
    */
                
    public void init(String constantFilePath, String IP) throws Exception
    {                 
        // IP is expected as host:port; only the host part picks the per-DC folder, while the full
        // string becomes dcIp and, through it, API.
        String[] ipPort = IP.split(":");        
        
        // When a directory for this host exists under multiDcConfig, its config subfolder holds
        // the files; otherwise constantFilePath itself does, and every later read through
        // configFilesPath follows that choice.
        if(new File(constantFilePath + "multiDcConfig" + File.separator + ipPort[0]).exists())
        {                     
          configFilesPath = constantFilePath + File.separator+ "multiDcConfig" + File.separator + ipPort[0] + File.separator + "config" + File.separator;  
        }
        else
        {
            configFilesPath = constantFilePath;
        }
             
        // Trimmed only here; ipPort above was split from the untrimmed IP.
        dcIp = IP.trim();
        
        // Order matters: setProperties needs configFilesPath and dcIp and fills sysConfig, whose
        // workDir both loadConfiguration and validateDebugConfig then read.
        setProperties();
        
        loadConfiguration(sysConfig.get("workDir"));
        
        validateDebugConfig();
        // Stored in a transient field; writeObject and readObject carry it through serialization.
        systemProxy = setProxyConfiguration(constantFilePath);
        
             // Each numeric key below must be present and well formed: the Integer, Long and
             // Double parsers throw on a missing or non-numeric value, which aborts init with
             // later fields still at their defaults. Boolean parsing never throws, and plain gets
             // leave null for missing keys.
             alertEnginelaginmin=Integer.parseInt(constants.get("alertEnginelaginmin"));
             activeBreakTimemin=Double.parseDouble(constants.get("activeBreakTimemin"));
             BackCorrAPI=constants.get("BackCorrAPI");
             // These API fields are static, so this assignment replaces them for every Constants
             // instance.
             GetGraphNameAPI=constants.get("GetGraphNameAPI");
             GrpGraphNameToIdAPI = constants.get("GrpGraphNameToIdAPI");
             CheckGraphAPI = constants.get("CheckGraphAPI");
             tsdbcheckgraphAPI = constants.get("tsdbcheckgraphAPI");
             groupcallAPI = constants.get("groupcallAPI");
             fetchAPI = constants.get("fetchAPI");
             N_AnomalousServers=Integer.parseInt(constants.get("N_AnomalousServers"));
             N_Anomaloustxn = Integer.parseInt(constants.get("N_Anomaloustxn"));
             // Defaults such as 6*60*1000, that is 360000 ms, for timeInterval_ms apply only when
             // init is never called.
             timeInterval_ms=Double.parseDouble(constants.get("timeInterval_ms"));
             onehitTime_ms=Double.parseDouble(constants.get("onehitTime_ms"));        
             // The key names the unit: sleepTime_ms is taken as milliseconds with no conversion.
             sleepTime=Long.parseLong(constants.get("sleepTime_ms")); 
             confScore = Double.parseDouble(constants.get("confidenceScore")); 
             tWinNrstmin=Integer.parseInt(constants.get("tWinNrstmin")); 
             mailFrequencyMin = Double.parseDouble(constants.get("mailFrequencyMin")); 
             nRcaWorkerThread = Integer.parseInt(constants.get("nRcaWorkerThread"));
             reducedNodeEngine = Boolean.parseBoolean(constants.get("reducedNodeEngine"));
             alertInterface = constants.get("alertInterface");
             resourceThresholdpct = Double.parseDouble(constants.get("resourceThresholdpct"));
             Nconsecutiveflatnesscheck = Integer.parseInt(constants.get("Nconsecutiveflatnesscheck"));
             rcaEngineSleepMin = Long.parseLong(constants.get("rcaEngineSleepMin"));
             sevFilterPos = Integer.parseInt(constants.get("sevFilterPos"));
             usefetchApi = Boolean.parseBoolean(constants.get("usefetchApi"));
             jumpTimeinMin = Integer.parseInt(constants.get("jumpTimeinMin"));
             Tierincidentcutofftime = Long.parseLong(constants.get("Tierincidentcutofftime"));
             IncidentHoldwindowmin = Integer.parseInt(constants.get("IncidentHoldwindowmin")); 
             TierIncidentServCount = Integer.parseInt(constants.get("TierIncidentServCount")); 
             cpuMetric = constants.get("cpuMetricId");
             responseTimeMetricId=constants.get("responseTimeMetricId");
             integrationresponseTimeMetricId=constants.get("integrationresponseTimeMetricId");
             prunRoots = Boolean.parseBoolean(constants.get("prunRoots"));
             PruningApi = constants.get("PruningAPI");
             // Config holds seconds; a value of 2 becomes 2000 ms, the same as the field's
             // default.
             connectionTimeoutinmillis = Integer.parseInt(constants.get("connectionTimeoutinsec")) * 1000;
             applyAggregation = Boolean.parseBoolean(constants.get("applyAggregation"));
             DupperFenceSupport = Integer.parseInt(constants.get("DupperFenceSupport"));
             VupperFenceSupport = Integer.parseInt(constants.get("VupperFenceSupport"));
             datapercentageAnomalywindow =  Double.parseDouble(constants.get("datapercentageAnomalywindow"));
             integrationTierprefix = constants.get("integrationTierprefix");
             AggregatedServInst = constants.get("AggregatedServInst");
             enabledbConnectionPool = Boolean.parseBoolean(constants.get("enabledbConnectionPool"));
             USEAPI = Boolean.parseBoolean(constants.get("USEAPI"));
             // Stored as the configured day count times 24, so 7 becomes 168.
             AggregationApibizzday = (Integer.parseInt(constants.get("AggregationApibizzday"))) * 24;
             // Hours to milliseconds: 1 becomes 3600000, matching the default 60*60*1000.
             cacheRefreshtimeInterval = ((Double.parseDouble(constants.get("cacheRefreshtimeIntervalinhour"))) * 60 * 60 * 1000);
             
              // Passes database name, user and password from hostDetails.conf, the pool switch,
              // the psql date format, and batchSize, minIdle and poolSize from constants; those
              // three must be numeric or init throws here.
              new db.Constants(sysConfig.get("dbName"), sysConfig.get("dbUserName"), sysConfig.get("dbPassWord"),enabledbConnectionPool,
                               psqlInputFormat,Integer.parseInt(constants.get("batchSize")),Integer.parseInt(constants.get("minIdle")),
                               Integer.parseInt(constants.get("poolSize")),true);
              
              new Cav.ML.Utility.Constants(constantFilePath);
    }
    
    /**
     * Returns null, meaning no proxy, when Host, Port or ProxyType is "-" or empty, or ProxyType is
     * DIRECT. All three keys must be present, and Port must be numeric.
     */
    private Proxy setProxyConfiguration(String constantFilePath) throws Exception
    {
        // Read from constantFilePath rather than configFilesPath, so a per-DC folder does not get
        // its own proxy setting.
        HashMap<String, String> proxySettings = Utils.extractProperties(constantFilePath + "sysConfig" + File.separator + "ProxySettings.conf", "=");
        
        if(proxySettings.get("Host").equals("-") || proxySettings.get("Port").equals("-") || proxySettings.get("ProxyType").equals("-"))
            return null;
        
        if(proxySettings.get("Host").isEmpty() || proxySettings.get("Port").isEmpty() || proxySettings.get("ProxyType").isEmpty())
            return null;
        
        // Matching ignores case: SOCKS gives a SOCKS proxy, DIRECT gives none, and any other text,
        // HTTP included, falls back to HTTP.
        Proxy.Type proxyType;
        //PROXY TYPE
        if(proxySettings.get("ProxyType").equalsIgnoreCase("SOCKS")) proxyType = Proxy.Type.SOCKS;
        else if(proxySettings.get("ProxyType").equalsIgnoreCase("DIRECT")) return null;   //a DIRECT proxy takes no address
        else proxyType = Proxy.Type.HTTP;   //Default
        
        //Proxy Address
        InetSocketAddress inetSocketAddress = new InetSocketAddress(proxySettings.get("Host"), Integer.parseInt(proxySettings.get("Port")));
        
        // InetSocketAddress tries to resolve Host when built, and its constructor throws when Port
        // lies outside 0 to 65535.
        return new Proxy(proxyType, inetSocketAddress);
    }
    /**
    * Method to set properties of constants file 
    */
       
    public void setProperties()throws Exception {
        
        //System ConsstantsFile 
        constants.putAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "ConstantsFile.txt", "="));
        //APIFile 
        constants.putAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "APIFile.conf", "="));
        
        //sysConfig.conf
        sysConfig.putAll(Utils.extractProperties(configFilesPath + "sysConfig" + File.separator + "hostDetails.conf", "="));
                                                        
        // PLugin File
        pluginconfig.putAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "ExcepHotspot.conf", "="));                        
        
        //Assigning Value to API field        
        API = dcIp;
        
        //Reading from hostRCAMon.conf
        DcTestrun.putAll(Utils.extractProperties(configFilesPath + "sysConfig" + File.separator + "hostRCAMon.conf", "\\|"));
       
        // hostRCAMon.conf lines are split on '|' into DC address and test run; init stops with a
        // bare Exception when this DC's host:port has no entry.
        if(!DcTestrun.containsKey(dcIp)) throw new Exception();
      
        fromTimeStamp = sysConfig.get("timestamp");
        
        try
        {
            // Only a timestamp shaped like MM/dd/yyyy_HH:mm:ss passes; the underscore then becomes
            // a space to fit INPUTFORMAT. A missing key, which gives null to the matcher, or any
            // other shape lands in the catch and becomes -1.
            Pattern DATE_PATTERN = Pattern.compile("^\\d{2}/\\d{2}/\\d{4}_\\d{2}:\\d{2}:\\d{2}");
            
            if(!DATE_PATTERN.matcher(fromTimeStamp).matches()) throw new Exception();
            
            fromTimeStamp = fromTimeStamp.replace("_", " ");
        }
        catch(Exception ex)
        {
          fromTimeStamp="-1";  
        }
            
        // With no usable timestamp, processing starts five minutes before now, formatted with
        // INPUTFORMAT.
        if(fromTimeStamp.equals("-1")) fromTimeStamp = TimeMorpher.millisToDate(System.currentTimeMillis() - 5 * 60 * 1000 , INPUTFORMAT);
        
        //DrillDownMetrices
        iprcaMapping.addAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "DrillDownMetrices.txt"));
        
        //AllTransactionPatternsCheckIprca for Transaction Patterns
        AllTransactionPatternsCheckIprca.addAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "AllTransactionPatternsCheckIprca.txt"));
        
        //nonanomalousiprcacheckMetric for non anomalous  Case
        nonanomalousiprcaMapping.addAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "nonanomalousiprcacheckMetric.txt"));
        	
        TestRun = DcTestrun.get(dcIp);
        
        //AlertRetriver.conf
        alertConfig.putAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "AlertRetriever.conf", "="));
       
        // API equals dcIp, so <IP> becomes host:port, not just the host. ALERTURL must exist in
        // AlertRetriever.conf, and tsdbalertAPI in constants below, or replace is called on null
        // and setProperties throws.
        alertConfig.put("ALERTURL", alertConfig.get("ALERTURL").replace("<IP>", API));
        alertConfig.put("testRun", TestRun);
        
        tsdbalertAPI = constants.get("tsdbalertAPI").replace("<IP>", API);
        // Same URL as alertConfig's ALERTURL after the substitution above.
        rtgalertAPI = alertConfig.get("ALERTURL");
        
        //TierColor
        tierColors.addAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "TierColor.conf"));        
        
        // The whole file text goes to Helper.aggregatedinstanceFileParser, and its resulting map
        // is copied into aggregatedInstances.
        aggregatedInstances.putAll(Helper.aggregatedinstanceFileParser(Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "AggregatedInstances.conf", "")));
    
        
        //Pluginconfig File ContantMetricIds.txt
        constants.putAll(Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "ContantMetricIds.txt", "="));
        
        //output data directory
        IncidentdataDir=sysConfig.get("workDir")+File.separator+"logs"+File.separator+"IncidentData"+File.separator;
        
        // Both skip times are a configured factor multiplied by metricDataInterval from
        // hostDetails.conf; an interval of 2 and a factor of 5 give 10. The factors come from
        // constants, which by now also holds ContantMetricIds.txt, whose keys overwrite earlier
        // ones of the same name.
        forwardSkipTimeInminutes = Double.parseDouble(sysConfig.get("metricDataInterval")) * Double.parseDouble(constants.get("forwardSkipTimeinminutes"));
        backwardSkipTimeInminutes=Double.parseDouble(sysConfig.get("metricDataInterval"))*Double.parseDouble(constants.get("backwardSkipTimeinminutes"));        
        
        //Machine config geo data
        String machineConfig=Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "MachineCredentials.json", "");
        // These request bodies are kept as raw text and are not parsed here.
        grouprequestconf=Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "GroupRequest.json", "");
        tsdbrequestconf=Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator + "TsdbRequest.json", "");
        tsdbalertrequestconf=Utils.ReadFromfile(configFilesPath + "rcaConfig" + File.separator+"tsdbalertRequest.json","");
        // Any failure inside this block, from unparsable JSON, a missing field or an unreadable
        // masterdcinf.conf, goes to the catch; machine entries already added stay in
        // machineConfigMap.
        try
        { 
        JsonParser jp = new JsonParser();
        // The root must be a JSON object holding a machineSpecificConfig object whose members each
        // become one MachineConfig keyed by the member name.
        JsonObject jObj = jp.parse(machineConfig).getAsJsonObject();                 
        JsonObject config=jObj.get("machineSpecificConfig").getAsJsonObject();
        for(Map.Entry<String,JsonElement> kVp : config.entrySet())
        {
            JsonObject entryObject = kVp.getValue().getAsJsonObject();
            // Every field read here must exist and be a JSON primitive, or getAsString throws and
            // the rest of the block is skipped.
            MachineConfig machineEntry=new MachineConfig(
                    kVp.getKey(),
                    entryObject.get("chkgraphApiAccessToken").getAsString(),
                    entryObject.get("chkgraphApiSID").getAsString(),
                    entryObject.get("nvip").getAsString(),
                    entryObject.get("nvTestrun").getAsString(),
                    entryObject.get("nvChkgraphApiAccessToken").getAsString(),
                    entryObject.get("nvChkgraphApiSID").getAsString()
                    );
                    // ndTestrun is required as well; it goes through a setter rather than the
                    // constructor.
                    machineEntry.setNdTestrun(entryObject.get("ndTestrun").getAsString());

            // The map is static, so entries from several instances' inits coexist and a repeated
            // key is replaced.
            machineConfigMap.put(kVp.getKey(),machineEntry);  
        }
        //masterdcinf
        masterConfig.putAll(Utils.extractProperties(configFilesPath + "fpgConfig" + File.separator + "masterdcinf.conf", "="));

        
        }
        catch(Exception ex)
        {
           // fall back to this DC as master
           String[] dcIpSplit =dcIp.split(":");
           // dcIp must contain a colon here, or reading index 1 throws out of setProperties.
           masterConfig.put("masterName", dcIpSplit[0]);
           masterConfig.put("masterTomcatPort", dcIpSplit[1]);
           masterConfig.put("masterTestRun", sysConfig.get("testRun"));
           masterConfig.put("masterProtocol", sysConfig.get("protocol"));
        }
    }
    
     /**
      * Builds log4j settings from the config folder's log4j.properties, redirects four appender
      * files under workDir, then applies them with PropertyConfigurator.
      */
     public void loadConfiguration(String workDir) throws Exception
     {
         Properties props = new Properties();
        
         HashMap<String, String> properties = Utils.extractProperties(configFilesPath + "rcaConfig" + File.separator + "log4j.properties", "=");
        
         // Host part only, so the mail, event and service log names differ per DC while
         // Rcatool.log keeps one name under workDir.
         String ip = dcIp.split(":")[0];
        
         String rcalogFile = workDir + File.separator + "logs"+File.separator + "rcalogs" + File.separator+"Rcatool.log";
         String MailLogFile = workDir + File.separator + "logs"+File.separator + "maillogs" + File.separator+"Mail_Rcatool_"+ ip + ".log";
         String EventLogFile = workDir + File.separator + "logs"+File.separator + "EventLogs" + File.separator+"Events_Rcatool_" + ip + ".log";
         String ServiceLogFile = workDir + File.separator + "logs"+File.separator + "ServiceLogs" + File.separator+"Services_Rcatool_" + ip + ".log";
                
         // These puts replace any File value for the same appenders that log4j.properties
         // supplied.
         properties.put("log4j.appender.EventLogger.File", EventLogFile);
         properties.put("log4j.appender.MailLogger.File", MailLogFile);
         properties.put("log4j.appender.ServiceLogger.File", ServiceLogFile);
         properties.put("log4j.appender.RcaEngineLogger.File", rcalogFile);
         
         // Copied into a Properties object because PropertyConfigurator.configure takes one; the
         // configuration applies to log4j across the whole JVM.
         properties.forEach( (k,v) -> props.setProperty(k,v));
         PropertyConfigurator.configure(props);
     }
   
     
     /**
      * Reads DebugModeConfig.json into the static debug flag and alert time and into the
      * per-instance history and DC-mapping maps; a root object with no members makes init throw.
      */
     private void validateDebugConfig() throws Exception
    {
     
        JsonObject jsonObject = Utils.readFileasJson(configFilesPath + "rcaConfig" + File.separator + "DebugModeConfig.json");

        if(jsonObject.entrySet().isEmpty()) throw new Exception();
        
        debugMode = jsonObject.get("DebugMode").getAsBoolean();    
        
        // AlertHistory, DcMapping, DebugMode and DebugModeAlertTime must all be present, or get
        // returns null and init throws.
        JsonArray csvArray = jsonObject.get("AlertHistory").getAsJsonArray();
        
        for(JsonElement ele : csvArray)
        {
        // An element is recorded once per non-empty value it holds, so repeats just rewrite the
        // same keys; an element whose values are all empty is skipped. Each recorded element needs
        // AlertHistorycsvpath, CavEpochDiffms and TestRun.
        for(Map.Entry<String,JsonElement> kVp : ele.getAsJsonObject().entrySet())
        {
          if(!kVp.getValue().getAsString().isEmpty())
          {
              File alertHistorycsv = new File(sysConfig.get("workDir") + File.separator + ele.getAsJsonObject().get("AlertHistorycsvpath").getAsString());
              Long cavEpochDiff =ele.getAsJsonObject().get("CavEpochDiffms").getAsLong();
              alertHistorycsvMap.put(alertHistorycsv,cavEpochDiff);
              alertFileNametocavEpoch.put(ele.getAsJsonObject().get("AlertHistorycsvpath").getAsString(),cavEpochDiff);
              alertEpochtoTestrun.put(ele.getAsJsonObject().get("AlertHistorycsvpath").getAsString(),ele.getAsJsonObject().get("TestRun").getAsString());
              debugFileName.add(ele.getAsJsonObject().get("AlertHistorycsvpath").getAsString());  
          }
        }
        }
        JsonArray dcMapArray = jsonObject.get("DcMapping").getAsJsonArray();
        for(JsonElement ele : dcMapArray)
        {
        for(Map.Entry<String,JsonElement> kVp : ele.getAsJsonObject().entrySet())
        {
            // Members of every DcMapping element go into one flat map, so a key repeated in a
            // later element wins.
            dcIpmapDebugmode.put(kVp.getKey(), kVp.getValue().getAsString()); 
        }
        }
        debugModeAlertTime = jsonObject.get("DebugModeAlertTime").getAsString(); 
    }
     
    /**
     * Serializes the given Constants, not this, to indented JSON with Gson, which skips static and
     * transient fields, so systemProxy and every static setting are absent. On failure the stack
     * trace is printed and an empty string is returned.
     */
    public String printInitializeProperty(String runningNode, Constants initializeConfig) {
        String configJson = "";
        try {
                Gson g = new GsonBuilder().setPrettyPrinting().create();
                configJson = g.toJson(initializeConfig);
        } catch (Exception e) {
                e.printStackTrace();
        }
        return configJson;
    }

    /**
     * Writes the proxy type and address after the default fields, as two objects that are null
     * when no proxy is set; readObject must read them in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(systemProxy == null ? null : systemProxy.type());
        out.writeObject(systemProxy == null ? null : systemProxy.address());
    }

    /**
     * Rebuilds systemProxy from the two extra objects; when the type is null the transient field
     * keeps its default null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Proxy.Type proxyType = (Proxy.Type) in.readObject();
        SocketAddress proxyAddress = (SocketAddress) in.readObject();
        if(proxyType != null) systemProxy = new Proxy(proxyType, proxyAddress);
    }

     

   }
