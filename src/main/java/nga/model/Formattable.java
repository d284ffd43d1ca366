package nga.model;

import java.util.Locale;

/**
 * An object that formats itself for a result.
 */
public interface Formattable {
  /**
   * Return this object as text in the locale and format.
   */
  public String format(Locale locale, String format);
}
