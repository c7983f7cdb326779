/*
 * Interface for hooks that give flags and a speed for one segment of a way, in either direction,
 * between open and close.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.SegmentedWay;

public interface GraphBuildInterceptor {

	void open(Config config);

	void close();

	int getFlags(SegmentedWay way, int pos, boolean reversed);

	int getKmh(SegmentedWay way, int pos, boolean reversed);
}
