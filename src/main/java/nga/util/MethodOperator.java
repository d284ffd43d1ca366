package nga.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes bean properties through their public getters and setters.
 */
public class MethodOperator {

  private MethodOperator() {
  }

  private static PropertyDescriptor[] getDescriptors(Class type) {
    try {
      return Introspector.getBeanInfo(type).getPropertyDescriptors();
    } catch (IntrospectionException e) {
      throw new ConfigurationException(type.getName(), e);
    }
  }

  private static PropertyDescriptor getDescriptor(Class type, String property) {
    for (PropertyDescriptor pd : getDescriptors(type))
      if (pd.getName().equals(property))
        return pd;
    return null;
  }

  /**
   * Return the getter (getX or boolean isX) of the property, or null when there is none.
   */
  public static Method getGetterMethod(Class type, String property) {
    PropertyDescriptor pd = getDescriptor(type, property);
    return pd == null ? null : pd.getReadMethod();
  }

  /**
   * Return the setter of the property, or null when there is none.
   */
  public static Method getSetterMethod(Class type, String property) {
    PropertyDescriptor pd = getDescriptor(type, property);
    return pd == null ? null : pd.getWriteMethod();
  }

  /**
   * Return the getters of the type by property name.
   */
  public static Map<String, Method> getGetterMethods(Class type) {
    Map<String, Method> map = new HashMap<String, Method>();
    for (PropertyDescriptor pd : getDescriptors(type))
      if (pd.getReadMethod() != null)
        map.put(pd.getName(), pd.getReadMethod());
    return map;
  }

  /**
   * Return the value of the getter, or null when the getter is null.
   */
  public static Object get(Method getter, Object target) throws IllegalAccessException, InvocationTargetException {
    return getter == null ? null : getter.invoke(target);
  }

  public static Object get(String property, Object target) throws IllegalAccessException, InvocationTargetException {
    return get(getGetterMethod(target.getClass(), property), target);
  }

  /**
   * Call the setter with the value; a null setter does nothing.
   */
  public static void set(Method setter, Object target, Object value) throws IllegalAccessException,
      InvocationTargetException {
    if (setter != null)
      setter.invoke(target, value);
  }
}
