// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): per data centre credentials.
package Cav.ML.Utility;

public class MachineConfig {
  private String key;
  private String chkgraphApiAccessToken;
  private String chkgraphApiSID;
  private String nvip;
  private String nvTestrun;
  private String nvChkgraphApiAccessToken;
  private String nvChkgraphApiSID;
  private String ndTestrun;

  public MachineConfig(String key, String chkgraphApiAccessToken, String chkgraphApiSID, String nvip,
      String nvTestrun, String nvChkgraphApiAccessToken, String nvChkgraphApiSID) {
    this.key = key;
    this.chkgraphApiAccessToken = chkgraphApiAccessToken;
    this.chkgraphApiSID = chkgraphApiSID;
    this.nvip = nvip;
    this.nvTestrun = nvTestrun;
    this.nvChkgraphApiAccessToken = nvChkgraphApiAccessToken;
    this.nvChkgraphApiSID = nvChkgraphApiSID;
  }

  public void setNdTestrun(String ndTestrun) { this.ndTestrun = ndTestrun; }
  public String getKey() { return key; }
  public String getChkgraphApiAccessToken() { return chkgraphApiAccessToken; }
  public String getChkgraphApiSID() { return chkgraphApiSID; }
  public String getNvip() { return nvip; }
  public String getNvTestrun() { return nvTestrun; }
  public String getNvChkgraphApiAccessToken() { return nvChkgraphApiAccessToken; }
  public String getNvChkgraphApiSID() { return nvChkgraphApiSID; }
  public String getNdTestrun() { return ndTestrun; }
}
