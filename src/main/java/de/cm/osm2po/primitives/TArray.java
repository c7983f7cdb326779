/*
 * Growable array built from a fixed table of 8192 slots, each holding a block of 65536 entries
 * that is created on the first set into it, giving up to 2^29 indices. Unwritten positions read as
 * null. maxIdx is the highest index ever set, so the size counts gaps as well.
 */
package de.cm.osm2po.primitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TArray<T> implements Iterable<T> {

	private static final int BLOCKSIZE = 65536; // 2^16
	private static final int SLOTSIZE = 8192; // 2^13
	public static final int NOTFOUND = Integer.MIN_VALUE;

	protected int maxIdx = -1;

	private Object[] slots;

	public TArray() {
		this.slots = new Object[SLOTSIZE];
	}

	public void clear() {
		// Drops every block, so memory is released and all positions read as null again.
		for (int i = 0; i < SLOTSIZE; i++) {
			slots[i] = null;
		}
		maxIdx = -1;
	}

	public List<T> asList() {
		List<T> list = new ArrayList<>();
		for (int i = 0; i < getSize(); i++) {
			list.add(get(i));
		}
		return list;
	}

	public void push(T t) {
		set(maxIdx + 1, t);
	}

	@SuppressWarnings("unchecked")
	public void set(int idx, T obj) {
		if (idx < 0) {
			throw new ArrayIndexOutOfBoundsException(idx);
		}

		if (idx > maxIdx) {
			maxIdx = idx;
		}

		// Example: index 70000 gives slot 1 and, after the mask below, offset 4464 within that
		// block; indices of 2^29 or more overflow the slot table and throw.
		int slotIdx = idx >>> 16; // slot is idx / blockSize
		T[] block = (T[]) slots[slotIdx];

		if (null == block) {
			block = (T[]) new Object[BLOCKSIZE];
			slots[slotIdx] = block;
		}

		idx &= 0xffff;
		block[idx] = obj;
	}

	@SuppressWarnings("unchecked")
	public T get(int idx) {
		if (idx < 0) {
			throw new ArrayIndexOutOfBoundsException(idx);
		}

		int slotIdx = idx >>> 16; // slot is idx / blockSize
		T[] block = (T[]) slots[slotIdx];

		// Reading inside an unallocated block returns null without allocating it.
		if (null == block) {
			return null;
		}

		idx &= 0xffff;
		return block[idx];
	}

	public int getSize() {
		return maxIdx + 1;
	}

	public int searchAny(T searchValue) {
		for (int i = 0; i <= maxIdx; i++) {
			// Null gaps are skipped so equals is never called on null.
			if (null != get(i) && get(i).equals(searchValue)) {
				return i;
			}
		}
		return TArray.NOTFOUND;
	}

	public final int[] searchAll(T searchValue) {
		// Collects matches in a buffer that doubles when full, then returns a copy trimmed to the
		// match count.
		int[] retArr = new int[10];
		int retArrSize = 0;
		for (int i = 0; i <= maxIdx; i++) {
			if (searchValue.equals(get(i))) {
				if (retArrSize == retArr.length) {
					retArr = Arrays.copyOf(retArr, retArr.length * 2);
				}
				retArr[retArrSize++] = i;
			}
		}
		return Arrays.copyOf(retArr, retArrSize);
	}

	@Override
	public Iterator<T> iterator() {

		return new Iterator<T>() {

			private int idx = 0;

			@Override
			public boolean hasNext() {
				return idx < getSize();
			}

			@Override
			public T next() {
				return get(idx++);
			}

			@Override
			public void remove() {
				throw new RuntimeException("remove() not supported");
			}
		};
	}

}
