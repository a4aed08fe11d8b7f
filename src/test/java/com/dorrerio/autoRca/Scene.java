/*
 * Builds one test class's environment in order. It picks free ports, starts the PlatformStandIn
 * server on one, and copies config/ into a new directory under target/scenes with every 8090
 * rewritten to the data centre port. It then empties TABLES and loads stubs/data/scene.sql. Tests
 * then adjust config keys with set or replace, call startEngine or init, and read results through
 * the static update, column, value and await helpers. Each of these opens its own JDBC connection
 * to the local autorca database. The tables are shared, so every construction wipes what earlier
 * scenes wrote.
 */
package com.dorrerio.autoRca;

import static org.junit.jupiter.api.Assertions.fail;

import com.dorrerio.autoRca.constants.Constants;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import standin.PlatformStandIn;

/**
 * The scene of stubs/data for one test class (one JVM): the platform stand-in on a free port, a
 * copy of config/ pointed at the data centre's port (the stand-in's, unless behind a proxy) and at
 * a work directory under target/, and the scene's rows in PostgreSQL (tables cleared first).
 */
public final class Scene {
  /**
   * This is resolved from the working directory, so tests must run with the project root as the
   * current directory.
   */
  static final Path PROJECT = Paths.get("").toAbsolutePath();
  /**
   * Every table here is emptied before the scene's rows load; a table left off this list keeps
   * rows from earlier runs.
   */
  static final String[] TABLES = {"alerts", "incidents", "active_incidents", "priority_incidents", "filter_rules",
      "custom_metrics", "correlation_weights", "iprca", "iprca_config", "iprca_reference", "txn_flow", "analysis_summary"};

  /**
   * port is where PlatformStandIn listens. dcIp is the host:port the copied config names as the
   * data centre, and it equals port unless behindProxy.
   */
  public final int port;
  public final String dcIp;
  public final Path dir;

  public Scene() throws Exception {
    this(false);
  }

  /** behindProxy: the data centre's port is a closed one, so that only a proxy reaches the stand-in. */
  public Scene(boolean behindProxy) throws Exception {
    int dcPort;
    // Both sockets are open at the same time, so the two ports differ. Both are closed on leaving
    // the block, so the closed one refuses connections.
    try (ServerSocket socket = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
      port = socket.getLocalPort();
      dcPort = behindProxy ? closed.getLocalPort() : port;
    }
    dcIp = "127.0.0.1:" + dcPort;
    // createTempDirectory gives each scene its own directory, so scenes never share config, work
    // files or logs.
    dir = Files.createTempDirectory(Files.createDirectories(PROJECT.resolve("target/scenes")), "scene");
    Path work = Files.createDirectories(dir.resolve("work"));
    // Gets the listening port and the stub data directory as its arguments.
    PlatformStandIn.main(new String[] {String.valueOf(port), PROJECT.resolve("stubs/data").toString()});
    try (Stream<Path> files = Files.walk(PROJECT.resolve("config"))) {
      // The cast turns the stream's iterator into an Iterable. A for-each loop can then let the
      // checked IOException of readString and writeString propagate, which a lambda could not.
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        // Relativizing against PROJECT keeps the config/ prefix, so copies land under dir/config
        // with the same layout.
        Path copy = dir.resolve(PROJECT.relativize(file));
        Files.createDirectories(copy.getParent());
        // Every literal 8090 in every config file becomes the data centre port, whatever key holds
        // it.
        Files.writeString(copy, Files.readString(file).replace("8090", String.valueOf(dcPort)));
      }
    }
    set("sysConfig/hostDetails.conf", "workDir", work.toString());
    // The CSV path in DebugModeConfig.json is relative. Rewriting it relative to the new work
    // directory keeps it pointing at the same file.
    replace("rcaConfig/DebugModeConfig.json", "../stubs/data/alerthistory.csv", csvPath());
    set("rcaConfig/ConstantsFile.txt", "rcaEngineSleepMin", "0");
    set("rcaConfig/ConstantsFile.txt", "enabledbConnectionPool", "true");
    // Clearing comes before loading and runs on every construction, so each test class starts from
    // scene.sql alone.
    for (String table : TABLES)
      update("DELETE FROM " + table);
    // scene.sql runs as one statement text, and its 8090 also becomes the data centre port, so the
    // ips stored in rows match dcIp.
    update(Files.readString(PROJECT.resolve("stubs/data/scene.sql")).replace("8090", String.valueOf(dcPort)));
  }

  /** The alert history CSV, relative to the work directory as DebugModeConfig.json wants it. */
  public String csvPath() {
    // For example, from target/scenes/sceneN/work this yields
    // ../../../../stubs/data/alerthistory.csv: four levels up to the project root.
    return dir.resolve("work").relativize(PROJECT.resolve("stubs/data/alerthistory.csv")).toString();
  }

  public String configDir() {
    // Ends with a separator, the form in which it is handed to Constants.init.
    return dir.resolve("config") + File.separator;
  }

  /** Sets "key=value" in a config file (path relative to config/). */
  public void set(String file, String key, String value) throws Exception {
    Path path = dir.resolve("config").resolve(file);
    // (?m) makes ^ and $ match at each line, so every line starting with key= is rewritten and the
    // other lines stay. If the key is absent, nothing changes and no error is raised.
    Files.writeString(path, Files.readString(path).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
  }

  public void replace(String file, String from, String to) throws Exception {
    Path path = dir.resolve("config").resolve(file);
    // Replaces every literal occurrence of the text. This is for files such as JSON that have no
    // key=value lines.
    Files.writeString(path, Files.readString(path).replace(from, to));
  }

  /** This data centre's settings, read by the engine's own init. */
  public Constants init() throws Exception {
    // A new Constants on each call, so edits made with set after startup are read here.
    Constants constants = new Constants();
    constants.init(configDir(), dcIp);
    return constants;
  }

  /**
   * Starts the engine as its users do; its threads run until the JVM ends. The tier hold window is
   * 0, as a tier RCA waits it out in wall-clock time while the poller replays the scene's minutes.
   */
  public void startEngine() throws Exception {
    set("rcaConfig/ConstantsFile.txt", "IncidentHoldwindowmin", "0");
    // Only the config directory is passed; work directory and data centre come from the copied
    // files.
    AutoRca.main(new String[] {dir.resolve("config").toString()});
  }

  public String log(String file) throws Exception {
    Path path = dir.resolve("work/logs").resolve(file);
    // Returns empty text while the log does not exist yet, so awaitLog can poll before the engine
    // creates it.
    return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
  }

  public static void update(String sql, Object... params) throws Exception {
    // Opens a new connection on every call; parameters bind by position starting at 1.
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/autorca", "postgres", "");
        PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++)
        statement.setObject(i + 1, params[i]);
      statement.execute();
    }
  }

  /** The first column of every row, as text. */
  public static List<String> column(String sql, Object... params) throws Exception {
    List<String> values = new ArrayList<>();
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/autorca", "postgres", "");
        PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++)
        statement.setObject(i + 1, params[i]);
      try (ResultSet rows = statement.executeQuery()) {
        // getString renders any column as text, for example a boolean as t or f, which await
        // depends on.
        while (rows.next())
          values.add(rows.getString(1));
      }
    }
    return values;
  }

  public static String value(String sql, Object... params) throws Exception {
    List<String> values = column(sql, params);
    // Returns null when the query finds no rows, which tests use to assert that a row is absent.
    return values.isEmpty() ? null : values.get(0);
  }

  /** Polls a query whose first value is a boolean until it is true (up to 150 s). */
  public static void await(String sql, Object... params) throws Exception {
    long end = System.currentTimeMillis() + 150_000;
    // PostgreSQL booleans read back as t. No row (null) or f keeps the loop polling every 500 ms
    // until 150 s have passed.
    while (!"t".equals(value(sql, params))) {
      if (System.currentTimeMillis() > end)
        fail("Timed out waiting for: " + sql + " " + List.of(params));
      Thread.sleep(500);
    }
  }

  /** Polls a log file under work/logs until it holds the text (up to 150 s). */
  public void awaitLog(String file, String text) throws Exception {
    long end = System.currentTimeMillis() + 150_000;
    // Rereads the whole file on each pass. A file that is still missing reads as empty and keeps
    // the loop waiting.
    while (!log(file).contains(text)) {
      if (System.currentTimeMillis() > end)
        fail("Timed out waiting for " + file + " to hold: " + text);
      Thread.sleep(500);
    }
  }
}
