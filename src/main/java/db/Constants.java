/*
 * Keeps process-wide database settings in static fields and hands out JDBC connections, either
 * opened fresh on every call or taken from a bounded idle queue. Constructing an instance resets
 * the pool: it closes the idle connections, replaces the settings, creates a new queue and
 * counter, and then opens up to minIdle connections. The counter tracks open pooled connections,
 * and getConnection, release and the constructor each adjust it whenever they open, close or drop
 * a connection.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connection settings of the engine's PostgreSQL database (jdbc:postgresql://127.0.0.1:5432/dbName).
 * The settings are static, so the last constructed instance wins. With the pool enabled, at most
 * poolSize connections are open and idle ones are handed out again; otherwise every call opens a
 * new connection that release closes.
 */
public class Constants {

  public static String url;
  public static String userName;
  public static String passWord = "";
  public static boolean pooled = false;
  public static String dateFormat = "yyyy-MM-dd HH:mm:ss";
  public static DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(dateFormat);
  public static int batchSize = 100;
  public static int minIdle = 0;
  public static int poolSize = 1;
  public static boolean autoCommit = true;

  /**
   * On reconfiguration this queue is replaced rather than cleared; a connection lent out before
   * that is offered to the new queue when it is released.
   */
  private static BlockingQueue<Connection> idle = new ArrayBlockingQueue<>(1);
  /**
   * Counts the pooled connections that are open, whether they are idle or lent out.
   */
  private static AtomicInteger opened = new AtomicInteger();

  public Constants(String dbName, String dbUserName, String dbPassWord, boolean enabledbConnectionPool, String dateFmt,
      int batchSize, int minIdle, int poolSize, boolean autoCommit) {
    // The lock makes concurrent constructions apply their settings one at a time, but
    // getConnection and release do not take it.
    synchronized (Constants.class) {
      closeIdle();
      url = "jdbc:postgresql://127.0.0.1:5432/" + dbName;
      userName = dbUserName;
      passWord = dbPassWord == null ? "" : dbPassWord;
      pooled = enabledbConnectionPool;
      if (dateFmt != null && !dateFmt.isEmpty()) {
        dateFormat = dateFmt;
        dateFormatter = DateTimeFormatter.ofPattern(dateFmt);
      }
      // Zero or negative sizes fall back to 100 for the batch and 1 for the pool.
      Constants.batchSize = batchSize > 0 ? batchSize : 100;
      Constants.poolSize = poolSize > 0 ? poolSize : 1;
      // minIdle is clamped to the range 0..poolSize; for example, minIdle 5 with poolSize 3 opens
      // 3 connections.
      Constants.minIdle = Math.min(Math.max(minIdle, 0), Constants.poolSize);
      Constants.autoCommit = autoCommit;
      idle = new ArrayBlockingQueue<>(Constants.poolSize);
      opened = new AtomicInteger();
    }
    // Opens minIdle connections up front; a database that is down is reported, not fatal.
    if (pooled) {
      try {
        for (int i = 0; i < Constants.minIdle; i++) {
          // The counter is raised before opening, so a concurrent getConnection sees the slot as
          // taken; the first failure stops the loop and gives that slot back, while the
          // connections already queued stay.
          opened.incrementAndGet();
          idle.offer(open());
        }
      } catch (Exception e) {
        opened.decrementAndGet();
        e.printStackTrace();
      }
    }
  }

  private static Connection open() throws SQLException {
    Connection connection = DriverManager.getConnection(url, userName, passWord);
    // Every connection, pooled or not, gets the configured autoCommit setting.
    connection.setAutoCommit(autoCommit);
    return connection;
  }

  /** A connection to hand back through release. Waits up to 60 s when the pool is exhausted. */
  public static Connection getConnection() throws SQLException {
    if (!pooled)
      return open();
    // The queue is read once, so a reconfiguration during the wait does not switch queues in the
    // middle of the call.
    BlockingQueue<Connection> queue = idle;
    while (true) {
      Connection connection = queue.poll();
      if (connection == null) {
        // An idle connection is taken first; if there is none, a slot is reserved and a new
        // connection opened while opened stays within poolSize. Example: with poolSize 2 and
        // opened 2, the increment gives 3, the slot is given back, and the call waits for a
        // release.
        if (opened.incrementAndGet() <= poolSize) {
          try {
            return open();
          } catch (SQLException e) {
            opened.decrementAndGet();
            throw e;
          }
        }
        opened.decrementAndGet();
        try {
          connection = queue.poll(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new SQLException("Interrupted while waiting for a database connection", e);
        }
        if (connection == null)
          throw new SQLException("No database connection free in the pool of " + poolSize);
      }
      // isValid waits up to 2 seconds; a connection that fails the check is closed, its slot is
      // freed, and the loop tries again.
      if (connection.isValid(2))
        return connection;
      opened.decrementAndGet();
      try {
        connection.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  /** Returns the connection to the pool, or closes it when there is no pool. */
  public static void release(Connection connection) {
    if (connection == null)
      return;
    try {
      // offer fails when the queue is full, for example after the queue was replaced by a smaller
      // pool; the connection is then closed and removed from the count.
      if (pooled && !connection.isClosed() && idle.offer(connection))
        return;
      if (pooled)
        opened.decrementAndGet();
      connection.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Closes only the idle connections; connections that are lent out are left untouched.
   */
  private static void closeIdle() {
    Connection connection;
    while ((connection = idle.poll()) != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }
}
