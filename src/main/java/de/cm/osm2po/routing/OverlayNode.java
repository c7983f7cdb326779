/*
 * Places a coordinate onto a road graph, either as an existing vertex or as a point part way along
 * an edge, and builds partial edges between such points. snap tests every shape point and every
 * segment projection of the candidate edges in Web Mercator space and keeps the nearest. After
 * snapping into an edge, the node stores its share of the edge length as ratio. createOverlayEdge
 * then uses the pointIdx and ratio of two nodes to cut out geometry and scale the edge's km and
 * hour costs.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;

/**
 * Overlay-Node is either a position on edge during a snapping process or a mapping to an existing graph-vertex.
 * Mapping to an existing vertex will be indicated by a negative edgeIdx.
 */
public class OverlayNode {
    private int id;
    /**
     * Negative means mapped to vertex id, positive means on that edge, zero means not yet placed;
     * the lat/lon constructor leaves it at zero.
     */
    private int edgeIdx;
    /**
     * On a shape point this is that point's index; on a segment it is the index of the segment's
     * first point.
     */
    private int pointIdx;
    private boolean isPoint;
    /**
     * Fraction of the edge length from its source vertex to this node, computed by snap; vertex
     * nodes keep 0 unless used as a target in createOverlayEdge.
     */
    private double ratio;
    private float lat;
    private float lon;

    protected void setId(int id) {
        this.id = id;
    }

    protected void setLat(float lat) {
        this.lat = lat;
    }

    protected void setLon(float lon) {
        this.lon = lon;
    }

    public boolean isOnVertex() {
        return edgeIdx < 0;
    }

    public boolean isOnEdge() {
        return edgeIdx > 0;
    }

    public boolean isDetached() {
        return edgeIdx == 0;
    }

    public boolean isInserted() {
        // snap leaves id at 0 for edge points, so a positive id together with a non-negative
        // edgeIdx can only come from setId.
        return edgeIdx >= 0 && id > 0;
    }

    public int getId() {
        return id;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    public int getEdgeIdx() {
        return edgeIdx;
    }

    public int getEdgePointIdx() {
        return pointIdx;
    }

    public boolean isPoint() {
        return isPoint;
    }

    public double getRatio() {
        return ratio;
    }

    private OverlayNode() {
    }

    public OverlayNode(int vertexId) {
        if (vertexId < 0) {
            throw new IllegalArgumentException("vertexId must be greater or equal 0");
        }
        this.id = vertexId;
        // -1 marks the vertex state; lat and lon stay 0 until snap copies them from the graph.
        this.edgeIdx = -1;
    }

    public OverlayNode(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public OverlayNode copy() {
        OverlayNode nd = new OverlayNode();
        nd.id = this.id;
        nd.lat = this.lat;
        nd.lon = this.lon;
        nd.edgeIdx = this.edgeIdx;
        nd.pointIdx = this.pointIdx;
        nd.isPoint = this.isPoint;
        nd.ratio = this.ratio;
        return nd;
    }

    public boolean snap(Graph graph, int[] edgeIdxs) {

        // Already mapped to a vertex, only take over its position
        if (isOnVertex()) {
            // id is used directly as an index into the graph's coordinate arrays.
            setLat(graph.getLats()[id]);
            setLon(graph.getLons()[id]);
            return true;
        }

        if (null == edgeIdxs) { // no candidates given, search close edges
            edgeIdxs = graph.findCloseEdges(lat, lon, 100);
        }

        // Without candidates the node is left unchanged and failure is reported.
        if (0 == edgeIdxs.length) {
            return false;
        }

        int[] edgeIds = graph.getEdgeIds();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();

        double minDist = Double.MAX_VALUE;
        double dist = minDist;
        LatLons foundGeometry = null;
        double foundLat = 0.0;
        double foundLon = 0.0;

        //Calculate WebMercators
        double p3y = GeoUtils.EPSG_4326_TO_900913_Lat(lat);
        double p3x = GeoUtils.EPSG_4326_TO_900913_Lon(lon);

        for (int i = 0; i < edgeIdxs.length; i++) {

            int edgeIdx = edgeIdxs[i];

            // Reverse edges are replaced by their forward twin, so geometry, pointIdx and ratio
            // are measured from the forward edge's source; a missing twin aborts with an
            // exception.
            if (Graph.isReverse(edgeIds[edgeIdx])) {
                edgeIdx = graph.findReverseEdge(edgeIdx);
                if (edgeIdx < 1) {
                    throw new RuntimeException("No Reverse-Edge found");
                }
            }

            LatLons currentGeometry = graph.lookupGeometry(edgeIdx);

            LatLon[] lls = currentGeometry.getLatLons();
            for (int j = 0; j < currentGeometry.getSize(); j++) {

                // Calculate WebMercators
                double p1y = GeoUtils.EPSG_4326_TO_900913_Lat(lls[j].getLat());
                double p1x = GeoUtils.EPSG_4326_TO_900913_Lon(lls[j].getLon());
                // Distances stay in Web Mercator units; only comparisons between them matter here.
                dist = StrictMath.hypot((p3x - p1x), (p3y - p1y));

                if (dist < minDist) { // edge point
                    minDist = dist;
                    foundGeometry = currentGeometry;
                    foundLat = p1y;
                    foundLon = p1x;
                    this.pointIdx = j;
                    this.isPoint = true;
                    this.edgeIdx = edgeIdx;

                    // Hitting the first or last shape point maps the node to the edge's source or
                    // target vertex instead of an edge position.
                    if (j == 0) {
                        this.id = edgeSourceIds[edgeIdx];
                        this.edgeIdx = -1;
                    } else if (j == (lls.length - 1)) {
                        this.id = edgeTargetIds[edgeIdx];
                        this.edgeIdx = -1;
                    } else {
                        this.id = 0; // detached
                    }
                }

                if (j < lls.length - 1) {
                    // Calculate WebMercators
                    double p2y = GeoUtils.EPSG_4326_TO_900913_Lat(lls[j + 1].getLat());
                    double p2x = GeoUtils.EPSG_4326_TO_900913_Lon(lls[j + 1].getLon());

                    double ay = p2y - p1y;
                    double ax = p2x - p1x;
                    double by = p3y - p1y;
                    double bx = p3x - p1x;
                    double aa = (ax * ax + ay * ay);
                    double ab = (ax * bx + ay * by);
                    // e is the projection parameter of the point onto segment p1-p2: 0 at p1, 1 at
                    // p2. Example: segment (0,0)-(10,0) and point (4,3) give e 0.4, foot (4,0),
                    // distance 3. If p1 equals p2, aa is 0 and e is NaN, so the distance test
                    // below fails and the segment is ignored.
                    double e = ab / aa;

                    // Feet outside the segment are left to the shape-point test.
                    if (e < 0.0 || e > 1.0) continue;

                    double p4y = p1y + ay * e;
                    double p4x = p1x + ax * e;

                    dist = StrictMath.hypot(p3x - p4x, p3y - p4y);
                    // Strict less-than means that on ties the earlier candidate wins.
                    if (dist < minDist) { // not a vertex
                        minDist = dist;
                        foundGeometry = currentGeometry;
                        foundLat = p4y;
                        foundLon = p4x;
                        this.isPoint = false; // not a vertex
                        this.id = 0; // detached
                        this.edgeIdx = edgeIdx;
                        this.pointIdx = j;
                    }
                }
            }
        }

        // A vertex match keeps the input lat/lon; only edge matches are moved to the found point,
        // converted back to degrees.
        if (!isOnVertex()) {
            lat = (float) GeoUtils.EPSG_900913_TO_4326_Lat(foundLat);
            lon = (float) GeoUtils.EPSG_900913_TO_4326_Lon(foundLon);

            OverlayNode source = new OverlayNode(edgeSourceIds[this.edgeIdx]);
            OverlayNode target = this;
            // Ratio 1 is provisional; the overlay edge from the source vertex is built only to
            // measure its length.
            target.ratio = 1.0f;

            OverlayEdge overlayEdge = createOverlayEdge(graph, source, target);
            double edgeLen = null == foundGeometry ? 0d : foundGeometry.calcLengthKm();
            double overlayEdgeLen = overlayEdge.getGeometry().calcLengthKm();
            // Example: edge geometry of 2 km and a cut of 0.5 km from the source vertex to the
            // snapped point give ratio 0.25.
            this.ratio = overlayEdgeLen / edgeLen;
        }

        return true;
    }

    /**
     * Creates an edge based on geometry ranges.
     * Both nodes can be partial copies of existing vertices/edges.
     *
     * @return OverlayEdge or null if the nodes cannot be connected
     */
    public static OverlayEdge createOverlayEdge(Graph graph, OverlayNode ndSource, OverlayNode ndTarget) {

        boolean sourceIsVertex = ndSource.isOnVertex();
        boolean targetIsVertex = ndTarget.isOnVertex();

        // Two vertices are never joined, and two edge points must be in increasing ratio order, so
        // equal ratios also give null.
        if (sourceIsVertex && targetIsVertex) {
            return null;
        }

        if (!sourceIsVertex && !targetIsVertex) {
            if (ndSource.ratio >= ndTarget.ratio) return null;
        }

        int edgeIdx = ndSource.edgeIdx;
        int sourceId = ndSource.id;
        int targetId = ndTarget.id;

        // When one end is a vertex, the edge comes from the other node and the vertex must be that
        // edge's source (or target), otherwise null.
        if (sourceIsVertex) {
            edgeIdx = ndTarget.edgeIdx;
            sourceId = graph.getEdgeSourceIds()[edgeIdx];
            if (sourceId != ndSource.id) return null;
        } else if (targetIsVertex) {
            edgeIdx = ndSource.edgeIdx;
            targetId = graph.getEdgeTargetIds()[edgeIdx];
            if (targetId != ndTarget.id) return null;
        }

        LatLons llEdge = graph.lookupGeometry(edgeIdx);
        LatLons llOverlayEdge = new LatLons();

        // A target vertex is set to the edge's last shape point and full ratio, which changes the
        // node passed in.
        if (targetIsVertex) {
            ndTarget.pointIdx = llEdge.getSize() - 1;
            ndTarget.ratio = 1.0f;
        }

        int pIdx = ndSource.pointIdx;
        // An edge-point source starts with its own position and skips its segment's first shape
        // point; points are then copied up to and including the target's pointIdx. Example: source
        // on segment 1, target on segment 3 give source position, points 2 and 3, target position.
        if (!ndSource.isOnVertex()) {
            llOverlayEdge.addLatLon(new LatLon(ndSource.lat, ndSource.lon));
            pIdx++;
        }
        for (; pIdx <= ndTarget.pointIdx; pIdx++) {
            llOverlayEdge.addCoord(llEdge.getCoord(pIdx));
        }
        if (!ndTarget.isOnVertex()) {
            llOverlayEdge.addLatLon(new LatLon(ndTarget.lat, ndTarget.lon));
        }

        // Costs scale linearly with the ratio difference: ratios 0.25 and 0.75 on an edge of 4 km
        // give 2 km, and hours likewise.
        double ratio = ndTarget.ratio - ndSource.ratio;

        float km = (float) (ratio * graph.getEdgeCostsKm()[edgeIdx]);
        float h = (float) (ratio * graph.getEdgeCostsH()[edgeIdx]);

        return new OverlayEdge(edgeIdx, sourceId, targetId, km, h, llOverlayEdge);
    }

    @Override
    public String toString() {
        // Debug text of the state fields, with ratio formatted through Utils.DF.
        return "Id:" + id + " EdgeIdx:" + edgeIdx + " PointIdx:" + pointIdx + " Ratio:" + Utils.DF(ratio) + " LatLon:" + new LatLon(lat, lon);
    }
}
