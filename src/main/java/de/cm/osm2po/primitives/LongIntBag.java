/*
 * Stores long keys with int values in two arrays filled side by side at position size. get and
 * getAll find positions through the key array's search methods and return the values stored there.
 * sort works through the key array, which was built with the value array.
 */
package de.cm.osm2po.primitives;

public class LongIntBag {

  private IntArray values = new IntArray();
  private LongArray keys = new LongArray(values);

  /**
   * Integer.MIN_VALUE, which get returns for a missing key, so a stored MIN_VALUE looks absent.
   */
  public static final int NULLVALUE = -1 << 31;
  private int size;


  public int getSize() {
    return size;
  }


  public void clear() {
    keys.clear();
    values.clear();
    size = 0;
  }


  public LongArray getKeys() {
    return keys;
  }


  public IntArray getValues() {
    return values;
  }


  public void add(final long key, final int value) {
    keys.set(size, key);
    values.set(size, value);
    size++;
  }


  public int get(final long key) {
    int idx = keys.searchAny(key);
    if (LongArray.NOTFOUND == idx) {
      return NULLVALUE;
    }
    return values.get(idx);
  }


  public int[] getAll(final long key) {
    // The index array is reused, with each found position overwritten by its value; the result is
    // null when the key is absent.
    int[] idxs = keys.searchAll(key);
    if (null == idxs) {
      return null;
    }
    for (int i = 0; i < idxs.length; i++) {
      idxs[i] = values.get(idxs[i]);
    }
    return idxs;
  }


  public void sort() {
    keys.sort();
  }

}
