// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): per data centre credentials.
package Cav.ML.Utility;

public class MachineConfig {
  private String chkgraphApiAccessToken;
  private String chkgraphApiSID;
  private String ndTestrun;

  // The engine reads only the check graph credentials and the test run of this data centre.
  public MachineConfig(String key, String chkgraphApiAccessToken, String chkgraphApiSID, String nvip,
      String nvTestrun, String nvChkgraphApiAccessToken, String nvChkgraphApiSID) {
    this.chkgraphApiAccessToken = chkgraphApiAccessToken;
    this.chkgraphApiSID = chkgraphApiSID;
  }

  public void setNdTestrun(String ndTestrun) { this.ndTestrun = ndTestrun; }
  public String getChkgraphApiAccessToken() { return chkgraphApiAccessToken; }
  public String getChkgraphApiSID() { return chkgraphApiSID; }
  public String getNdTestrun() { return ndTestrun; }
}
