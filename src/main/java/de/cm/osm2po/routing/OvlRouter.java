/*
 * Finds a least-cost path between two vertices of a road graph that is extended by virtual overlay
 * vertices and edges, using a best-first search that becomes A* when a heuristic factor and
 * coordinates are available. init prepares the costs, options and state. traverseInternal takes
 * vertices off a binary heap held in parallel arrays and pushes their neighbours, then
 * makePathInternal walks the recorded predecessor edges back from the target. The array wgbs is
 * shared by all three: per vertex it holds 0 when unseen, the heap position while queued, and the
 * reaching edge index with the sign bit set once settled. An instance serves one search until
 * reset() is called.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;

import java.util.Arrays;
import java.util.Properties;

public class OvlRouter implements MultiPathOverlayRouter {
	
	private Log log = new Log();	

	private static final int PQ_INITIAL_CAPACITY = 10000;
	private int pqSize, pqCapacity;
	/**
	 * wgbs is indexed by vertex id and sized maxVertexId + 1; the pq arrays form a 1-based heap,
	 * so slot 0 is unused.
	 */
	private int[] pqEdgeIdxs, pqTargetIds, wgbs;
	/**
	 * pqCostsR holds the real cost from the source; pqCostsH adds the heuristic estimate and
	 * orders the heap.
	 */
	private double[] pqCostsR, pqCostsH;
	/**
	 * Entry last taken off the heap by pqRemove, read by traverseInternal and
	 * expandOverlayGraphVertex.
	 */
	private int pqrEdgeIdx, pqrTargetId;
	private double pqrCostR;

	private OverlayGraph overlayGraph;
	
	/**
	 * Ids and indices at or above these bounds denote overlay elements and are resolved through
	 * overlayGraph rather than the graph arrays.
	 */
	private int firstVirtualVertexId;
	private int firstVirtualEdgeIdx;
	
	private float[] edgeCosts;
	private boolean findShortestPath;
	private boolean ignoreOneWays;
	private boolean ignoreRestrictions;
	private float[] lats, lons;
	private float targetLat, targetLon;
	private double heuristicFactor = 0;
	private double maxCost;
	
	private boolean dirty; // set to true, after init()

	@Override
	public void reset() {
		// Clears the per-search arrays and lets init run again; makePath, isVisited and getVisited
		// read wgbs, so they must be called before this.
		dirty = false;
		pqEdgeIdxs = null;
		pqTargetIds = null;
		pqCostsR = null;
		pqCostsH = null;
		wgbs = null;
		overlayGraph = null;
	}

	@Override
	public void setLog(Log log) {
		this.log = log;
		if (null == this.log) {
			this.log = new Log();
		}
	}

	@Override
	public void traverse(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		init(overlayGraph, targetId, maxCost, params);
		traverseInternal(sourceId, targetId);
	}

	@Override
	public OverlayEdge[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		traverse(overlayGraph, sourceId, targetId, maxCost, params);
		return makePath(targetId);
	}
	
	@Override
	public OverlayEdge[] makePath(int targetId) {
		// Returns null when the target was not reached.
		int[] edgeIdxs = makePathInternal(targetId);
		if (null == edgeIdxs) {
			return null;
		}
		int n = edgeIdxs.length;
		OverlayEdge[] overlayEdges = new OverlayEdge[n];
		for (int i = 0; i < n; i++) {
			// Indices below firstVirtualEdgeIdx are real graph edges and get a new wrapper; the
			// rest are looked up in the overlay.
			if (edgeIdxs[i] < firstVirtualEdgeIdx) {
				overlayEdges[i] = new OverlayEdge(edgeIdxs[i]);
			} else {
				overlayEdges[i] = overlayGraph.getOverlayEdge(edgeIdxs[i]);				
			}
		}		
		return overlayEdges;
	}

	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		// Wraps the plain graph in a new OverlayGraph so the same search code serves this entry
		// point.
		init(new OverlayGraph(graph), targetId, maxCost, params);
		traverseInternal(sourceId, targetId);
		return makePathInternal(targetId);
	}
	
	private void init(OverlayGraph overlayGraph, int targetId, float maxCost, Properties params) {

		// Throws if a previous search was not followed by reset(), since the arrays would still
		// hold its marks.
		if (dirty) {
			throw new IllegalStateException("Router already in use. Call reset() first.");
		}
		dirty = true;

		this.overlayGraph = overlayGraph;
		final Graph graph = overlayGraph.getGraph();

		// Both bounds are graph array lengths, so overlay ids start right after the graph's own.
		this.firstVirtualEdgeIdx = graph.getEdgeIds().length;
		this.firstVirtualVertexId = graph.getEdgeEntries().length;
		
		this.maxCost = maxCost;
		
		// A null params means all defaults: time costs, one-ways and restrictions honoured,
		// heuristic 0.
		if (null == params) {
			params = new Properties();
		}

		this.findShortestPath = Boolean.valueOf(params.getProperty("findShortestPath", "false"));		
		this.ignoreOneWays = Boolean.valueOf(params.getProperty("ignoreOneWays", "false"));
		this.ignoreRestrictions = Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
		this.heuristicFactor = Double.parseDouble(params.getProperty("heuristicFactor", "0"));
		
		if (findShortestPath) {
			edgeCosts = graph.getEdgeCostsKm();
		} else {
			edgeCosts = graph.getEdgeCostsH();
			// With time costs the distance-based heuristic is scaled by 1/110; for example, a
			// heuristicFactor of 1.1 becomes 0.01 per distance unit.
			this.heuristicFactor /= 110;
		}

		// Without coordinates the heuristic is forced to 0, so the heap is ordered by real cost
		// alone (plain Dijkstra).
		if (!graph.isSupported(Graph.SUPPORT_LATLON)) {
			this.heuristicFactor = 0;
		} else {
			lats = graph.getLats();
			lons = graph.getLons();

			if (targetId < firstVirtualVertexId) {
				targetLat = lats[targetId];
				targetLon = lons[targetId];
			} else {
				OverlayNode nd = this.overlayGraph.getOverlayNode(targetId);
				targetLat = nd.getLat();
				targetLon = nd.getLon();
			}
		}

		this.pqSize = 0;
		this.pqCapacity = PQ_INITIAL_CAPACITY;
		this.pqEdgeIdxs = new int[pqCapacity];
		this.pqTargetIds = new int[pqCapacity];
		this.pqCostsR = new double[pqCapacity];
		this.pqCostsH = new double[pqCapacity];
		// All entries start at 0, meaning unseen.
		this.wgbs = new int[this.overlayGraph.getMaxVertexId() + 1];
	}

	private void traverseInternal(int fromSourceId, int toTargetId) {

		Graph graph = overlayGraph.getGraph();	
		
		final int[] edgeEntries = graph.getEdgeEntries();
		final int[] edgeSourceIds = graph.getEdgeSourceIds();
		final int[] edgeTargetIds = graph.getEdgeTargetIds();
		final int[] edgeIds = graph.getEdgeIds();
		final byte[] edgeNoTurnBits = graph.getEdgeNoTurnBits();

		int idx;
		int sourceId;
		int targetId;
		float costs;
		
		// Vertex 0 is marked settled so it is never queued; isVisited and getVisited also skip it.
		wgbs[0] = -1;
		// The source enters with cost 0 and edge index firstVirtualEdgeIdx-1, which
		// makePathInternal treats as the end of the predecessor chain.
		pqInsertOrUpdate(firstVirtualEdgeIdx-1, 0, fromSourceId);

		while (pqSize > 0) {

			pqRemove();
			
			targetId = pqrTargetId;
			// The sign bit both marks the vertex settled and keeps the edge that reached it; the
			// wgbs >= 0 tests below rely on this.
			wgbs[targetId] = pqrEdgeIdx | Integer.MIN_VALUE; // mark target as visited

			// The search stops once the target is settled, so other vertices may remain queued or
			// unseen.
			if (targetId == toTargetId) {
				return; // Found. Done.
			}

			sourceId = targetId;

			if (sourceId >= firstVirtualVertexId) {
				expandOverlayGraphVertex(sourceId);
				continue; // virtual vertices have no data in 'edgeEntries'
			}

			// Outgoing edges of a real vertex are contiguous from edgeEntries[sourceId]; the loop
			// runs while edgeSourceIds still equals sourceId.
			idx = edgeEntries[sourceId];

			// bit selects the restriction flag of the current outgoing edge: 1 for the first, 2
			// for the second, 4 for the third, and so on.
			int bit = 1;
			byte noTurnBits = 0;
			
			// Restrictions come from the edge used to arrive; for an overlay edge the bits of its
			// underlying graph edge are used.
			if (pqrEdgeIdx < firstVirtualEdgeIdx) {
				noTurnBits = edgeNoTurnBits[pqrEdgeIdx];
			} else {
				OverlayEdge s = overlayGraph.getOverlayEdge(pqrEdgeIdx);				
				noTurnBits = edgeNoTurnBits[s.getEdgeIdx()];
			}
			
			// Traverse around sourceId.
			do {

				int pqIdx = idx;				
				costs = edgeCosts[idx];

				// When the graph edge has a ramp into the overlay, the ramp's target, cost and
				// index replace the edge's own, while the restriction and one-way tests still use
				// the graph edge.
				OverlayEdge s = overlayGraph.getEdgeRamp(idx);
				if (null != s) { // going on/off ramp
					targetId = s.getTargetId();
					costs = findShortestPath ? s.getKm() : s.getH();					
					pqIdx = s.getIdx();
				} else {
					targetId = edgeTargetIds[idx];
				}

				// The mask Integer.MIN_VALUE + 1 is 0x80000001; the edge fails the one-way test
				// when the sign bit is set and bit 0 is clear, so 0x80000004 is skipped and
				// 0x80000005 is kept.
				if (wgbs[targetId] >= 0 // not visited yet?
						&& (0 == noTurnBits || ignoreRestrictions || ((noTurnBits & bit) == 0)) // not restricted?
						&& (ignoreOneWays || ((edgeIds[idx] & Integer.MIN_VALUE + 1) != Integer.MIN_VALUE)))	 { // not one-way?
											
					costs += pqrCostR;

					// Paths whose accumulated cost reaches maxCost are never queued, which bounds
					// the search area.
					if (costs < maxCost) {
						pqInsertOrUpdate(pqIdx, costs, targetId);
					}
				}

				idx++;
				bit <<= 1;
			
			} while (sourceId == edgeSourceIds[idx]);
		}
	}

	private void expandOverlayGraphVertex(int sourceId) {

		// Overlay vertices have no graph edge list, so their outgoing edges come only from the
		// overlay, and null means none. Turn restrictions are not checked here.
		OverlayEdge[] outgoingOverlayEdges = overlayGraph.getOutgoingOverlayEdges(sourceId);
		
		if (null == outgoingOverlayEdges) {
			return;
		}
		
		int targetId;
		float costs;
		
		final Graph graph = overlayGraph.getGraph();
		
		for (int i=0; i< outgoingOverlayEdges.length; i++) {
			OverlayEdge s = outgoingOverlayEdges[i];
			targetId = s.getTargetId();
			if (wgbs[targetId] >= 0 
					&& (ignoreOneWays || (graph.getEdgeIds()[s.getEdgeIdx()] & 0x80000001) != Integer.MIN_VALUE)) {
				costs = findShortestPath ? s.getKm() : s.getH();
				costs += pqrCostR;
				if (costs < maxCost) {
					pqInsertOrUpdate(s.getIdx(), costs, s.getTargetId());
				}
			}
		}
	}

	private int[] makePathInternal(int toTargetId) {
		if (!isVisited(toTargetId)) {
			return null;
		}

		final int[] edgeSourceIds =
				overlayGraph.getGraph().getEdgeSourceIds();
		int targetId = toTargetId;
		int sourceId;
		int edgeIdx;

		final int INITIAL_CAPACITY = 1000;
		int[] pathIds = new int[INITIAL_CAPACITY];
		
		int n = 0;

		for (;;) {

			if (pathIds.length == n) {
				pathIds = Arrays.copyOf(pathIds, pathIds.length + INITIAL_CAPACITY);
			}

			// Clearing the sign bit recovers the edge index that reached targetId.
			edgeIdx = wgbs[targetId] & Integer.MAX_VALUE;
			
			// Reaching the source marker ends the walk; edges were collected target-first, so they
			// are reversed. If the source is the target, the result is empty.
			if (edgeIdx == firstVirtualEdgeIdx-1) {
				// Reverse path
				pathIds = Arrays.copyOf(pathIds, n);
				for (int i = 0, j = n-1; i < j; i++, j--) {
					int z = pathIds[i];
					pathIds[i] = pathIds[j];
					pathIds[j] = z;
				}
				return pathIds;
			}

			sourceId = 0;				
			if (edgeIdx < firstVirtualEdgeIdx) {
				sourceId = edgeSourceIds[edgeIdx];				
			} else {
				sourceId = overlayGraph.getOverlayEdge(edgeIdx).getSourceId();				
			}
			
			pathIds[n++] = edgeIdx;
			targetId = sourceId;
		}
	}

	@Override
	public final int[] getVisited() {
		int len = wgbs.length;
		// Starts at half the vertex count and grows by 1.5x, with at least one extra slot.
		int[] buffer = new int[len/2];
		int n = 0;
		boolean visited, nonvirtual;
		
		// Only real vertices are reported; overlay vertices and vertex 0 are left out.
		for (int i=1; i<len; i++) {
			int edgeIdx = wgbs[i];
			visited = edgeIdx < 0;
			nonvirtual = i < firstVirtualVertexId;
			if (visited && nonvirtual) {
				if (buffer.length == n) {
					buffer = Arrays.copyOf(buffer, Math.max(n + 1, (int) (n * 1.5)));
				}
				buffer[n++] = i;
			}
		}
		return Arrays.copyOf(buffer, n);
	}
	
	@Override
	public final boolean isVisited(int vertexId) {
		// Ids outside 1..wgbs.length-1 count as not visited instead of throwing.
		if (vertexId < 1 || vertexId > wgbs.length-1) {
			return false;
		}
		return wgbs[vertexId] < 0;
	}
	
	private double calcVertexCost(int vertexId) {
		double h = 0;
		float lat, lon;
		// With a zero factor the heuristic is 0 and no coordinates are read.
		if (0 != heuristicFactor) {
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

	private void pqGrow() {
		// Capacity grows linearly, by 10000 slots per call.
		pqCapacity += PQ_INITIAL_CAPACITY;
		pqEdgeIdxs = Arrays.copyOf(pqEdgeIdxs, pqCapacity);
		pqCostsR   = Arrays.copyOf(pqCostsR, pqCapacity);
		pqCostsH   = Arrays.copyOf(pqCostsH, pqCapacity);
		pqTargetIds     = Arrays.copyOf(pqTargetIds, pqCapacity);
		log.debug("Priority queue capacity increased to " + pqCapacity);
	}

	private void pqInsertOrUpdate(int edgeIdx, double costR, int targetId) {
		int pqPos = wgbs[targetId];

		// Precondition: targetId is not settled, since a negative wgbs value would be used as a
		// heap position; callers check wgbs >= 0 first.
		if (0 == pqPos) { // add

			pqPos = ++pqSize;

			// The heap is 1-based, so position pqSize must stay below pqCapacity, hence >= rather
			// than >.
			if (pqSize >= pqCapacity) {
				pqGrow();
			}

			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCostsR[pqPos] = costR;
			pqCostsH[pqPos] = costR + calcVertexCost(targetId);
			pqTargetIds[pqPos] = targetId;
			wgbs[targetId] = pqPos; // mark position

		} else if (pqCostsR[pqPos] > costR) { // update
			
			// The heuristic part depends only on the vertex, so it is kept and only the real cost
			// changes; for example, R 5 and H 8 updated to R 3 gives H 6.
			double costH = pqCostsH[pqPos] - pqCostsR[pqPos];
			
			pqEdgeIdxs[pqPos] = edgeIdx;
			pqCostsR[pqPos] = costR;
			pqCostsH[pqPos] = costR + costH;

		} else {
			// A cost that is not lower leaves the entry and the heap untouched.
			return;
		}
		pqUpheap(pqPos);
	}
	
	private void pqRemove() {
		pqrEdgeIdx = pqEdgeIdxs[1];
		pqrTargetId = pqTargetIds[1];
		pqrCostR = pqCostsR[1];
		
		// The last entry moves to the root and sinks; wgbs of the removed vertex then points past
		// the heap until the caller marks it settled.
		pqSwap(1, pqSize);
		pqSize--;
		pqDownheap(1);
	}

	private void pqSwap(int pos1, int pos2)	{
		int    edgeIdx1  = pqEdgeIdxs[pos1];
		int    targetId1 = pqTargetIds[pos1];
		double costR1    = pqCostsR[pos1];
		double costH1    = pqCostsH[pos1];
		
		int    edgeIdx2  = pqEdgeIdxs[pos2];
		int    targetId2 = pqTargetIds[pos2];
		double costR2    = pqCostsR[pos2];
		double costH2    = pqCostsH[pos2];
		
		pqEdgeIdxs[pos1] = edgeIdx2;
		pqTargetIds[pos1]     = targetId2;
		pqCostsR[pos1]  = costR2;
		pqCostsH[pos1]  = costH2;
		
		pqEdgeIdxs[pos2] = edgeIdx1;
		pqTargetIds[pos2]     = targetId1;
		pqCostsR[pos2]  = costR1;
		pqCostsH[pos2]  = costH1;
		
		// Keeps each vertex's heap position in wgbs in step with its entry.
		wgbs[targetId1] = pos2;
		wgbs[targetId2] = pos1;
	}

	private void pqUpheap(int pos) {
		int parentPos;
		while (pos != 1) {
			parentPos = pos >> 1;
			// Equal costs keep rising, so a new entry moves ahead of a parent with the same cost.
			if (pqCostsH[parentPos] < pqCostsH[pos]) {
				break;
			}
			pqSwap(pos, parentPos);
			pos = parentPos;
		}
	}

	private void pqDownheap(int pos) {
		int childPos = pos << 1;
		int childRightPos;
		while (childPos <= pqSize) {
			childRightPos = childPos + 1;
			if (childRightPos <= pqSize) {
				// Picks the cheaper child so that the smaller cost rises.
				if (pqCostsH[childRightPos] < pqCostsH[childPos]) {
					childPos = childRightPos;
				}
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
