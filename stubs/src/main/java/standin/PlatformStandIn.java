// Stand-in for the monitoring platform's HTTP services (outside server, not available here): alerts, events, metric samples, metric names, back correlations and root pruning.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Answers the engine's HTTP calls on 127.0.0.1:PORT from DATA_DIR/scene.json: groups (name,
 * hierarchy, graphs), series (metric id, vector, base value, optional spike [start, samples,
 * value]), alerts in the RTG reply shape, causers per metric and the roots that pruning keeps.
 * Samples are made for whatever window is asked, one per stepMs: the base value with a small
 * repeating jitter, or the spike value while the spike lasts. Times are in the default time zone.
 * Usage: java standin.PlatformStandIn PORT DATA_DIR
 */
public class PlatformStandIn {
  private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
  private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm:ss");
  private static final List<String> SEVERITIES = Arrays.asList("Normal", "Minor", "Major", "Critical");

  private static JsonObject scene;
  private static String testRun;
  private static long step;

  interface Handler {
    String reply(Map<String, String> query, JsonObject body) throws Exception;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: java standin.PlatformStandIn PORT DATA_DIR");
      System.exit(2);
    }
    scene = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1], "scene.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    testRun = scene.get("testRun").getAsString();
    step = scene.get("stepMs").getAsLong();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    context(server, "/alerts/history", (query, body) -> rtgAlerts(body));
    context(server, "/tsdb/events", (query, body) -> tsdbEvents(body));
    context(server, "/checkgraph", (query, body) -> samples(query, false));
    context(server, "/fetch", (query, body) -> samples(query, true));
    context(server, "/tsdb/checkgraph", (query, body) -> tsdbSamples(body));
    context(server, "/tsdb/groups", (query, body) -> groups(body));
    context(server, "/metric/name", (query, body) -> metricName(query));
    context(server, "/metric/id", (query, body) -> metricId(query));
    context(server, "/rca/backcorrelation", (query, body) -> causers(query));
    context(server, "/rca/prune", (query, body) -> prune(body));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Platform stand-in on 127.0.0.1:" + args[0] + ", scene " + Paths.get(args[1], "scene.json"));
  }

  /** A request the handler cannot read gets "ERROR: Inputs are not valid", as the platform says it. */
  private static void context(HttpServer server, String path, Handler handler) {
    server.createContext(path, exchange -> {
      int code = 200;
      String reply;
      try {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        reply = handler.reply(query(exchange.getRequestURI().getRawQuery()), body);
      } catch (Exception e) {
        code = 400;
        reply = "ERROR: Inputs are not valid: " + e;
      }
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(code, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> params = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return params;
  }

  /** RTG alert history: the alerts whose aTime is in [st, et), for the scene's test run only. */
  private static String rtgAlerts(JsonObject body) {
    JsonArray data = new JsonArray();
    if (testRun.equals(body.get("testRun").getAsString()))
      data = alertsIn(body.get("st").getAsLong(), body.get("et").getAsLong(), new ArrayList<>());
    JsonObject reply = new JsonObject();
    reply.add("data", data);
    return reply.toString();
  }

  /** TSDB events: the same alerts as events of eventQuery [st, et), limited to ruleNames when given. */
  private static String tsdbEvents(JsonObject body) {
    JsonObject eventQuery = body.getAsJsonObject("eventQuery");
    List<String> ruleNames = new ArrayList<>();
    if (eventQuery.has("ruleNames"))
      eventQuery.getAsJsonArray("ruleNames").forEach(name -> ruleNames.add(name.getAsString()));
    JsonArray events = new JsonArray();
    for (JsonElement alert : alertsIn(eventQuery.get("st").getAsLong(), eventQuery.get("et").getAsLong(), ruleNames))
      events.add(event(alert.getAsJsonObject()));
    JsonObject filtered = new JsonObject();
    filtered.add("events", events);
    JsonArray filteredEvents = new JsonArray();
    filteredEvents.add(filtered);
    JsonObject reply = new JsonObject();
    reply.add("filterdEvents", filteredEvents);
    return reply.toString();
  }

  private static JsonArray alertsIn(long st, long et, List<String> ruleNames) {
    JsonArray alerts = new JsonArray();
    for (JsonElement alert : scene.getAsJsonArray("alerts")) {
      long time = millis(alert.getAsJsonObject().get("aTime").getAsString());
      if (time >= st && time < et && (ruleNames.isEmpty() || ruleNames.contains(alert.getAsJsonObject().get("rName").getAsString())))
        alerts.add(alert);
    }
    return alerts;
  }

  /** An RTG alert as a TSDB event: severities as numbers, the vector as one tag per hierarchy level. */
  private static JsonObject event(JsonObject alert) {
    String[] ids = alert.get("mcSatisfiedGGV").getAsString().split(":");
    JsonObject group = scene.getAsJsonObject("groups").getAsJsonObject(ids[0]);
    JsonObject measure = new JsonObject();
    measure.addProperty("mgId", Integer.parseInt(ids[0]));
    measure.addProperty("metricId", Integer.parseInt(ids[1]));
    measure.addProperty("mg", group.get("name").getAsString());
    measure.addProperty("metric", group.getAsJsonObject("graphs").get(ids[1]).getAsString());
    String[] levels = group.get("hier").getAsString().split(">");
    String[] values = alert.get("vName").getAsString().split(">");
    JsonArray tags = new JsonArray();
    for (int i = 0; i < Math.min(levels.length, values.length); i++)
      tags.add(tag(levels[i], values[i]));
    JsonObject subject = new JsonObject();
    subject.add("tags", tags);
    JsonArray subjects = new JsonArray();
    subjects.add(subject);
    JsonObject metric = new JsonObject();
    metric.add("measure", measure);
    metric.add("subject", subjects);
    JsonArray metrics = new JsonArray();
    metrics.add(metric);
    JsonObject event = new JsonObject();
    event.addProperty("sequenceId", Long.parseLong(alert.get("aId").getAsString()));
    event.addProperty("ruleName", alert.get("rName").getAsString());
    event.addProperty("severity", SEVERITIES.indexOf(alert.get("sev").getAsString()));
    event.addProperty("prevSeverity", SEVERITIES.indexOf(alert.get("pSev").getAsString()));
    event.addProperty("reason", alert.get("status").getAsString());
    event.addProperty("et", millis(alert.get("aTime").getAsString()));
    event.addProperty("msg", alert.get("aMsg").getAsString());
    event.addProperty("currentValue", alert.get("av").getAsString());
    event.add("metrics", metrics);
    return event;
  }

  private static JsonObject tag(String key, String value) {
    JsonObject tag = new JsonObject();
    tag.addProperty("key", key);
    tag.addProperty("value", value);
    tag.addProperty("mode", 1);
    return tag;
  }

  /**
   * Check graph GET and fetch API GET. A vector with ".*" is a regular expression and gets the
   * multi-vector form (the fetch API always does); another vector gets its own samples only.
   */
  private static String samples(Map<String, String> query, boolean fetchApi) {
    String metId = query.get("groupId") + "_" + query.get("graphId");
    String vector = query.get("vector");
    long from = millis(query.get("start"));
    long to = millis(query.get("end"));
    boolean pattern = fetchApi || vector.contains(".*");
    JsonArray data = new JsonArray();
    JsonArray single = new JsonArray();
    if (testRun.equals(query.get("testRun"))) {
      for (JsonObject series : series(metId, v -> pattern ? Pattern.matches(vector, v) : v.equals(vector))) {
        if (!pattern) {
          single = samples(series, from, to, false, FULL);
          continue;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("vectorName", series.get("v").getAsString());
        entry.add("Samples", samples(series, from, to, false, SHORT));
        data.add(entry);
      }
    }
    JsonObject reply = new JsonObject();
    if (pattern)
      reply.add("data", data);
    else
      reply.add("Samples", single);
    return reply.toString();
  }

  /** TSDB check graph POST: the vectors whose levels match the subject tags (mode 2 or "*" match any). */
  private static String tsdbSamples(JsonObject body) {
    JsonObject measure = body.getAsJsonObject("measure");
    String metId = measure.get("mgId").getAsString() + "_" + measure.get("metricId").getAsString();
    JsonArray tags = body.getAsJsonObject("subject").has("tags") ? body.getAsJsonObject("subject").getAsJsonArray("tags") : new JsonArray();
    long from = millis(body.get("startTime").getAsString());
    long to = millis(body.get("endTime").getAsString());
    JsonArray sampleData = new JsonArray();
    if (testRun.equals(body.get("testRun").getAsString())) {
      for (JsonObject series : series(metId, v -> tagsMatch(tags, v))) {
        JsonObject entry = new JsonObject();
        entry.addProperty("vecName", series.get("v").getAsString());
        entry.add("data", samples(series, from, to, true, SHORT));
        sampleData.add(entry);
      }
    }
    JsonObject reply = new JsonObject();
    reply.add("errorMsg", JsonNull.INSTANCE);
    reply.add("sampleData", sampleData);
    return reply.toString();
  }

  private static boolean tagsMatch(JsonArray tags, String vector) {
    String[] levels = vector.split(">");
    if (tags.size() == 0)
      return true;
    if (tags.size() != levels.length)
      return false;
    for (int i = 0; i < levels.length; i++) {
      JsonObject tag = tags.get(i).getAsJsonObject();
      String value = tag.has("value") ? tag.get("value").getAsString() : "*";
      boolean all = (tag.has("mode") && tag.get("mode").getAsInt() == 2) || value.equals("*");
      if (!all && !value.equals(levels[i]))
        return false;
    }
    return true;
  }

  private static List<JsonObject> series(String metId, Predicate<String> vectorMatch) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonElement element : scene.getAsJsonArray("series")) {
      JsonObject series = element.getAsJsonObject();
      if (series.get("m").getAsString().equals(metId) && vectorMatch.test(series.get("v").getAsString()))
        found.add(series);
    }
    return found;
  }

  /** The samples of [from, to] at the scene's step; TSDB ones use lower-case keys. */
  private static JsonArray samples(JsonObject series, long from, long to, boolean tsdb, DateTimeFormatter format) {
    JsonArray spike = series.getAsJsonArray("spike");
    long spikeStart = spike == null ? Long.MAX_VALUE : millis(spike.get(0).getAsString());
    long spikeEnd = spike == null ? Long.MAX_VALUE : spikeStart + spike.get(1).getAsLong() * step;
    int phase = series.get("v").getAsString().hashCode();
    JsonArray samples = new JsonArray();
    for (long t = Math.floorDiv(from + step - 1, step) * step; t <= to; t += step) {
      // jitter repeats -1, -0.5, 0, 0.5, 1 (of 4 % of the base, 2 % of a spike)
      double jitter = (Math.floorMod(t / step + phase, 5) - 2) / 2.0;
      double value = t >= spikeStart && t < spikeEnd ? spike.get(2).getAsDouble() * (1 + 0.02 * jitter)
          : series.get("base").getAsDouble() * (1 + 0.04 * jitter);
      JsonObject sample = new JsonObject();
      sample.addProperty(tsdb ? "packetTime" : "PacketTime", Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).format(format));
      sample.addProperty("graphValue", round(value));
      sample.addProperty("count", 10);
      sample.addProperty(tsdb ? "min" : "Min", round(value * 0.9));
      sample.addProperty(tsdb ? "max" : "Max", round(value * 1.1));
      samples.add(sample);
    }
    return samples;
  }

  /** Group hierarchy: every group of the scene for its test run, none for another. */
  private static String groups(JsonObject body) {
    JsonArray list = new JsonArray();
    if (testRun.equals(body.get("tr").getAsString())) {
      for (Map.Entry<String, JsonElement> group : scene.getAsJsonObject("groups").entrySet()) {
        JsonObject entry = new JsonObject();
        entry.addProperty("mgId", Integer.parseInt(group.getKey()));
        entry.addProperty("hierarchicalComponent", group.getValue().getAsJsonObject().get("hier").getAsString());
        list.add(entry);
      }
    }
    JsonObject reply = new JsonObject();
    reply.add("group", list);
    return reply.toString();
  }

  /** Graph name by ids; unknown ids give an empty metricinfo. */
  private static String metricName(Map<String, String> query) {
    JsonObject info = new JsonObject();
    JsonObject group = scene.getAsJsonObject("groups").getAsJsonObject(query.get("groupId"));
    if (group != null && group.getAsJsonObject("graphs").has(query.get("graphId"))) {
      info.addProperty("GroupName", group.get("name").getAsString());
      info.addProperty("GraphName", group.getAsJsonObject("graphs").get(query.get("graphId")).getAsString());
    }
    JsonObject reply = new JsonObject();
    reply.add("metricinfo", info);
    return reply.toString();
  }

  /** Ids by group and graph name; unknown names give an empty metricinfo. */
  private static String metricId(Map<String, String> query) {
    JsonObject info = new JsonObject();
    for (Map.Entry<String, JsonElement> group : scene.getAsJsonObject("groups").entrySet()) {
      if (!group.getValue().getAsJsonObject().get("name").getAsString().equals(query.get("groupName")))
        continue;
      for (Map.Entry<String, JsonElement> graph : group.getValue().getAsJsonObject().getAsJsonObject("graphs").entrySet()) {
        if (graph.getValue().getAsString().equals(query.get("graphName"))) {
          info.addProperty("GroupId", group.getKey());
          info.addProperty("GraphId", Integer.parseInt(graph.getKey()));
        }
      }
    }
    JsonObject reply = new JsonObject();
    reply.add("metricinfo", info);
    return reply.toString();
  }

  /** Back correlation: the causers held for the metric, "grp_graph_polarity_resource". */
  private static String causers(Map<String, String> query) {
    JsonElement causers = scene.getAsJsonObject("causers").get(query.get("metric"));
    return causers == null ? "[]" : causers.toString();
  }

  /** Pruning: the request's roots ("a, b") that the scene keeps, joined with ",". */
  private static String prune(JsonObject body) {
    List<String> keep = new ArrayList<>();
    scene.getAsJsonArray("keepRoots").forEach(root -> keep.add(root.getAsString()));
    List<String> kept = new ArrayList<>();
    for (String root : body.get("rootcause").getAsString().split(",")) {
      if (keep.contains(root.trim()))
        kept.add(root.trim());
    }
    JsonObject reply = new JsonObject();
    reply.addProperty("Prediction", String.join(",", kept));
    return reply.toString();
  }

  private static long millis(String date) {
    return LocalDateTime.parse(date.trim(), FULL).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  private static double round(double value) {
    return Math.round(value * 100) / 100.0;
  }
}
