/*
 * An ArrayList that keeps one selected index beside its elements, and lets that index be set from
 * text such as a submitted form value.
 */
package nga.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

public class SelectableArrayList<E> extends ArrayList<E> implements SelectableList<E>, UpdatableByText {
  private static final long serialVersionUID = 1L;
  private int selectedIndex;

  public SelectableArrayList(int initialCapacity) {
    super(initialCapacity);
  }

  public SelectableArrayList() {
  }

  public SelectableArrayList(Collection<E> c) {
    super(c);
  }

  public void setSelectedIndex(int index) {
    selectedIndex = index;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public E getSelected() {
    return this.get(selectedIndex);
  }

  /**
   * The text is parsed as a decimal int, so "3" selects index 3. Non-numeric text becomes a
   * ParseException at offset 0.
   */
  public void update(String value) throws ParseException {
    try {
      setSelectedIndex(Integer.parseInt(value));
    } catch (NumberFormatException e) {
      throw new ParseException(e.getClass().getName(), 0);
    }
  }
}
