/*
 * Keeps an ordered, growable list of packed long coordinates, where coords may be longer than size
 * and only the first size entries are valid. Points come in through addCoord or the bulk setters.
 * They go out as raw longs, LatLon objects, a summed length, or a stream record of a
 * variable-length count followed by each long. Every loop over the data stops at size, so spare
 * capacity never reaches a result.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarLong;

import java.util.Arrays;

/**
 * Collection of Lats and Lons.
 * A network-link of osm often consists of multiple
 * lat-lons to describe e.g. curves.
 * 
 * Coords are compressed with LatLon.getCoord()
 */
public final class LatLons implements Var {

	private long[] coords;
	private int size;
	
	public LatLons() {
	}
	
	/**
	 * Clears this instance for re-use.
	 */
	public void clear() {
		// With the array dropped, getCoords and getLatLons return null afterwards.
		coords = null;
		size = 0;
	}
	
	public int getSize() {
		return size;
	}
	
	public LatLons copy() {
		final LatLons copy = new LatLons();
		// The copy's array is trimmed to size, so it has no spare capacity.
		copy.coords = null == coords ? null : Arrays.copyOf(coords, size);
		copy.size = size;
		return copy;
	}

	public long[] getCoords() {
		if (null == coords)
			return null;
		// Trims spare capacity in place so the returned array length equals size; the caller then
		// shares this instance's array.
		if (size != coords.length)
			coords = Arrays.copyOf(coords, size);
		return coords;
	}

	public long getCoord(int idx) {
		return coords[idx];
	}

	public LatLons reverse() {
		for (int x=0, y=size-1; x<y; x++,y--) {
			final long tmp = coords[x];
			coords[x] = coords[y];
			coords[y] = tmp;
		}
		return this;
	}
	
	/**
	 * Sums the length of its
	 * links.
	 */	
	public double calcLengthKm() {
		double l = 0d;
		final LatLon n1 = new LatLon();
		final LatLon n2 = new LatLon();

		// Starts at 1 to pair each point with its predecessor; with fewer than two points the
		// result is 0.
		for (int i=1; i<size; i++) {
			n1.setCoord(coords[i-1]);
			n2.setCoord(coords[i]);
			l += GeoUtils.calcDistanceSphere(n1.getLat(), n1.getLon(), n2.getLat(), n2.getLon());
		}			
		return l;
	}

	public LatLon[] getLatLons() {
		if (null == coords)
			return null;
		final LatLon[] latLons = new LatLon[size];
		for (int i=0; i<size; i++) {
			latLons[i] = new LatLon();
			latLons[i].setCoord(coords[i]);
		}
		return latLons;
	}
	
	public void setCoords(long[] coords) {
		// The given array is kept by reference, so later changes to it show up here.
		this.coords = coords;
		if (null == coords)
			size = 0;
		else
			size = this.coords.length;
	}
	
	public void setLatLons(LatLon[] latLons) {
		if (null == latLons) {
			coords = null;
			size = 0;
			return;
		}
		size = latLons.length;
		coords = new long[size];
		for (int i=0; i<size; i++)
			coords[i] = latLons[i].getCoord();
	}
	
	public LatLons addLatLon(double lat, double lon) {
		addLatLon(new LatLon(lat, lon));
		return this;
	}

	public LatLons addLatLon(LatLon latLon) {
		addCoord(latLon.getCoord());		
		return this;
	}
	
	public LatLons addCoord(long coord) {
		// The first add allocates 10 slots; after that capacity doubles, so the 11th add grows it
		// to 20.
		if (null == coords)
			coords = new long[10];
		if (coords.length == size) 
			coords = Arrays.copyOf(coords, coords.length * 2);
		coords[size++] = coord;
		return this;
	}

    @Override
    public void writeToStream(OutStream outStream) {
    	VarLong.writeUnsigned(size, outStream);
    	for (int i = 0; i < size; i++)
    		outStream.writeLong(coords[i]);
	}

	@Override
	public Var readFromStream(InStream inStream) {
		size = (int)VarLong.readUnsigned(inStream);
		coords = new long[size];
		for (int i=0; i < size; i++)
			coords[i] = inStream.readLong();
		return this;
	}
	
	@Override
	public boolean equals(Object obj) {
		LatLons that = obj instanceof LatLons ? (LatLons)obj : null;
		if (null == that)
			return false;
		if (this == that)
			return true;
		// Only the first size entries are compared, so a difference in spare capacity does not
		// matter.
		if (this.size != that.size)
			return false;
		for (int i=0; i<size; i++)
			if (this.coords[i] != that.coords[i])
				return false;
		return true;
	}
	
	@Override
	public String toString() {
		String s = "";
		LatLon latLon = new LatLon();
		for (int i=0; i<size; i++) {
			if (i > 0)
				s += ",";
			latLon.setCoord(coords[i]);
			s += latLon.toString();
		}
		return s;
	}
}
