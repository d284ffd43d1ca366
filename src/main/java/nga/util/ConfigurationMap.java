/*
 * Wraps string attributes with typed getters that fall back to the default only when the key is
 * absent.
 */
package nga.util;

import java.util.HashMap;

/**
 * Attributes of a configuration element, read as text, boolean or int with a default.
 */
public class ConfigurationMap extends HashMap<String, String> {
  private static final long serialVersionUID = 1L;

  public ConfigurationMap() {
  }

  public ConfigurationMap(int initialCapacity) {
    super(initialCapacity);
  }

  public String get(String name, String defaultValue) {
    String value = get(name);
    return value == null ? defaultValue : value;
  }

  public boolean get(String name, boolean defaultValue) {
    String value = get(name);
    // Any text except a case-insensitive true reads as false, so a misspelt value gives no error.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public int get(String name, int defaultValue) {
    String value = get(name);
    // Non-numeric text, including an empty value, throws NumberFormatException instead of giving
    // the default.
    return value == null ? defaultValue : Integer.parseInt(value);
  }
}
