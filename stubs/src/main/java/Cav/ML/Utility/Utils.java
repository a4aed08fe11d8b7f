// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): file, hash and log helpers.
package Cav.ML.Utility;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Readers log an unreadable file and return what they have (an empty result), as the
 * configuration loader checks the values it needs itself.
 */
public class Utils {
  private static final Logger logger = Logger.getLogger("RcaEngineLogger");

  /** key/value lines split at the first match of delimRegex; blank and '#' lines are skipped. */
  public static HashMap<String, String> extractProperties(String path, String delimRegex) {
    HashMap<String, String> properties = new HashMap<>();
    for (String line : extractProperties(path)) {
      String[] keyValue = line.split(delimRegex, 2);
      if (keyValue.length == 2)
        properties.put(keyValue[0].trim(), keyValue[1].trim());
    }
    return properties;
  }

  /** The trimmed lines of the file, without blank and '#' lines. */
  public static ArrayList<String> extractProperties(String path) {
    ArrayList<String> lines = new ArrayList<>();
    for (String line : readLines(path)) {
      line = line.trim();
      if (!line.isEmpty() && !line.startsWith("#"))
        lines.add(line);
    }
    return lines;
  }

  /** The whole file, its lines joined with joiner; "" when it cannot be read. */
  public static String ReadFromfile(String path, String joiner) {
    return String.join(joiner, readLines(path));
  }

  /** The file as a JSON object; an empty object when it cannot be read or parsed. */
  public static JsonObject readFileasJson(String path) {
    try {
      return JsonParser.parseString(ReadFromfile(path, "\n")).getAsJsonObject();
    } catch (Exception e) {
      e.printStackTrace();
      return new JsonObject();
    }
  }

  public static String generateMD5Hash(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, digest));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Logs msg and the stack trace; never throws. */
  public static void logEvents(String trace, String msg) {
    try {
      logger.error(msg + System.lineSeparator() + trace);
    } catch (Throwable t) {
      System.err.println(msg + System.lineSeparator() + trace);
    }
  }

  /** Writes data followed by lineSeparator, creating missing parent folders. */
  public static void writeDatatofile(String path, boolean append, String data, String lineSeparator) throws IOException {
    File file = new File(path);
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8, append)) {
      writer.write(data + lineSeparator);
    }
  }

  private static List<String> readLines(String path) {
    try {
      String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
      return Arrays.asList(text.split("\\r?\\n"));
    } catch (Exception e) {
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      logEvents(trace.toString(), "Cannot read file: " + path);
      return new ArrayList<>();
    }
  }
}
