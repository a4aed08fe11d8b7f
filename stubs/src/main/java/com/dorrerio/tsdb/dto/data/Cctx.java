// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): client context of a request.
package com.dorrerio.tsdb.dto.data;

public class Cctx {
  private String cck;
  private String pk;
  private String u;
  private String prodType;

  public void setCck(String cck) { this.cck = cck; }
  public void setPk(String pk) { this.pk = pk; }
  public void setU(String u) { this.u = u; }
  public void setProdType(String prodType) { this.prodType = prodType; }
}
