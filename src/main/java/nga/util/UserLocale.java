package nga.util;

import java.util.Locale;

/**
 * The locale of the request that the current thread serves.
 */
public class UserLocale {
  private static ThreadLocal<Locale> locale = new ThreadLocal<Locale>();

  private UserLocale() {
  }

  public static void setLocale(Locale userLocale) {
    locale.set(userLocale);
  }

  public static Locale getLocale() {
    return locale.get();
  }
}
