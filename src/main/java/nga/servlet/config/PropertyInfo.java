/*
 * Per-property settings kept in a ConfigurationMap, with the name stored under the "name" key.
 * Ordering, equality and hash code use only the name, so two instances with the same name are
 * equal whatever other entries they hold.
 */
package nga.servlet.config;

import nga.util.ConfigurationMap;

/**
 * A class to hold and get configuration information at runtime (property).<br>
 *
 */
public class PropertyInfo extends ConfigurationMap implements Comparable {
  private static final long serialVersionUID = 1L;

  public PropertyInfo() {
    super(20);
    setName("");
  }

  public PropertyInfo(String name) {
    super(20);
    setName(name);
  }

  public String getName() {
    return get("name");
  }

  public void setName(String name) {
    put("name", name);
  }

  public int compareTo(Object o) {
    return getName().compareTo(((PropertyInfo) o).getName());
  }

  public boolean equals(Object o) {
    if (o == null) return false;
    return getName().equals(((PropertyInfo) o).getName());
  }

  public int hashCode() {
    return getName().hashCode();
  }
}
