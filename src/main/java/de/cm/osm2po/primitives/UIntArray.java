/*
 * Stores unsigned 32-bit values in lazily allocated int blocks. It keeps the low 32 bits of each
 * long it is given and widens them back with a mask on read. Unwritten cells read as 0.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Unsigned 32-bit int Array of variable size. Values are given as long.
 */
public final class UIntArray implements Swappable {

  private static final int BLOCKBITS = 17; // per sub-array
  private static final int BLOCKSIZE = 1 << BLOCKBITS;
  private static final int BLOCKMASK = BLOCKSIZE - 1;

  /**
   * 2^14 slots of 2^17 cells give 2^31 cells, one for every non-negative int index.
   */
  private static final int SLOTSIZE = 1 << (31 - BLOCKBITS);

  private Object[] slots = new Object[SLOTSIZE];


  public void clear() {
    Arrays.fill(slots, null);
  }


  public void set(final int idx, final long value) {
    int slotIdx = idx >>> BLOCKBITS;
    int[] block = (int[]) slots[slotIdx];
    if (null == block) {
      block = new int[BLOCKSIZE];
      slots[slotIdx] = block;
    }
    // Only the low 32 bits are kept: 4294967295L is stored as -1 and read back as 4294967295,
    // while 2^32 reads back as 0.
    block[idx & BLOCKMASK] = (int) value;
  }


  public long get(final int idx) {
    int[] block = (int[]) slots[idx >>> BLOCKBITS];
    if (null == block) {
      return 0L;
    }
    return block[idx & BLOCKMASK] & 0xffffffffL;
  }


  @Override
  public void swap(final int i, final int j) {
    long tmp = get(i);
    set(i, get(j));
    set(j, tmp);
  }

}
