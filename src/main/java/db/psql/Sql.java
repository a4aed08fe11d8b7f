/*
 * Wraps JDBC so every public call borrows one connection from Constants, runs a single piece of
 * work on it, commits or rolls back when auto-commit is off, and always gives the connection back.
 * update, batch and query all go through run and fill the ? placeholders in order with bind, while
 * Row turns each result row into an object for query. The static time, list and text helpers
 * convert between column values and the string fields of the row objects, using
 * Constants.dateFormatter for times in both directions.
 */
package db.psql;

import db.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** Runs parameterised SQL on a connection from db.Constants and gives the connection back. */
public final class Sql {

  /**
   * Called once per row while the cursor sits on that row. It should only read columns and never
   * advance rs, because query drives next() itself.
   */
  public interface Row<T> {
    T map(ResultSet rs) throws SQLException;
  }

  private interface Work<T> {
    T run(Connection connection) throws Exception;
  }

  private Sql() {
  }

  /**
   * Commit happens only after the work returns, so with auto-commit off a batch or update is
   * all-or-nothing. With auto-commit on, each statement is already committed, so a failure
   * part-way keeps the earlier statements.
   */
  private static <T> T run(Work<T> work) throws Exception {
    Connection connection = Constants.getConnection();
    try {
      T result = work.run(connection);
      if (!connection.getAutoCommit())
        connection.commit();
      return result;
    } catch (Exception e) {
      // A failure during rollback is printed and swallowed, so the caller gets the original
      // exception rather than the rollback one.
      try {
        if (!connection.getAutoCommit())
          connection.rollback();
      } catch (SQLException ex) {
        ex.printStackTrace();
      }
      throw e;
    } finally {
      // Runs on success and on failure alike, so the connection is returned even when commit or
      // rollback throws.
      Constants.release(connection);
    }
  }

  /** Values: null, String, numbers, Boolean, LocalDateTime, or String[] for a text[] column. */
  private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
    // JDBC parameter indexes start at 1, hence i + 1: params[0] fills the first placeholder.
    for (int i = 0; i < params.length; i++) {
      Object value = params[i];
      // The array is created through the statement's own connection, so it belongs to the same
      // session as the statement.
      if (value == null)
        ps.setNull(i + 1, Types.NULL);
      else if (value instanceof String[])
        ps.setArray(i + 1, ps.getConnection().createArrayOf("text", (String[]) value));
      else
        ps.setObject(i + 1, value);
    }
  }

  /** Runs an insert, update or delete and returns the row count. */
  public static int update(String sql, Object... params) throws Exception {
    return run(connection -> {
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        bind(ps, params);
        return ps.executeUpdate();
      }
    });
  }

  /** Runs one statement per parameter row, sent in batches of Constants.batchSize. */
  public static void batch(String sql, List<Object[]> rows) throws Exception {
    // An empty list returns before a connection is borrowed, so no statement is ever prepared.
    if (rows.isEmpty())
      return;
    run(connection -> {
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        int pending = 0;
        for (Object[] row : rows) {
          bind(ps, row);
          ps.addBatch();
          // Sends a batch every batchSize rows. With batchSize 100 and 250 rows, batches of 100
          // and 100 go here and the remaining 50 go below.
          if (++pending >= Constants.batchSize) {
            ps.executeBatch();
            pending = 0;
          }
        }
        if (pending > 0)
          ps.executeBatch();
      }
      return null;
    });
  }

  /**
   * All rows are collected into memory before the connection is released, so the list stays usable
   * afterwards; a query with no rows gives an empty list.
   */
  public static <T> ArrayList<T> query(String sql, Row<T> row, Object... params) throws Exception {
    return run(connection -> {
      ArrayList<T> result = new ArrayList<T>();
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        bind(ps, params);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
            result.add(row.map(rs));
        }
      }
      return result;
    });
  }

  /** Parses a time given in Constants.dateFormat; null or empty gives null. */
  public static LocalDateTime time(String text) {
    // Double quotes are stripped and the text trimmed before both the empty check and the parse. A
    // quoted value therefore parses, and a string of only quotes and spaces gives null; other text
    // that does not fit the format throws DateTimeParseException.
    if (text == null || text.replace("\"", "").trim().isEmpty())
      return null;
    return LocalDateTime.parse(text.replace("\"", "").trim(), Constants.dateFormatter);
  }

  /** A timestamp column in Constants.dateFormat; SQL NULL gives null. */
  public static String time(ResultSet rs, String column) throws SQLException {
    LocalDateTime value = rs.getObject(column, LocalDateTime.class);
    return value == null ? null : value.format(Constants.dateFormatter);
  }

  /** A text[] column as a list; SQL NULL gives an empty list. */
  public static ArrayList<String> list(ResultSet rs, String column) throws SQLException {
    ArrayList<String> result = new ArrayList<String>();
    java.sql.Array array = rs.getArray(column);
    if (array != null) {
      // Each element is cast to String, so this expects a text-typed array column.
      for (Object value : (Object[]) array.getArray())
        result.add((String) value);
    }
    return result;
  }

  /** A text column; SQL NULL gives "". */
  public static String text(ResultSet rs, String column) throws SQLException {
    String value = rs.getString(column);
    return value == null ? "" : value;
  }
}
