/*
 * Result configuration: a ResultWriter class, an ordered list of output targets, and further
 * settings in the ConfigurationMap, from which getForward reads the "forward" entry.
 */
package nga.servlet.config;

import nga.servlet.spi.ResultWriter;
import nga.util.ConfigurationMap;

/**
 * A class to hold and get configuration information at runtime (result).<br>
 *
 */
public class ResultInfo extends ConfigurationMap {
  private static final long serialVersionUID = 1L;

  private Class<ResultWriter> writer;
  private TargetInfoList targetInfoList = new TargetInfoList();

  public Class<ResultWriter> getWriter() {
    return writer;
  }

  public void setWriter(Class<ResultWriter> writer) {
    this.writer = writer;
  }

  public TargetInfoList getTargetInfoList() {
    return targetInfoList;
  }

  public String getForward() {
    return get("forward");
  }
}
