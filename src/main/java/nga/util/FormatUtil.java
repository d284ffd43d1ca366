/*
 * Formats dates with a pattern and converts java.util.Date to the JDBC date, time and timestamp
 * types with the same millisecond instant; a null input converts to null.
 */
package nga.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting and conversion to the SQL date types.
 */
public class FormatUtil {

  private FormatUtil() {
  }

  public static String format(Date date, String pattern) {
    // A new SimpleDateFormat is made per call because instances are not thread-safe.
    return new SimpleDateFormat(pattern).format(date);
  }

  public static java.sql.Date toDate(Date date) {
    return date == null ? null : new java.sql.Date(date.getTime());
  }

  public static Time toTime(Date date) {
    return date == null ? null : new Time(date.getTime());
  }

  public static Timestamp toTimestamp(Date date) {
    return date == null ? null : new Timestamp(date.getTime());
  }
}
