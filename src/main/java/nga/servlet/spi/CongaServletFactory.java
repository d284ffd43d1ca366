package nga.servlet.spi;

import java.util.Locale;

import nga.util.Resource;

/**
 * Creates the parsers, writers and resources that CongaServlet uses.
 */
public interface CongaServletFactory {
  public ParameterParser createParameterParser();

  public ResultWriter createResultWriter();

  public Resource getResource(Locale locale, String resourceName);
}
