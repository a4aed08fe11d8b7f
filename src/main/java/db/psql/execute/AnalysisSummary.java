/*
 * Turns schema AnalysisSummary objects into parameter rows and inserts them all with a single
 * Sql.batch call. Each startTime is parsed with Sql.time so the column receives a LocalDateTime;
 * an empty list writes nothing.
 */
package db.psql.execute;

import db.psql.Sql;

import java.util.ArrayList;
import java.util.List;

/** Writes the statistics of RCA runs to the analysis_summary table. */
public class AnalysisSummary {

  /** Inserts the rows; a failure is printed. startTime is "yyyy-MM-dd HH:mm:ss". */
  public static void writeIncidentSummary(ArrayList<db.schema.AnalysisSummary> summaries) {
    try {
      List<Object[]> rows = new ArrayList<Object[]>();
      for (db.schema.AnalysisSummary s : summaries)
        rows.add(new Object[] {s.getIncidentId(), Sql.time(s.getStartTime()), s.getRcaDurationMs(), s.getMetricCount()});
      Sql.batch("INSERT INTO analysis_summary (incident_id, start_time, rca_duration_ms, metric_count) VALUES (?,?,?,?)",
          rows);
    } catch (Exception e) {
      // Nothing is rethrown, so callers cannot tell whether the rows were stored.
      e.printStackTrace();
    }
  }
}
