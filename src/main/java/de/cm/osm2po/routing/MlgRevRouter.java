package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.Properties;

/**
 * One half of the {@link MlgBidiRouter}: the search of {@link MlgRouter},
 * settling one vertex per {@link #expandNext()} call.<br>
 * Forward it walks the outgoing edges from the source, reverse it walks the
 * incoming edges (the Graph's reverse arrays) from the target.
 */
public class MlgRevRouter {

    private Log log = new Log();

    private static final int PQ_INITIAL_CAPACITY = 10000;
    private int pqSize;
    private int pqCapacity;
    private int[] pqEdgeIdxs;
    private double[] pqCostsR;
    private double[] pqCostsH;

    /**
     * Same encoding as in {@link MlgRouter}: negative = settled, the low 31 bits
     * the edge index it was reached by (0, the graph's null edge, for the start
     * vertex, so that MlgBidiRouter may look up a junction there); 0 unvisited;
     * positive the position in the priority queue.
     */
    private int[] wgbs;

    /**
     * These hold the entry taken last by pqRemove.
     */
    private int pqrEdgeIdx;
    private double pqrCostR;

    private boolean reverse;
    private Graph graph;
    private float[] edgeCosts;
    /** The vertex an edge leads to in search direction. */
    private int[] nextIds;
    /** The vertex an edge comes from in search direction. */
    private int[] prevIds;
    private float[] lats;
    private float[] lons;
    private float targetLat;
    private float targetLon;
    private double sourceLat;
    private double sourceLon;
    private double heuristicFactor;
    private double localityFactor;
    private double level1CellSize;
    private byte[] edgeLevels;

    private boolean findShortestPath;
    private boolean ignoreRestrictions;
    private boolean ignoreOneWays;
    private double maxCost;
    /**
     * Set by init and cleared only by reset, so an instance cannot be initialised twice without a
     * reset.
     */
    private boolean dirty;

    public MlgRevRouter setReverse(boolean reverse) {
        this.reverse = reverse;
        return this;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public void reset() {
        dirty = false;
        pqEdgeIdxs = null;
        pqCostsR = null;
        pqCostsH = null;
        wgbs = null;
        edgeLevels = null;
    }

    public int[] getWgb() {
        return wgbs;
    }

    /** @return the cost of the vertex settled last. */
    public double getExpansion() {
        return pqrCostR;
    }

    /**
     * @param sourceId where this half starts (the route's target if reverse)
     * @param targetId where this half heads for (the route's source if reverse)
     * @param params see {@link MlgRouter}
     */
    public void init(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        if (dirty) {
            throw new IllegalStateException("Router already in use. Call reset() first.");
        }
        dirty = true;
        this.graph = graph;
        this.maxCost = maxCost;

        if (null == params) {
            params = new Properties();
        }
        findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
        heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
        localityFactor = Double.parseDouble(params.getProperty("localityFactor", "0"));

        if (findShortestPath) {
            edgeCosts = graph.getEdgeCostsKm();
        } else {
            edgeCosts = graph.getEdgeCostsH();
            // Costs are hours here, while the heuristic distance stays in km, so the factor is
            // divided by 110.
            heuristicFactor /= 110.0;
        }

        if (!graph.isSupported(Graph.SUPPORT_LATLON)) {
            throw new IllegalStateException("Graph does not support LatLon");
        }

        // Extension id bits: 1 shortest path, 2 ignore oneways, 4 ignore restrictions
        byte graphExtensionId = 0;
        if (findShortestPath) {
            graphExtensionId |= 1;
        }
        if (ignoreOneWays) {
            graphExtensionId |= 2;
        }
        if (ignoreRestrictions) {
            graphExtensionId |= 4;
        }
        // The level extension is looked up by the option bits and -128.
        edgeLevels = graph.getExtension(graphExtensionId, (byte) -128);
        if (null == edgeLevels) {
            log.warn("Graph does not support Extension #" + graphExtensionId);
            // With every level 0, fromLevel in expandNext is at most 0, so every edge passes the
            // level test.
            edgeLevels = new byte[graph.getEdgeIds().length];
        } else {
            GraphHeader.ExtensionEntry ee = graph.getExtensionEntry(graphExtensionId, (byte) -128);
            int maxLevel = ee.getMeta()[0];
            double maxLevelCellSize = ee.getMeta()[1] / 10.0;
            // meta[1] is in tenths. For example maxLevel 5 and meta[1] 320 give 32.0 / 2^4 = 2.0.
            level1CellSize = maxLevelCellSize / Math.pow(2, maxLevel - 1);
        }

        lats = graph.getLats();
        lons = graph.getLons();
        sourceLat = lats[sourceId];
        sourceLon = lons[sourceId];
        targetLat = lats[targetId];
        targetLon = lons[targetId];

        // In reverse the edges are walked backwards, so source and target ids swap roles.
        nextIds = reverse ? graph.getEdgeSourceIds() : graph.getEdgeTargetIds();
        prevIds = reverse ? graph.getEdgeTargetIds() : graph.getEdgeSourceIds();

        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqCostsR = new double[pqCapacity];
        pqCostsH = new double[pqCapacity];
        // One slot per vertex. Slot 0 is not a real vertex.
        wgbs = new int[graph.getEdgeEntries().length];
        wgbs[0] = -1; // Vertex 0 is not a real vertex.

        // The start is settled with edge 0, which is where makePath stops.
        wgbs[sourceId] = 0x80000000;
        // Byte.MIN_VALUE lets edges of any level pass. A noTurnBits of 0 means no turn is
        // forbidden at the start.
        expand(sourceId, 0, Byte.MIN_VALUE, 0);
    }

    /**
     * Settles the cheapest vertex in the queue and queues its neighbours.
     *
     * @return the id of the settled vertex, 0 if none is left.
     */
    public int expandNext() {
        if (pqSize == 0) {
            return 0;
        }
        pqRemove();
        int vertexId = nextIds[pqrEdgeIdx];
        // This must come after pqRemove, because pqSwap has just written a heap position into this
        // slot.
        wgbs[vertexId] = pqrEdgeIdx | 0x80000000;

        // Only edges at or above the lower of the arrival edge's level and the vertex's locality
        // level are followed.
        int fromLevel = edgeLevels[pqrEdgeIdx];
        int maxLevel = localityLevel(vertexId);
        if (maxLevel < fromLevel) {
            fromLevel = maxLevel;
        }
        // The forbidden turns belong to the edge the vertex was reached by.
        byte[] noTurnBits = reverse ? graph.getEdgeNoTurnBitsR() : graph.getEdgeNoTurnBits();
        expand(vertexId, noTurnBits[pqrEdgeIdx], fromLevel, pqrCostR);
        return vertexId;
    }

    /**
     * Queues the edges leaving (forward) or entering (reverse) the vertex.
     * Each one has its own bit in noTurnBits.
     */
    private void expand(int vertexId, int noTurnBits, int fromLevel, double costR) {
        int[] edgeIds = graph.getEdgeIds();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIdxsR = graph.getEdgeIdxsR();

        // A vertex's edges lie together from its entry position on. The walk ends at the first
        // edge that does not start at this vertex in search direction.
        int pos = reverse ? graph.getEdgeEntriesR()[vertexId] : graph.getEdgeEntries()[vertexId];
        // The i-th edge of the vertex is forbidden when bit i of noTurnBits is set. For example,
        // the third edge uses bit 4.
        int noTurnBit = 1;
        while (true) {
            int edgeIdx = reverse ? edgeIdxsR[pos] : pos;
            if ((reverse ? edgeTargetIds[edgeIdx] : edgeSourceIds[edgeIdx]) != vertexId) {
                break;
            }
            int nextId = nextIds[edgeIdx];
            // Settled vertices have negative wgbs and are skipped.
            if (edgeLevels[edgeIdx] >= fromLevel && wgbs[nextId] >= 0) {
                boolean mayTurn = true;
                if (noTurnBits != 0 && !ignoreRestrictions) {
                    mayTurn &= (noTurnBits & noTurnBit) == 0;
                }
                if (!ignoreOneWays) {
                    // An id with the sign bit set and the low bit clear marks a wrong-way edge.
                    // For example 0x80000002 is blocked, while 0x80000003 is not.
                    mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != 0x80000000;
                }
                if (mayTurn) {
                    double cost = costR + edgeCosts[edgeIdx];
                    // Paths that reach maxCost are not queued.
                    if (cost < maxCost) {
                        pqInsertOrUpdate(edgeIdx, cost, nextId);
                    }
                }
            }
            pos++;
            noTurnBit <<= 1;
        }
    }

    /** See {@link MlgRouter}. */
    private int localityLevel(int vertexId) {
        final double lat = lats[vertexId];
        final double lon = lons[vertexId];
        // Manhattan distance in degrees to the nearer end of the route.
        double distSource = Math.abs(sourceLat - lat) + Math.abs(sourceLon - lon);
        double distTarget = Math.abs(targetLat - lat) + Math.abs(targetLon - lon);
        double dist = distSource < distTarget ? distSource : distTarget;
        if (localityFactor != 0) {
            dist *= localityFactor;
        }
        final long rawBits = Double.doubleToRawLongBits(dist / level1CellSize);
        // The raw exponent is floor(log2) of a positive ratio. For example, a ratio of 5 gives
        // exponent 2, so level 3; ratios in [1,2) give level 1. A distance of 0 gives level -1022,
        // so every edge passes there.
        return 1 + (int) (((rawBits & 0x7FF0_0000_0000_0000L) >> 52) - 1023);
    }

    /**
     * @return forward: the edges from the source to the junction;
     * reverse: the edges from the junction to the target, both in the direction of travel.
     */
    public int[] makePath(int junctionId) {
        int[] pathIds = new int[1000];
        int n = 0;
        int vertexId = junctionId;
        while (true) {
            // junctionId must be settled by this half. Its wgbs then holds the edge it was reached
            // by, and the chain ends at edge 0, the start.
            int edgeIdx = wgbs[vertexId] & 0x7FFFFFFF;
            if (edgeIdx == 0) {
                break;
            }
            if (pathIds.length == n) {
                pathIds = Arrays.copyOf(pathIds, n + 1000);
            }
            pathIds[n++] = edgeIdx;
            vertexId = prevIds[edgeIdx];
        }
        pathIds = Arrays.copyOf(pathIds, n);
        // The forward chain is collected from the junction back to the source, so it is reversed.
        // The reverse chain is already in travel order.
        if (!reverse) {
            for (int i = 0, j = n - 1; i < j; i++, j--) {
                int z = pathIds[i];
                pathIds[i] = pathIds[j];
                pathIds[j] = z;
            }
        }
        return pathIds;
    }

    /** @return the ids of all settled vertices in ascending order. */
    public int[] getVisited() {
        int[] buffer = new int[1024];
        int n = 0;
        // Vertex 0 is marked -1 and is skipped.
        for (int vertexId = 1; vertexId < wgbs.length; vertexId++) {
            if (wgbs[vertexId] < 0) {
                if (buffer.length == n) {
                    buffer = Arrays.copyOf(buffer, n * 2);
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    /*
     * PQ ***************************************************************
     */

    private void pqInsertOrUpdate(int edgeIdx, double costR, int vertexId) {
        int pqPos;
        int p = wgbs[vertexId];
        if (0 == p) {
            // The heuristic part is computed once, on first insert. Later cost updates keep it.
            double h = 0;
            if (heuristicFactor != 0) {
                h = heuristicFactor * GeoUtils.calcDistanceFast(lats[vertexId], lons[vertexId], targetLat, targetLon);
            }
            // The heap is 1-based. The arrays grow before pqPos could reach their length.
            pqPos = ++pqSize;
            if (pqSize >= pqCapacity) {
                pqCapacity += PQ_INITIAL_CAPACITY;
                pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
                pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
                pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
                log.debug("Priority queue capacity increased to " + pqCapacity);
            }
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCostsR[pqPos] = costR;
            pqCostsH[pqPos] = costR + h;
            wgbs[vertexId] = pqPos;
        } else if (pqCostsR[p] > costR) {
            pqPos = p;
            double h = pqCostsH[pqPos] - pqCostsR[pqPos];
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCostsR[pqPos] = costR;
            pqCostsH[pqPos] = costR + h;
        } else {
            // A path that is not cheaper leaves the entry as it is.
            return;
        }
        pqUpheap(pqPos);
    }

    private void pqRemove() {
        pqrEdgeIdx = pqEdgeIdxs[1];
        pqrCostR = pqCostsR[1];
        // The last entry moves to the root, and the removed one sits past pqSize.
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }

    private void pqSwap(int pos1, int pos2) {
        int edgeIdx1 = pqEdgeIdxs[pos1];
        double costR1 = pqCostsR[pos1];
        double costH1 = pqCostsH[pos1];
        pqEdgeIdxs[pos1] = pqEdgeIdxs[pos2];
        pqCostsR[pos1] = pqCostsR[pos2];
        pqCostsH[pos1] = pqCostsH[pos2];
        pqEdgeIdxs[pos2] = edgeIdx1;
        pqCostsR[pos2] = costR1;
        pqCostsH[pos2] = costH1;
        // wgbs of both vertices must follow their entries, or updates would touch the wrong heap
        // slot.
        wgbs[nextIds[pqEdgeIdxs[pos1]]] = pos1;
        wgbs[nextIds[pqEdgeIdxs[pos2]]] = pos2;
    }

    private void pqUpheap(int pos) {
        while (pos != 1) {
            int parentPos = pos >> 1;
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
            if (childPos + 1 <= pqSize && pqCostsH[childPos + 1] < pqCostsH[childPos]) {
                childPos++;
            }
            if (pqCostsH[pos] < pqCostsH[childPos]) {
                break;
            }
            pqSwap(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }
}
