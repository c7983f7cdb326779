/*
 * Stores int key-value pairs as entries at the same index of two IntArrays, appended in call order
 * with duplicate keys allowed.
 */
package de.cm.osm2po.primitives;

/**
 * A key-value pair structure backed by two {@link IntArray}s. 
 * 
 * Note: Offers *no* remove functionality.
 * 
 */
public class IntIntBag {
	
	private IntArray values = new IntArray();
	
	private IntArray keys  = new IntArray(values);
	
	public static final int NULLVALUE = Integer.MIN_VALUE;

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
	
	public IntArray getValues() {
		return values;
	}

	/**
	 * Writes at index size in both arrays, so keys and values stay aligned by position.
	 */
	public void add(int key, int value) {
		keys.set(size, key);
		values.set(size, value);
		size++;
	}
	
	public int get(int key) {
		int idx = keys.searchAny(key);
		// A key that searchAny reports missing returns Integer.MIN_VALUE, equal to NULLVALUE.
		if (Integer.MIN_VALUE == idx) {
			return Integer.MIN_VALUE;
		}
		return values.get(idx);
	}

	public int[] getAll(int key) {
		int[] idxs = keys.searchAll(key);
		if (null == idxs) {
			return null;
		}
		// Overwrites the index array in place with the matching values.
		for (int i=0; i<idxs.length; i++) {
			idxs[i] = values.get(idxs[i]);
		}
		return idxs;
	}
	
	public void sort() {
		keys.sort();
	}
}
