package nga.model;

import java.text.ParseException;

/**
 * An object that takes its new state from a request parameter's text.
 */
public interface UpdatableByText {
  /**
   * Update this object from the text.
   */
  public void update(String value) throws ParseException;
}
