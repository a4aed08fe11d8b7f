// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): its settings holder.
package Cav.ML.Utility;

public class Constants {
  public static String configPath = "";

  // The library keeps only the configuration root; it reads nothing itself.
  public Constants(String configPath) {
    Constants.configPath = configPath;
  }
}
