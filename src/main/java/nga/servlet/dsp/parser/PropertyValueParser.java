package nga.servlet.dsp.parser;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import nga.servlet.config.PropertyInfo;
import nga.util.ConfigurationException;

/**
 * Converts one request parameter into its property's object, under the constraints of its
 * property element: required, length, byte-length, char-type and label.<br>
 * A rejected value is added to the error information under the parameter's name, with message key
 * "...1" when the property has no label and "...2" with the label as {1} when it has one.
 */
public abstract class PropertyValueParser {

  /**
   * Set the object of the value; return false when the value is rejected.
   */
  public abstract boolean parse(PropertyValue pv);

  /**
   * Return the class name of the parser that the property names, or null.
   */
  public static String getParser(PropertyInfo propertyInfo) {
    return propertyInfo.get("parser");
  }

  protected static String getLabel(PropertyInfo propertyInfo) {
    return propertyInfo.get("label");
  }

  /**
   * Add the error of the value and return false. The arguments follow the value and the label.
   */
  private boolean error(PropertyValue pv, String key, Object... args) {
    String label = getLabel(pv.getPropertyInfo());
    Object[] all = new Object[args.length + (label == null ? 1 : 2)];
    all[0] = pv.getValue();
    if (label != null)
      all[1] = label;
    System.arraycopy(args, 0, all, all.length - args.length, args.length);
    pv.getErrorInfo().add(pv.getName(), pv.getValue(), key + (label == null ? "1" : "2"), all);
    return false;
  }

  protected boolean checkRequired(PropertyValue pv) {
    String value = pv.getValue();
    if (pv.getPropertyInfo().get("required", false) && (value == null || value.length() == 0))
      return error(pv, "m_required");
    return true;
  }

  /**
   * The length attribute is the most characters allowed.
   */
  protected boolean checkLength(PropertyValue pv) {
    int max = pv.getPropertyInfo().get("length", -1);
    if (max > -1 && pv.getValue().length() > max)
      return error(pv, "m_length", max);
    return true;
  }

  /**
   * The byte-length attribute is the most bytes allowed in the system encoding.
   */
  protected boolean checkByteLength(PropertyValue pv) {
    int max = pv.getPropertyInfo().get("byte-length", -1);
    if (max > -1 && pv.getValue().getBytes(Charset.forName(pv.getServiceInfo().getSystemEncoding())).length > max)
      return error(pv, "m_byte_length", max);
    return true;
  }

  /**
   * The char-type attribute, digit, alpha, alnum or ascii, is the kind of every character.
   */
  protected boolean checkCharType(PropertyValue pv) {
    String type = pv.getPropertyInfo().get("char-type");
    if (type == null)
      return true;
    String value = pv.getValue();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      boolean digit = c >= '0' && c <= '9';
      boolean alpha = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
      boolean ok;
      if ("digit".equals(type))
        ok = digit;
      else if ("alpha".equals(type))
        ok = alpha;
      else if ("alnum".equals(type))
        ok = digit || alpha;
      else if ("ascii".equals(type))
        ok = c >= ' ' && c <= '~';
      else
        throw new ConfigurationException(pv.getServiceInfo().getResource().message("m_invalid_char_type", type));
      if (!ok)
        return error(pv, "m_char_type", type);
    }
    return true;
  }

  /**
   * Return the text without its thousands separators, or null for null or empty text.
   */
  protected static String delC(String value) {
    if (value == null || value.length() == 0)
      return null;
    return value.replace(",", "");
  }

  /**
   * Check that the text is a decimal number; a NumberFormatException reaches the caller.
   */
  protected boolean checkNum(PropertyValue pv) {
    if (!checkRequired(pv))
      return false;
    String s = delC(pv.getValue());
    if (s != null)
      new BigDecimal(s);
    return true;
  }

  protected boolean handleNumberFormatException(PropertyValue pv) {
    return error(pv, "m_invalid_number");
  }

  /**
   * Parse the text strictly with the date pattern; empty text gives null.
   */
  protected boolean toDate(PropertyValue pv, String pattern) {
    if (!checkRequired(pv))
      return false;
    String value = pv.getValue();
    if (value == null || value.length() == 0) {
      pv.setObject(null);
      return true;
    }
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setLenient(false);
    ParsePosition pos = new ParsePosition(0);
    Date date = format.parse(value, pos);
    if (date == null || pos.getIndex() != value.length())
      return error(pv, "m_invalid_date", pattern);
    pv.setObject(date);
    return true;
  }
}
