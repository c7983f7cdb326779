package de.cm.osm2po.primitives;

/**
 * Index Memory that accepts only ascending indexes.
 * Optimized for long indexes.
 * 
 * Up to memory's size.
 * 
 *
 */
public class AscIndexMemory {

	private static final int BLOCK_SIZE = 0x100000; // entries per delta block

	private IntArray ptrs;
	
	private long[] deltas;
	
	private int deltasIdx;
	
	private int blockSize;
	
	private long valGuard;
	
	public AscIndexMemory() {
		clear();
	}

	public long getSize(){
		return ptrs.getSize();
	}
	
	public void clear() {
		ptrs = new IntArray();
		valGuard = -1L;
		blockSize = 0;
		deltas = new long[1024];
		deltasIdx = 0;
	}

	
	/**
	 * Returns the value stored at the specified index.
	 */
	public long get(final int index){

		// Block k holds indexes from k*BLOCK_SIZE on; each stored int is the offset from that
		// block's base value.
		return ptrs.get(index) + deltas[index / BLOCK_SIZE];
	}

	/**
	 * Adds a new or existing value to this Mem and returns an integer index.
	 * @throw ArrayIndexOutOfBoundsException if the added value is not in ascending sequence.
	 * @throw IllegalArgumentException if the value is too far from its block's delta.
	 */
	public int add(final long value) {
		
		if (value < valGuard) {
			throw new ArrayIndexOutOfBoundsException("Added value not in ascending sequence");
		}
		// Equal values pass, so duplicates get separate indexes.
		valGuard = value;
		
		if (blockSize >= BLOCK_SIZE) {
			// A new block takes its first value as its base, so that value's offset is 0. The
			// first block's base stays 0.
			deltas[++deltasIdx] = value;
			blockSize = 0;
		}
		blockSize++;
		
		final long idx = value - deltas[deltasIdx];
		if (idx > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Index not in delta range");
		}

		ptrs.push((int) idx);

		return ptrs.getSize()-1;
	}

}
