/*
 * Exchanges the elements at two int positions, letting generic code reorder an implementation.
 */
package de.cm.osm2po.primitives;

public interface Swappable {

	public void swap(int i, int j);

}
