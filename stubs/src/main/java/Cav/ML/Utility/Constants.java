// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): its settings holder.
package Cav.ML.Utility;

public class Constants {
  // The library reads nothing itself; the engine only constructs it on its configuration root.
  public Constants(String configPath) {
  }
}
