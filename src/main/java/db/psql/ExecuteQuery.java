/*
 * Maps the engine's domain objects to and from rows of its alert, incident, priority, filter,
 * metric, correlation and IPRCA tables through the Sql helper, with positional parameters built
 * here. The row builders and readers keep their value order in step with the column constants, so
 * a column added to a constant needs a matching value and placeholder. Write paths mostly rely on
 * ON CONFLICT to insert or overwrite, and tier-level operations find server incidents by the
 * suffix of their id. Methods declared with throws let failures propagate to the caller.
 */
package db.psql;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import db.schema.Alert;
import db.schema.FilterRules;
import db.schema.IPRCA;
import db.schema.Incident;
import db.schema.IprcaConfig;
import db.schema.PriorityIncidentID;
import db.schema.TxnFlow;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine's queries on its PostgreSQL tables (schema.sql). Times are passed and returned as
 * "yyyy-MM-dd HH:mm:ss" text. Methods without "throws" print a failure and return an empty
 * result (null where noted).
 */
public class ExecuteQuery {

  /**
   * ipRcaMapType makes ip_rca_map JSON come back as a HashMap of HashSets rather than Gson's
   * default map and list types.
   */
  private static final Gson gson = new Gson();
  private static final Type ipRcaMapType = new TypeToken<HashMap<String, HashSet<String>>>() {
  }.getType();

  /**
   * The order of names here must match the order of values in alertRows and the 20 placeholders in
   * ALERT_VALUES.
   */
  private static final String ALERT_COLUMNS = "id, alert_type, status, tier, server, group_id, graph_id, severity, "
      + "prev_severity, alert_time, incident_id, alert_value, threshold, alert_message, tier_incident_id, r_name, ip, "
      + "version, anomalous, rca_flag";
  private static final String ALERT_VALUES = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";

  private static final String INCIDENT_COLUMNS = "id, status, remarks, start_time, end_time, root_cause, "
      + "probable_root_cause, server, tier, all_probable_root_causes, anomalous, alert_count, version, graph, ip, "
      + "rcastatus, system_generated_roots, ip_rca_map";
  /**
   * The 18 placeholders follow INCIDENT_COLUMNS; a null rcastatus is stored as 'Aborted', and
   * ip_rca_map is cast from JSON text to jsonb.
   */
  private static final String INCIDENT_VALUES = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,COALESCE(?,'Aborted'),?,?::jsonb";

  private static final String ACTIVE_COLUMNS = "id, status, start_time, end_time, server, tier, alert_count, anomalous, ip, version";

  // ---------------------------------------------------------------- alerts

  private static List<Object[]> alertRows(ArrayList<Alert> alerts) {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Alert a : alerts) {
      // alert_time goes through Sql.time, and every other field is bound as it is.
      rows.add(new Object[] {a.getId(), a.getAlertType(), a.getStatus(), a.getTier(), a.getServer(), a.getGroupId(),
          a.getGraphId(), a.getSeverity(), a.getPrevSeverity(), Sql.time(a.getAlertTime()), a.getIncidentId(),
          a.getAlertValue(), a.getThreshold(), a.getAlert_Message(), a.getTierIncidentid(), a.getrName(), a.getIp(),
          a.getVersion(), a.getAnomalous(), a.getRcaFlag()});
    }
    return rows;
  }

  private static Alert alert(ResultSet rs) throws SQLException {
    // rca_flag is read with getObject so that a NULL stays null, whereas anomalous uses getInt and
    // reads NULL as 0.
    return new Alert(rs.getString("id"), rs.getString("alert_type"), rs.getString("status"), rs.getString("tier"),
        rs.getString("server"), rs.getString("group_id"), rs.getString("graph_id"), rs.getString("severity"),
        rs.getString("prev_severity"), Sql.time(rs, "alert_time"), rs.getString("incident_id"),
        rs.getString("alert_value"), rs.getString("threshold"), rs.getString("alert_message"),
        rs.getString("tier_incident_id"), rs.getString("r_name"), rs.getString("ip"), rs.getString("version"),
        rs.getInt("anomalous"), (Integer) rs.getObject("rca_flag"));
  }

  /** Inserts new alerts; a duplicate (id, alert_time, incident_id) fails the call. */
  public static void writeAlerts(ArrayList<Alert> alerts) throws Exception {
    Sql.batch("INSERT INTO alerts (" + ALERT_COLUMNS + ") VALUES (" + ALERT_VALUES + ")", alertRows(alerts));
  }

  /** Inserts the alerts or overwrites the stored row of the same (id, alert_time, incident_id). */
  public static void upsertAlerts(ArrayList<Alert> alerts) {
    try {
      // The conflict target is (id, alert_time, incident_id), and every other column is
      // overwritten by the incoming row; errors are only printed.
      Sql.batch("INSERT INTO alerts (" + ALERT_COLUMNS + ") VALUES (" + ALERT_VALUES + ") "
          + "ON CONFLICT (id, alert_time, incident_id) DO UPDATE SET alert_type = EXCLUDED.alert_type, "
          + "status = EXCLUDED.status, tier = EXCLUDED.tier, server = EXCLUDED.server, group_id = EXCLUDED.group_id, "
          + "graph_id = EXCLUDED.graph_id, severity = EXCLUDED.severity, prev_severity = EXCLUDED.prev_severity, "
          + "alert_value = EXCLUDED.alert_value, threshold = EXCLUDED.threshold, "
          + "alert_message = EXCLUDED.alert_message, tier_incident_id = EXCLUDED.tier_incident_id, "
          + "r_name = EXCLUDED.r_name, ip = EXCLUDED.ip, version = EXCLUDED.version, "
          + "anomalous = EXCLUDED.anomalous, rca_flag = EXCLUDED.rca_flag", alertRows(alerts));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** The alerts of a server incident (incident_id) or of a tier incident (tier_incident_id). */
  public static ArrayList<Alert> getAlertsByIncidentId(String incidentId) throws Exception {
    // The same id is bound twice, once for each OR branch; ordering by alert_time and then id
    // gives a stable order, so the last element is the latest alert.
    return Sql.query("SELECT * FROM alerts WHERE incident_id = ? OR tier_incident_id = ? ORDER BY alert_time, id",
        ExecuteQuery::alert, incidentId, incidentId);
  }

  public static void deleteAlerts(String incidentId) {
    try {
      // Deletes only rows whose incident_id matches; alerts linked solely through tier_incident_id
      // stay.
      Sql.update("DELETE FROM alerts WHERE incident_id = ?", incidentId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Detaches the alerts from a tier incident that turned out not to be one. The rows stay, since
   * they also belong to their server incidents.
   */
  public static void removeFalseTierIncidentAlerts(String tierIncidentId) {
    try {
      // The server link on each row is untouched, so getAlertsByIncidentId on the tier id stops
      // returning these alerts while the server id still finds them.
      Sql.update("UPDATE alerts SET tier_incident_id = '' WHERE tier_incident_id = ?", tierIncidentId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // ---------------------------------------------------------------- incidents

  private static Object[] incidentRow(Incident i) {
    List<String> roots = i.getSystemGeneratedRoots();
    // system_generated_roots becomes a String[] and ip_rca_map becomes JSON text, and each stays
    // null when absent so that the column is stored as NULL.
    return new Object[] {i.getId(), i.getStatus(), i.getRemarks(), Sql.time(i.getStartTime()), Sql.time(i.getEndTime()),
        i.getRootCause(), i.getProbableRootCause(), i.getServer(), i.getTier(), i.getAllProbableRootCauses(),
        i.getAnomalous(), i.getAlertCount(), i.getVersion(), i.getGraph(), i.getIp(), i.getRcastatus(),
        roots == null ? null : roots.toArray(new String[0]),
        i.getIpRcaMap() == null ? null : gson.toJson(i.getIpRcaMap())};
  }

  private static Incident incident(ResultSet rs) throws SQLException {
    Incident incident = new Incident(rs.getString("id"), rs.getString("status"), Sql.text(rs, "remarks"),
        Sql.time(rs, "start_time"), Sql.time(rs, "end_time"), Sql.text(rs, "root_cause"),
        Sql.text(rs, "probable_root_cause"), rs.getString("server"), rs.getString("tier"),
        Sql.text(rs, "all_probable_root_causes"), rs.getInt("anomalous"), rs.getInt("alert_count"),
        rs.getString("version"), Sql.text(rs, "graph"), rs.getString("ip"));
    // Columns outside the constructor are set afterwards; a NULL or JSON-null ip_rca_map gives an
    // empty map, so readers never see null there.
    incident.setRcastatus(rs.getString("rcastatus"));
    incident.setSystemGeneratedRoots(Sql.list(rs, "system_generated_roots"));
    String ipRcaMapJson = rs.getString("ip_rca_map");
    HashMap<String, HashSet<String>> ipRcaMap = ipRcaMapJson == null ? null : gson.fromJson(ipRcaMapJson, ipRcaMapType);
    incident.setIpRcaMap(ipRcaMap == null ? new HashMap<String, HashSet<String>>() : ipRcaMap);
    return incident;
  }

  /** Inserts new incidents; an id already stored fails the call. */
  public static void writeIncidents(ArrayList<Incident> incidents) throws Exception {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Incident incident : incidents)
      rows.add(incidentRow(incident));
    // Each row is built through incidentRow, so the column handling matches updateIncidents, and
    // one batch carries all the rows.
    Sql.batch("INSERT INTO incidents (" + INCIDENT_COLUMNS + ") VALUES (" + INCIDENT_VALUES + ")", rows);
  }

  /** Stores the incident, replacing every column of a row with the same id. */
  public static void updateIncidents(Incident incident) {
    try {
      // Every column is taken from the passed object, so fields left null on it overwrite the
      // stored values with NULL (or with 'Aborted' for rcastatus).
      Sql.update("INSERT INTO incidents (" + INCIDENT_COLUMNS + ") VALUES (" + INCIDENT_VALUES + ") "
          + "ON CONFLICT (id) DO UPDATE SET status = EXCLUDED.status, remarks = EXCLUDED.remarks, "
          + "start_time = EXCLUDED.start_time, end_time = EXCLUDED.end_time, root_cause = EXCLUDED.root_cause, "
          + "probable_root_cause = EXCLUDED.probable_root_cause, server = EXCLUDED.server, tier = EXCLUDED.tier, "
          + "all_probable_root_causes = EXCLUDED.all_probable_root_causes, anomalous = EXCLUDED.anomalous, "
          + "alert_count = EXCLUDED.alert_count, version = EXCLUDED.version, graph = EXCLUDED.graph, "
          + "ip = EXCLUDED.ip, rcastatus = EXCLUDED.rcastatus, "
          + "system_generated_roots = EXCLUDED.system_generated_roots, ip_rca_map = EXCLUDED.ip_rca_map",
          incidentRow(incident));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** The stored incident; when there is none, an Incident holding only the id. */
  public static Incident getIncident(String id) {
    try {
      // An error and a missing row give the same result, so only the fields other than id show
      // whether a row was found.
      ArrayList<Incident> rows = Sql.query("SELECT * FROM incidents WHERE id = ?", ExecuteQuery::incident, id);
      if (!rows.isEmpty())
        return rows.get(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Incident incident = new Incident();
    incident.setId(id);
    return incident;
  }

  /** The incidents whose id ends with the tier incident id ("S1Tx1T42...", "GBS1##...T42..."). */
  public static ArrayList<Incident> getServersOfTierIncident(String tierIncidentId) {
    try {
      // The tier id is bound three times. Example: with tier id "T42", "S3T42" matches, while
      // "T42" itself is excluded by id <> ?.
      return Sql.query("SELECT * FROM incidents WHERE id <> ? AND right(id, length(?)) = ? ORDER BY id",
          ExecuteQuery::incident, tierIncidentId, tierIncidentId, tierIncidentId);
    } catch (Exception e) {
      e.printStackTrace();
      return new ArrayList<Incident>();
    }
  }

  public static void deleteIncident(String id) {
    try {
      Sql.update("DELETE FROM incidents WHERE id = ?", id);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Deletes the server incidents of a tier incident (as getServersOfTierIncident) and their alerts. */
  public static void deleteIncidentsTierLevel(String tierIncidentId) {
    try {
      // Alerts are deleted first, matched by the same suffix rule on incident_id, then the
      // incidents; the tier incident and any alerts linked only through tier_incident_id are kept.
      Sql.update("DELETE FROM alerts WHERE incident_id <> ? AND right(incident_id, length(?)) = ?",
          tierIncidentId, tierIncidentId, tierIncidentId);
      Sql.update("DELETE FROM incidents WHERE id <> ? AND right(id, length(?)) = ?",
          tierIncidentId, tierIncidentId, tierIncidentId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Renames incidents (old id to new id), their alerts following. */
  public static void updateIncidentIds(HashMap<String, String> ids) {
    // Each pair is handled on its own: a failure is printed and the next pair still runs.
    for (Map.Entry<String, String> entry : ids.entrySet()) {
      try {
        Sql.update("UPDATE incidents SET id = ? WHERE id = ?", entry.getValue(), entry.getKey());
        Sql.update("UPDATE alerts SET incident_id = ? WHERE incident_id = ?", entry.getValue(), entry.getKey());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Records the result of a GB server incident ("GBS<n>##...") in its iprca row ("GB##..."): the
   * id moves to the anomalous list when the incident is anomalous (1), else to the non-anomalous one.
   */
  public static void updateIPRCA(Incident incident) {
    try {
      // A null id is matched as empty text, so the method simply returns. Example: "GBS12##x"
      // gives group 12 and the key "GB##x".
      Matcher matcher = Pattern.compile("^GBS(\\d+)").matcher(incident.getId() == null ? "" : incident.getId());
      if (!matcher.find())
        return;
      String key = incident.getId().replace("GBS" + matcher.group(1), "GB");
      boolean anomalous = incident.getAnomalous() == 1;
      // array_remove first drops the id from both lists, then the CASE appends it to exactly one
      // of them, so repeated calls never duplicate it. The flag is bound twice and the id four
      // times, in placeholder order, and a missing iprca row leaves the table unchanged.
      Sql.update("UPDATE iprca SET "
          + "anomalous_server_ids = array_remove(anomalous_server_ids, ?::text) || "
          + "(CASE WHEN ? THEN ARRAY[?::text] ELSE '{}'::text[] END), "
          + "non_anomalous_server_ids = array_remove(non_anomalous_server_ids, ?::text) || "
          + "(CASE WHEN ? THEN '{}'::text[] ELSE ARRAY[?::text] END) WHERE iprca_key = ?",
          incident.getId(), anomalous, incident.getId(), incident.getId(), anomalous, incident.getId(), key);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // ---------------------------------------------------------------- active incidents

  /** Inserts the open incidents, replacing a stored row of the same id. */
  public static void writeActiveIncidents(ArrayList<Incident> incidents) throws Exception {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Incident i : incidents) {
      rows.add(new Object[] {i.getId(), i.getStatus(), Sql.time(i.getStartTime()), Sql.time(i.getEndTime()),
          i.getServer(), i.getTier(), i.getAlertCount(), i.getAnomalous(), i.getIp(), i.getVersion()});
    }
    // On a conflict every column except id is rewritten, alert_count included, so the stored count
    // is reset to the object's value.
    Sql.batch("INSERT INTO active_incidents (" + ACTIVE_COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?) "
        + "ON CONFLICT (id) DO UPDATE SET status = EXCLUDED.status, start_time = EXCLUDED.start_time, "
        + "end_time = EXCLUDED.end_time, server = EXCLUDED.server, tier = EXCLUDED.tier, "
        + "alert_count = EXCLUDED.alert_count, anomalous = EXCLUDED.anomalous, ip = EXCLUDED.ip, "
        + "version = EXCLUDED.version", rows);
  }

  /** One more alert joined the open incident: its end time and anomalous value are updated. */
  public static void updateactiveIncident(String id, String endTime, int anomalous) throws Exception {
    // alert_count is raised in SQL rather than taken from the object, so each call adds exactly
    // one; an id with no row leaves the table unchanged.
    Sql.update("UPDATE active_incidents SET end_time = ?, anomalous = ?, alert_count = alert_count + 1 WHERE id = ?",
        Sql.time(endTime), anomalous, id);
  }

  public static void deleteActiveIncident(String id) throws Exception {
    Sql.update("DELETE FROM active_incidents WHERE id = ?", id);
  }

  // ---------------------------------------------------------------- priority incidents

  /** The incidents of the DC api ("host:port") with the given status (0 pending, 2 done). */
  public static ArrayList<PriorityIncidentID> getPriorityIncidentId(String api, int status) throws Exception {
    // Ordering by incident_id makes repeated polls see the same order.
    return Sql.query("SELECT incident_id FROM priority_incidents WHERE api = ? AND status = ? ORDER BY incident_id",
        rs -> new PriorityIncidentID(rs.getString("incident_id")), api, status);
  }

  public static void updatePriorityIncidentId(String incidentId, int status) throws Exception {
    // Updates every row with that incident id, whatever its api.
    Sql.update("UPDATE priority_incidents SET status = ? WHERE incident_id = ?", status, incidentId);
  }

  public static void deletePriorityIncidnetId(String incidentId) {
    try {
      Sql.update("DELETE FROM priority_incidents WHERE incident_id = ?", incidentId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // ---------------------------------------------------------------- filter rules, custom metrics

  public static HashSet<FilterRules> getFilterPatterns(String module, boolean positive) {
    try {
      // Copying into a HashSet drops duplicates only as far as FilterRules equality defines them.
      return new HashSet<FilterRules>(Sql.query(
          "SELECT module, positive, pattern FROM filter_rules WHERE module = ? AND positive = ?",
          rs -> new FilterRules(rs.getString("module"), rs.getBoolean("positive"), rs.getString("pattern")),
          module, positive));
    } catch (Exception e) {
      e.printStackTrace();
      return new HashSet<FilterRules>();
    }
  }

  private static ConcurrentHashMap<String, String> customMetrics(boolean idToName) {
    ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
    try {
      // Both directions read the same table; when an id or a name occurs twice, the row read last
      // wins, and the query fixes no row order.
      for (String[] row : Sql.query("SELECT metric_id, metric_name FROM custom_metrics",
          rs -> new String[] {rs.getString("metric_id"), rs.getString("metric_name")})) {
        if (idToName)
          map.put(row[0], row[1]);
        else
          map.put(row[1], row[0]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return map;
  }

  /** Custom metric ids ("10101..._graph") to names ("Group:Graph"). */
  public static ConcurrentHashMap<String, String> getCustomMetricsIdtoName() {
    // The same query as getCustomMetricsNametoId, keyed the other way round.
    return customMetrics(true);
  }

  public static ConcurrentHashMap<String, String> getCustomMetricsNametoId() {
    return customMetrics(false);
  }

  // ---------------------------------------------------------------- back correlations

  /**
   * JSON array of the causer ids of metricId ("grp_graph", with "_polarity_resource" when the
   * row has a polarity) whose confidence 100 * hits / total is at least confScore.
   */
  public static String getBackCorrMetricesIdsJson(String metricId, Double confScore) throws Exception {
    // Confidence is computed twice in SQL, once to filter and once to sort; a total of 0 counts as
    // 100, and a null confScore becomes 0.0, which keeps every row. Example: hits 3 and total 4
    // give 75.0, which is kept for confScore 70 and dropped for 80.
    ArrayList<String> ids = Sql.query("SELECT causer_id, polarity, resource FROM correlation_weights "
        + "WHERE effect_id = ? AND (CASE WHEN total = 0 THEN 100.0 ELSE 100.0 * hits / total END) >= ? "
        + "ORDER BY (CASE WHEN total = 0 THEN 100.0 ELSE 100.0 * hits / total END) DESC, causer_id", rs -> {
          String polarity = rs.getString("polarity");
          if (polarity == null || polarity.isEmpty())
            return rs.getString("causer_id");
          String resource = rs.getString("resource");
          // Example: causer "10_20" with polarity "1" and no resource gives "10_20_1_0".
          return rs.getString("causer_id") + "_" + polarity + "_" + (resource == null || resource.isEmpty() ? "0" : resource);
        }, metricId, confScore == null ? 0.0 : confScore);
    return gson.toJson(ids);
  }

  /** Counts one observation of the causer for the effect, a hit when the causer was anomalous. */
  public static void writeCorrelationWeights(String causerId, String causerName, String effectId, String effectName,
      boolean anomalous) throws Exception {
    // The first observation inserts hits 0 or 1 with total 1, and each later one adds the new 0 or
    // 1 to hits and 1 to total. Example: three observations, two of them anomalous, leave hits 2,
    // total 3 and a confidence of 66.7.
    Sql.update("INSERT INTO correlation_weights (causer_id, causer_name, effect_id, effect_name, hits, total) "
        + "VALUES (?,?,?,?,?,1) ON CONFLICT (causer_id, effect_id) DO UPDATE SET "
        + "hits = correlation_weights.hits + EXCLUDED.hits, total = correlation_weights.total + 1",
        causerId, causerName, effectId, effectName, anomalous ? 1 : 0);
  }

  // ---------------------------------------------------------------- RCA beyond the server

  /** The stored row, or null when the key has none. */
  public static IPRCA getIPRCA(String key) {
    try {
      // bottom_m_servers becomes a HashSet and loses its stored order and duplicates, while the
      // two id lists keep theirs.
      ArrayList<IPRCA> rows = Sql.query("SELECT * FROM iprca WHERE iprca_key = ?",
          rs -> new IPRCA(rs.getString("iprca_key"), rs.getString("root_tier"), Sql.list(rs, "anomalous_server_ids"),
              Sql.list(rs, "non_anomalous_server_ids"), new HashSet<String>(Sql.list(rs, "bottom_m_servers"))),
          key);
      // An error and a missing key both give null.
      return rows.isEmpty() ? null : rows.get(0);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static String[] array(Collection<String> values) {
    // A null collection stays null, so the column is written as NULL rather than as an empty
    // array.
    return values == null ? null : values.toArray(new String[0]);
  }

  public static void insertIntoIPRCA(IPRCA iprca) {
    try {
      // An upsert on iprca_key that replaces all four columns; unlike updateIPRCA, it overwrites
      // the id lists as a whole.
      Sql.update("INSERT INTO iprca (iprca_key, root_tier, anomalous_server_ids, non_anomalous_server_ids, "
          + "bottom_m_servers) VALUES (?,?,?,?,?) ON CONFLICT (iprca_key) DO UPDATE SET root_tier = EXCLUDED.root_tier, "
          + "anomalous_server_ids = EXCLUDED.anomalous_server_ids, "
          + "non_anomalous_server_ids = EXCLUDED.non_anomalous_server_ids, bottom_m_servers = EXCLUDED.bottom_m_servers",
          iprca.getKey(), iprca.getRootTier(), array(iprca.getAnomalous_serverIds()),
          array(iprca.getNonAnomalous_serverIds()), array(iprca.getBottomMservers()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void deleteIPRCA(String key) {
    try {
      Sql.update("DELETE FROM iprca WHERE iprca_key = ?", key);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** The transaction patterns that have a reference metric. */
  public static HashSet<String> getAllIPRCAPattern() {
    try {
      // DISTINCT in SQL and the set both ensure each pattern appears only once.
      return new HashSet<String>(Sql.query("SELECT DISTINCT pattern FROM iprca_reference", rs -> rs.getString("pattern")));
    } catch (Exception e) {
      e.printStackTrace();
      return new HashSet<String>();
    }
  }

  /** The reference metric ("grp_graph") of a pattern and metric, or null when there is none. */
  public static String getIPRCAReferenceMet(String pattern, String grpIdGraphId) {
    try {
      // When several rows match, the first one returned is used, and the query sets no order.
      ArrayList<String> rows = Sql.query(
          "SELECT reference_metric FROM iprca_reference WHERE pattern = ? AND metric_id = ?",
          rs -> rs.getString("reference_metric"), pattern, grpIdGraphId);
      return rows.isEmpty() ? null : rows.get(0);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The root tier config of a tier and pattern, or null when there is none. A "*" in a stored
   * tier matches any text; an exact tier is preferred.
   */
  public static IprcaConfig getRootTierIPRCA(String tier, String pattern) {
    try {
      // tier is bound three times: for the exact match, for LIKE with '*' turned into '%', and for
      // the exact-first sort, with ties going to the longest stored tier. Example: for "web1", the
      // rows "web1", "web*" and "*" all match and "web1" wins; without that row, "web*" beats "*".
      // An '_' or '%' in a stored tier also acts as a wildcard.
      ArrayList<IprcaConfig> rows = Sql.query("SELECT root_tier, metric, transaction FROM iprca_config "
          + "WHERE pattern = ? AND (tier = ? OR ? LIKE replace(tier, '*', '%')) ORDER BY (tier = ?) DESC, length(tier) DESC LIMIT 1",
          rs -> new IprcaConfig(rs.getString("root_tier"), rs.getString("metric"), rs.getString("transaction")),
          pattern, tier, tier, tier);
      return rows.isEmpty() ? null : rows.get(0);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /** The flow graphs of a tier and transaction (quotes and outer blanks ignored). */
  public static ArrayList<TxnFlow> ReadTxnGraph(String tier, String txn) {
    try {
      // Only the parameters are stripped, so stored tier and txn values match only when they are
      // already unquoted and trimmed; null stays null, and tier = NULL matches no row.
      return Sql.query("SELECT graph, tier_ipmap FROM txn_flow WHERE tier = ? AND txn = ?",
          rs -> new TxnFlow(rs.getString("graph"), rs.getString("tier_ipmap")),
          tier == null ? null : tier.replace("\"", "").trim(), txn == null ? null : txn.replace("\"", "").trim());
    } catch (Exception e) {
      e.printStackTrace();
      return new ArrayList<TxnFlow>();
    }
  }
}
