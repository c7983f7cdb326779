package de.cm.osm2po.routing;

import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLons;

/**
 * An {@link OverlayEdge} represents an edge on top of the graph, either a graph edge
 * (edgeIdx) or a free edge with its own geometry.<br>
 * <p>
 * Routes can be represented as OverlayEdges.<br>
 * <p>
 * An OverlayEdge has these effective fields: SourceId, TargetId, Km, H and Geometry.<br>
 */
public class OverlayEdge {

    /**
     * idx defaults to 0 and is only changed through setIdx.
     */
    private int idx;
    private int edgeIdx;
    private int sourceId;
    private int targetId;
    private float km;
    private float h;
    private LatLons geometry;

    protected void setIdx(int idx) {
        this.idx = idx;
    }

    public int getIdx() {
        return idx;
    }

    public int getEdgeIdx() {
        return edgeIdx;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public float getKm() {
        return km;
    }

    public float getH() {
        return h;
    }

    public LatLons getGeometry() {
        return geometry;
    }

    /**
     * Used by copyReversed, which fills every field itself.
     */
    private OverlayEdge() {
    }

    public OverlayEdge(int sourceId, int targetId, float km, float h, LatLons geometry) {
        // edgeIdx 0 marks a free edge that refers to no graph edge.
        this(0, sourceId, targetId, km, h, geometry);
    }

    protected OverlayEdge(int edgeIdx) {
        this.edgeIdx = edgeIdx;
    }

    protected OverlayEdge(int edgeIdx, int sourceId, int targetId, float km, float h, LatLons geometry) {
        this.idx = 0;
        this.edgeIdx = edgeIdx;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.km = km;
        this.h = h;
        this.geometry = geometry;
    }

    @Override
    public String toString() {
        return "Idx:" + idx
                + " EdgeIdx:" + edgeIdx
                + " SourceId:" + sourceId
                + " TargetId:" + targetId
                + " km:" + Utils.DF(km)
                + " h:" + Utils.DF(h);
    }

    /**
     * Reversed 'Deep Clone':
     *
     * @param graph optional, may be null.<br>
     *              If present and edgeIdx is set, we will try to find the reverse graph edge idx.<br>
     *              If there is none, null is returned.
     */
    public OverlayEdge copyReversed(Graph graph) {
        OverlayEdge s = new OverlayEdge();
        s.edgeIdx = edgeIdx;
        s.sourceId = targetId;
        s.targetId = sourceId;
        s.km = km;
        s.h = h;
        // The geometry is reversed to follow the swapped endpoints.
        s.geometry = null == geometry ? null : geometry.copy().reverse();

        // Without a graph, or for a free edge, edgeIdx is kept as is even though the direction is
        // swapped. When findReverseEdge returns 0 there is no reverse edge, so null is returned.
        if (graph != null && s.edgeIdx != 0) {
            s.edgeIdx = graph.findReverseEdge(edgeIdx);
            if (0 == s.edgeIdx) {
                return null;
            }
        }
        return s;
    }

    /**
     * Wraps each edge idx of a path into an {@link OverlayEdge} carrying the graph's km and h costs.<br>
     *
     * @return null if edgeIdxs is null. Otherwise an array with one {@link OverlayEdge} per edge idx.
     */
    public static OverlayEdge[] makePath(final Graph graph, final int[] edgeIdxs) {
        if (null == edgeIdxs) {
            return null;
        }

        int[] sourceIds = graph.getEdgeSourceIds();
        int[] targetIds = graph.getEdgeTargetIds();
        float[] costsKm = graph.getEdgeCostsKm();
        float[] costsH = graph.getEdgeCostsH();

        OverlayEdge[] overlayEdges = new OverlayEdge[edgeIdxs.length];
        for (int i = 0, idx; i < overlayEdges.length; i++) {
            idx = edgeIdxs[i];
            // Geometry stays null, so the sum methods below read km and h from the graph by
            // edgeIdx.
            overlayEdges[i] = new OverlayEdge(idx, sourceIds[idx], targetIds[idx], costsKm[idx], costsH[idx], null);
        }
        return overlayEdges;
    }

    /**
     * Sum up all lengths in km of the {@link OverlayEdge}s.<br>
     * Uses {@link OverlayEdge#km} for edges with geometry, otherwise the km costs of the underlying graph.<br>
     *
     * @return The sum up of km length of the {@link OverlayEdge}s
     */
    public static double calcPathLength(final Graph graph, OverlayEdge[] overlayEdges) {
        float[] kms = graph.getEdgeCostsKm();
        double sum = 0;
        for (OverlayEdge oe : overlayEdges) {
            // Edges without geometry are looked up by edgeIdx. A free edge without geometry
            // therefore reads the entry of edge 0.
            sum += null == oe.geometry ? kms[oe.edgeIdx] : oe.km;
        }
        return sum;
    }

    /**
     * Sum up all times in h of the {@link OverlayEdge}s.<br>
     * Uses {@link OverlayEdge#h} for edges with geometry, otherwise the h costs of the underlying graph.<br>
     *
     * @return The sum up of time in h of the {@link OverlayEdge}s
     */
    public static double calcPathTime(final Graph graph, OverlayEdge[] overlayEdges) {
        float[] hs = graph.getEdgeCostsH();
        double sum = 0;
        for (OverlayEdge oe : overlayEdges) {
            sum += null == oe.geometry ? hs[oe.edgeIdx] : oe.h;
        }
        return sum;
    }

}
