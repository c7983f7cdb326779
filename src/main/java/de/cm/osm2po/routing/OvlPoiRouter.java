/*
 * Runs a Dijkstra-style search from one source vertex over a graph extended by overlay vertices
 * and edges. The search stops once every requested target is settled or the queue runs empty. init
 * sizes the per-vertex arrays and reads the cost mode and flags from params. traverseInternal pops
 * the cheapest vertex from a binary heap held in parallel arrays and relaxes its base or overlay
 * edges, and makePathInternal walks the recorded incoming edges back to the start. The wgbs array
 * is shared by heap and search, and a router serves one search until reset() is called.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * MultiTargetOverlayRouter for POIs.
 */
public class OvlPoiRouter implements MultiTargetOverlayRouter {

    private Log log = new Log();
    
    /**
     * Starting heap capacity, and also the step by which pqGrow enlarges it.
     */
    private static final int PQ_INITIAL_CAPACITY = 10000;
    
    /**
     * The heap is 1-based, so slot 0 is never used; pqCapacity is the length of the three parallel
     * arrays below.
     */
    private int pqSize, pqCapacity;
    /**
     * For each heap slot these arrays hold the edge index by which the vertex would be reached,
     * the vertex id and its tentative cost.
     */
    private int[] pqEdgeIdxs, pqTargetIds;    
    private double[] pqCosts;
    
    // per vertex: 0 = unseen, positive = position in queue, sign bit set = visited via edgeIdx
    private int[] wgbs;
    
    /**
     * Settled cost per vertex; targets are pre-marked with Float.MIN_VALUE so that settling them
     * can be detected.
     */
    private float[] bCosts;
    
    /**
     * Cost at which the most recently settled target was reached.
     */
    private double maxRouteCost;
    
    /**
     * Entry most recently taken off the heap by pqRemove, read by traverseInternal and
     * expandOverlayGraphVertex while relaxing edges.
     */
    private int     pqrEdgeIdx, pqrTargetId;
    private double  pqrCost;
    
    private OverlayGraph overlayGraph;
    
    /**
     * Indices at and above these bounds denote overlay edges and vertices; they equal the sizes of
     * the base graph's edge id and edge entry arrays.
     */
    private int firstVirtualVertexId, firstVirtualEdgeIdx;
    /**
     * Base edge costs, from getEdgeCostsKm when findShortestPath is set and from getEdgeCostsH
     * otherwise.
     */
    private float[] edgeCosts;
    
    private boolean findShortestPath, ignoreOneWays, ignoreRestrictions;
    private double maxCost;
    
    /**
     * Set by init and cleared only by reset, so starting a second search without reset throws.
     */
    private boolean dirty;
    
    /**
     * Drops the per-search arrays and the graph so that init accepts the router again.
     */
    public void reset() {
        dirty = false;
        pqEdgeIdxs = null;
        pqTargetIds = null;
        pqCosts = null;
        wgbs = null;
        overlayGraph = null;
        bCosts = null;
        maxRouteCost = 0.0;
    }
    
    /**
     * A null argument falls back to a fresh Log, so log is never null.
     */
    public void setLog(Log log) {
        this.log = log;
        if (null == this.log) {
            this.log = new Log();
        }
        
    }
    
    public void traverse(OverlayGraph overlayGraph, int sourceId, int[] targetIds, float maxCost, Properties params) {
        init(overlayGraph, maxCost, params);
        traverseInternal(sourceId, targetIds);
    }
    
    public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        init(overlayGraph, maxCost, params);
        traverseInternal(sourceId, new int[]{targetId});
    }
    
    /**
     * Runs a single-target search and returns the edges leading to targetId, or null if it was not
     * reached.
     */
    public OverlayEdge[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
        traverse(overlayGraph, sourceId, targetId, maxCost, params);
        return makePath(targetId);
    }
    
    /**
     * Must follow a search on this router. Base edge indices are wrapped in new OverlayEdge
     * objects, while overlay indices are looked up in the overlay graph.
     */
    public OverlayEdge[] makePath(int targetId) {
        int[] edgeIdxs = makePathInternal(targetId);
        if (null == edgeIdxs) {
            return null;
        }
        int n = edgeIdxs.length;
        OverlayEdge[] overlayEdges = new OverlayEdge[n];
        for (int i=0; i < n; i++) {
            if (edgeIdxs[i] < firstVirtualEdgeIdx) {
                overlayEdges[i] = new OverlayEdge(edgeIdxs[i]);
            } else {
                overlayEdges[i] = overlayGraph.getOverlayEdge(edgeIdxs[i]);
            }
        }
        return overlayEdges;
    }
    
    /**
     * Wraps the plain graph in a new OverlayGraph and returns raw edge indices rather than
     * OverlayEdge objects.
     */
    public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
        init(new OverlayGraph(graph), maxCost, params);
        traverseInternal(sourceId, new int[]{targetId});
        return makePathInternal(targetId);
    }
    
    /**
     * Absent params count as empty, so every flag defaults to false and costs then come from
     * getEdgeCostsH.
     */
    private void init(OverlayGraph overlayGraph, float maxCost, Properties params) {
        if (dirty) {
            throw new IllegalStateException("Router already in use. Call reset() first.");
        }
        dirty = true;
        this.overlayGraph = overlayGraph;
        Graph graph = overlayGraph.getGraph();
        firstVirtualEdgeIdx   = graph.getEdgeIds().length;
        firstVirtualVertexId = graph.getEdgeEntries().length;
        
        this.maxCost = maxCost;
        
        if (null == params) {
            params = new Properties();
        }
        findShortestPath  = Boolean.valueOf(params.getProperty("findShortestPath",  "false"));
        ignoreOneWays     = Boolean.valueOf(params.getProperty("ignoreOneWays",     "false"));
        ignoreRestrictions= Boolean.valueOf(params.getProperty("ignoreRestrictions","false"));
        
        if (findShortestPath) {
            edgeCosts = graph.getEdgeCostsKm();
        } else {
            edgeCosts = graph.getEdgeCostsH();
        }
        
        pqSize = 0;
        pqCapacity = PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = new int[pqCapacity];
        pqTargetIds = new int[pqCapacity];
        pqCosts = new double[pqCapacity];
                
        // The per-vertex arrays cover base and overlay vertex ids alike.
        int nVertices = this.overlayGraph.getMaxVertexId()+1;
        wgbs    = new int[nVertices];
        bCosts = new float[nVertices];                
    }
    
    
    private void traverseInternal(int fromSourceId, int[] targetIds) {
        Graph graph = this.overlayGraph.getGraph();
        int[] edgeEntries    = graph.getEdgeEntries();
        int[] edgeSourceIds  = graph.getEdgeSourceIds();
        int[] edgeTargetIds  = graph.getEdgeTargetIds();
        int[] edgeIds        = graph.getEdgeIds();
        byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();
                
        // Marking vertex 0 as settled keeps it from ever being queued.
        wgbs[0] = -1;
        
        // The start vertex enters the heap at cost 0 with edge index firstVirtualEdgeIdx-1, which
        // makePathInternal treats as the end of its back-trace.
        pqInsertOrUpdate(firstVirtualEdgeIdx-1, 0.0, fromSourceId);
        
        int nOpen = targetIds.length;
        for (int i=0; i < nOpen; i++) {
            // Marks each target with Float.MIN_VALUE so the loop below can tell when it gets
            // settled.
            bCosts[targetIds[i]] = Float.MIN_VALUE;
        }
        
        while (pqSize > 0) {
            pqRemove();
            int targetId = pqrTargetId;
            // Setting the sign bit marks the vertex settled and keeps the edge it was reached by
            // in the low 31 bits.
            wgbs[targetId] = pqrEdgeIdx | 0x80000000;
            
            // A target still carrying the marker is settled now; since vertices leave the heap in
            // cost order, maxRouteCost ends as the cost of the last target reached.
            if (bCosts[targetId] == Float.MIN_VALUE) {
                nOpen--;
                maxRouteCost = pqrCost;
            }
            
            wgbs[targetId] = pqrEdgeIdx | 0x80000000;
            bCosts[targetId] = (float)pqrCost;


            // The search ends as soon as every target is settled; if the heap empties first,
            // unreached targets keep their marker.
            if (nOpen == 0) {
                return;
            }
            
            int sourceId = targetId;
            if (sourceId >= firstVirtualVertexId) {
                expandOverlayGraphVertex(sourceId);
                continue; // Source is a virtual vertex - no graph edges
            }
            
            // Outgoing edges of a base vertex are stored contiguously from edgeEntries[sourceId],
            // so the do-while walks them until the source id changes.
            int edgeIdx = edgeEntries[sourceId];
            int noTurnBit = 1;
            int noTurnBits = 0;
            // Turn restrictions come from the edge the vertex was reached by, using the underlying
            // base edge for an overlay edge. Bit i, counted from the lowest, forbids leaving by
            // the i-th outgoing edge; bits 0b010 block only the second edge.
            if (pqrEdgeIdx < firstVirtualEdgeIdx) {
                noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
            } else {
                OverlayEdge s = overlayGraph.getOverlayEdge(pqrEdgeIdx);
                noTurnBits = edgeNoTurnBits[s.getEdgeIdx()];
            }
            do {
                int pqIdx = edgeIdx;
                float costs = edgeCosts[edgeIdx];
                // An edge with a ramp is replaced by its overlay edge, whose target, cost and
                // index are used instead.
                OverlayEdge s = overlayGraph.getEdgeRamp(edgeIdx);
                if (s != null) {
                    targetId = s.getTargetId();
                    costs = findShortestPath ? s.getKm() : s.getH();
                    pqIdx = s.getIdx();
                } else {
                    targetId = edgeTargetIds[edgeIdx];
                }
                // Settled vertices carry a negative entry and are skipped.
                if (wgbs[targetId] >= 0) {
                    boolean mayTurn = true;
                    if (noTurnBits != 0 && !ignoreRestrictions) {
                        mayTurn &= (noTurnBits & noTurnBit) == 0;
                    }
                    if (!ignoreOneWays) {
                        // An edge whose id has the sign bit set and the lowest bit clear is not
                        // traversed unless ignoreOneWays is set.
                        mayTurn &= (edgeIds[edgeIdx] & 0x80000001) != 0x80000000;
                    }
                    if (mayTurn) {
                        costs += pqrCost;
                        // Only paths strictly cheaper than the maxCost limit enter the heap.
                        if (costs < this.maxCost) {
                            pqInsertOrUpdate(pqIdx, costs, targetId);
                        }
                    }
                }
                edgeIdx++;
                noTurnBit <<= 1;
            } while (sourceId == edgeSourceIds[edgeIdx]);
        }        
    }
    
    
    /**
     * Relaxes the overlay edges leaving a virtual vertex. Unlike base edges, these get no turn
     * restriction check, only the one-way test on their underlying base edge id.
     */
    private void expandOverlayGraphVertex(int sourceId) {
        OverlayEdge[] outgoingOverlayEdges = this.overlayGraph.getOutgoingOverlayEdges(sourceId);
        if (null == outgoingOverlayEdges) {
            return;
        }
        Graph graph = overlayGraph.getGraph();
        
        for (int i=0; i < outgoingOverlayEdges.length; i++) {
            OverlayEdge s = outgoingOverlayEdges[i];
            int targetId = s.getTargetId();
            if (wgbs[targetId] >= 0) {
                boolean mayTurn = true;
                if (!ignoreOneWays) {
                    mayTurn = (graph.getEdgeIds()[s.getEdgeIdx()] & 0x80000001) != 0x80000000;
                }
                if (mayTurn) {
                    float costs = findShortestPath ? s.getKm() : s.getH();
                    costs += pqrCost;
                    if (costs < this.maxCost) {
                        pqInsertOrUpdate(s.getIdx(), costs, s.getTargetId());
                    }
                }
            }
        }        
    }
    
    
    /**
     * Follows the incoming edges stored in wgbs from the target back to the start marker, then
     * reverses them so the path runs from source to target. Returns null for an unvisited target;
     * asking for the source itself yields an empty array.
     */
    private int[] makePathInternal(int toTargetId) {
        if (!isVisited(toTargetId)) {
            return null;
        }
        int[] edgeSourceIds = this.overlayGraph.getGraph().getEdgeSourceIds();
        
        int INITIAL_CAPACITY = 1000;
        int[] pathIds = new int[INITIAL_CAPACITY];
        
        int n=0;
        int targetId = toTargetId;
        while (true) {                        
            // The buffer grows in steps of 1000 entries.
            if (pathIds.length == n) {
                pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
            }
            // Masking off the sign bit recovers the edge index stored when the vertex was settled.
            int edgeIdx = wgbs[targetId] & 0x7FFFFFFF;
            if (edgeIdx == firstVirtualEdgeIdx-1) {
                break; // this is where we started
            }
            int sourceId = 0;
            if (edgeIdx < firstVirtualEdgeIdx) {
                sourceId = edgeSourceIds[edgeIdx];
            } else {
                sourceId = this.overlayGraph.getOverlayEdge(edgeIdx).getSourceId();
            }
            pathIds[n++] = edgeIdx;
            targetId = sourceId;
        }
        
        pathIds = Arrays.copyOf(pathIds, n);
        
        int j = n-1;
        for (int i=0; i < j; i++, j--) {
            int z = pathIds[i];
            pathIds[i] = pathIds[j];
            pathIds[j] = z;
        }        
        
        return pathIds;
        
    }    
    
    /**
     * Lists settled base vertices, leaving out vertex 0 and overlay vertices. The buffer starts at
     * half the vertex count and grows by half again, or by one entry when that would not enlarge
     * it.
     */
    public final int[] getVisited() {
        int len = wgbs.length;
        int buffer[] = new int[len / 2];
        int n = 0;
        for (int vertexId=1; vertexId < len; vertexId++) {
            int edgeIdx = wgbs[vertexId];
            boolean visited  = edgeIdx < 0;
            boolean nonvirtual  = vertexId < firstVirtualVertexId;
            if (visited && nonvirtual) {
                if (buffer.length == n) {
                    buffer = Arrays.copyOf(buffer, Math.max(n + 1, (int)(n * 1.5)));
                }
                buffer[n++] = vertexId;
            }
        }
        return Arrays.copyOf(buffer, n);        
    }    
    
    /**
     * Ids outside 1 to the last vertex id count as unvisited instead of throwing.
     */
    public final boolean isVisited(int vertexId) {
        if (vertexId >= 1 && vertexId <= wgbs.length -1) {
            return wgbs[vertexId] < 0;
        }
        return false;
    }
    
    
    private void pqGrow() {
        pqCapacity += PQ_INITIAL_CAPACITY;
        pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
        pqCosts = Arrays.copyOf(pqCosts, pqCapacity);
        pqTargetIds = Arrays.copyOf(pqTargetIds, pqCapacity);
        
        log.debug("Priority queue capacity increased to " + pqCapacity);
    }
    
    
    /**
     * Adds a vertex to the heap or lowers its queued cost; a cost that is not lower leaves the
     * entry untouched. Callers check that the vertex is unsettled first, since any nonzero wgbs
     * entry is read here as a heap position.
     */
    private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {
        int pqPos = wgbs[targetId];
        if (0 == pqPos) {
            // Vertex not in queue.
            int z = ++pqSize;
            // Slot 0 is unused, so the slot index must stay below the capacity: with 10000 slots,
            // the 10000th entry triggers growth to 20000.
            if (z >= pqCapacity) {
                pqGrow();
            }
            pqEdgeIdxs[z] = edgeIdx;
            pqCosts[z] = costR;
            pqTargetIds[z] = targetId;
            wgbs[targetId] = z;
            pqPos = z;
        } else {
            if (pqCosts[pqPos] > costR) {
                pqEdgeIdxs[pqPos] = edgeIdx;
                pqCosts[pqPos] = costR;
            } else {
                return;
            }
        }
        pqUpheap(pqPos);
    }    
    
    
    /**
     * Copies the cheapest entry into the pqr fields, moves the last entry to the root and sifts it
     * down; it is only called while the heap is non-empty.
     */
    private void pqRemove() {
        pqrEdgeIdx   = pqEdgeIdxs[1];
        pqrTargetId  = pqTargetIds[1];
        pqrCost      = pqCosts[1];
        pqSwap(1, pqSize);
        pqSize--;
        pqDownheap(1);
    }

    
    private void pqSwap(int pos1, int pos2) {
        int     edgeIdx1  = pqEdgeIdxs[pos1];
        int     targetId1 = pqTargetIds[pos1];
        double  costR1    = pqCosts[pos1];

        int     edgeIdx2  = pqEdgeIdxs[pos2];
        int     targetId2 = pqTargetIds[pos2];
        double  costR2    = pqCosts[pos2];

        pqEdgeIdxs[pos1]  = edgeIdx2;
        pqTargetIds[pos1] = targetId2;
        pqCosts[pos1]     = costR2;
        
        pqEdgeIdxs[pos2]  = edgeIdx1;
        pqTargetIds[pos2] = targetId1;
        pqCosts[pos2]     = costR1;
                
        // Keeps each vertex's wgbs entry pointing at its new heap slot.
        wgbs[targetId1] = pos2;
        wgbs[targetId2] = pos1;
        
    }

    
    private void pqUpheap(int pos) {
        int parentPos;
        // Moves the entry up while its parent is not strictly cheaper, so equal costs also swap.
        while ((pos != 1) && !(pqCosts[(parentPos = pos >> 1)] < pqCosts[pos])) {
            pqSwap(pos, parentPos);
            pos = parentPos;
        }
    }    
    
    
    private void pqDownheap(int pos) {
        int childPos = pos << 1;

        while (childPos <= pqSize) {
            // Set childPos to point to smallest child
            int childPos1 = childPos + 1;
            if (childPos1 <= pqSize && pqCosts[childPos1] < pqCosts[childPos]) {
                childPos = childPos1;
            }
            // Stops once the entry is strictly cheaper than its smaller child.
            if (pqCosts[pos] < pqCosts[childPos]) {
                break;
            }

            pqSwap(pos, childPos);

            // Move down the queue to position of child
            pos = childPos;
            childPos = pos << 1;
        }
    } 

    /**
     * Settled cost of a vertex: 0 for vertices never settled and Float.MIN_VALUE for targets the
     * search did not reach.
     */
    public float getCost(int vertexId) {
        return bCosts[vertexId];
    }

    public float getMaxCost() {
        return (float)maxRouteCost;
    }

}
