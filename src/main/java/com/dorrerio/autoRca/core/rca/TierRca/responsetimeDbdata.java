/*
 * Carries the response-time RCA result of one transaction as plain fields with no accessors, so
 * only serialisation ever reads them.
 */
package com.dorrerio.autoRca.core.rca.TierRca;

import com.dorrerio.autoRca.core.rca.TierRca.ResponseRCA.RooTieresult;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Response-time analysis of one transaction, serialised with Gson inside Dbdata.
 */
public class responsetimeDbdata {
  /**
   * The constructor keeps the given map and set references, so any change made to them after
   * construction shows up when the object is serialised.
   */
  private HashMap<String, RooTieresult> probable;
  private HashMap<String, RooTieresult> allprobable;
  private HashMap<String, String> tierIps;
  private HashSet<String> txnflow;
  private HashSet<String> dbFlow;

  public responsetimeDbdata(HashMap<String, RooTieresult> probable, HashMap<String, RooTieresult> allprobable, HashMap<String, String> tierIps, HashSet<String> txnflow, HashSet<String> dbFlow) {
    this.probable = probable;
    this.allprobable = allprobable;
    this.tierIps = tierIps;
    this.txnflow = txnflow;
    this.dbFlow = dbFlow;
  }
}
