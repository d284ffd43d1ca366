package nga.servlet.spi;

import java.io.IOException;

import javax.servlet.ServletException;

import nga.servlet.ServiceInfo;

/**
 * Binds the request parameters into the page object.
 */
public interface ParameterParser {
  /**
   * Return false when a parameter was rejected.
   */
  public boolean parse(ServiceInfo serviceInfo) throws IOException, ServletException;
}
