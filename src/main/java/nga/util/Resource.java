package nga.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message bundle, which asks its parent for the keys it lacks.
 */
public class Resource {
  private ResourceBundle bundle;
  private Resource parent;

  public Resource(String baseName) {
    this(baseName, Locale.getDefault());
  }

  public Resource(String baseName, Locale locale) {
    bundle = ResourceBundle.getBundle(baseName, locale);
  }

  public void setParent(Resource parent) {
    this.parent = parent;
  }

  /**
   * Return the text of the key, or null when neither this bundle nor a parent has it.
   */
  public String get(String key) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return parent == null ? null : parent.get(key);
    }
  }

  /**
   * Return the text of the key formatted with the arguments, or the key itself when no bundle has
   * it.
   */
  public String message(String key, Object... args) {
    String text = get(key);
    return text == null ? key : MessageFormat.format(text, args);
  }

  public static String getMessage(String baseName, String key, Object... args) {
    return new Resource(baseName).message(key, args);
  }
}
