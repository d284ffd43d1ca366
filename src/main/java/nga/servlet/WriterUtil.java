package nga.servlet;

import java.text.DecimalFormat;
import java.util.Date;

import nga.model.Formattable;
import nga.util.FormatUtil;
import nga.util.UserLocale;

/**
 * Text of values for the XML result.
 */
public class WriterUtil {

  private WriterUtil() {
  }

  public static String format(Object value) {
    return format(value, null);
  }

  /**
   * Return the value as escaped text: a Formattable formats itself in the user's locale, a Date
   * takes a date pattern and a Number a DecimalFormat pattern. Null gives "".
   */
  public static String format(Object value, String format) {
    if (value == null)
      return "";
    String text = String.valueOf(value);
    if (format != null) {
      if (value instanceof Formattable)
        text = ((Formattable) value).format(UserLocale.getLocale(), format);
      else if (value instanceof Date)
        text = FormatUtil.format((Date) value, format);
      else if (value instanceof Number)
        text = new DecimalFormat(format).format(value);
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
