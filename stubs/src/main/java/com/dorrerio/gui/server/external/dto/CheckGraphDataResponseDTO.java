// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): TSDB check graph reply.
package com.dorrerio.gui.server.external.dto;

/** errorMsg is null on success. */
public class CheckGraphDataResponseDTO {
  private String errorMsg;
  private VectorData[] sampleData = new VectorData[0];

  public String getErrorMsg() { return errorMsg; }
  public VectorData[] getSampleData() { return sampleData; }

  public static class VectorData {
    private String vecName;
    private Sample[] data = new Sample[0];

    public String getVecName() { return vecName; }
    public Sample[] getData() { return data; }
  }

  public static class Sample {
    /** MM/dd/yy HH:mm:ss */
    private String packetTime;
    private Double graphValue;
    private double count;
    private double min;
    private double max;

    public String getPacketTime() { return packetTime; }
    public Double getGraphValue() { return graphValue; }
    public double getCount() { return count; }
    public double getMin() { return min; }
    public double getMax() { return max; }
  }
}
