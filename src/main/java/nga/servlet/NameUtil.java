/*
 * Builds and takes apart property paths such as base[0].field[1]. The name overloads join parts
 * with '.' and bracketed indexes, and the getters read back the container, field and index of the
 * last segment.
 */
package nga.servlet;

/**
 * Utility of the formatting bean property.
 * 
 */
public class NameUtil {

  private NameUtil() {
  }

  public static String name(String base) {
    return base;
  }

  public static String name(String base, int index) {
    return base + "[" + index + "]";
  }

  public static String name(String base, String field) {
    return base + "." + field;
  }

  public static String name(String base, int index, String field) {
    return base + "[" + index + "]." + field;
  }

  public static String name(String base, String field, int index) {
    return base + "." + field + "[" + index + "]";
  }

  public static String name(String base, int index, String field, int subIndex) {
    return base + "[" + index + "]." + field + "[" + subIndex + "]";
  }

  public static String name(String base, int index, String field, int subIndex, String subField) {
    return base + "[" + index + "]." + field + "[" + subIndex + "]." + subField;
  }

  /**
   * Takes everything before the last dot: "a[0].b" gives "a[0]", and a name without a dot gives
   * null.
   */
  public static String getContainerName(String name) {
    int dot = name.lastIndexOf('.');
    if (dot > -1)
      return name.substring(0, dot);
    else
      return null;
  }

  public static String getFieldName(String name) {
    int dot = name.lastIndexOf('.');
    if (dot > -1) {
      // Only the part after the last dot counts: "a[0].b[2]" gives "b", while "a[3]" gives "a".
      int bkt = name.indexOf('[', dot);
      if (bkt > -1)
        return name.substring(dot + 1, bkt);
      else
        return name.substring(dot + 1);
    } else {
      int bkt = name.lastIndexOf('[');
      if (bkt > -1)
        return name.substring(0, bkt);
      else
        return name;
    }
  }

  /**
   * Reads the index of the last segment: "a[0].b[2]" gives 2, and "a[0].b" gives -1 because no
   * bracket follows the last dot. A non-numeric index throws NumberFormatException.
   */
  public static int getIndex(String name) {
    int bkt;
    int dot = name.lastIndexOf('.');
    if (dot > -1) {
      bkt = name.indexOf('[', dot + 1);
    } else {
      bkt = name.indexOf('[');
    }
    if (bkt == -1)
      return -1;
    else
      return Integer.parseInt(name.substring(bkt + 1, name.indexOf(']', bkt + 1)));
  }
}
