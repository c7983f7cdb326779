package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.Properties;

/**
 * MultiLevelGrid is a Multi Path Router using A* with automatic Locality Level.
 */
public class MlgRouter implements MultiPathRouter {

    private Log log = new Log();

    /**
     * Heap positions start at 1, so this capacity holds at most 9999 entries before the queue
     * grows by the same amount.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;
    private int pqSize;
    private int pqCapacity;
    /**
     * The three pq arrays are parallel and indexed by heap position. pqCostsH (real cost plus
     * heuristic) orders the heap; pqCostsR holds the real cost.
     */
    private int[] pqEdgeIdxs;
    private double[] pqCostsR;
    private double[] pqCostsH;


    /**
     * We encode the wgb info as a single int:<br>
     * If settled, it is negative (highest bit is set) and the remaining 31 bits hold the edge index
     * the vertex was reached by.<br>
     * If not yet visited, wgb for vertex is 0.<br>
     * If positive, it is the position of the vertex in the priority queue.<br>
     * -1 (hex FFFFFFFF) means that the vertex is the source and has no predecessor.
     */
    private int[] wgbs;

    /**
     * Filled by pqRemove() with the edge and real cost of the entry just taken off the heap.
     */
    private int pqrEdgeIdx;
    private double pqrCostR; // Results from called pqRemove()
    private Graph graph;
    /**
     * Actual edge costs. Depends on {@link #findShortestPath}
     */
    private float[] edgeCosts;
    private float[] lats;
    private float[] lons;
    private float targetLat;
    private float targetLon;
    /**
     * Zero turns the heuristic off, so the search runs as plain Dijkstra.
     */
    private double heuristicFactor = 0;
    private byte[] edgeLevels;

    private double sourceLat;
    private double sourceLon;
    /**
     * Cell size of level 1, derived from the extension meta in initAStarAndLevels.
     */
    private double level1CellSize;

    /**
     * Scales the distance used by the hierarchical approach (See {@link #localityLevel(int)}).<br>
     * localityFactor = 0 leaves the distance unscaled.<br>
     * <p>
     * For all special parameters see: {@link #init(de.cm.osm2po.routing.Graph, float, java.util.Properties)}
     */
    private double localityFactor = 0;

    /**
     * Parameters are stored for convenience. If one is changed while a route is
     * in progress, this may lead to strange results.
     */
    private boolean findShortestPath;

    private boolean ignoreRestrictions;

    /**
     * Ignores one-way info in the Graph.<br>
     * Also ignores 'wrong way' info.
     */
    private boolean ignoreOneWays;

    /**
     * The route will be stopped on this cost.
     */
    private double maxCost;

    /**
     * Set by init() and cleared only by reset(), so a second traverse without reset() throws.
     */
    private boolean dirty;


    /**
     * Frees the search arrays and allows the next traverse.
     */
    @Override
    public void reset() {
        dirty = false;

        /*
         * Despite 'dirty' flag, the following init can look as redundant, but
         * this is not, as we unset these on demand to save memory.
         */
        pqEdgeIdxs = null;
        pqCostsR = null;
        pqCostsH = null;
        wgbs = null;

        edgeLevels = null;
    }

    @Override
    public void setLog(final Log log) {
        this.log = log;
    }

    /**
     * Heap positions start at 1, so a wgb value of 0 can mean 'not yet visited'.
     */
    private void initPqAndWgb() {
        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqCostsR = new double[pqCapacity];
        pqCostsH = new double[pqCapacity];

        /*
         * Vertex 0 is not a real vertex. Marking it as settled keeps it
         * out of the search.
         */
        int nVertices = graph.getEdgeEntries().length;
        wgbs = new int[nVertices]; // array pos 0 will not be used
        wgbs[0] = -1;
    }

    @Override
    public void traverse(final Graph graph, final int sourceId, final int targetId,
                         final float maxCost, final Properties params) {
        // Order matters: init sets the graph and params used by every later step, and initPqAndWgb
        // must run before the queue is seeded.
        init(graph, maxCost, params);
        initPqAndWgb();
        initAStarAndLevels(sourceId, targetId);
        startWithVertex(sourceId);
        traverseInternal(targetId);
    }

    @Override
    public int[] findPath(final Graph graph, final int sourceId, final int targetId,
                          final float maxCost, final Properties params) {
        traverse(graph, sourceId, targetId, maxCost, params);
        // Null when the target was never settled, e.g. it is unreachable or every route to it
        // costs at least maxCost.
        if (!isVisited(targetId)) {
            return null;
        }
        return makePath(targetId);
    }

    /**
     * @param params These special params may be used to enable features / override default settings.<br>
     *               "ignoreOneWays=true" switches off the strict checking of oneways for eg speed tests<br>
     *               "ignoreRestrictions=true" switches off the strict checking of turn restrictions<br>
     *               "findShortestPath=true" changes the routing costs from hours to km<br>
     *               "heuristicFactor=1.0" raises the A* factor to 1 (default is 0 which disables A*)<br>
     *               "localityFactor=0.1" scales the distance used for the locality level (default is 0, unscaled)<br>
     *               params may be null.
     */
    private void init(final Graph graph, final float maxCost, Properties params) {
        if (dirty) {
            throw new IllegalStateException("Router already in use. Call reset() first.");
        }

        dirty = true;
        this.maxCost = maxCost;
        this.graph = graph;

        // With null params every setting takes its default.
        if (null == params) {
            params = new Properties();
        }

        // Boolean.valueOf yields true only for 'true' in any case and false for anything else. A
        // non-numeric factor makes parseDouble throw.
        findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
        heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
        localityFactor = Double.parseDouble(params.getProperty("localityFactor", "0"));

        if (findShortestPath) {
            edgeCosts = this.graph.getEdgeCostsKm();
        } else {
            edgeCosts = this.graph.getEdgeCostsH();
            // Hour costs: the distance estimate is divided by 110, so with heuristicFactor 1 a
            // distance of 220 adds 2 to the queue cost. A factor of 0 stays 0.
            heuristicFactor /= 110.0;
        }
    }


    /**
     * Loads the edge levels matching the current params and the coordinates needed for A*.
     */
    private void initAStarAndLevels(final int sourceId, final int targetId) {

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

        // Init level info:
        edgeLevels = graph.getExtension(graphExtensionId, (byte) -128);
        if (null == edgeLevels) {
            log.warn("Graph does not support Extension #" + graphExtensionId);
            // Fallback with all levels 0. Every edge then passes the level check, because
            // fromLevel can never exceed 0.
            edgeLevels = new byte[graph.getEdgeIds().length];
        } else {
            GraphHeader.ExtensionEntry ee = graph.getExtensionEntry(graphExtensionId, (byte) -128);
            // meta[0] is the top level and meta[1] its cell size in tenths. E.g. meta {5, 16}: top
            // cell 1.6, level 1 cell 1.6 / 2^4 = 0.1.
            int maxLevel = ee.getMeta()[0];
            double maxLevelCellSize = ee.getMeta()[1] / 10.0;
            level1CellSize = maxLevelCellSize / Math.pow(2, maxLevel - 1);
            log.info("MultiLevelExtension #" + ee.getId() + " " + Arrays.toString(ee.getMeta()) + " loaded");
        }

        lats = graph.getLats();
        lons = graph.getLons();
        sourceLat = lats[sourceId];
        sourceLon = lons[sourceId];
        targetLat = lats[targetId];
        targetLon = lons[targetId];
    }

    /**
     * Seeds the priority queue with the edges leaving the source vertex.
     */
    private void startWithVertex(final int fromSourceId) {
        final int[] edgeEntries = graph.getEdgeEntries();
        final int[] edgeSourceIds = graph.getEdgeSourceIds();
        final int[] edgeTargetIds = graph.getEdgeTargetIds();
        final int[] edgeIds = graph.getEdgeIds();

        // the source is settled and has no predecessor
        wgbs[fromSourceId] = -1;

        // Edges are grouped by source id, starting at edgeEntries[id]. The loop ends at the first
        // edge of another source.
        for (int edgeIdx = edgeEntries[fromSourceId];
             edgeSourceIds[edgeIdx] == fromSourceId; edgeIdx++) {

            int targetId = edgeTargetIds[edgeIdx];
            // Both 0 (unvisited) and a positive queue position pass. A queued vertex is only
            // updated if the new cost is lower.
            if (wgbs[targetId] >= 0) { // targetId is not yet settled

                /*
                 * Abort also here if oneway is wrong way
                 */
                boolean isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == 0x80000000;
                if (isWrongWay && !ignoreOneWays) {
                    continue;
                }

                /*
                 * The target vertices of the first edges enter the priority
                 * queue with the cost of that edge.
                 */
                double cost = edgeCosts[edgeIdx];
                // Written as !(cost < maxCost) so that a NaN cost is skipped too.
                if (!(cost < maxCost)) {
                    continue;
                }

                pqInsertOrUpdate(edgeIdx, cost, targetId);
            }
        }
    }

    /**
     * Starts the traversing process through all neighbours.<br>
     * The edges leaving a vertex are stored consecutively and are walked one by one.
     */
    private void traverseInternal(final int toTargetId) {
        final int[] edgeEntries = graph.getEdgeEntries();
        final int[] edgeSourceIds = graph.getEdgeSourceIds();
        final int[] edgeTargetIds = graph.getEdgeTargetIds();
        final int[] edgeIds = graph.getEdgeIds();
        final byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

        int edgeIdx, targetId, sourceId, toLevel, fromLevel, maxLevel;
        int noTurnBit, noTurnBits;
        double cost;

        while (pqSize > 0) {

            // Remove top priority:
            pqRemove();


            /*
             * The cheapest vertex is settled. If it is the target, we are done.
             * Setting the bit 31 marks valid wgb info.
             */
            targetId = edgeTargetIds[pqrEdgeIdx];
            // This must follow pqRemove(), whose swap writes a heap position into this vertex's
            // wgb. The edge index has to stay below 0x7FFFFFFF, or it reads as the source marker.
            wgbs[targetId] = pqrEdgeIdx | 0x80000000;

            if (targetId == toTargetId) {
                return;
            }

            /*
             * The farther the vertex is from both source and target, the
             * higher the locality level and the fewer low level edges are
             * followed.
             * toLevel >= fromLevel -> Okay!
             */
            fromLevel = edgeLevels[pqrEdgeIdx];
            maxLevel = localityLevel(targetId);
            if (maxLevel < fromLevel) {
                fromLevel = maxLevel;
            }

            /*
             * Walk all edges leaving the settled vertex. Each one has its own
             * bit in the turn restrictions of the incoming edge.
             */
            sourceId = targetId;
            edgeIdx = edgeEntries[sourceId];
            // Bit k of the incoming edge's no-turn byte guards the k-th edge leaving this vertex,
            // counted from edgeEntries[sourceId].
            noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
            noTurnBit = 1;
            do {
                targetId = edgeTargetIds[edgeIdx];
                toLevel = edgeLevels[edgeIdx];

                /*
                 * Check if we may traverse this edge, respecting turn
                 * restrictions and wrong way driving unless ignored.
                 */
                if (toLevel >= fromLevel && wgbs[targetId] >= 0) {
                    boolean mayTurn = true;
                    if (noTurnBits != 0 && !ignoreRestrictions) {
                        mayTurn &= (noTurnBits & noTurnBit) == 0;
                    }
                    if (!ignoreOneWays) {
                        mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != 0x80000000;
                    }
                    if (mayTurn) {
                        // The new cost extends the real cost; the heuristic part of the popped
                        // entry is not carried over.
                        cost = pqrCostR + edgeCosts[edgeIdx];
                        if (cost < maxCost) {
                            pqInsertOrUpdate(edgeIdx, cost, targetId);
                        }
                    }
                }
                edgeIdx++; // next edge of the same source
                noTurnBit <<= 1;
            } while (sourceId == edgeSourceIds[edgeIdx]);
        }
    }

    /**
     * Takes the Manhattan distance in degrees to the nearer one of source and target,
     * scales it by {@link #localityFactor} (if set) and derives the level as
     * floor(log2(dist / level1CellSize)) + 1, read directly from the exponent bits of the double.
     *
     * @return A level with respect to the distance to the actual source and target vertex.
     */
    private int localityLevel(int vertexId) {
        final double lat = lats[vertexId];
        final double lon = lons[vertexId];

        final double deltaLatSource = sourceLat - lat;
        final double deltaLonSource = sourceLon - lon;
        final double deltaLatTarget = targetLat - lat;
        final double deltaLonTarget = targetLon - lon;

        final double deltaLatSourceAbs = deltaLatSource <= 0 ? 0 - deltaLatSource : deltaLatSource;
        final double deltaLonSourceAbs = deltaLonSource <= 0 ? 0 - deltaLonSource : deltaLonSource;
        final double deltaLatTargetAbs = deltaLatTarget <= 0 ? 0 - deltaLatTarget : deltaLatTarget;
        final double deltaLonTargetAbs = deltaLonTarget <= 0 ? 0 - deltaLonTarget : deltaLonTarget;

        /*
         * Manhattan distance in degrees
         */
        double distSource = (deltaLatSourceAbs + deltaLonSourceAbs);
        double distTarget = (deltaLatTargetAbs + deltaLonTargetAbs);
        // The nearer endpoint decides, so levels stay low around both source and target.
        double dist = distSource < distTarget ? distSource : distTarget;

        if (localityFactor != 0) {
            dist *= localityFactor;
        }

        final long EXP_BIT_MASK = 0x7FF0_0000_0000_0000L;
        final int EXP_BIAS = 1023;
        final int SIGNIFICAND_WIDTH_MINUS_ONE = 52;
        // Dividing by level1CellSize makes level 1 cover distances up to one level-1 cell.
        final long RAWBITS = Double.doubleToRawLongBits(dist / level1CellSize);
        // The unbiased exponent is floor(log2(x)) for normal x. E.g. x = 5 gives 2 and level 3,
        // and x = 0.3 gives -2 and level -1. At x = 0 the exponent field is 0, giving level -1022,
        // which is below every byte level, so all edges pass at source and target.
        return 1 + (int) (((RAWBITS & EXP_BIT_MASK) >> SIGNIFICAND_WIDTH_MINUS_ONE) - EXP_BIAS);
    }


    /**
     * Complete a path, that is reverse the way from the target to the source
     *
     * @return null if no path found. Otherwise an edge array from source to target.
     */
    @Override
    public final int[] makePath(final int toTargetId) {
        if (!isVisited(toTargetId)) {
            return null;
        }

        final int[] edgeSourceIds = graph.getEdgeSourceIds();

        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];

        // This walks predecessor edges back from the target. The source adds no edge, so target ==
        // source yields an empty array.
        int targetId = toTargetId;
        int n = 0;
        while (true) {
            if (pathIds.length == n) {
                /*
                 * We do not know the size in advance, so we use our own
                 * little buffer resizing instead of an ArrayList with its
                 * Integer boxing.
                 */
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            int edgeIdx = wgbs[targetId] & 0x7FFFFFFF;
            // The source carries -1, which masks to 0x7FFFFFFF here and ends the walk.
            if (edgeIdx == 0x7FFFFFFF) {
                break;
            }
            int sourceId = edgeSourceIds[edgeIdx];
            pathIds[n++] = edgeIdx;
            targetId = sourceId;
        }
        pathIds = Arrays.copyOf(pathIds, n);

        /*
         * We need to flip the route array.
         */
        for (int i = 0, j = n - 1; i < j; i++, j--) {
            int z = pathIds[i];
            pathIds[i] = pathIds[j];
            pathIds[j] = z;
        }
        return pathIds;
    }

    /**
     * Returns all Vertex Ids that have been settled during the traverse process,
     * in ascending order.<br>
     * This method offers the opportunity to implement other algorithms on top
     * of this process like 'Isochrones'.
     */
    @Override
    public final int[] getVisited() {
        final int len = wgbs.length;
        int[] buffer = new int[len / 2]; // initial guess, grown on demand
        int edgeIdx;
        int n = 0;

        // Starting at 1 means the placeholder vertex 0 is never listed; the source (wgb -1) is.
        for (int vertexId = 1; vertexId < len; vertexId++) {
            if ((edgeIdx = wgbs[vertexId]) < 0) {
                // Since n < vertexId, keeping the length at least vertexId always leaves room for
                // the next entry.
                if (buffer.length < vertexId) {
                    buffer = Arrays.copyOf(buffer, Math.max(n + 1, (int) (buffer.length * 1.5)));
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    @Override
    public final boolean isVisited(final int vertexId) {
        // Vertex 0 and out-of-range ids count as not visited.
        if (vertexId < 1 || vertexId > wgbs.length - 1) {
            return false;
        }
        return wgbs[vertexId] < 0;
    }

    /*
     * PQ ***************************************************************
     */

    private void pqGrow() {
        // The queue grows linearly by the initial capacity, and all three arrays stay the same
        // length.
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqCostsR = Arrays.copyOf(pqCostsR, pqCapacity);
        pqCostsH = Arrays.copyOf(pqCostsH, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    private void pqInsertOrUpdate(final int edgeIdx,
                                  final double costR,
                                  final int targetId) {

        final int pqPos;
        int p;
        double h, costH;

        // wgb 0 is a first sighting, and a positive value is the vertex's queue position. Negative
        // (settled) never reaches here, because callers filter it out.
        if (0 == (p = wgbs[targetId])) {

            /* Add to Queue. */

            /*
             * The estimated cost to the target, known as Heuristic value:
             * the distance to the target scaled by heuristicFactor.
             */
            h = 0;
            if (heuristicFactor != 0) {
                h = GeoUtils.calcDistanceFast(lats[targetId], lons[targetId], targetLat, targetLon);
                h *= heuristicFactor;
            }
            // Pre-increment makes positions start at 1, leaving slot 0 unused.
            pqPos = ++pqSize;

            // Growing when pqSize reaches capacity keeps index pqSize inside the arrays.
            if (pqSize >= pqCapacity) {
                pqGrow();
            }
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCostsR[pqPos] = costR;
            pqCostsH[pqPos] = costR + h;
            wgbs[targetId] = pqPos;
        } else if (pqCostsR[p] > costR) {

            /* Update Queue. */

            pqPos = p;
            // A vertex's heuristic does not change, so it is recovered from the stored pair and
            // kept.
            costH = pqCostsH[pqPos] - pqCostsR[pqPos]; // h
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCostsR[pqPos] = costR;
            pqCostsH[pqPos] = costR + costH;
        } else {
            return;
        }

        // Only an upheap is needed, because a new entry or a lowered cost can only move toward the
        // root.
        pqUpheap(pqPos);
    }

    /**
     * Takes the cheapest entry off the heap queue.<br>
     * It is swapped to the end and the new top element is moved down.<br>
     * Results are stored in pqr* member fields.
     */
    private void pqRemove() {
        // Callers must ensure pqSize > 0; the loop in traverseInternal does.
        pqrEdgeIdx = pqEdgeIdxs[1];
        pqrCostR = pqCostsR[1];
        // After the swap the removed entry sits past the new end, and its vertex's wgb holds that
        // stale position until the caller settles it.
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }

    /**
     * Swap values in Heap Queue and update wgbs.
     */
    private void pqSwap(final int pos1, final int pos2) {
        final int[] edgeTargetIds = graph.getEdgeTargetIds();
        int targetId1;
        int targetId2;
        int edgeIdx1 = pqEdgeIdxs[pos1];
        double costR1 = pqCostsR[pos1];
        double costH1 = pqCostsH[pos1];
        int edgeIdx2 = pqEdgeIdxs[pos2];
        double costR2 = pqCostsR[pos2];
        double costH2 = pqCostsH[pos2];

        pqEdgeIdxs[pos1] = edgeIdx2;
        pqCostsR[pos1] = costR2;
        pqCostsH[pos1] = costH2;
        pqEdgeIdxs[pos2] = edgeIdx1;
        pqCostsR[pos2] = costR1;
        pqCostsH[pos2] = costH1;

        targetId1 = edgeTargetIds[edgeIdx1];
        targetId2 = edgeTargetIds[edgeIdx2];
        // Keeping wgbs in step with every swap lets pqInsertOrUpdate find a queued vertex's
        // position directly.
        wgbs[targetId1] = pos2;
        wgbs[targetId2] = pos1;
    }

    /**
     * Tries to (re)sort pq by costs.
     *
     * @param pos Starting point is the last inserted or updated element.
     */
    private void pqUpheap(int pos) {
        int parentPos;
        while (pos != 1) {
            parentPos = pos >> 1;
            // Equal costs keep moving up; only a strictly cheaper parent stops the loop.
            if (pqCostsH[parentPos] < pqCostsH[pos]) {
                break;
            }
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }

    /**
     * Moves the element at pos down until the heap order is restored.
     *
     * @param pos
     *            Starting point is 1<br>
     */
    private void pqDownheap(int pos) {
        int childPos, childRightPos;

        // The heap is 1-based, so the children of position p are 2p and 2p+1.
        childPos = pos << 1;
        while (childPos <= pqSize) {
            childRightPos = childPos + 1;
            if (childRightPos <= pqSize && pqCostsH[childRightPos] < pqCostsH[childPos]) {
                childPos = childRightPos;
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
