/*
 * Tests how the default factory's parameter parser checks one request parameter against its
 * property's attributes, converts it to the type of the matching Form field, and stores it there.
 * Each test calls parse, which builds a mock request holding only that parameter, wraps it in a
 * RequestInfo and a ServiceInfo, and runs the parser. parse returns false when a check fails.
 * message then reads the text that ErrorInfo recorded under the parameter's name.
 */
package nga.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import nga.servlet.config.ParameterInfo;
import nga.servlet.config.PropertyInfo;
import nga.servlet.config.RequestInfo;
import nga.servlet.dsp.DefaultCongaServletFactory;
import nga.util.ConfigurationException;

/**
 * The property constraints, through the default factory's parser and PropertyValueParserCollection.
 */
class PropertyCheckTest {
  /**
   * The page object. Each property name matches a parameter name, and the field's type selects the
   * conversion: String, Integer, BigDecimal or Date.
   */
  public static class Form {
    private String text;
    private Integer number;
    private BigDecimal amount;
    private Date day;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Integer getNumber() { return number; }
    public void setNumber(Integer number) { this.number = number; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public Date getDay() { return day; }
    public void setDay(Date day) { this.day = day; }
  }

  /**
   * Shared by all parse calls in one test, so a value set earlier stays until a later parse
   * overwrites it.
   */
  private Form form = new Form();
  /**
   * Replaced on each parse, so message only sees errors from the most recent call.
   */
  private ErrorInfo errors;

  /**
   * Parse one parameter under a property with the attributes (name, value pairs).
   */
  private boolean parse(String name, String value, String... attributes) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    // The request reports just one parameter name, so the parser visits only that parameter.
    when(request.getParameterNames()).thenReturn(Collections.enumeration(Collections.singleton(name)));
    when(request.getParameter(name)).thenReturn(value);
    PropertyInfo property = new PropertyInfo(name);
    // Attributes must come in name, value pairs. An odd count reads past the end of the array.
    for (int i = 0; i < attributes.length; i += 2)
      property.put(attributes[i], attributes[i + 1]);
    RequestInfo requestInfo = new RequestInfo("t.do");
    requestInfo.setParameterInfo(new ParameterInfo());
    requestInfo.getParameterInfo().getPropertyInfoMap().put(name, property);
    DefaultCongaServletFactory factory = new DefaultCongaServletFactory();
    ServiceInfo serviceInfo = new ServiceInfo(null, request, null, "UTF-8");
    serviceInfo.setRequestInfo(requestInfo);
    // The resource supplies the message texts. ErrorInfo is built on the same resource.
    serviceInfo.setResource(factory.getResource(Locale.getDefault(), null));
    errors = new ErrorInfo(serviceInfo.getResource());
    serviceInfo.setErrorInfo(errors);
    serviceInfo.setPageObject(form);
    return factory.createParameterParser().parse(serviceInfo);
  }

  private String message(String name) {
    return errors.get(name).getMessage();
  }

  @Test
  void requiredRejectsEmptyTextOfEveryType() throws Exception {
    // Without a label, the message uses "A value" as its subject. With label Count, the label
    // takes its place.
    assertFalse(parse("text", "", "required", "true"));
    assertEquals("A value is required.", message("text"));
    assertFalse(parse("number", "", "required", "true", "label", "Count"));
    assertEquals("Count is required.", message("number"));
    assertFalse(parse("day", "", "required", "true"));
    // Without required, an empty value passes and sets the field to null, which replaces "old".
    // The length check does not reject it.
    form.setText("old");
    assertTrue(parse("text", "", "length", "2"));
    assertNull(form.getText());
    assertTrue(errors.isEmpty());
  }

  @Test
  void lengthCountsCharactersAndByteLengthBytes() throws Exception {
    // length counts characters, so three é pass length 3. byte-length counts bytes as UTF-8 does,
    // with é taking two: éé is 4 bytes and passes, while ééa is 5 and fails.
    assertTrue(parse("text", "ééé", "length", "3"));
    assertEquals("ééé", form.getText());
    assertFalse(parse("text", "abcd", "length", "3"));
    assertEquals("abcd is longer than 3 characters.", message("text"));
    // The rejected input is kept beside the message.
    assertEquals("abcd", errors.getValue("text"));
    assertTrue(parse("text", "éé", "byte-length", "4"));
    assertFalse(parse("text", "ééa", "byte-length", "4", "label", "Name"));
    assertEquals("Name is longer than 4 bytes.", message("text"));
  }

  @Test
  void charTypeAcceptsOnlyItsKind() throws Exception {
    // digit accepts 0-9, alpha accepts letters and alnum accepts both. ascii accepts space and ~
    // but not é. An unknown kind throws a ConfigurationException instead of returning false.
    assertTrue(parse("text", "0129", "char-type", "digit"));
    assertFalse(parse("text", "12a", "char-type", "digit"));
    assertEquals("12a must be of char-type digit.", message("text"));
    assertTrue(parse("text", "azAZ", "char-type", "alpha"));
    assertFalse(parse("text", "ab1", "char-type", "alpha"));
    assertTrue(parse("text", "a1Z9", "char-type", "alnum"));
    assertFalse(parse("text", "a-1", "char-type", "alnum"));
    assertTrue(parse("text", " a~", "char-type", "ascii"));
    assertFalse(parse("text", "aé", "char-type", "ascii", "label", "Code"));
    assertEquals("Code must be of char-type ascii.", message("text"));
    assertThrows(ConfigurationException.class, () -> parse("text", "a", "char-type", "kana"));
  }

  @Test
  void numbersDropSeparatorsAndRejectOtherText() throws Exception {
    // Commas are dropped before conversion. 1.5 is refused for an Integer. 3000000000 is refused
    // because it is larger than the int maximum of 2147483647. An empty value gives null.
    assertTrue(parse("number", "1,234"));
    assertEquals(1234, form.getNumber());
    assertTrue(parse("amount", "-1,234.50"));
    assertEquals(new BigDecimal("-1234.50"), form.getAmount());
    assertFalse(parse("number", "12x"));
    assertEquals("12x is not a number.", message("number"));
    assertFalse(parse("number", "1.5", "label", "Count"));
    // For this message a label does not replace the value. It is put in front as "Count: ".
    assertEquals("Count: 1.5 is not a number.", message("number"));
    assertFalse(parse("number", "3000000000"));
    assertTrue(parse("number", ""));
    assertNull(form.getNumber());
  }

  @Test
  void datesAreParsedStrictly() throws Exception {
    // The yyyy/MM/dd check is strict. The 29th of February passes only in a leap year, and
    // trailing characters are refused.
    assertTrue(parse("day", "2024/02/29"));
    assertEquals(new GregorianCalendar(2024, 1, 29).getTime(), form.getDay());
    assertFalse(parse("day", "2023/02/29"));
    assertEquals("2023/02/29 is not a date of the form yyyy/MM/dd.", message("day"));
    assertFalse(parse("day", "2024/01/02x", "label", "Day"));
    assertEquals("Day: 2024/01/02x is not a date of the form yyyy/MM/dd.", message("day"));
  }
}
