package de.cm.osm2po.primitives;

/**
 * On-File twin of AscIndexMemory. Accepts only ascending values.
 * 
 * Layout: size (int), then per block of BLOCK_SIZE entries
 * the block's delta (long) followed by its entries (int each),
 * every entry being the value minus the delta.
 */
public class AscIndexFile {

	/**
	 * Each block takes 8 + 4 * BLOCK_SIZE bytes: its long delta, then one int per entry.
	 */
	private static final int BLOCK_SIZE = 0x100000; // entries per delta block

	private AscIndexMemory mem = new AscIndexMemory();

	private RandomRead rr;
	
	private long fptr;

	/**
	 * Adds a value for writing, see AscIndexMemory.add(long).
	 */
	public int add(final long value) {
		return mem.add(value);
	}

	/**
	 * Writes the added values.
	 */
	public void writeToStream(final OutStream outStream) {
		final int n = (int) mem.getSize();
		outStream.writeInt(n);
		long delta = 0L;
		for (int i = 0; i < n; i++) {
			final long value = mem.get(i);
			// The first value of every block becomes that block's delta. Because values ascend,
			// the entries in the block are never negative.
			if (i % BLOCK_SIZE == 0) {
				delta = value;
				outStream.writeLong(delta);
			}
			final long idx = value - delta;
			// Within one block, a value may exceed its block's first value by at most
			// Integer.MAX_VALUE.
			if (idx > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Index not in delta range");
			}
			outStream.writeInt((int) idx);
		}
	}

	/**
	 * Uses the index that starts at the reader's read index.
	 */
	public void openUse(final RandomRead rr) {
		this.rr = rr;
		// The size is skipped, so fptr points at the first block's delta.
		rr.readInt(); // size
		this.fptr = rr.getReadIndex();
	}

	/**
	 * Returns the value stored at the specified index.
	 * Moves the reader's read index.
	 */
	public long get(final int index) {
		// For example, index 0x100001 lies in block 1, which starts at fptr + 4194312. Its entry
		// is read 8 + 4 bytes further on.
		final long fptrBlock = fptr + (index / BLOCK_SIZE) * (8L + 4L * BLOCK_SIZE);
		rr.setReadIndex(fptrBlock);
		final long delta = rr.readLong();
		rr.setReadIndex(fptrBlock + 8L + 4L * (index % BLOCK_SIZE));
		return delta + rr.readInt();
	}
}
