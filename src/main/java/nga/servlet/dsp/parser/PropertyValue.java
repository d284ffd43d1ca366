/*
 * Mutable carrier passed to a PropertyValueParser for one parameter at a time. setup replaces the
 * name, raw text, PropertyInfo and initial object. The parser reads these along with the request's
 * ServiceInfo, error info and resource text, and stores its result with setObject for the caller
 * to assign.
 */
package nga.servlet.dsp.parser;

import nga.servlet.ErrorInfo;
import nga.servlet.ServiceInfo;
import nga.servlet.config.PropertyInfo;

/**
 * A class to hold parsed parameter values.<br>
 *
 */
public class PropertyValue {
  private ServiceInfo serviceInfo;
  private String name;
  private String value;
  private PropertyInfo propertyInfo;
  private Object object;

  public PropertyValue(ServiceInfo serviceInfo) {
    this.serviceInfo = serviceInfo;
  }

  public void setup(String name, String value, PropertyInfo propertyInfo, Object object) {
    this.name = name;
    this.value = value;
    this.propertyInfo = propertyInfo;
    this.object = object;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public PropertyInfo getPropertyInfo() {
    return propertyInfo;
  }

  public ServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  public ErrorInfo getErrorInfo() {
    return serviceInfo.getErrorInfo();
  }

  public String getResourceText(String key) {
    return serviceInfo.getResource().get(key);
  }

  public Object getObject() {
    return object;
  }

  public void setObject(Object object) {
    this.object = object;
  }
}
