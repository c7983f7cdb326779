/*
 * Writes routing results to a byte stream, either as flat comma-separated coordinates or as
 * GeoJSON. Paths given as edge indexes are first turned into OverlayEdge arrays by
 * OverlayEdge.makePath, then handled by the OverlayEdge overloads. Vertex lists read coordinates
 * straight from the graph's lat and lon arrays. Nothing here flushes or closes the stream.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.service.Osm2poServiceHelpers;

import java.io.OutputStream;

public class RoutingResultWriter {

    private RoutingResultWriter() {
    }

    public static void writePathAsCsv(OutputStream os, Graph graph, int[] path) throws Exception {

        writePathAsCsv(os, graph, OverlayEdge.makePath(graph, path));
    }

    public static void writePathAsCsv(OutputStream os, Graph graph, OverlayEdge[] path) throws Exception {

        // Set after the first point, so every later point, across edge boundaries too, is preceded
        // by a comma. The result is one flat list lat,lon,lat,lon; an empty path writes nothing.
        boolean isNext = false;
        for (int e = 0; e < path.length; e++) {

            OverlayEdge rre = path[e];

            LatLons geometry = rre.getGeometry();

            // An OverlayEdge without its own geometry falls back to the graph's stored geometry
            // for its edge index.
            if (null == geometry) {
                geometry = graph.lookupGeometry(rre.getEdgeIdx());
            }

            LatLon[] latLons = geometry.getLatLons();
            for (int j = 0; j < latLons.length; j++) {

                if (isNext) {
                    os.write(KOMMA);
                } else {
                    isNext = true;
                }

                double lat = latLons[j].getLat();
                double lon = latLons[j].getLon();

                os.write(Double.toString(lat).getBytes());
                os.write(KOMMA);
                os.write(Double.toString(lon).getBytes());
            }
        }
    }

    /**
     * Writes lat,lon pairs joined by commas with no brackets; the ids index the graph's lat and
     * lon arrays directly.
     */
    public static void writeVerticesAsCsv(OutputStream os, Graph graph, int[] vids) throws Exception {

        float[] lats = graph.getLats();
        float[] lons = graph.getLons();

        for (int i = 0; i < vids.length; i++) {

            if (i > 0) {
                os.write(KOMMA);
            }

            int vertexId = vids[i];
            float lat = lats[vertexId];
            float lon = lons[vertexId];

            os.write(Float.toString(lat).getBytes());
            os.write(KOMMA);
            os.write(Float.toString(lon).getBytes());
        }
    }

    /**
     * Writes a GeoJSON MultiPoint with coordinates as [lon,lat], the GeoJSON axis order, unlike
     * the lat,lon order of the CSV writers. An empty vids gives an empty coordinates array.
     */
    public static void writeVerticesAsMultiPoint(OutputStream os, Graph graph, int[] vids) throws Exception {

        float[] lats = graph.getLats();
        float[] lons = graph.getLons();

        os.write("{\"type\":\"MultiPoint\",\"coordinates\":[".getBytes());

        for (int i = 0; i < vids.length; i++) {
            if (i > 0) {
                os.write(KOMMA);
            }
            int vertexId = vids[i];
            float lat = lats[vertexId];
            float lon = lons[vertexId];
            os.write(ARR_OPEN);
            os.write(Float.toString(lon).getBytes());
            os.write(KOMMA);
            os.write(Float.toString(lat).getBytes());
            os.write(ARR_CLOSE);
        }

        os.write("]}".getBytes());
    }

    public static void writePathAsFeatureCollection(OutputStream os, Graph graph, int[] path) throws Exception {
        writePathAsFeatureCollection(os, graph, OverlayEdge.makePath(graph, path));
    }

    /**
     * Writes one LineString Feature per path element, each starting on a new line. Each Feature
     * carries the segment attributes from Osm2poServiceHelpers.createRRS as properties.
     */
    public static void writePathAsFeatureCollection(OutputStream os, Graph graph, OverlayEdge[] path) throws Exception {

        byte[] ID = "\"id\":".getBytes();
        byte[] NAME = "\"name\":".getBytes();
        byte[] FLAGS = "\"flags\":".getBytes();
        byte[] NOTURNS = "\"noturns\":".getBytes();
        byte[] LENGTH = "\"length\":".getBytes();
        byte[] TIME = "\"time\":".getBytes();
        byte[] SOURCE = "\"source\":".getBytes();
        byte[] TARGET = "\"target\":".getBytes();
        byte[] ONEWAY = "\"oneway\":".getBytes();
        byte[] REVERSE = "\"reverse\":".getBytes();
        byte[] WRONGWAY = "\"wrongway\":".getBytes();
        byte[] FEATURECOLLECTION_BEGIN = "{\"type\":\"FeatureCollection\",\"features\":[".getBytes();
        byte[] FEATURE_BEGIN = "\n{\"type\":\"Feature\"".getBytes();
        byte[] GEOMETRY_BEGIN = ",\"geometry\":{\"type\":\"LineString\"".getBytes();
        byte[] COORDINATES_BEGIN = ",\"coordinates\":[".getBytes();
        byte[] PROPERTIES_BEGIN = ",\"properties\":{".getBytes();
        byte[] CLOSE = "\n]}".getBytes();

        os.write(FEATURECOLLECTION_BEGIN);

        for (int e = 0; e < path.length; e++) {

            if (e > 0) {
                os.write(KOMMA);
            }

            RoutingResultSegment rrs = Osm2poServiceHelpers.createRRS(graph, path[e]);

            LatLon[] latLons = rrs.getLatLons();

            // & binds before |, so this is 0x100 | (bits & 0x1ff). The ninth bit forces a
            // nine-digit binary string, and cutting its leading 1 leaves the low eight bits with
            // leading zeros. Example: bits 5 gives 0x105, "100000101", then "00000101".
            String noTurnBits = Integer.toBinaryString(0x100 | rrs.getNoTurnBits() & 0x1ff).substring(1);

            os.write(FEATURE_BEGIN);

            os.write(GEOMETRY_BEGIN);

            os.write(COORDINATES_BEGIN);

            for (int i = 0; i < latLons.length; i++) {

                if (i > 0) {
                    os.write(KOMMA);
                }

                os.write(ARR_OPEN);
                // GeoJSON order, longitude first.
                os.write(String.valueOf(latLons[i].getLon()).getBytes());
                os.write(KOMMA);
                os.write(String.valueOf(latLons[i].getLat()).getBytes());
                os.write(ARR_CLOSE);
            }

            // Closes the coordinates array; the next byte closes the geometry object.
            os.write(ARR_CLOSE);

            os.write(OBJ_CLOSE);

            os.write(PROPERTIES_BEGIN);

            os.write(ID);
            os.write(Integer.toString(rrs.getId()).getBytes());
            os.write(KOMMA);

            os.write(NAME);
            // Unlike noturns, no QUOTE bytes are written around the name here, so any quoting
            // comes from this VarString call.
            os.write(VarString.toUTF8QuotedJsonBytes(rrs.getName(), false));
            os.write(KOMMA);

            os.write(FLAGS);
            os.write(Integer.toString(rrs.getFlags()).getBytes());
            os.write(KOMMA);

            os.write(NOTURNS);
            os.write(QUOTE);
            os.write(noTurnBits.getBytes());
            os.write(QUOTE);
            os.write(KOMMA);

            os.write(LENGTH);
            os.write(Float.toString(rrs.getKm()).getBytes());
            os.write(KOMMA);

            os.write(TIME);
            os.write(Float.toString(rrs.getH()).getBytes());
            os.write(KOMMA);

            os.write(SOURCE);
            os.write(Integer.toString(rrs.getSourceId()).getBytes());
            os.write(KOMMA);

            os.write(TARGET);
            os.write(Integer.toString(rrs.getTargetId()).getBytes());
            os.write(KOMMA);

            os.write(ONEWAY);
            os.write(Boolean.toString(rrs.isOneWay()).getBytes());
            os.write(KOMMA);

            os.write(REVERSE);
            os.write(Boolean.toString(rrs.isReverse()).getBytes());
            os.write(KOMMA);

            os.write(WRONGWAY);
            os.write(Boolean.toString(rrs.isWrongWay()).getBytes());

            os.write(OBJ_CLOSE); // properties

            os.write(OBJ_CLOSE); // "feature"
        }
        // Closes the features array and the collection; an empty path still yields a
        // FeatureCollection with an empty features array.
        os.write(CLOSE);
    }

    /**
     * These chars go through OutputStream.write(int), which writes the low eight bits, so each one
     * is a single ASCII byte.
     */
    private static final char OBJ_CLOSE = '}';
    private static final char ARR_OPEN = '[';
    private static final char ARR_CLOSE = ']';
    private static final char KOMMA = ',';
    private static final char QUOTE = '"';
}
