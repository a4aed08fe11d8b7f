// Stand-in for the platform's ML outlier library (outside library, not served by Maven Central): a detection result.
package com.ml;

import java.util.ArrayList;
import java.util.List;

public class Outliers {
  /** Ascending indices into the values handed to the detector. */
  ArrayList<Integer> indices = new ArrayList<>();
  /** Baseline fence, or -1 when no baseline was used. */
  double aggregatedValue = -1;
  boolean cacheHit;
  String aggregationVector = "";
  /** Time spent on HTTP calls, ms. */
  long apiTime;

  public List<Integer> getIndices() { return indices; }
  public double getAggregatedValue() { return aggregatedValue; }
  public boolean getCacheHit() { return cacheHit; }
  public String getAggregationVector() { return aggregationVector; }
  public long getApiTime() { return apiTime; }
}
