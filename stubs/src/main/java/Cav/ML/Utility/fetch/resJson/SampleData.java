// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): one metric sample.
package Cav.ML.Utility.fetch.resJson;

/** graphVal -1 with count 0 marks a sample without traffic. */
public class SampleData {
  private double graphVal;
  private long timeStampMillis;
  private String timeStampStr;
  private double count;
  private double min;
  private double max;

  public SampleData(double graphVal, long timeStampMillis, String timeStampStr) {
    this(graphVal, timeStampMillis, timeStampStr, 0, graphVal, graphVal);
  }

  public SampleData(double graphVal, long timeStampMillis, String timeStampStr, double count, double min, double max) {
    this.graphVal = graphVal;
    this.timeStampMillis = timeStampMillis;
    this.timeStampStr = timeStampStr;
    this.count = count;
    this.min = min;
    this.max = max;
  }

  public double getGraphVal() { return graphVal; }
  public long getTimeStampMillis() { return timeStampMillis; }
  public String getTimeStampStr() { return timeStampStr; }
  public double getCount() { return count; }
}
