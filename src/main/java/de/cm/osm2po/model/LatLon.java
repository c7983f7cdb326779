/*
 * Holds a position as two doubles and converts it to and from a packed long coord, which is also
 * its stream form and the basis of its hash.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A geographical position.
 * A coord packs lat (upper 32 bits) and lon (lower 32 bits)
 * into one long at OSM's precision of 1e-7 degree.
 */
public class LatLon implements Var {

	private static final double PRECISION = 1e7;

	private double lat;
	private double lon;

	public LatLon() {
	}

	public LatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public long getCoord() {
		return toCoord(lat, lon);
	}

	public void setCoord(long coord) {
		lat = getLat(coord);
		lon = getLon(coord);
	}

	static long toCoord(double lat, double lon) {
		// Rounding to 1e-7 degree keeps any latitude or longitude inside int range, e.g. 180
		// degrees gives 1,800,000,000.
		final long iLat = Math.round(lat * PRECISION);
		final long iLon = Math.round(lon * PRECISION);
		// The mask stops a negative lon from filling the upper lat bits with ones: lon -13.4 gives
		// -134,000,000, kept only in the lower 32 bits.
		return (iLat << 32) | (iLon & 0xFFFFFFFFL);
	}

	public static double getLat(long coord) {
		// The int cast brings back the sign of each half, here and in getLon.
		return ((int) (coord >> 32)) / PRECISION;
	}

	public static double getLon(long coord) {
		return ((int) coord) / PRECISION;
	}

	public LatLon copy() {
		return new LatLon(lat, lon);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LatLon))
			return false;
		LatLon that = (LatLon) obj;
		return this.lat == that.lat && this.lon == that.lon;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(getCoord());
	}

	@Override
	public String toString() {
		return "(" + lat + "," + lon + ")";
	}

	@Override
	public void writeToStream(OutStream outStream) {
		outStream.writeLong(getCoord());
	}

	@Override
	public Var readFromStream(InStream inStream) {
		setCoord(inStream.readLong());
		return this;
	}
}
