// Stand-in for the platform's ML utility library (outside library, not served by Maven Central): date text <-> epoch millis.
package Cav.ML.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions in the default time zone. A "yy" pattern also reads four-digit years, since
 * SimpleDateFormat takes a year of more than two digits literally.
 */
public class TimeMorpher {

  public static String millisToDate(double millis, String format) {
    return new SimpleDateFormat(format).format(new Date((long) millis));
  }

  public static long dateToMillis(String date, String format) throws ParseException {
    return new SimpleDateFormat(format).parse(date.trim()).getTime();
  }
}
