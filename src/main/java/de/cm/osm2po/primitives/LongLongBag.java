/*
 * Stores long keys with long values in two arrays filled side by side at position size. get and
 * getAll find positions through the key array's search methods and read the values stored there,
 * and sort works through the key array, which was built with the value array.
 */
package de.cm.osm2po.primitives;

public class LongLongBag {

  private LongArray values = new LongArray();
  private LongArray keys = new LongArray(values);

  /**
   * Long.MIN_VALUE, which get returns for an absent key, so a stored Long.MIN_VALUE cannot be told
   * apart from one.
   */
  public static final long NULLVALUE = -1l << 63;
  private int size;


  public int getSize() {
    return size;
  }


  public void clear() {
    keys.clear();
    values.clear();
    size = 0;
  }


  public void add(final long key, final long value) {
    keys.set(size, key);
    values.set(size, value);
    size++;
  }


  public long get(final long key) {
    int idx = keys.searchAny(key);
    if (LongArray.NOTFOUND == idx) {
      return NULLVALUE;
    }
    return values.get(idx);
  }


  public long[] getAll(final long key) {
    int[] idxs = keys.searchAll(key);
    if (null == idxs) {
      return null;
    }
    int n = idxs.length;
    // A new long array is needed because the int index array cannot hold long values; null is
    // returned when the key is absent.
    long[] vals = new long[n];
    for (int i = 0; i < n; i++) {
      vals[i] = values.get(idxs[i]);
    }
    return vals;
  }


  public void sort() {
    keys.sort();
  }

}
