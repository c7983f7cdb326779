/*
 * A growable array of longs, stored as lazily allocated blocks of 2^17 entries in a fixed table of
 * 16384 slots, which gives 2^31 usable indices. Unwritten entries read as NULLVALUE, and the size
 * is the highest index ever written plus one. Every set clears the sorted flag. Sorting is an
 * in-place quicksort whose swaps are forwarded to an optional Swappable, so a companion structure
 * is reordered in step. Searches use binary search only while the sorted flag holds.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Signed long Array of variable size.
 */
public final class LongArray implements Swappable {

  private static final long MAXMEM = 1L << 34;
  private static final int TYPELEN = 8; // bytes

  private static final int BLOCKBITS = 17; // per sub-array
  private static final int BLOCKSIZE = 1 << BLOCKBITS;
  private static final int BLOCKMASK = BLOCKSIZE - 1;

  private static final int SLOTSIZE = (int) (MAXMEM / TYPELEN / BLOCKSIZE);

  /**
   * Integer.MIN_VALUE, returned by searches when the value is absent.
   */
  public static final int NOTFOUND = -1 << 31;
  /**
   * Long.MIN_VALUE marks an unset entry, so a stored Long.MIN_VALUE cannot be told apart from an
   * empty one.
   */
  public static final long NULLVALUE = -1l << 63;

  private int maxIdx = -1;
  private Object[] slots = new Object[SLOTSIZE];
  private boolean isSorted = false;

  private Swappable swappable;


  public LongArray(final Swappable swappable) {
    this.swappable = swappable;
  }


  public LongArray() {
  }


  public void clear() {
    for (int i = 0; i < SLOTSIZE; i++) {
      slots[i] = null;
    }
    maxIdx = -1;
    isSorted = false;
  }


  public void push(final long value) {
    set(maxIdx + 1, value);
  }


  public void push(final LongArray longArray) {
    int n = longArray.getSize();
    for (int i = 0; i < n; i++) {
      push(longArray.get(i));
    }
  }


  public boolean contains(final long value) {
    return searchAny(value) != NOTFOUND;
  }


  public void set(int idx, final long value) {
    if (idx < 0) {
      throw new ArrayIndexOutOfBoundsException(idx);
    }

    // Example: idx 300000 lies in slot 300000 >>> 17 = 2, at offset 300000 & 131071 = 37856.
    int slotIdx = idx >>> BLOCKBITS;

    long[] block = (long[]) slots[slotIdx];

    if (null == block) {
      block = new long[BLOCKSIZE]; // per default filled with 0
      // Replaces Java's zero default, so unwritten positions in an allocated block read as
      // NULLVALUE, matching what get returns for a missing block.
      Arrays.fill(block, NULLVALUE);
      slots[slotIdx] = block;
    }

    // maxIdx only grows here; gaps below it stay NULLVALUE and still count toward getSize.
    if (idx > maxIdx) {
      maxIdx = idx;
    }

    idx &= BLOCKMASK; // % BLOCKSIZE;
    block[idx] = value;

    isSorted = false;
  }


  public long get(int idx) {
    if (idx < 0) {
      throw new ArrayIndexOutOfBoundsException(idx);
    }

    int slotIdx = idx >>> BLOCKBITS;
    long[] block = (long[]) slots[slotIdx];
    if (null == block) {
      return NULLVALUE;
    }

    idx &= BLOCKMASK; // % BLOCKSIZE;
    return block[idx];
  }


  public int getSize() {
    return maxIdx + 1;
  }


  /**
   * Quicksort.
   */
  public synchronized void sort() {
    // Sorts positions 0..maxIdx through get and swap, so every exchange also reaches the attached
    // Swappable.
    quicksort(0, maxIdx);
    isSorted = true;
  }


  private void quicksort(final int low, final int high) {
    int i = low;
    int j = high;
    // Uses the middle element as pivot; the scan ends with i and j crossed, which splits the range
    // into low..j and i..high.
    long pivot = get(low + (high - low) / 2);

    while (i <= j) {
      while (get(i) < pivot) {
        i++;
      }
      while (get(j) > pivot) {
        j--;
      }
      if (i <= j) {
        swap(i, j);
        i++;
        j--;
      }
    }

    if (low < j) {
      quicksort(low, j);
    }

    if (i < high) {
      quicksort(i, high);
    }

  }


  public void shrinkToSet() {
    if (maxIdx <= 0) {
      return;
    }

    // Compaction depends on equal values being adjacent.
    if (!isSorted) {
      sort();
    }

    int lastWriteIdx = 0;
    long lastWrittenVal = get(lastWriteIdx);

    // Keeps only strictly larger values, so duplicates collapse; e.g. 5,3,5,7 sorts to 3,5,5,7 and
    // becomes 3,5,7 with maxIdx 2.
    for (int idx = 1; idx <= maxIdx; idx++) {
      long val = get(idx);
      if (val > lastWrittenVal) {
        lastWriteIdx++;
        lastWrittenVal = val;
        set(lastWriteIdx, lastWrittenVal);
      }
    }

    maxIdx = lastWriteIdx;

    // set empty slots to null
    int slotIdx = lastWriteIdx >>> BLOCKBITS;
    for (int i = slotIdx + 1; i < slots.length && slots[i] != null; i++) {
      slots[i] = null;
    }

    isSorted = true;
  }


  @Override
  public void swap(final int i, final int j) {
    long tmp = get(i);
    set(i, get(j));
    set(j, tmp);
    // Mirrors the exchange in the companion so its entries stay aligned with this array.
    if (swappable != null) {
      swappable.swap(i, j);
    }
  }


  public final int searchAny(final long searchValue) {
    if (isSorted) {
      // A sorted array allows a logarithmic lookup; otherwise a linear scan returns the first
      // match.
      return binarySearch(searchValue, 0, maxIdx);
    }

    for (int i = 0; i <= maxIdx; i++) {
      if (get(i) == searchValue) {
        return i;
      }
    }
    return NOTFOUND;
  }


  public long[] toPrimitive() {
    long[] arr = new long[maxIdx + 1];

    // Example: maxIdx 131072 gives maxSlotIdx 1, so block 0 is copied whole and then one entry
    // from block 1.
    int maxSlotIdx = maxIdx >> BLOCKBITS;
    int writeIdx = 0;

    for (int i = 0; i < maxSlotIdx; i++) {
      System.arraycopy(slots[i], 0, arr, writeIdx, BLOCKSIZE);
      writeIdx += BLOCKSIZE;
    }

    if (writeIdx <= maxIdx) {
      System.arraycopy(slots[maxSlotIdx], 0, arr, writeIdx, maxIdx - writeIdx + 1);
    }

    return arr;
  }


  /**
   * Search query for all occurrences of SearchKey.
   *
   * @param searchValue
   *          The value to find
   * @return index vector of the found values
   */
  public final int[] searchAll(final long searchValue) {

    if (isSorted) {
      int anyIndex = searchAny(searchValue);
      if (NOTFOUND == anyIndex) {
        return null;
      }

      int left = anyIndex;
      int right = anyIndex;

      // Binary search may land anywhere inside a run of equal values, so the range is widened both
      // ways to the run's ends.
      while (left > 0 && get(left - 1) == searchValue) {
        left--;
      }
      while (right < maxIdx && get(right + 1) == searchValue) {
        right++;
      }

      int[] retArr = new int[right - left + 1];
      for (int i = left; i <= right; i++) {
        retArr[i - left] = i;
      }

      return retArr;
    }

    // The unsorted case scans linearly, doubling the result buffer when it fills and trimming it
    // to the hit count at the end.
    int[] retArr = new int[10];
    int retArrSize = 0;

    for (int i = 0; i <= maxIdx; i++) {
      if (searchValue == get(i)) {
        if (retArrSize == retArr.length) {
          retArr = Arrays.copyOf(retArr, retArr.length * 2);
        }
        retArr[retArrSize++] = i;
      }
    }

    if (retArrSize == 0) {
      return null;
    }
    return Arrays.copyOf(retArr, retArrSize);
  }


  private final int binarySearch(final long searchValue, final int left, final int right) {
    if (right < left) {
      return NOTFOUND;
    }

    // The unsigned shift keeps the midpoint correct even when left + right overflows int.
    final int mid = (left + right) >>> 1;

    final long midVal = get(mid);

    if (searchValue > midVal) {
      return binarySearch(searchValue, mid + 1, right);
    }
    if (searchValue < midVal) {
      return binarySearch(searchValue, left, mid - 1);
    }

    return mid;
  }

}
