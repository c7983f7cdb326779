/*
 * Finds a cheapest route between two vertices of a Graph that may be extended by an OverlayGraph,
 * searching over edges rather than vertices so that turn restrictions and U-turns can be checked
 * against the incoming edge. findPath runs init, expands the source, then traverseInternal takes
 * edges from a binary min-heap ordered by real cost plus an optional distance estimate, and
 * makePath walks the ses predecessor array back to the source. Real vertices and edges have ids
 * below firstVirtualVertexId and firstVirtualEdgeIdx, and higher ids are resolved through the
 * overlay. One instance holds all search state, so reset() must be called between searches.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.Properties;

public class OvlEdgeRouter implements SingleTargetOverlayRouter {

    private Log log = new Log();

    /**
     * Heap arrays start at this size and grow by the same amount each time they fill, so growth is
     * linear, e.g. 100000 -> 200000 -> 300000.
     */
    private static final int PQ_INITIAL_CAPACITY = 100000;

    // priority queue
    private int pqSize;                 // actual size
    private int pqCapacity;             // possible capacity
    /**
     * The heap is 1-based: position 1 is the root and position 0 is never used; pqSwap keeps the
     * three arrays in step.
     */
    private int[] pqIdxs;               // array for indices
    private double[] pqCostsR;          // array for real edge costs
    /**
     * Heap ordering key, real cost plus heuristic estimate; pqCostsR keeps the real cost alone so
     * it can serve as the base for the next expansion.
     */
    private double[] pqCostsH;          // array for heuristic edge costs

    private int[] ses;                  // predecessor edge per reached edge, 0 = unvisited
    /**
     * Edge index and real cost of the entry last taken by pqRemove; expansions add their edge
     * costs to pqrCostsR.
     */
    private int pqrEdgeIdx;
    private double pqrCostsR;

    private Graph graph;
    private OverlayGraph overlayGraph;
    /**
     * Ids at or above these bounds belong to overlay vertices and edges; init derives them from
     * the sizes of the real graph arrays.
     */
    private int firstVirtualVertexId;
    private int firstVirtualEdgeIdx;
    private float[] edgeCosts;

    private float[] lats;
    private float[] lons;
    private float targetLat;
    private float targetLon;

    private double heuristicFactor = 0;
    private boolean findShortestPath;
    private boolean ignoreRestrictions;
    private boolean ignoreOneWays;

    /**
     * An entry is queued only if its real cost is strictly below this limit.
     */
    private double maxCost;
    /**
     * Set by init and cleared only by reset, so a second search without reset fails at once
     * instead of reusing stale arrays.
     */
    private boolean dirty;

    @Override
    public void reset() {
        // graph is kept but overlayGraph is cleared, so the next search must pass a Graph or an
        // OverlayGraph to supply one again.
        dirty = false;
        pqIdxs = null;
        pqCostsR = null;
        pqCostsH = null;
        ses = null;
        overlayGraph = null;
    }

    @Override
    public void setLog(Log log) {
        // A null argument becomes a fresh Log, so pqGrow can log without a null check.
        if (null == log) {
            log = new Log();
        }
        this.log = log;
    }

    @Override
    public int[] findPath(Graph g, int sourceId, int targetId, float maxCost, Properties params) {

        // A null graph means graph and overlayGraph were already set by the caller, as the
        // OverlayGraph overload does.
        if (g != null) {
            overlayGraph = new OverlayGraph(g);
            graph = g;
        }

        init(maxCost, params, targetId);

        // The source is expanded with the sentinel predecessor firstVirtualEdgeIdx - 1, which
        // makePath treats as the start of the chain.
        if (sourceId < firstVirtualVertexId) {
            expandVertex(sourceId, firstVirtualEdgeIdx - 1);
        } else {
            expandVirtualVertex(sourceId, firstVirtualEdgeIdx - 1);
        }

        // traverseInternal returns the edge whose target is targetId, or -1 once the queue runs
        // empty within maxCost.
        int edgeIdx = traverseInternal(targetId);
        if (edgeIdx == -1) return null;
        return makePath(edgeIdx);
    }

    @Override
    public OverlayEdge[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost,
                                  Properties params) {
        this.overlayGraph = overlayGraph;
        this.graph = overlayGraph.getGraph();
        // Passing a null Graph keeps the overlay set just above instead of building a new one.
        int[] edgeIdxs = findPath((Graph) null, sourceId, targetId, maxCost, params);

        if (null == edgeIdxs) {
            return null;
        }

        int n = edgeIdxs.length;
        OverlayEdge[] overlayEdges = new OverlayEdge[n];

        for (int i = 0; i < n; i++) {
            // Real edge indices are wrapped in new OverlayEdge objects and overlay indices are
            // looked up, so callers get one type for both.
            if (edgeIdxs[i] < firstVirtualEdgeIdx) {
                overlayEdges[i] = new OverlayEdge(edgeIdxs[i]);
            } else {
                overlayEdges[i] = this.overlayGraph.getOverlayEdge(edgeIdxs[i]);
            }
        }
        return overlayEdges;
    }

    private void init(float maxCost, Properties params, int targetId) {
        if (dirty) throw new IllegalStateException("Router already in use. Call reset() first.");
        dirty = true;
        this.maxCost = maxCost;
        // With 500 real edges, index 500 is the first overlay edge and 499 is the source sentinel.
        firstVirtualEdgeIdx = graph.getEdgeIds().length;
        firstVirtualVertexId = graph.getEdgeEntries().length;

        // Missing params fall back to defaults: time costs, restrictions and one-ways respected,
        // no heuristic.
        if (null == params) {
            params = new Properties();
        }
        this.findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        this.ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        this.ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
        this.heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
        if (findShortestPath) {
            edgeCosts = graph.getEdgeCostsKm();
        } else {
            edgeCosts = graph.getEdgeCostsH();
            // With time costs the distance estimate is divided by 110, e.g. factor 1.0 becomes
            // 1/110, so a vertex at distance 55 adds 0.5 to its key.
            heuristicFactor = heuristicFactor / 110.0;
        }
        pqSize = 0;
        pqrCostsR = 0; // the source is expanded at no cost
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqIdxs = new int[pqCapacity];
        pqCostsR = new double[pqCapacity];
        pqCostsH = new double[pqCapacity];
        ses = new int[overlayGraph.getMaxEdgeIdx() + 1]; // With value 0 every edge is unvisited
        // Without coordinates the heuristic is off and the heap orders by real cost alone;
        // otherwise the target position is read once here for calcVertexCost.
        if (!graph.isSupported(Graph.SUPPORT_LATLON)) heuristicFactor = 0;
        else {
            lats = graph.getLats();
            lons = graph.getLons();
            if (targetId < firstVirtualVertexId) {
                targetLat = lats[targetId];
                targetLon = lons[targetId];
            } else {
                OverlayNode nd = overlayGraph.getOverlayNode(targetId);
                targetLat = nd.getLat();
                targetLon = nd.getLon();
            }
        }
    }

    /**
     * Queues each outgoing edge of the real source vertex at its own cost, switching to the
     * overlay edge when the real edge has a ramp so the entry uses the overlay index. Called only
     * for the source, so pqrCostsR is not added.
     */
    private void expandVertex(int vertexId, int fromEdgeIdx) {
        int[] edgeIds = graph.getEdgeIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIdxs = graph.findOutgoingEdges(vertexId);
        for (int i = 0; i < edgeIdxs.length; i++) {
            int edgeIdx = edgeIdxs[i];
            int pqIdx = edgeIdx;
            int targetId = edgeTargetIds[edgeIdx];
            double costR = edgeCosts[edgeIdx];
            OverlayEdge overlayEdge = overlayGraph.getEdgeRamp(edgeIdx);
            if (overlayEdge != null) {
                pqIdx = overlayEdge.getIdx();
                targetId = overlayEdge.getTargetId();
                costR = findShortestPath ? overlayEdge.getKm() : overlayEdge.getH();
            }
            // Wrong-way edges are dropped unless one-ways are ignored; no-turn bits and U-turns
            // are not checked since the source has no incoming edge.
            boolean isWrongWay = Graph.isWrongWay(edgeIds[edgeIdx]);
            if (!isWrongWay || ignoreOneWays) {
                double costH = costR + calcVertexCost(targetId);
                if (costR < maxCost) {
                    pqInsert(pqIdx, costR, costH);
                    ses[pqIdx] = fromEdgeIdx;
                }
            }
            edgeIdx++;
        }
    }

    /**
     * Expands an overlay vertex through its outgoing overlay edges, adding each edge cost to
     * pqrCostsR of the entry just removed.
     */
    private void expandVirtualVertex(int virtualVertexId, int fromEdgeIdx) {
        OverlayEdge fromOverlayEdge = overlayGraph.getOverlayEdge(fromEdgeIdx);
        // The source of the incoming overlay edge is the U-turn vertex; if the lookup yields null,
        // 0 is used.
        int uturnId = fromOverlayEdge != null ? fromOverlayEdge.getSourceId() : 0;
        OverlayEdge[] outgoingOverlayEdges = overlayGraph.getOutgoingOverlayEdges(virtualVertexId);
        for (int i = 0; i < outgoingOverlayEdges.length; i++) {
            OverlayEdge overlayEdge = outgoingOverlayEdges[i];
            // Skips edges already queued and edges that lead straight back to the U-turn vertex.
            if (ses[overlayEdge.getIdx()] == 0 &&
                    overlayEdge.getTargetId() != uturnId) {
                boolean mayTurn = true;
                if (!ignoreOneWays) {
                    // Applies the same sign-bit-set, low-bit-clear test as traverseInternal to the
                    // overlay edge's underlying real edge to block one-way entries.
                    mayTurn = (graph.getEdgeIds()[overlayEdge.getEdgeIdx()] & 0x80000001) != Integer.MIN_VALUE;
                }
                if (mayTurn) {
                    double costR = pqrCostsR + (findShortestPath ? overlayEdge.getKm() : overlayEdge.getH());
                    double costH = costR + calcVertexCost(overlayEdge.getTargetId());
                    if (costR < maxCost) {
                        pqInsert(overlayEdge.getIdx(), costR, costH);
                        ses[overlayEdge.getIdx()] = fromEdgeIdx;
                    }
                }
            }
        }
    }

    /**
     * The goal counts as reached when an edge into toTargetId is taken from the heap, not when it
     * is queued.
     */
    private int traverseInternal(int toTargetId) {
        int[] edgeEntries = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();
        byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();
        while (pqSize > 0) { // traverse..
            pqRemove();
            int fromEdgeIdx = pqrEdgeIdx;
            int targetId = 0;
            int uturnId = 0;
            // The removed edge's source is the U-turn vertex; outgoing edges back to it are
            // skipped below.
            if (fromEdgeIdx < firstVirtualEdgeIdx) {
                targetId = edgeTargetIds[fromEdgeIdx];
                uturnId = edgeSourceIds[fromEdgeIdx];
            } else {
                OverlayEdge overlayEdge = overlayGraph.getOverlayEdge(fromEdgeIdx);
                targetId = overlayEdge.getTargetId();
                uturnId = overlayEdge.getSourceId();
            }
            if (toTargetId == targetId) {
                return fromEdgeIdx;
            }
            int sourceId = targetId;
            if (sourceId >= firstVirtualVertexId) { // virtual vertex, expand via overlay edges
                expandVirtualVertex(sourceId, fromEdgeIdx);
            } else {
                // Outgoing edges of a real vertex are consecutive from edgeEntries[sourceId], and
                // the loop runs while edgeSourceIds still equals sourceId.
                int toEdgeIdx = edgeEntries[sourceId];
                // Bit k of the incoming edge's no-turn bits forbids the k-th outgoing edge in that
                // order; noTurnBit starts at bit 0 and shifts with toEdgeIdx, e.g. bits 0b0100
                // block the third outgoing edge.
                int noTurnBits = 0;
                int noTurnBit = 1;
                // For an overlay incoming edge, the bits of its underlying real edge apply.
                if (fromEdgeIdx < firstVirtualEdgeIdx) {
                    noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
                } else {
                    OverlayEdge overlayEdge = overlayGraph.getOverlayEdge(pqrEdgeIdx);
                    noTurnBits = edgeNoTurnBits[overlayEdge.getEdgeIdx()];
                }
                do { // forall edges leaving vertex..
                    if (ses[toEdgeIdx] == 0) { // is not visited
                        int pqIdx = toEdgeIdx;
                        double costR = edgeCosts[toEdgeIdx];
                        // A real edge with a ramp is replaced by its overlay edge, which supplies
                        // target, cost and heap index.
                        OverlayEdge overlayEdge = overlayGraph.getEdgeRamp(pqIdx);
                        if (overlayEdge != null) {
                            targetId = overlayEdge.getTargetId();
                            costR = findShortestPath ? overlayEdge.getKm() : overlayEdge.getH();
                            pqIdx = overlayEdge.getIdx();
                        } else {
                            targetId = edgeTargetIds[toEdgeIdx];
                        }
                        if (uturnId != targetId && ses[pqIdx] == 0) { // nor is its ramp
                            // Respect no-turn
                            boolean mayTurn = true;
                            if (noTurnBits != 0 && !ignoreRestrictions) {
                                mayTurn &= (noTurnBits & noTurnBit) == 0;
                            }
                            // Respect one-way
                            if ((edgeIds[toEdgeIdx] & 0x80000001) == Integer.MIN_VALUE) {
                                mayTurn &= ignoreOneWays;
                            }
                            if (mayTurn) {
                                // costR held only the edge cost; adding pqrCostsR makes it the
                                // cost from the source, e.g. 3.0 so far plus an edge of 1.5 gives
                                // 4.5.
                                costR += pqrCostsR;
                                double costH = costR + calcVertexCost(targetId);
                                if (costR < maxCost) {
                                    pqInsert(pqIdx, costR, costH);
                                    // The predecessor is recorded on insertion, so each edge
                                    // enters the heap at most once from this loop and its first
                                    // queued cost is the one kept.
                                    ses[pqIdx] = fromEdgeIdx;
                                }
                            }
                        }
                    }
                    toEdgeIdx++;
                    noTurnBit <<= 1;
                } while (sourceId == edgeSourceIds[toEdgeIdx]);
            }
        }
        return -1;
    }

    /**
     * Follows ses predecessors from the final edge back to the source sentinel, growing the buffer
     * 1000 at a time, then reverses into source-to-target order; e.g. the chain 7 -> 4 -> 2 ->
     * sentinel collects [7, 4, 2] and returns [2, 4, 7].
     */
    private int[] makePath(int edgeIdx) {
        int INITIAL_CAPACITY = 1000;
        int[] pathIdxs = new int[INITIAL_CAPACITY];
        int n = 0;
        for (; edgeIdx != firstVirtualEdgeIdx - 1; edgeIdx = ses[edgeIdx]) {
            if (pathIdxs.length == n) {
                pathIdxs = Arrays.copyOf(pathIdxs, pathIdxs.length + INITIAL_CAPACITY);
            }
            pathIdxs[n++] = edgeIdx;
        }
        pathIdxs = Arrays.copyOf(pathIdxs, n);

        // Reverse array
        int j = n - 1;
        for (int i = 0; i < j; i++, j--) {
            int z = pathIdxs[i];
            pathIdxs[i] = pathIdxs[j];
            pathIdxs[j] = z;
        }
        return pathIdxs;
    }

    @Override
    public final int[] getVisited() {
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int len = edgeTargetIds.length - 1;
        int[] buffer = new int[len / 2];
        int n = 0;
        for (int edgeIdx = 0; edgeIdx < len; edgeIdx++) {
            if (ses[edgeIdx] > 0) {
                if (buffer.length == n) {
                    // Grows by half, or by one for tiny buffers, e.g. 10 -> 15, 1 -> 2, 0 -> 1.
                    buffer = Arrays.copyOf(buffer, Math.max(n + 1, (int) (buffer.length * 1.5)));
                }
                buffer[n++] = edgeTargetIds[edgeIdx];
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /**
     * Heuristic part of the heap key: distance from the vertex to the target times
     * heuristicFactor, or 0 when the factor is 0, so lats and lons are read only when init loaded
     * them.
     */
    private double calcVertexCost(int vertexId) {
        double h = 0;
        if (heuristicFactor != 0) {
            float lat, lon;
            if (vertexId < firstVirtualVertexId) {
                lat = lats[vertexId];
                lon = lons[vertexId];
            } else {
                OverlayNode nd = overlayGraph.getOverlayNode(vertexId);
                lat = nd.getLat();
                lon = nd.getLon();
            }
            h = GeoUtils.calcDistanceFast(lat, lon, targetLat, targetLon);
            h *= heuristicFactor;
        }
        return h;
    }

    // Priority Queue
    // --------------

    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqIdxs = Arrays.copyOf(pqIdxs, pqCapacity);
        pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
        pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    private void pqInsert(int edgeIdx, double costsR, double costsH) {
        // Positions start at 1; growing once pqSize reaches capacity keeps pqPos inside the
        // arrays, e.g. capacity 100000 grows when pqSize hits 100000.
        int pqPos = ++pqSize;
        if (pqSize >= pqCapacity) {
            pqGrow();
        }
        pqIdxs[pqPos] = edgeIdx;
        pqCostsR[pqPos] = costsR;
        pqCostsH[pqPos] = costsH;
        pqUpheap(pqPos);
    }

    private void pqRemove() {
        // The root holds the smallest key; it is saved in the shared fields, replaced by the last
        // entry and sifted down. traverseInternal calls this only when pqSize is above 0.
        this.pqrEdgeIdx = pqIdxs[1];
        this.pqrCostsR = pqCostsR[1];
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }

    private void pqSwap(int pos1, int pos2) {
        int idx1 = pqIdxs[pos1];
        double costsR1 = pqCostsR[pos1];
        double costsH1 = pqCostsH[pos1];
        int idx2 = pqIdxs[pos2];
        double costsR2 = pqCostsR[pos2];
        double costsH2 = pqCostsH[pos2];
        pqIdxs[pos1] = idx2;
        pqCostsR[pos1] = costsR2;
        pqCostsH[pos1] = costsH2;
        pqIdxs[pos2] = idx1;
        pqCostsR[pos2] = costsR1;
        pqCostsH[pos2] = costsH1;
    }

    private void pqUpheap(int pos) {
        int parentPos;
        while (pos != 1) {
            parentPos = pos >> 1;
            // Stops only when the parent key is strictly smaller, so an entry equal to its parent
            // moves above it.
            if (pqCostsH[parentPos] < pqCostsH[pos]) {
                break;
            }
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }

    private void pqDownheap(int pos) {
        int childPos = pos << 1;
        while (childPos <= pqSize) {
            int childRightPos = childPos + 1;
            // Picks the smaller child; on equal keys the left child is kept.
            if (childRightPos <= pqSize &&
                    pqCostsH[childRightPos] < pqCostsH[childPos]) {
                childPos = childRightPos;
            }
            // Stops once the current key is strictly below the chosen child.
            if (pqCostsH[pos] < pqCostsH[childPos]) {
                break;
            }
            pqSwap(pos, childPos);
            pos = childPos;

            childPos = pos << 1;
        }
    }
}
