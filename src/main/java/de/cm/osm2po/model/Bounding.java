/*
 * Describes a geographic area, either as a latitude/longitude box or as a closed polygon plus its
 * enclosing box, and tests points against it. Every constructor goes through createBoundingBox,
 * which checks ranges and ordering before storing the box. Only the constructor that takes a shape
 * of more than two points also fills the parallel polyLats/polyLons arrays. contains first rejects
 * points outside the box, then, when a polygon exists, runs an even-odd ray-casting test over its
 * edges.
 */
package de.cm.osm2po.model;

import java.util.Arrays;

/**
 * Area of geographical importance.
 */
public class Bounding {

	/**
	 * Defaults cover the whole globe, so an instance built with no arguments contains every
	 * coordinate in valid range.
	 */
	private double minLat = -90d;
	private double minLon = -180d;
	private double maxLat = 90d;
	private double maxLon = 180d;

	/**
	 * Parallel vertex arrays; null means the area is the box alone and contains skips the polygon
	 * test.
	 */
	private double[] polyLats = null;
	private double[] polyLons = null;

	public Bounding() {
	}

	public Bounding(final LatLons shape) {
		if (null == shape)
			throw new IllegalArgumentException("shape must not be null");
		if (shape.getSize() < 2)
			throw new IllegalArgumentException("shape must contain at least two points");
		// Two points are read as opposite corners (bottom-left, then top-right), not as a polygon.
		if (2 == shape.getSize()) {
			createBoundingBox(shape.getLatLons()[0], shape.getLatLons()[1]);
		}
		else {
			double minLatitude = Double.MAX_VALUE;
			double minLongitude = Double.MAX_VALUE;
			double maxLatitude = -Double.MAX_VALUE;
			double maxLongitude = -Double.MAX_VALUE;

			int n = shape.getSize();
			LatLon points[] = shape.getLatLons();

			// close the polygon if it is open
			if (!points[n - 1].equals(points[0])) {
				// For example, a triangle A,B,C becomes A,B,C,A, so the closing edge from C back
				// to A is tested in contains.
				n++;
				points = Arrays.copyOf(points, n);
				points[n-1] = points[0].copy();
			}

			polyLats = new double[n];
			polyLons = new double[n];

			for (int i = 0; i < n; i++) {
				final LatLon point = points[i];
				final double latitude = point.getLat();
				final double longitude = point.getLon();
				polyLats[i] = latitude;
				polyLons[i] = longitude;

				if (latitude < minLatitude)
					minLatitude = latitude;
				if (longitude < minLongitude)
					minLongitude = longitude;
				if (latitude > maxLatitude)
					maxLatitude = latitude;
				if (longitude > maxLongitude)
					maxLongitude = longitude;
			}
			createBoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
		}
	}

	public Bounding(final LatLon bottomLeft, final LatLon topRight) {
		createBoundingBox(bottomLeft, topRight);
	}

	public Bounding(final double minLat, final double minLon, final double maxLat, final double maxLon) {
		createBoundingBox(minLat, minLon, maxLat, maxLon);
	}

	public boolean contains(final double lat, final double lon) {
		if (!boundingBoxContains(lat, lon))
			return false;
		if (null == polyLats)
			return true;

		final int n = polyLats.length;
		boolean polygonContains = false;
		
		// ray casting: toggle on each polygon edge crossed
		for (int i=0,j=n-1; i<n; j=i++) {
	      // An edge counts when its endpoints lie on opposite sides of lat and the point lies west
	      // of where the edge crosses that latitude; the straddle check also keeps the divisor
	      // non-zero.
	      if ((polyLats[i] > lat) != (polyLats[j] > lat) &&
	          (lon < (polyLons[j] - polyLons[i]) * (lat - polyLats[i]) / (polyLats[j] - polyLats[i]) + polyLons[i]) ) {
	         polygonContains = !polygonContains;
	      }		  
		}
		return polygonContains;
	}

	private boolean boundingBoxContains(final double lat, final double lon) {
		if (lat < minLat)
			return false;
		if (lon < minLon)
			return false;
		if (lat > maxLat)
			return false;
		if (lon > maxLon)
			return false;
		return true;
	}

	private void createBoundingBox(final LatLon bottomLeft, final LatLon topRight) {
		createBoundingBox(bottomLeft.getLat(), bottomLeft.getLon(), topRight.getLat(), topRight.getLon());
	}

	private void createBoundingBox(final double minLat, final double minLon, final double maxLat, final double maxLon) {
		if ((minLat < -90d) || (minLat > 90d) || (maxLat < -90d) || (maxLat > 90d))
			throw new IllegalArgumentException("Coordinates not on earth");
		if ((minLon < -180d) || (minLon > 180d) || (maxLon < -180d) || (maxLon > 180d))
			throw new IllegalArgumentException("Coordinates not on earth");
		// Equal minimum and maximum are allowed, giving a box that is a line or a single point.
		if ((minLat > maxLat) || (minLon > maxLon))
			throw new IllegalArgumentException("First coord must be smaller then second");

		this.minLat = minLat;
		this.minLon = minLon;
		this.maxLat = maxLat;
		this.maxLon = maxLon;
	}
}
