/*
 * Binds HTTP request parameters onto the page object graph. parse visits every parameter whose
 * name does not start with '_' and splits the name with NameUtil into a container path, a field
 * name and an index. It resolves the container through getters starting at the page object, and
 * ObjectOperator finds the target slot and type. A PropertyValue is then handed to the value
 * parser chosen for that type, and the parsed object is written back on success. The containers,
 * page object, property map and PropertyValue are fields reset by each parse, so an instance
 * serves one parse at a time.
 */
package nga.servlet.dsp.parser;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import nga.model.UpdatableByText;
import nga.servlet.NameUtil;
import nga.servlet.ServiceInfo;
import nga.servlet.config.PropertyInfo;
import nga.servlet.config.PropertyInfoMap;
import nga.servlet.spi.ParameterParser;
import nga.util.ConfigurationException;
import nga.util.MethodOperator;
import nga.util.Resource;

/**
 * A default class to parse parameters.<br>
 * This class traverses runtime object hierarchy while parsing parameter names.<br>
 * The methods can be accessed by parameter names are as follows.<br>
 *   java.util.List "get" method (must return List type value)<br>
 *   "get" method (must return array type value)<br>
 *   "set" method<br>
 *
 */
public class DefaultParameterParser implements ParameterParser {
  private Resource resource = new Resource("nga.servlet.dsp.Message");

  /**
   * Holds parsers under their target type and under their own class; getPropertyParser adds
   * instances it creates.
   */
  private Map<Class, PropertyValueParser> valueParserMap = new HashMap<Class, PropertyValueParser>();
  /**
   * Containers resolved by name, cleared at the start of each parse so objects from an earlier
   * request are not reused.
   */
  private Map<String, Object> containers = new HashMap<String, Object>(400);
  private Object topContainer;
  private PropertyInfoMap propertyInfoMap;
  /**
   * Reused for every parameter without a configured PropertyInfo; set overwrites its name with the
   * full parameter name each time.
   */
  private PropertyInfo emptyPropertyInfo = new PropertyInfo();
  private ObjectOperator objectOperator = new ObjectOperator();
  private PropertyValue propertyValue;

  public DefaultParameterParser() {
  }

  /**
   * Registering under the parser's own class as well lets getPropertyParser return this same
   * instance when a configuration names that class.
   */
  public void registerValueParser(Class type, PropertyValueParser parser) {
    valueParserMap.put(type, parser);
    valueParserMap.put(parser.getClass(), parser);
  }

  /**
   * Returns false if any value parser reports failure, but still processes the remaining
   * parameters. Reflection failures abort with a ServletException, whose cause is the invoked
   * method's own exception.
   */
  public boolean parse(ServiceInfo serviceInfo) throws IOException, ServletException {
    HttpServletRequest request = serviceInfo.getRequest();

    containers.clear();
    topContainer = serviceInfo.getPageObject();
    propertyInfoMap = serviceInfo.getPropertyInfoMap();

    propertyValue = new PropertyValue(serviceInfo);

    boolean success = true;
    Enumeration enu = request.getParameterNames();
    while (enu.hasMoreElements()) {
      String key = (String) enu.nextElement();

      if (key.charAt(0) == '_')
        continue;

      try {
        if (!set(key, request.getParameter(key))) success = false;
      } catch (IllegalAccessException e) {
        throw new ServletException(e);
      } catch (InvocationTargetException e) {
        throw new ServletException(e.getCause());
      }
    }

    return success;
  }

  /**
   * Looks up the PropertyInfo by bare field name, so one entry covers that field under every
   * container path. The parsed value is assigned only when the parser returns true, and a null
   * container raises a ConfigurationException.
   */
  private boolean set(String fullName, String value) throws IllegalAccessException, InvocationTargetException {
    Object container = getContainer(NameUtil.getContainerName(fullName));
    if (container == null) throw new ConfigurationException(message("m_no_container", NameUtil.getContainerName(fullName)));

    String fieldName = NameUtil.getFieldName(fullName);

    objectOperator.init(container, fieldName, NameUtil.getIndex(fullName));

    PropertyInfo pi = propertyInfoMap.get(fieldName);
    if (pi == null) {
      emptyPropertyInfo.setName(fullName);
      pi = emptyPropertyInfo;
    }

    // The current UpdatableByText value, or null, becomes the PropertyValue's initial object;
    // whatever the parser leaves in getObject is what gets assigned.
    Object forUpdate = objectOperator.getUpdatableObject();
    propertyValue.setup(fullName, value, pi, forUpdate);
    PropertyValueParser parser = getParameterValueParser(pi, objectOperator.type);
    if (parser.parse(propertyValue)) {
      objectOperator.set(propertyValue.getObject());
      return true;
    }

    return false;
  }

  /**
   * A parser class named in the PropertyInfo wins. Otherwise the lookup needs an exact match on
   * the target type, without searching superclasses. Failing that, a type implementing
   * UpdatableByText gets the shared text-convertible parser, and any other type is a
   * ConfigurationException.
   */
  private PropertyValueParser getParameterValueParser(PropertyInfo pi, Class type) {
    PropertyValueParser parser;
    String parserName;

    if (pi != null && (parserName = PropertyValueParser.getParser(pi)) != null)
      return getPropertyParser(parserName);

    parser = valueParserMap.get(type);
    if (parser == null) {
      if (!UpdatableByText.class.isAssignableFrom(type)) {
        throw new ConfigurationException(message("m_no_parser", type.getSimpleName()));
      }
      parser = PropertyValueParserCollection.FOR_TEXTCONVERTIBLE;
    }

    return parser;
  }

  /**
   * Reuses a parser already registered under the loaded class, otherwise creates one with its
   * no-arg constructor and caches it. Any failure, including a class that is not a
   * PropertyValueParser, becomes a ConfigurationException.
   */
  private PropertyValueParser getPropertyParser(String parserName) {
    PropertyValueParser parser;

    try {
      Class c = Class.forName(parserName);
      parser = valueParserMap.get(c);
      if (parser == null) {
        parser = (PropertyValueParser) c.newInstance();
        valueParserMap.put(c, parser);
      }
    } catch (Exception e) {
      throw new ConfigurationException(message("invalid_class", parserName), e);
    }

    return parser;
  }

  /**
   * A null name is the page object. Otherwise the parent container is resolved first and the
   * field's getter is called on it. When the getter's declared type is an array or List, the
   * result is indexed by the name's index. A null at any step returns null without caching, and
   * resolved objects are cached for the rest of the parse.
   */
  private Object getContainer(String name) throws IllegalAccessException, InvocationTargetException {
    if (name == null) return topContainer;

    Object o = containers.get(name);
    if (o == null) {
      Object con = getContainer(NameUtil.getContainerName(name));
      if (con == null) return null;

      Method m = MethodOperator.getGetterMethod(con.getClass(), NameUtil.getFieldName(name));
      if (m == null)
        throw new ConfigurationException(message("m_no_getter_method", con.getClass().getName(), NameUtil.getFieldName(name)));
      Class rt = m.getReturnType();
      o = MethodOperator.get(m, con);

      if (o == null) return null;

      if (rt.isArray())
        o = Array.get(o, NameUtil.getIndex(name));
      else if (List.class.isAssignableFrom(rt))
        o = ((List) o).get(NameUtil.getIndex(name));

      // class metadata and class loaders are not bindable containers
      if (o instanceof Class || o instanceof ClassLoader) return null;

      containers.put(name, o);
    }

    return o;
  }

  private String message(String key, Object... args) {
    return resource.message(key, args);
  }

  /**
   * Target of the current parameter, rebuilt by init each time: an array or List slot, or a setter
   * on the container. It also holds the value type and any current UpdatableByText value.
   */
  private class ObjectOperator {
    Class type;

    Object container;
    Method setterMethod;

    UpdatableByText object;

    Class arrayType;
    Object array;
    String fieldName;
    int index;

    public UpdatableByText getUpdatableObject() {
      return object;
    }

    public void set(Object value) throws IllegalAccessException, InvocationTargetException {
      if (array != null) {
        if (arrayType.isArray()) {
          Array.set(array, index, value);
        } else if (List.class.isAssignableFrom(arrayType)) {
          ((List) array).set(index, value);
        } else {
          throw new ConfigurationException(message("m_invalid_list_type", fieldName, arrayType));
        }
      } else {
        MethodOperator.set(setterMethod, container, value);
      }
    }

    /**
     * The getter must exist and return non-null. The element type is the array component type or,
     * for a List, the class of its first non-null element. When that type is UpdatableByText, the
     * element at the index is kept for updating.
     */
    private void initArrayType(Object container, String propertyName) throws IllegalAccessException, InvocationTargetException {
      Method getterMethod = MethodOperator.getGetterMethod(container.getClass(), propertyName);

      if (getterMethod == null)
        throw new ConfigurationException(message("m_no_getter_method", container.getClass().getName(), propertyName));

      arrayType = getterMethod.getReturnType();

      array = MethodOperator.get(getterMethod, container);

      if (array == null) {
        throw new ConfigurationException(message("m_null_array", propertyName));
      }

      if (arrayType.isArray()) {
        type = arrayType.getComponentType();

        if (UpdatableByText.class.isAssignableFrom(type)) {
          object = (UpdatableByText) Array.get(array, index);
        }
      } else if (List.class.isAssignableFrom(arrayType)) {
        type = getClass((List) array);

        if (UpdatableByText.class.isAssignableFrom(type)) {
          object = (UpdatableByText) ((List) array).get(index);
        }
      } else {
        throw new ConfigurationException(message("m_invalid_list_type", propertyName, arrayType));
      }
    }

    /**
     * Clears all state first because one instance serves every parameter. With a setter, the type
     * is its first parameter type, but for an UpdatableByText type with a getter, the getter's
     * type and current value are used. Without a setter, a getter returning UpdatableByText is
     * required.
     */
    public void init(Object container, String propertyName, int index) throws IllegalAccessException, InvocationTargetException {
      type = null;
      object = null;
      array = null;
      arrayType = null;
      setterMethod = null;
      this.container = container;
      fieldName = propertyName;
      this.index = index;

      if (index > -1) {
        initArrayType(container, propertyName);
        return;
      }

      setterMethod = MethodOperator.getSetterMethod(container.getClass(), propertyName);

      if (setterMethod == null) {
        Method getterMethod = MethodOperator.getGetterMethod(container.getClass(), propertyName);
        if (getterMethod == null)
          throw new ConfigurationException(message("m_no_setter_method", container.getClass().getName(), propertyName));

        type = getterMethod.getReturnType();

        if (UpdatableByText.class.isAssignableFrom(type)) {
          object = (UpdatableByText) MethodOperator.get(getterMethod, container);
        } else {
          throw new ConfigurationException(message("m_no_setter_method", container.getClass().getName(), propertyName));
        }
      } else {
        Class[] pt = setterMethod.getParameterTypes();

        if (pt == null || pt.length == 0)
          throw new ConfigurationException(message("m_invalid_setter_method", container.getClass().getName(), propertyName));

        type = pt[0];

        if (UpdatableByText.class.isAssignableFrom(type)) {
          Method getterMethod = MethodOperator.getGetterMethod(container.getClass(), propertyName);

          if (getterMethod != null) {
            type = getterMethod.getReturnType();
            object = (UpdatableByText) MethodOperator.get(getterMethod, container);
          }
        }
      }
    }

    /**
     * Example: a list holding null and then a Foo gives Foo.class; an empty or all-null list gives
     * null.
     */
    private Class getClass(List list) {
      Object o;
      for (int i = 0; i < list.size(); i++)
        if ((o = list.get(i)) != null) return o.getClass();
      return null;
    }
  }
}
