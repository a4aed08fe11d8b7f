/*
 * Value object for one iprca row, built in one step by the constructor. The getters return the
 * stored collections themselves, not copies, so changes made through them alter this object.
 */
package db.schema;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Row of the iprca table: the server incidents created by one RCA beyond the server, keyed
 * "GB##rootTier##I<n>##incidentId". Bottom servers are the ones stored without analysis.
 */
public class IPRCA {

  private String key;
  private String rootTier;
  /**
   * The two id lists can hold duplicates, while bottomMservers is a set, so each bottom server
   * appears in it at most once.
   */
  private ArrayList<String> anomalous_serverIds;
  private ArrayList<String> nonAnomalous_serverIds;
  private HashSet<String> bottomMservers;

  public IPRCA(String key, String rootTier, ArrayList<String> anomalous_serverIds,
      ArrayList<String> nonAnomalous_serverIds, HashSet<String> bottomMservers) {
    this.key = key;
    this.rootTier = rootTier;
    this.anomalous_serverIds = anomalous_serverIds;
    this.nonAnomalous_serverIds = nonAnomalous_serverIds;
    this.bottomMservers = bottomMservers;
  }

  public String getKey() {
    return key;
  }

  public String getRootTier() {
    return rootTier;
  }

  public ArrayList<String> getAnomalous_serverIds() {
    return anomalous_serverIds;
  }

  public ArrayList<String> getNonAnomalous_serverIds() {
    return nonAnomalous_serverIds;
  }

  public HashSet<String> getBottomMservers() {
    return bottomMservers;
  }
}
