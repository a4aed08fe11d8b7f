/*
 * Immutable value for one iprca_config row: all three fields are set by the constructor and read
 * through getters.
 */
package db.schema;

/**
 * Row of the iprca_config table. rootTier is "tier[@@level:name>...]##machineIp"; metric the
 * metric checked on the root tier; transaction the vector part appended to the root tier.
 */
public class IprcaConfig {

  private String rootTier;
  private String metric;
  private String transaction;

  /**
   * Arguments are stored as given, with no check that rootTier has the documented form.
   */
  public IprcaConfig(String rootTier, String metric, String transaction) {
    this.rootTier = rootTier;
    this.metric = metric;
    this.transaction = transaction;
  }

  public String getRootTier() {
    return rootTier;
  }

  public String getMetric() {
    return metric;
  }

  public String getTransaction() {
    return transaction;
  }
}
