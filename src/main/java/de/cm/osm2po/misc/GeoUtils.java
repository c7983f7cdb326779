/*
 * Static geometry helpers: three distance measures (great-circle km, fast planar km, raw degrees),
 * conversion between lat/lon degrees and spherical Mercator metres, a raster of 0.01-degree zone
 * ids with neighbourhood expansion, a convex hull over vertex ids, and a z-order sort key. The
 * methods share no state; expandZone decodes ids laid out by createZoneId as row times ZONES_LON
 * plus column.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.model.LatLon;

import java.util.Arrays;

public class GeoUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * About 111.19 km per degree of arc on the sphere.
     */
    private static final double KM_PER_DEGREE = EARTH_RADIUS_KM * Math.PI / 180.0;
    private static final double MERCATOR_RADIUS_M = 6378137.0;
    /**
     * 360 degrees times 100 cells per degree, the row width of every zone id.
     */
    private static final int ZONES_LON = 36000; // 0.01 degree cells

    private GeoUtils() {
        // Static class
    }

    /**
     * Great-circle distance in km (haversine).
     */
    public static double calcDistanceSphere(double lat1, double lon1,
            double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping a to 1 keeps rounding from giving asin an argument above 1, which would yield
        // NaN.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(Math.min(1.0, a)));
    }

    /**
     * A quick estimate in km (equirectangular projection).
     */
    public static double calcDistanceFast(double lat1, double lon1,
            double lat2, double lon2) {
        // Longitude degrees shrink with the cosine of the mean latitude, so at 60 degrees one
        // degree of lon counts as half a degree of lat.
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dy = lat2 - lat1;
        return Math.sqrt(dx * dx + dy * dy) * KM_PER_DEGREE;
    }

    /**
     * Plain distance in degrees, for ranking.
     */
    public static double calcDistanceEuklid(double lat1, double lon1,
            double lat2, double lon2) {
        double dx = lon2 - lon1;
        double dy = lat2 - lat1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double EPSG_4326_TO_900913_Lat(double lat) {
        // Mercator y = R ln tan(pi/4 + lat/2), which grows without bound toward the poles.
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))
                * MERCATOR_RADIUS_M;
    }

    public static double EPSG_4326_TO_900913_Lon(double lon) {
        return Math.toRadians(lon) * MERCATOR_RADIUS_M;
    }

    public static double EPSG_900913_TO_4326_Lat(double y) {
        // Inverse of the Mercator y formula: lat = 2 atan(exp(y/R)) - pi/2.
        return Math.toDegrees(2 * Math.atan(Math.exp(y / MERCATOR_RADIUS_M))
                - Math.PI / 2);
    }

    public static double EPSG_900913_TO_4326_Lon(double x) {
        return Math.toDegrees(x / MERCATOR_RADIUS_M);
    }

    /**
     * The id of the raster cell of 0.01 degree holding lat/lon.
     */
    public static int createZoneId(double lat, double lon) {
        // Example: lat 52.5, lon 13.5 gives y = 14250, x = 19350, id = 14250 * 36000 + 19350 =
        // 513019350.
        int y = (int) Math.floor((lat + 90.0) * 100.0);
        int x = (int) Math.floor((lon + 180.0) * 100.0);
        return y * ZONES_LON + x;
    }

    /**
     * The ids of the cells within r cells of zoneId (r=1: the cell alone).
     */
    public static int[] expandZone(int zoneId, int r) {
        int y = zoneId / ZONES_LON;
        int x = zoneId % ZONES_LON;
        int d = r - 1;
        // A square of side 2r-1 cells; r=2 gives 9 ids.
        int[] zoneIds = new int[(2 * d + 1) * (2 * d + 1)];
        int n = 0;
        for (int dy = -d; dy <= d; dy++) {
            for (int dx = -d; dx <= d; dx++) {
                // Columns wrap around the antimeridian, the double modulo keeps negative x+dx in
                // 0..35999; rows are not wrapped.
                int xx = ((x + dx) % ZONES_LON + ZONES_LON) % ZONES_LON;
                zoneIds[n++] = (y + dy) * ZONES_LON + xx;
            }
        }
        return zoneIds;
    }

    /**
     * The ids on the convex hull of the given vertices (monotone chain,
     * counterclockwise).
     */
    public static int[] convexHull(int[] ids, float[] lats, float[] lons) {
        if (ids.length < 2) {
            return ids.clone();
        }
        Integer[] sorted = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            sorted[i] = ids[i];
        }
        // Entries of sorted are ids used to index lats and lons; order is by lon, then lat.
        Arrays.sort(sorted, (a, b) -> lons[a] != lons[b]
                ? Float.compare(lons[a], lons[b]) : Float.compare(lats[a], lats[b]));
        // Room for both passes, lower and upper chain.
        int[] hull = new int[2 * ids.length];
        int k = 0;
        for (int pass = 0; pass < 2; pass++) {
            int start = k;
            for (int j = 0; j < sorted.length; j++) {
                int p = sorted[pass == 0 ? j : sorted.length - 1 - j];
                // Pops while the last two points and p do not turn left, so collinear points are
                // dropped too.
                while (k >= start + 2 && cross(hull[k - 2], hull[k - 1], p, lats, lons) <= 0) {
                    k--;
                }
                hull[k++] = p;
            }
            k--; // last point is the first of the next pass
        }
        return Arrays.copyOf(hull, k);
    }

    /**
     * Z of (a-o) x (b-o), positive when o, a, b turn counterclockwise; computed in double.
     */
    private static double cross(int o, int a, int b, float[] lats, float[] lons) {
        return ((double) lons[a] - lons[o]) * ((double) lats[b] - lats[o])
                - ((double) lats[a] - lats[o]) * ((double) lons[b] - lons[o]);
    }

    /**
     * A key under which nearby coordinates sort together (z-order of lat
     * and lon).
     */
    public static long calcQuadTile(long coord) {
        // Each axis is scaled to 0..0x7FFFFFFF, 31 bits.
        long y = (long) ((LatLon.getLat(coord) + 90.0) / 180.0 * 0x7FFFFFFFL);
        long x = (long) ((LatLon.getLon(coord) + 180.0) / 360.0 * 0x7FFFFFFFL);
        long q = 0;
        // Interleaves the 31 bits of y and x, y bit above x bit, into a 62-bit key.
        for (int i = 30; i >= 0; i--) {
            q = (q << 2) | (((y >> i) & 1) << 1) | ((x >> i) & 1);
        }
        return q;
    }
}
