/*
 * Default factory for the servlet's pluggable parts. It builds a DefaultParameterParser with value
 * parsers registered for strings, primitives and their wrappers, big numbers and date/time types,
 * and a DefaultResultWriter. It also serves message resources, cached per locale and name. Each
 * resource it creates is linked to parents that end at the built-in message bundle, and subclasses
 * can put their own bundle in the middle by overriding getDefaultResourceName.
 */
package nga.servlet.dsp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nga.servlet.dsp.parser.DefaultParameterParser;
import nga.servlet.dsp.parser.PropertyValueParserCollection;
import nga.servlet.dsp.writer.DefaultResultWriter;
import nga.servlet.spi.CongaServletFactory;
import nga.servlet.spi.ParameterParser;
import nga.servlet.spi.ResultWriter;
import nga.util.Resource;

/**
 * A default factory class to create objects (such as ParameterParser, ResultWriter, and Resource) for the Conga servlet processing.<br>
 *
 */
public class DefaultCongaServletFactory implements CongaServletFactory {
  private final static String DEFAULT_MESSAGE_RESOURCE = "nga.servlet.dsp.Message";

  /**
   * Cache of locale to resource name to Resource; entries are added on first request.
   */
  private Map<Locale, Map<String, Resource>> messageMap = new HashMap<Locale, Map<String, Resource>>();

  /**
   * Seeds the JVM default locale with the built-in bundle, which is built without a locale
   * argument and has no parent.
   */
  public DefaultCongaServletFactory() {
    Map<String, Resource> map = new HashMap<String, Resource>();
    map.put(DEFAULT_MESSAGE_RESOURCE, new Resource(DEFAULT_MESSAGE_RESOURCE));
    messageMap.put(Locale.getDefault(), map);
  }

  /**
   * Builds a new parser on each call. Each primitive shares one parser instance with its wrapper,
   * so int and Integer fields parse alike. Types missing here are handled by the parser only if
   * they implement UpdatableByText.
   */
  public ParameterParser createParameterParser() {
    DefaultParameterParser parser = new DefaultParameterParser();
    parser.registerValueParser(String.class, PropertyValueParserCollection.FOR_STRING);
    parser.registerValueParser(char.class, PropertyValueParserCollection.FOR_CHARACTOR);
    parser.registerValueParser(Character.class, PropertyValueParserCollection.FOR_CHARACTOR);
    parser.registerValueParser(boolean.class, PropertyValueParserCollection.FOR_BOOLEAN);
    parser.registerValueParser(Boolean.class, PropertyValueParserCollection.FOR_BOOLEAN);
    parser.registerValueParser(int.class, PropertyValueParserCollection.FOR_INTEGER);
    parser.registerValueParser(Integer.class, PropertyValueParserCollection.FOR_INTEGER);
    parser.registerValueParser(long.class, PropertyValueParserCollection.FOR_LONG);
    parser.registerValueParser(Long.class, PropertyValueParserCollection.FOR_LONG);
    parser.registerValueParser(short.class, PropertyValueParserCollection.FOR_SHORT);
    parser.registerValueParser(Short.class, PropertyValueParserCollection.FOR_SHORT);
    parser.registerValueParser(byte.class, PropertyValueParserCollection.FOR_BYTE);
    parser.registerValueParser(Byte.class, PropertyValueParserCollection.FOR_BYTE);
    parser.registerValueParser(float.class, PropertyValueParserCollection.FOR_FLOAT);
    parser.registerValueParser(Float.class, PropertyValueParserCollection.FOR_FLOAT);
    parser.registerValueParser(double.class, PropertyValueParserCollection.FOR_DOUBLE);
    parser.registerValueParser(Double.class, PropertyValueParserCollection.FOR_DOUBLE);
    parser.registerValueParser(BigDecimal.class, PropertyValueParserCollection.FOR_BIGDECIMAL);
    parser.registerValueParser(BigInteger.class, PropertyValueParserCollection.FOR_BIGINTEGER);
    parser.registerValueParser(Date.class, PropertyValueParserCollection.FOR_DATE);
    parser.registerValueParser(java.sql.Date.class, PropertyValueParserCollection.FOR_SQLDATE);
    parser.registerValueParser(Time.class, PropertyValueParserCollection.FOR_SQLTIME);
    parser.registerValueParser(Timestamp.class, PropertyValueParserCollection.FOR_SQLTIMESTAMP);
    return parser;
  }

  public ResultWriter createResultWriter() {
    return new DefaultResultWriter();
  }

  /**
   * A null name means the default bundle. The first request for a name in a locale creates the
   * Resource and links its parent. A name other than both defaults gets the subclass default as
   * parent, the subclass default gets the built-in bundle, and the built-in bundle gets none.
   * Example: with getDefaultResourceName returning "app.Base", asking for "app.Msg" builds the
   * chain app.Msg, app.Base, nga.servlet.dsp.Message. If it returns null, "app.Msg" links straight
   * to the built-in bundle.
   */
  public Resource getResource(Locale locale, String resourceName) {
    String defaultResourceName = getDefaultResourceName();
    if (defaultResourceName == null) defaultResourceName = DEFAULT_MESSAGE_RESOURCE;
    if (resourceName == null) resourceName = defaultResourceName;
    Map<String, Resource> map = messageMap.get(locale);
    if (map == null) {
      map = new HashMap<String, Resource>();
      messageMap.put(locale, map);
    }
    Resource resource = map.get(resourceName);
    if (resource == null) {
      resource = new Resource(resourceName, locale);
      if (!resourceName.equals(defaultResourceName) && !resourceName.equals(DEFAULT_MESSAGE_RESOURCE))
        resource.setParent(getResource(locale, defaultResourceName));
      else if (!resourceName.equals(DEFAULT_MESSAGE_RESOURCE))
        resource.setParent(getResource(locale, DEFAULT_MESSAGE_RESOURCE));
      // The recursion ends because neither default name asks for a parent of its own name.
      map.put(resourceName, resource);
    }
    return resource;
  }

  /**
   * Hook for subclasses; returning null keeps the built-in bundle as the default.
   */
  protected String getDefaultResourceName() {
    return null;
  }
}
