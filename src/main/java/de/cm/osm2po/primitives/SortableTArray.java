/*
 * Extends TArray with in-place quicksort and search for non-null Comparable elements. Each swap is
 * passed on to an optional partner Swappable, so a parallel structure can be kept in the same
 * order. After sort, searchAny uses binary search; any later set clears the sorted flag, and
 * searchAny falls back to a linear scan.
 */
package de.cm.osm2po.primitives;

public final class SortableTArray<T extends Comparable<T>> extends TArray<T> implements Swappable {

	private boolean isSorted = false;
	private Swappable swappable;

	public SortableTArray() {
	}

	public SortableTArray(Swappable swappable) {
		this.swappable = swappable;
	}

	@Override
	public void set(int idx, T obj) {
		// Only indices up to one past the last are allowed, so no null gaps appear; nulls are
		// rejected because sorting calls compareTo on every element.
		if (idx <= maxIdx + 1 && null != obj) {
			super.set(idx, obj);
			isSorted = false;
		} else {
			throw new RuntimeException("Illegal Index or NULL-Object");
		}
	}

	public synchronized void sort() {
		// With an empty array quicksort(0, -1) runs no loop and makes no recursive call.
		quicksort(0, maxIdx);
		isSorted = true;
	}

	private void quicksort(int low, int high) {
		int i = low;
		int j = high;
		T pivot = get(low + (high - low) / 2);
		while (i <= j) {
			while (get(i).compareTo(pivot) < 0) {
				i++;
			}
			while (get(j).compareTo(pivot) > 0) {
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

	/**
	 * Swap goes through set, which clears isSorted; sort sets the flag again only after quicksort
	 * finishes.
	 */
	@Override
	public void swap(int i, int j) {
		T tmp = get(i);
		set(i, get(j));
		set(j, tmp);
		if (swappable != null) {
			swappable.swap(i, j);
		}
	}

	public final int searchAny(T searchValue) {
		if (isSorted) {
			return binarySearch(searchValue, 0, maxIdx);
		} else {
			for (int i = 0; i <= maxIdx; i++) {
				if (get(i).equals(searchValue)) {
					return i;
				}
			}
		}
		return TArray.NOTFOUND;
	}

	/**
	 * With duplicate values this returns the index of whichever equal element the halving reaches
	 * first.
	 */
	private final int binarySearch(T searchValue, int left, int right) {
		if (right < left) {
			return TArray.NOTFOUND; // element not found
		}
		// The unsigned shift keeps the midpoint correct even if left + right overflows int.
		int mid = (left + right) >>> 1; // middle index

		if (searchValue.compareTo(get(mid)) > 0) {
			return binarySearch(searchValue, mid + 1, right);
		} else if (searchValue.compareTo(get(mid)) < 0) {
			return binarySearch(searchValue, left, mid - 1);
		}
		return mid; // element found
	}

}
