/*
 * Immutable pair of the graph and tierIpmap strings, both kept as raw text and not parsed here.
 */
package db.schema;

/**
 * Row of the txn_flow table. graph is "tier#@#txn->tier#@#txn, ..."; tierIpmap is
 * {"tier":"ip",...}.
 */
public class TxnFlow {

  private String graph;
  private String tierIpmap;

  public TxnFlow(String graph, String tierIpmap) {
    this.graph = graph;
    this.tierIpmap = tierIpmap;
  }

  public String getGraph() {
    return graph;
  }

  public String getTierIpmap() {
    return tierIpmap;
  }
}
