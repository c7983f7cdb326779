/*
 * Runs a Dijkstra-style search over a graph whose edges are stored grouped by source vertex. The
 * search starts from one vertex and settles vertices in cost order until every requested target is
 * settled or the queue runs empty; only costs below maxCost are ever enqueued. A binary min-heap
 * holds edge indexes keyed by accumulated cost, and wgbs ties that heap to vertices. Each queued
 * vertex stores its heap slot in wgbs, and each settled vertex stores the edge that reached it,
 * which makePath later walks back to the source. After a traversal, reset() must be called before
 * the next one, because init refuses a dirty router. The query methods read the arrays left by the
 * last traversal.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

public class PoiRouter implements MultiTargetRouter {

    /**
     * Replaceable through setLog; pqGrow is its only user here.
     */
    private Log log = new Log();

    /**
     * Serves both as the starting heap size and as the step by which pqGrow enlarges it, so
     * capacities run 10000, 20000, 30000 and so on.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;

    /** Current size. The perfect heap lives in pqEdgeIdxs[1..pqSize] */
    private int pqSize;

    /** The maximum capacity of the priority queue */
    private int pqCapacity;

    /** Edge indexes held by the priority queue. */
    private int[] pqEdgeIdxs;

    /** Aggregated costs of the entries held by the priority queue. */
    private double[] pqCosts;

    /**
     * Output of pqRemove: the edge and the accumulated cost of the entry just taken from the top
     * of the heap.
     */
    private int pqrEdgeIdx;
    private double pqrCost;

    /**
     * Shortest way graph.
     * <ul>
     * <li>0 => unvisited vertex</li>
     * <li>&gt; 0 => there's a routing candidate and it is located in the
     * priority queue at location <em>value</em></li>
     * <li>&lt; 0 => settled vertex, the lower 31 bits hold the index of the
     * edge leading to it</li>
     * </ul>
     */
    private int[] wgbs;

    /** Our best step costs. */
    private float[] bCosts;

    private Graph graph;

    /**
     * Per-edge cost chosen in init: the graph's H costs by default, its Km costs when
     * findShortestPath is set. Every queued cost is a sum of these.
     */
    private float[] edgeCosts;

    private boolean findShortestPath;

    /**
     * Don't take care of restricted turns
     */
    private boolean ignoreRestrictions;

    /**
     * Don't take care of given one ways
     */
    private boolean ignoreOneWays;

    /**
     * Exclusive bound from the caller: a vertex is only enqueued while its accumulated cost stays
     * below it.
     */
    private double maxCost;

    /**
     * Set by init and cleared only by reset, so a second traversal without reset throws
     * IllegalStateException.
     */
    private boolean dirty;

    /**
     * Accumulated cost at which the most recently settled target was reached; reset puts it back
     * to zero.
     */
    private double maxRouteCost;

    public PoiRouter() {
    }

    public void setLog(Log log) {
        this.log = log;
    }

    /**
     * Drops the search arrays and allows the next init; graph, maxCost and the flags keep their
     * values until that init overwrites them.
     */
    public void reset() {
        dirty = false;
        pqEdgeIdxs = null;
        pqCosts = null;
        wgbs = null;
        bCosts = null;
        maxRouteCost = 0d;
    }

    private void init(Graph graph, float maxCost, Properties params) {
        if (dirty) {
            throw new IllegalStateException("Router already in use. Call reset() first.");
        }
        dirty = true;
        this.maxCost = maxCost;
        this.graph = graph;
        // A null params acts like an empty set, so all three flags default to false.
        if (null == params) {
            params = new Properties();
        }

        this.findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));
        this.ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
        this.ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));

        this.edgeCosts = this.graph.getEdgeCostsH();
        if (findShortestPath) {
            this.edgeCosts = this.graph.getEdgeCostsKm();
        }

        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqCosts = new double[pqCapacity];

        // edgeEntries has one slot per vertex id, so its length sizes the per-vertex arrays. All
        // entries start at 0, which means unvisited.
        int nVertices = this.graph.getEdgeEntries().length;
        wgbs = new int[nVertices];
        bCosts = new float[nVertices];
        // Vertex 0 is marked settled so it is never enqueued; getVisited and isVisited skip it.
        wgbs[0] = -1;
    }

    /**
     * Returns the edge indexes from source to target, or null when the target was not settled, for
     * example because it lies beyond maxCost or outside the id range.
     */
    public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(graph, sourceId, targetId, maxCost, params);
        if (!isVisited(targetId)) {
            return null;
        }
        return makePath(targetId);
    }

    public void traverse(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(graph, sourceId, new int[] { targetId }, maxCost, params);
    }

    public void traverse(Graph graph, int sourceId, int[] targetIds, float maxCost, Properties params) {
        init(graph, maxCost, params);
        startWithVertex(sourceId);
        traverseInternal(targetIds);
    }

    private void startWithVertex(int sourceId) {
        int[] edgeEntries = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();
        int edgeIdx;

        // With all bits set, the lower 31 bits read 0x7fffffff, the value makePath recognises as
        // the source. The negative value also keeps edges leading back to the source out of the
        // queue.
        wgbs[sourceId] = -1;

        // fetch the neighbors of the source vertex
        for (edgeIdx = edgeEntries[sourceId]; edgeSourceIds[edgeIdx] == sourceId; edgeIdx++) {

            int targetId = edgeTargetIds[edgeIdx];

            // Negative means settled, so only unvisited or already queued neighbours are offered.
            if (wgbs[targetId] >= 0) {
                // outgoing and new...
                boolean isWrongWay = (edgeIds[edgeIdx] & 0x80000001) == Integer.MIN_VALUE;
                // An edge counts as wrong way when its id has the sign bit set and the lowest bit
                // clear.
                if (isWrongWay && !ignoreOneWays) {
                    // wrong way edges are skipped unless one ways are ignored
                } else {

                    // No turn restrictions are checked here, because the source has no incoming
                    // edge.
                    double cost = edgeCosts[edgeIdx];
                    if (cost < maxCost) {
                        pqInsertOrUpdate(edgeIdx, cost, targetId);
                    }
                }
            }
        }
    }

    private void traverseInternal(int[] targetIds) {

        int nOpen = targetIds.length;

        for (int i = 0; i < nOpen; i++) {
            // Float.MIN_VALUE, the smallest positive float, tags targets. Settling overwrites it
            // with the real cost, so each target is counted once, while a target never reached
            // keeps reporting this value through getCost.
            bCosts[targetIds[i]] = Float.MIN_VALUE;
        }
        int[] vertexEdges = graph.getEdgeEntries();
        int[] edgeSourceIds = graph.getEdgeSourceIds();
        int[] edgeTargetIds = graph.getEdgeTargetIds();
        int[] edgeIds = graph.getEdgeIds();
        byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

        while (pqSize > 0) {

            pqRemove();

            int targetId = edgeTargetIds[pqrEdgeIdx];
            if (bCosts[targetId] == Float.MIN_VALUE) {
                nOpen--;
                maxRouteCost = pqrCost;
            }

            // Must follow pqRemove, whose swap left a heap slot number in wgbs for this vertex.
            // The sign bit now marks the vertex settled, and the lower bits keep the edge for
            // makePath.
            wgbs[targetId] = pqrEdgeIdx | 0x80000000; /* mark as settled vertex */
            bCosts[targetId] = (float) pqrCost;

            // Returning here leaves entries in the queue; only settled vertices have valid costs
            // and paths.
            if (nOpen == 0) {
                return;
            }

            /* loop over all edges of the settled vertex */

            int sourceId = targetId;
            int edgeIdx = vertexEdges[sourceId];

            // Restrictions belong to the edge used to arrive: bit i of its byte forbids leaving by
            // the i-th edge of this vertex, counted from vertexEdges[sourceId].
            int noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
            int noTurnBit = 1;

            for (;;) {

                targetId = edgeTargetIds[edgeIdx];

                if (wgbs[targetId] >= 0) {

                    boolean mayTurn = true;

                    if ((noTurnBits != 0) && !ignoreRestrictions) {
                        mayTurn &= (noTurnBits & noTurnBit) == 0;
                    }
                    if (!ignoreOneWays) {
                        mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != Integer.MIN_VALUE;
                    }

                    if (mayTurn) {
                        // Example: an arrival cost of 0.5 plus an edge cost of 0.25 gives 0.75.
                        // That value is queued only if it is below maxCost and, for a vertex
                        // already queued, only if it is cheaper than the current entry.
                        double cost = pqrCost + edgeCosts[edgeIdx];
                        if (cost < maxCost) {

                            pqInsertOrUpdate(edgeIdx, cost, targetId);
                        }
                    }

                }

                edgeIdx++;

                // next turn-restriction bit
                noTurnBit <<= 1;

                // Edges are grouped by source, so the first index with a different source ends
                // this vertex's edge list.
                if (sourceId != edgeSourceIds[edgeIdx]) {
                    break;
                }

            } // all edges of current vertex

        } //  PQ is Empty
    }


    /**
     * Follows the stored edges backwards: each edge leads to its source vertex, until the source
     * mark 0x7fffffff is reached. For the source itself, the result is an empty array.
     */
    public int[] makePath(int toTargetId) {

        if (!isVisited(toTargetId)) {
            return null;
        }

        int[] edgeSourceIds = graph.getEdgeSourceIds();

        final int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];
        int n = 0;
        int z;

        for (int targetId = toTargetId;;) {
            if (pathIds.length == n) {
                // Grows in steps of 1000 entries; at the source the array is trimmed to exactly n.
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            int edgeIdx = wgbs[targetId] & 0x7fffffff;
            if (edgeIdx == Integer.MAX_VALUE) { // reached the source vertex
                pathIds = Arrays.copyOf(pathIds, n);
                break;
            } else {
                int sourceId = edgeSourceIds[edgeIdx];
                pathIds[n++] = edgeIdx;
                targetId = sourceId;
            }
        }
        // reverse
        for (int i = 0, j = n - 1; i < j; i++, j--) {
            z = pathIds[i];
            pathIds[i] = pathIds[j];
            pathIds[j] = z;
        }

        return pathIds;
    }

    /**
     * Returns the ids of all settled vertices.
     */
    public int[] getVisited() {
        int len = wgbs.length;
        // The buffer starts at half the vertex count. The check below keeps its length at least
        // vertexId, which always exceeds n, so the write never overflows.
        int[] buffer = new int[len / 2];
        int n = 0;
        // Starts at 1 because init marks vertex 0 settled; the source is settled too, so it is
        // included.
        for (int vertexId = 1, edgeIdx; vertexId < len; vertexId++) {
            if ((edgeIdx = wgbs[vertexId]) < 0) {
                if (buffer.length < vertexId) {
                    buffer = Arrays.copyOf(buffer, Math.max(n + 1, (int) (buffer.length * 1.5)));
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);
    }

    public boolean isVisited(int vertexId) {
        // Ids outside 1..length-1, including the reserved vertex 0, count as unvisited.
        if (vertexId < 1 || vertexId > wgbs.length - 1) {
            return false;
        }
        return wgbs[vertexId] < 0;
    }

    /**
     * Gives the settled cost for settled vertices and 0 for out-of-range ids; vertices never
     * settled keep whatever bCosts held, 0 or the target tag.
     */
    public float getCost(int vertexId) {
        if (vertexId < 1 || vertexId > wgbs.length - 1) {
            return 0f;
        }
        return bCosts[vertexId];
    }

    public float getMaxCost() {
        return (float) maxRouteCost;
    }

    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }

    /**
     * Either appends a new entry at the bottom or replaces the edge and cost of an existing one.
     * An equal or higher cost returns without touching the heap. Both changing cases then sift up,
     * since the entry can only have become cheaper.
     */
    private void pqInsertOrUpdate(int edgeIdx, double cost, int targetId) {
        int pqPos = wgbs[targetId];

        if (0 == pqPos) {
            pqPos = ++pqSize;
            // Slot 0 is unused, so slot pqSize must lie below capacity. Example: pqSize reaching
            // 10000 of 10000 grows the arrays to 20000 before the write.
            if (pqSize >= pqCapacity) {
                pqGrow();
            }
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCosts[pqPos] = cost;
            wgbs[targetId] = pqPos;
        } else if (pqCosts[pqPos] > cost) {
            pqEdgeIdxs[pqPos] = edgeIdx;
            pqCosts[pqPos] = cost;
        } else {
            return;
        }
        pqUpheap(pqPos);
    }

    /**
     * Requires pqSize > 0. The last entry moves to the root and sinks down; the removed vertex's
     * wgbs slot keeps a stale position until the caller marks it settled.
     */
    private void pqRemove() {
        pqrEdgeIdx = pqEdgeIdxs[1];
        pqrCost = pqCosts[1];
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }

    /**
     * Keeps wgbs in step with the heap: each entry's vertex, found as the target of its edge, gets
     * the slot number the entry moved to.
     */
    private void pqSwap(int pos1, int pos2) {
        int[] edgeTargetIds = graph.getEdgeTargetIds();

        // cache values (pos1)
        int edgeIdx1 = pqEdgeIdxs[pos1];
        double cost1 = pqCosts[pos1];
        // cache values (pos2)
        int edgeIdx2 = pqEdgeIdxs[pos2];
        double cost2 = pqCosts[pos2];
        // swap values
        pqEdgeIdxs[pos1] = edgeIdx2;
        pqCosts[pos1] = cost2;
        pqEdgeIdxs[pos2] = edgeIdx1;
        pqCosts[pos2] = cost1;
        // update wgbs

        int targetId1 = edgeTargetIds[edgeIdx1];
        int targetId2 = edgeTargetIds[edgeIdx2];
        wgbs[targetId1] = pos2;
        wgbs[targetId2] = pos1;
    }

    private void pqUpheap(int pos) {

        int parentPos;

        // check whether heap property (parent < child) is already present
        // for this one new member hung up at the bottom of the heap
        while (pos != 1) {
            parentPos = pos >> 1;
            // Equal costs also swap, so an entry rises above a parent of equal cost.
            if (!(pqCosts[parentPos] < pqCosts[pos])) {
                pqSwap(pos, parentPos);
            } else {
                return;
            }
            pos = parentPos;
        }
    }

    private void pqDownheap(int pos) {
        int childPos = pos << 1;
        int childRightPos;

        while (childPos <= pqSize) {
            // take the cheapest child
            childRightPos = childPos + 1;
            if ((childRightPos <= pqSize) && (pqCosts[childRightPos] < pqCosts[childPos]))
                childPos = childRightPos;
            // if this node is cheaper than the cheapest child, both are well ordered
            if (pqCosts[pos] < pqCosts[childPos])
                return;
            // Ties between the two children keep the left one, and a node equal to its cheapest
            // child still moves down.
            pqSwap(pos, childPos);
            pos = childPos;
            childPos = pos << 1;
        }
    }

}
