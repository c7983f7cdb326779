/*
 * Keeps the ids of the smallest values added, up to capacity, in a 1-based binary max-heap over
 * two parallel arrays, so index 1 always holds the largest value kept. add fills until full, then
 * replaces the root only by a strictly smaller value; getIds drains the heap into an ascending
 * array and leaves the ranking empty.
 */
package de.cm.osm2po.primitives;

public class AscRanking {
	
	private int[] pqIds;
	private double[] pqValues;
	private int pqSize = 0;
	private int pqCapacity;
	
    
	public AscRanking(final int capacity) {
    	this.pqCapacity = capacity;
    	this.pqIds = new int[capacity+1];
    	this.pqValues = new double[capacity+1];
    }

	public boolean isEmpty(){
		return pqSize == 0;
	}
	
    public void add(int id, double value) {

		if (pqSize < pqCapacity) {
			pqInsert(id, value);

		} else if (value < pqValues[1]) {
			pqRemove();
			pqInsert(id, value);

		}
    }
    
    public int[] getIds(){
    	final int[] ids = new int[pqSize];
		while(pqSize>0){
			// Roots come out largest first, so filling from the end yields ids in ascending value
			// order.
			ids[pqSize-1] = pqIds[1];
			pqRemove();
		}
    	return ids;
    }
    


	private void pqInsert(int id, double rating) {
		int pqPos = ++pqSize;
		pqIds[pqPos] = id;
		pqValues[pqPos] = rating;
		pqUpheap();
	}

	private void pqRemove() {
		pqSwap(1, pqSize);
		pqSize--;
		pqDownheap();
	}

	private void pqSwap(final int pos1, final int pos2) {
		int id1 = pqIds[pos1];
		pqIds[pos1] = pqIds[pos2];
		pqIds[pos2] = id1;

		double rating1 = pqValues[pos1];
		pqValues[pos1] = pqValues[pos2];
		pqValues[pos2] = rating1;
	}

	private void pqUpheap() {
		int parentPos;
		for (int pos = pqSize; pos != 1; pos = parentPos) {
			parentPos = pos >> 1; // parent
			if (pqValues[parentPos] > pqValues[pos]) {
				break;
			}
			pqSwap(pos, parentPos);
		}
	}

	private void pqDownheap() {

		int pos = 1;
		int childPos = pos << 1; // left child
		while (childPos <= pqSize) {

			int childRightPos = childPos + 1;
			if (childRightPos <= pqSize) { // if right child exists
				if (pqValues[childRightPos] > pqValues[childPos]) {
					childPos = childRightPos;
				}
			}

			if (pqValues[pos] > pqValues[childPos]) {
				break; // heap condition ok
			}

			pqSwap(pos, childPos);
			pos = childPos; // recurse
			childPos = pos << 1; // left child
		}
	}



}
