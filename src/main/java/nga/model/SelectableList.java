package nga.model;

import java.util.List;

/**
 * A list that keeps one selected position.
 */
public interface SelectableList<E> extends List<E> {
  /**
   * Set selected index.
   */
  public void setSelectedIndex(int index);

  /**
   * Return selected index.
   * 
   * @return index
   */
  public int getSelectedIndex();
}
