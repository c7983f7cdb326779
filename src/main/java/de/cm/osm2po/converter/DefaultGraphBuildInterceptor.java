package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.SegmentedWay;

/**
 * Gives each edge the way's own speed and flags.
 */
public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {

	public void open(Config config) {
	}

	public void close() {
	}

	public int getFlags(SegmentedWay way, int pos, boolean reversed) {
		return way.getFlags();
	}

	public int getKmh(SegmentedWay way, int pos, boolean reversed) {
		return way.getKmh();
	}
}
