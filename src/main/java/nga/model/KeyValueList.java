/*
 * Keeps key-value entries in a list that also remembers one selected index, so callers can read
 * the key or value at the selection. Entries hash, test equality and sort by key alone: a null key
 * equals another null key and sorts before any non-null key, and the value plays no part.
 */
package nga.model;

import java.util.Locale;

public class KeyValueList<K extends Comparable, V> extends SelectableArrayList<KeyValueList<K, V>.Entry> {
  private static final long serialVersionUID = 1L;

  public KeyValueList(int initialCapacity) {
    super(initialCapacity);
  }

  public KeyValueList() {
  }

  public KeyValueList(KeyValueList<K, V> c) {
    super(c);
  }

  public void add(K key, V value) {
    this.add(new Entry(key, value));
  }

  /**
   * Return key of entry as selected index.
   */
  public K getSelectedKey() {
    // The index comes from the inherited selection. Null is returned only when the stored entry is
    // itself null; an index outside the list makes ArrayList.get throw.
    Entry en = this.get(getSelectedIndex());
    if (en == null)
      return null;
    else
      return en.key;
  }

  /**
   * Return value of entry as selected index.
   */
  public V getSelectedValue() {
    Entry en = this.get(getSelectedIndex());
    if (en == null)
      return null;
    else
      return en.value;
  }

  /**
   * Key-value pair.
   */
  public class Entry implements Comparable, Formattable {
    public K key;
    public V value;

    public Entry() {
    }

    public Entry(K key, V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public int hashCode() {
      if (key != null)
        return key.hashCode();
      else
        return 0;
    }

    @Override
    public boolean equals(Object o) {
      if (o == null)
        return false;
      if (key == null) {
        if (((Entry) o).key != null)
          return false;
        return true;
      }
      return key.equals(((Entry) o).key);
    }

    @Override
    public String toString() {
      return key + ":" + value;
    }

    public int compareTo(Object o) {
      Entry en = (Entry) o;
      if (en == null)
        return 1;
      if (key == null && en.key == null)
        return 0;
      if (key == null && en.key != null)
        return -1;
      if (key != null && en.key == null)
        return 1;
      return key.compareTo(en.key);
    }

    /**
     * The key is the first format argument and the value the second, so "%s=%s" with key "a" and
     * value 1 gives "a=1".
     */
    public String format(Locale locale, String format) {
      return String.format(locale, format, key, value);
    }
  }
}
