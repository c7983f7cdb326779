/*
 * Provides a growable int array kept in lazily allocated blocks of 131072 ints, valid up to
 * maxIdx. Unwritten cells read as Integer.MIN_VALUE, the same value that failed searches return.
 * sort is a quicksort that passes each swap to an optional partner Swappable, so a parallel array
 * is reordered in step. After sort, searches use binary search until the next set clears isSorted.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Signed int Array of variable size, the int twin of {@link LongArray}.
 */
public final class IntArray implements Swappable {

  private static final long MAXMEM = 1L << 34;
  private static final int TYPELEN = 4; // bytes

  private static final int BLOCKBITS = 17; // per sub-array
  private static final int BLOCKSIZE = 1 << BLOCKBITS;
  private static final int BLOCKMASK = BLOCKSIZE - 1;

  /**
   * This gives 2^34 / 4 / 2^17 = 32768 slots, but non-negative int indices reach only the first
   * 16384.
   */
  private static final int SLOTSIZE = (int) (MAXMEM / TYPELEN / BLOCKSIZE);

  /**
   * NOTFOUND equals NULLVALUE, so reading an unset cell and a failed search give the same number.
   */
  public static final int NOTFOUND = Integer.MIN_VALUE;
  public static final int NULLVALUE = Integer.MIN_VALUE;

  private int maxIdx = -1;
  private Object[] slots = new Object[SLOTSIZE];
  private boolean isSorted = false;

  private Swappable swappable;


  public IntArray(final Swappable swappable) {
    this.swappable = swappable;
  }


  public IntArray() {
  }


  public void clear() {
    Arrays.fill(slots, null);
    maxIdx = -1;
    isSorted = false;
  }


  /**
   * Appends after the highest index; on an empty array maxIdx is -1, so push writes index 0.
   */
  public void push(final int value) {
    set(maxIdx + 1, value);
  }


  public boolean contains(final int value) {
    return searchAny(value) != NOTFOUND;
  }


  public void set(int idx, final int value) {
    if (idx < 0) {
      throw new ArrayIndexOutOfBoundsException(idx);
    }

    // The high bits pick the slot and the low 17 bits the cell: idx 200000 goes to slot 1, cell
    // 200000 - 131072 = 68928.
    int slotIdx = idx >>> BLOCKBITS;
    int[] block = (int[]) slots[slotIdx];

    if (null == block) {
      block = new int[BLOCKSIZE];
      // New blocks are filled with NULLVALUE, so gaps below maxIdx read as NULLVALUE rather than
      // 0.
      Arrays.fill(block, NULLVALUE);
      slots[slotIdx] = block;
    }

    if (idx > maxIdx) {
      maxIdx = idx;
    }

    block[idx & BLOCKMASK] = value;
    // Every set clears the flag, including the sets made by swap during sorting; sort sets it
    // again only when it finishes.
    isSorted = false;
  }


  public int get(final int idx) {
    if (idx < 0) {
      throw new ArrayIndexOutOfBoundsException(idx);
    }

    int[] block = (int[]) slots[idx >>> BLOCKBITS];
    if (null == block) {
      return NULLVALUE;
    }
    return block[idx & BLOCKMASK];
  }


  public int getSize() {
    return maxIdx + 1;
  }


  /**
   * Quicksort, each swap is carried to the partner Swappable.
   */
  public synchronized void sort() {
    // On an empty array this is quicksort(0, -1): the pivot is get(0), and i = 0 > j = -1, so
    // nothing runs.
    quicksort(0, maxIdx);
    isSorted = true;
  }


  private void quicksort(final int low, final int high) {
    int i = low;
    int j = high;
    // Gaps hold NULLVALUE, the smallest int, so after sorting they move to the front.
    int pivot = get(low + (high - low) / 2);

    while (i <= j) {
      while (get(i) < pivot) {
        i++;
      }
      while (get(j) > pivot) {
        j--;
      }
      if (i <= j) {
        // When i equals j, the cell is swapped with itself and the partner is still told, so both
        // arrays keep the same swap sequence.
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


  @Override
  public void swap(final int i, final int j) {
    // The swap goes through get and set, so it also clears isSorted.
    int tmp = get(i);
    set(i, get(j));
    set(j, tmp);
    if (swappable != null) {
      swappable.swap(i, j);
    }
  }


  public final int searchAny(final int searchValue) {
    if (isSorted) {
      // The binary search returns any matching index, not necessarily the first.
      return binarySearch(searchValue, 0, maxIdx);
    }

    for (int i = 0; i <= maxIdx; i++) {
      if (get(i) == searchValue) {
        return i;
      }
    }
    return NOTFOUND;
  }


  /**
   * @return index vector of all occurrences of searchValue or null
   */
  public final int[] searchAll(final int searchValue) {

    if (isSorted) {
      int anyIndex = searchAny(searchValue);
      if (NOTFOUND == anyIndex) {
        return null;
      }

      int left = anyIndex;
      int right = anyIndex;
      // In sorted order duplicates are adjacent, so the code widens from the hit to both sides to
      // collect the full run.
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

    // Unsorted case: matches are gathered in a buffer that starts at 10 and doubles when full,
    // then trimmed; no match gives null, as in the sorted case.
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


  private int binarySearch(final int searchValue, int left, int right) {
    while (left <= right) {
      // The unsigned shift keeps the midpoint non-negative even if left + right overflows int.
      final int mid = (left + right) >>> 1;
      final int midVal = get(mid);
      if (searchValue > midVal) {
        left = mid + 1;
      } else if (searchValue < midVal) {
        right = mid - 1;
      } else {
        return mid;
      }
    }
    return NOTFOUND;
  }

}
