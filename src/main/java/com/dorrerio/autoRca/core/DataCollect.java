/*
 * Fills URL templates with the master server address and per-call values, sends an HTTP GET
 * through OkhttpConnections with the given proxy, and returns the response body as text. Each
 * public entry point hands off to one private loader, and the name-to-id entry also parses the
 * reply into a "groupId_graphId" string. Every loader reads the protocol, host name and Tomcat
 * port from Constants.masterConfig, so that map must be filled before any call. A failed request
 * never throws to the caller: its stack trace is logged through Utils.logEvents and "" is
 * returned.
 */
package com.dorrerio.autoRca.core;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.constants.Constants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DataCollect
{
  private static String LoadData(String url, String grpGraphId, Proxy proxy)
  {
    url = url.replace("<IP>", Constants.masterConfig.get("masterProtocol") + "://" + Constants.masterConfig.get("masterName") + ":" + Constants.masterConfig.get("masterTomcatPort"));
    url = url.replace("<GroupGraphIdVal>", grpGraphId );
    
    // This step runs after substitution, so spaces inside substituted values are also sent as %20,
    // and every double quote is dropped from the final URL.
    url = url.replace(" ", "%20").replace("\"", "");
    
    Constants.rcaEngineLogger.info("getting causers" + " by url ==> " + url);
    String json="";
    try
    {
      // The one timeout value from Constants is passed for all three timeout arguments.
      json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      StringWriter sw = new StringWriter();
      PrintWriter px = new PrintWriter(sw);
      e.printStackTrace(px);
      // The stack trace text is collected in a StringWriter so it can be logged together with the
      // failing URL; json keeps its "" value and is returned.
      Utils.logEvents(sw.toString(), "Exception in BackCorrelationApi: " + url);
      try
      {
        sw.flush();
        sw.close();
        px.flush();
        px.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    return json;
  }
  
  /**
   * Follows the same flow as the loader above, but fills <groupIdvalue>, <graphIdvalue> and
   * <NodeIp>.
   */
  private static String LoadData(String url, String startTime, String endTime, String groupId, String graphId, String nodeIp, Proxy proxy)
  {
    url = url.replace("<IP>", Constants.masterConfig.get("masterProtocol") + "://" + Constants.masterConfig.get("masterName") + ":" + Constants.masterConfig.get("masterTomcatPort"));
    url = url.replace("<groupIdvalue>", groupId);
    url = url.replace("<graphIdvalue>", graphId);
    url = url.replace("<NodeIp>", nodeIp);
    
    url = url.replace(" ", "%20").replace("\"", "");
    String json="";

    try
    {
      json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      StringWriter sw = new StringWriter();
      PrintWriter px = new PrintWriter(sw);
      e.printStackTrace(px);
      Utils.logEvents(sw.toString(), "Exception in GetGraphNameAPI: " + url);
      try
      {
        sw.flush();
        sw.close();
        px.flush();
        px.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return json;
  }

  /**
   * Returns the raw JSON text, or "" when the request fails.
   */
  public static String runApi(String grpGraphId, String BackCorrAPI, Proxy proxy)
  {
    return LoadData(BackCorrAPI, grpGraphId, proxy);
  }

  public static String runApi(String groupId, String graphId, String startTime, String endTime, String nodeIp, String GetGraphNameAPI, Proxy proxy)
  {
    return LoadData(GetGraphNameAPI, startTime, endTime, groupId, graphId, nodeIp, proxy);
  }
  
  /**
   * Looks up the ids for a group name and graph name and returns them as "groupId_graphId", or ""
   * when the request or the parsing fails.
   */
  public static String runGrpGraphNameToIdApi(String groupName, String graphName, String nodeIp, String GrpGraphNameToIdAPI, Proxy proxy)
  {
    String jsonResponse = LoadGrpGraphIdData(GrpGraphNameToIdAPI, groupName, graphName, nodeIp, proxy);
    return grpGraphNameToIdParser(jsonResponse);
  }

  /**
   * String.valueOf on a JsonElement gives its JSON text, so the string ids "12" and "34" arrive
   * quoted and come out as "12_34" once the quotes are stripped. An absent field becomes the text
   * "null", giving for example "null_34". A parse failure, a reply that is not an object, or a
   * missing metricinfo object all return "".
   */
  private static String grpGraphNameToIdParser(String jsonResponse)
  {
     try
     {
      JsonParser jp = new JsonParser();
      JsonElement jsonElement = jp.parse(jsonResponse);
      JsonObject jsonObject = (JsonObject)jsonElement;
      JsonObject metricInfoJobj = jsonObject.getAsJsonObject("metricinfo");
      String GroupId = String.valueOf(metricInfoJobj.get("GroupId"));
      String GraphId = String.valueOf(metricInfoJobj.get("GraphId"));
      
      return GroupId.replace("\"", "") + "_" + GraphId.replace("\"", "");
     }
     catch(Exception e)
     {
       e.printStackTrace(); 
       return "";
     }
  }
  /**
   * Works like the parser above, but reads GroupId and GraphId from the top-level object rather
   * than from metricinfo.
   */
  private static String grpGraphNameToIdParserv1(String jsonResponse)
  {
     try
     {
      JsonParser jp = new JsonParser();
      JsonElement jsonElement = jp.parse(jsonResponse);
      JsonObject jsonObject = (JsonObject)jsonElement;
      String groupId = String.valueOf(jsonObject.get("GroupId"));
      String graphId = String.valueOf(jsonObject.get("GraphId"));
      
      return groupId.replace("\"", "") + "_" + graphId.replace("\"", "");
     }
     catch(Exception e)
     {
       e.printStackTrace(); 
       return "";
     }
  }
  
  /**
   * Substitutes group name, graph name (both URL-encoded) and node IP into the template and returns
   * the response, or "" on failure.
   */
  private static String LoadGrpGraphIdData(String url, String groupName, String graphName, String nodeIp, Proxy proxy)
  {
    url = url.replace("<IP>", Constants.masterConfig.get("masterProtocol") + "://" + Constants.masterConfig.get("masterName") + ":" + Constants.masterConfig.get("masterTomcatPort"));
    // URLEncoder turns spaces into "+", so the later space-to-%20 step only touches spaces from
    // the template or nodeIp. Quotes are removed before encoding so they are not sent as %22.
    url = url.replace("<GroupNameValue>", URLEncoder.encode(groupName.replace("\"", ""), StandardCharsets.UTF_8));
    url = url.replace("<GraphNameValue>", URLEncoder.encode(graphName.replace("\"", ""), StandardCharsets.UTF_8));
    url = url.replace("<NodeIp>", nodeIp);
    
    url = url.replace(" ", "%20").replace("\"", "");
    
    String json="";
    try
    {
      json = OkhttpConnections.sendGetRequest(url, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, Constants.connectionTimeoutinmillis, proxy);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      StringWriter sw = new StringWriter();
      PrintWriter px = new PrintWriter(sw);
      e.printStackTrace(px);
      Utils.logEvents(sw.toString(), "Exception in GrpGraphNameToIdAPI: " + url);
      try
      {
        sw.flush();
        sw.close();
        px.flush();
        px.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return json;
  }
}
