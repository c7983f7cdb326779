package de.cm.osm2po.primitives;

/**
 * A key-value pair structure backed by an {@link IntArray} for the keys
 * and a {@link LongArray} for the values. 
 * 
 * Note: Offers *no* remove functionality.
 * 
 */
public class IntLongBag {
	
	private LongArray values = new LongArray();
	
	private IntArray keys  = new IntArray(values);

	public static final long NULLVALUE = Long.MIN_VALUE;
	
    private int size;
	
	public int getSize() {
		return size;
	}
	
	public void clear() {
		keys.clear();
		values.clear();
		size = 0;
	}
	
	public IntArray getKeys() {
		return keys;
	}
	
	public LongArray getValues() {
		return values;
	}

	public void add(int key, long value) {
		keys.set(size, key);
		values.set(size, value);
		size++;
	}
	
	public long get(int key) {
		int idx = keys.searchAny(key);
		if (Integer.MIN_VALUE == idx) {
			return Long.MIN_VALUE;
		}
		return values.get(idx);
	}

	public long[] getAll(int key) {
		int[] idxs = keys.searchAll(key);
		if (null == idxs) {
			return null;
		}
		long vals[] = new long[idxs.length];
		for (int i=0; i<idxs.length; i++) {
			vals[i] = values.get(idxs[i]);
		}
		return vals;
	}
	
	public long getAt(int idx) {
	    return values.get(idx);
	}
	
	public void sort() {
		keys.sort();
	}
}
