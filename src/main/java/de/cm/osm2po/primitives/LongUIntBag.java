package de.cm.osm2po.primitives;

public class LongUIntBag {
  
  private UIntArray values = new UIntArray();
  private LongArray keys = new LongArray(values);
  
  public static final int NULLVALUE = -1;
  
  private int size;
  
  /**
   * @return size
   */
  public int getSize() {
    return size;
  }
  
  public void clear() {
    keys.clear();
    values.clear();
    size = 0;
  }
  
  public void add(long key, long value) {
    keys.set(size, key);
    values.set(size, value);
    ++size;
  }
  
  /**
   * @return any value for this key or NULLVALUE if key not found
   */
  public long get(long key) {
    int idx = keys.searchAny(key);
    if (Integer.MIN_VALUE == idx) return NULLVALUE;
    return values.get(idx);
  }
  
  /**
   * @return all values for this key or null if key not found
   */
  public long[] getAll(long key) {
    int[] idxs = keys.searchAll(key);
    if (null == idxs) return null;
    long[] vals = new long[idxs.length];
    for (int i = 0; i < idxs.length; i++) {
      vals[i] = values.get(idxs[i]);
    }
    return vals;
  }
  
  public void sort() {
    keys.sort();
    // values will be sorted automatically (virtual carry)
  }
}
