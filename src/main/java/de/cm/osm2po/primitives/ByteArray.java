package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growing byte store indexed by long, behind {@link RandomAccessMemory}.
 */
public final class ByteArray {

	private static final int BLOCKBITS = 20; // 1MB per sub-array
	private static final int BLOCKSIZE = 1 << BLOCKBITS;
	private static final int BLOCKMASK = BLOCKSIZE - 1;

	private static final int SLOTSIZE = (int) (RandomAccessMemory.MAXMEM >>> BLOCKBITS);

	private byte[][] slots = new byte[SLOTSIZE][];
	private long maxIdx = -1L;

	public void clear() {
		Arrays.fill(slots, null);
		maxIdx = -1L;
	}

	/**
	 * @return highest index written + 1
	 */
	public long getSize() {
		return maxIdx + 1;
	}

	private byte[] block(long idx) {
		int slotIdx = (int) (idx >>> BLOCKBITS);
		byte[] block = slots[slotIdx];
		if (null == block) {
			block = new byte[BLOCKSIZE];
			slots[slotIdx] = block;
		}
		return block;
	}

	public void set(long idx, byte b) {
		block(idx)[(int) (idx & BLOCKMASK)] = b;
		if (idx > maxIdx) {
			maxIdx = idx;
		}
	}

	public byte get(long idx) {
		byte[] block = slots[(int) (idx >>> BLOCKBITS)];
		return null == block ? 0 : block[(int) (idx & BLOCKMASK)];
	}

	/**
	 * Writes len bytes of src beginning at idx.
	 */
	public void set(long idx, byte[] src, int len) {
		int done = 0;
		while (done < len) {
			long i = idx + done;
			int off = (int) (i & BLOCKMASK);
			int n = Math.min(len - done, BLOCKSIZE - off);
			System.arraycopy(src, done, block(i), off, n);
			done += n;
		}
		if (len > 0 && idx + len - 1 > maxIdx) {
			maxIdx = idx + len - 1;
		}
	}

	/**
	 * Fills dst with the bytes beginning at idx.
	 * @return number of bytes given, no more than there are up to getSize()
	 */
	public int get(long idx, byte[] dst) {
		int len = (int) Math.max(0L, Math.min(dst.length, getSize() - idx));
		int done = 0;
		while (done < len) {
			long i = idx + done;
			int off = (int) (i & BLOCKMASK);
			int n = Math.min(len - done, BLOCKSIZE - off);
			byte[] block = slots[(int) (i >>> BLOCKBITS)];
			if (null == block) {
				Arrays.fill(dst, done, done + n, (byte) 0);
			} else {
				System.arraycopy(block, off, dst, done, n);
			}
			done += n;
		}
		return len;
	}

}
