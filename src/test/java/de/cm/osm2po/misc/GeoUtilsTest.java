/*
 * Checks GeoUtils against fixed numbers: distances on the sphere, fast and flat, web mercator
 * conversions at the world's edge and in round trips, the grid of zone ids around a point, and the
 * convex hull of points picked by index. Every call is a static helper with no shared state.
 */
package de.cm.osm2po.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GeoUtilsTest {

    @Test
    void distancesAgainstKnownValues() {
        // Paris - London, great circle ~343.5 km
        double sphere = GeoUtils.calcDistanceSphere(48.8566, 2.3522, 51.5074, -0.1278);
        assertEquals(343.5, sphere, 1.0);
        assertEquals(sphere, GeoUtils.calcDistanceFast(48.8566, 2.3522, 51.5074, -0.1278), sphere / 100);
        // Results are in kilometres: one degree of longitude on the equator gives 111.19 km, and
        // calcDistanceEuklid on (1,2) and (4,6) gives the 3-4-5 triangle's 5.
        assertEquals(111.19, GeoUtils.calcDistanceSphere(0, 0, 0, 1), 0.01);
        assertEquals(5.0, GeoUtils.calcDistanceEuklid(1, 2, 4, 6), 1e-9);

        // web mercator: the world's edge, and back
        assertEquals(20037508.34, GeoUtils.EPSG_4326_TO_900913_Lon(180), 0.01);
        // Longitude 180 and latitude 85.0511287798 both map to 20037508.34 m, the half-width of
        // the square mercator plane.
        assertEquals(20037508.34, GeoUtils.EPSG_4326_TO_900913_Lat(85.0511287798), 0.01);
        assertEquals(52.5, GeoUtils.EPSG_900913_TO_4326_Lat(GeoUtils.EPSG_4326_TO_900913_Lat(52.5)), 1e-9);
        assertEquals(13.4, GeoUtils.EPSG_900913_TO_4326_Lon(GeoUtils.EPSG_4326_TO_900913_Lon(13.4)), 1e-9);
    }

    @Test
    void zonesAndHull() {
        int z = GeoUtils.createZoneId(52.505, 13.405);
        // A radius of 1 gives only the zone itself; a radius of 2 gives the 3 by 3 block of 9 ids.
        assertArrayEquals(new int[] {z}, GeoUtils.expandZone(z, 1));
        int[] ring = GeoUtils.expandZone(z, 2);
        assertEquals(9, ring.length);
        // the cells 0.01 degree away lie in the first ring, 0.02 not
        assertTrue(Arrays.stream(ring).anyMatch(i -> i == GeoUtils.createZoneId(52.495, 13.415)));
        assertTrue(Arrays.stream(ring).noneMatch(i -> i == GeoUtils.createZoneId(52.505, 13.425)));

        // a square with a point inside: the hull is the four corners
        float[] lats = {0, 0, 0, 1, 1, 0.5f};
        float[] lons = {0, 0, 1, 1, 0, 0.5f};
        // The ints are indices into lats and lons; index 0 is never passed, 1 to 4 are the
        // square's corners and 5 is its centre. The hull comes back in its own order, so it is
        // sorted before the compare.
        int[] hull = GeoUtils.convexHull(new int[] {5, 3, 1, 4, 2}, lats, lons);
        Arrays.sort(hull);
        assertArrayEquals(new int[] {1, 2, 3, 4}, hull);
    }
}
