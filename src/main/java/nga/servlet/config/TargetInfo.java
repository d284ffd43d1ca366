/*
 * One output target. Its type, value, include, cdata and id are string entries in a
 * ConfigurationMap, and its nested TargetInfoList of children stays null until it is set.
 */
package nga.servlet.config;

import nga.util.ConfigurationMap;

/**
 * A class to hold and get configuration information at runtime (target).<br>
 *
 */
public class TargetInfo extends ConfigurationMap {
  private static final long serialVersionUID = 1L;

  private TargetInfoList children;

  public TargetInfo() {
    super(20);
  }

  public String getType() {
    return get("type");
  }

  public void setType(String type) {
    put("type", type);
  }

  public String getValue() {
    return get("value");
  }

  public void setValue(String value) {
    put("value", value);
  }

  public String getInclude() {
    return get("include");
  }

  public void setInclude(String include) {
    put("include", include);
  }

  public boolean isCdata() {
    return get("cdata", false);
  }

  public void setCdata(boolean cdata) {
    // The map holds strings, so the flag is stored as "true" or "false".
    put("cdata", String.valueOf(cdata));
  }

  public TargetInfoList getChildren() {
    return children;
  }

  public void setChildren(TargetInfoList children) {
    this.children = children;
  }

  public String getId() {
    // Passes getValue() as the fallback, so a target with no id entry is identified by its value.
    return get("id", getValue());
  }
}
