/*
 * Parameter configuration: a ConfigurationMap that also carries a ParameterParser class and a
 * PropertyInfoMap of per-property settings, the map type DefaultParameterParser searches by field
 * name.
 */
package nga.servlet.config;

import nga.servlet.spi.ParameterParser;
import nga.util.ConfigurationMap;

/**
 * A class to hold and get configuration information at runtime (parameter).<br>
 *
 */
public class ParameterInfo extends ConfigurationMap {
  private static final long serialVersionUID = 1L;

  private Class<ParameterParser> parser;
  private PropertyInfoMap propertyMap = new PropertyInfoMap();

  public Class<ParameterParser> getParser() {
    return parser;
  }

  public void setParser(Class<ParameterParser> parser) {
    this.parser = parser;
  }

  public PropertyInfoMap getPropertyInfoMap() {
    return propertyMap;
  }
}
