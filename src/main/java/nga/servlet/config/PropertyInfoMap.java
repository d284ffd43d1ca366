package nga.servlet.config;

import java.util.HashMap;

/**
 * A class to hold and get configuration information at runtime (property).<br>
 *
 */
public class PropertyInfoMap extends HashMap<String, PropertyInfo> {
  private static final long serialVersionUID = 1L;
}
