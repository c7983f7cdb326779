/*
 * Layers extra nodes and edges over a base Graph so that points lying inside a base edge can be
 * routed to. insertNode gives each new node an id above the base range and keeps the nodes snapped
 * to one base edge sorted by ratio. split then rebuilds the chain of overlay edges from that
 * edge's source through those nodes to its target. insertEdge numbers each edge above the base
 * edge range and indexes it by source id, while edgeRampMap keeps, per split edge, the first
 * forward piece and the last reversed piece.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.IntTHashMap;

import java.util.Arrays;
import java.util.Comparator;

/**
 * OverlayGraph placed on top of an existing Graph.
 * Inserted nodes can be inserted as well as edges that connect the OverlayNode.
 * <p>
 * {@link OverlayNode}
 * {@link #insertNode(OverlayNode)}
 * {@link #getOverlayNode(int)}
 * <br/>
 * {@link OverlayEdge}
 * {@link #insertEdge(OverlayEdge)}
 * {@link #getOverlayEdge(int)}
 * {@link #getOutgoingOverlayEdges(int)}
 */
public class OverlayGraph {

    private Graph graph;
    /**
     * Overlay node ids begin at this value, so smaller ids belong to base vertices and
     * getOverlayNode returns null for them.
     */
    private int vertexIdOffset;
    /**
     * Overlay edge idx values start here and count up in insertion order.
     */
    private int edgeIdxOffset;

    private int nOverlayEdges;
    private int nOverlayNodes;

    private OverlayEdge[] overlayEdges;
    private OverlayNode[] overlayNodes;

    private IntTHashMap<OverlayEdge> edgeRampMap;
    /**
     * Per base edge idx, the nodes snapped onto it, kept sorted by ratio ascending.
     */
    private IntTHashMap<OverlayNode[]> snappedNodesMap;
    /**
     * Per source id, the overlay edges leaving it in insertion order; each insert replaces the
     * stored array with a copy one longer.
     */
    private IntTHashMap<OverlayEdge[]> outgoingEdgesMap;

    public OverlayGraph(Graph graph) {
        if (null == graph) {
            throw new IllegalArgumentException("Graph must not be null");
        }
        this.graph = graph;
        this.vertexIdOffset = graph.getEdgeEntries().length;
        this.edgeIdxOffset = graph.getEdgeIds().length;
        this.nOverlayEdges = 0;
        this.overlayEdges = new OverlayEdge[1024]; // Todo hardcodet
        this.nOverlayNodes = 0;
        this.overlayNodes = new OverlayNode[1024]; // Todo hardcodet
        this.outgoingEdgesMap = new IntTHashMap<OverlayEdge[]>(1024); // Todo hardcodet
        this.edgeRampMap = new IntTHashMap<OverlayEdge>(1024); // Todo hardcodet
        this.snappedNodesMap = new IntTHashMap<OverlayNode[]>(1024); // Todo hardcodet
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * With an offset of 100 and no overlay nodes yet this yields 99; each inserted node raises it
     * by one.
     */
    public int getMaxVertexId() {
        return vertexIdOffset + nOverlayNodes - 1;
    }

    public int getMaxEdgeIdx() {
        return edgeIdxOffset + nOverlayEdges - 1;
    }

    /**
     * A vertex node never matches, and an already inserted node matches itself. An edge node
     * matches a stored node with exactly the same ratio on the same edge, so inserting the same
     * snap point twice reuses one id.
     */
    private OverlayNode findEqualNode(OverlayNode overlayNode) {

        if (null != overlayNode && !overlayNode.isOnVertex()) {
            if (overlayNode.isInserted()) { // return self
                return overlayNode;
            }
            if (overlayNode.isOnEdge()) {
                int edgeIdx = overlayNode.getEdgeIdx();
                OverlayNode[] nds = snappedNodesMap.get(edgeIdx);
                if (null == nds) return null;
                for (OverlayNode nd : nds) {
                    if (nd.getRatio() == overlayNode.getRatio()) {
                        return nd;
                    }
                }
            }
        }

        return null;
    }

    public OverlayNode insertNode(OverlayNode overlayNode) {

        if (null == overlayNode) return null;

        // Vertex nodes keep their base id and get no overlay id; only their coordinates are copied
        // from the graph.
        if (overlayNode.isOnVertex()) { // that's easy.
            overlayNode.setLat(graph.getLats()[overlayNode.getId()]); // just be safe. We're generous.
            overlayNode.setLon(graph.getLons()[overlayNode.getId()]);
            return overlayNode;
        }

        OverlayNode nd = findEqualNode(overlayNode);

        if (null == nd) {
            nd = overlayNode;

            // Ids are dense: with offset 100 the third new node gets 102.
            int nextId = vertexIdOffset + nOverlayNodes;
            int edgeIdx = nd.getEdgeIdx();

            if (nOverlayNodes == overlayNodes.length) {
                overlayNodes = Arrays.copyOf(overlayNodes, overlayNodes.length * 2);
            }

            nd.setId(nextId);
            overlayNodes[nOverlayNodes++] = nd;

            if (nd.isOnEdge()) {

                OverlayNode[] nds = snappedNodesMap.get(edgeIdx);
                if (null == nds) {
                    nds = new OverlayNode[]{nd};
                } else {
                    int n = nds.length;
                    nds = Arrays.copyOf(nds, n + 1);
                    nds[n] = nd;
                    // Sorting by ratio orders the nodes along the edge from source to target,
                    // which split relies on to chain them.
                    Arrays.sort(nds, new Comparator<OverlayNode>() {
                        @Override
                        public int compare(OverlayNode o1, OverlayNode o2) {
                            if (o1.getRatio() < o2.getRatio()) return -1;
                            if (o1.getRatio() > o2.getRatio()) return 1;
                            return 0;
                        }
                    });
                }
                snappedNodesMap.put(edgeIdx, nds);
                if (snappedNodesMap.isRehashNeeded()) snappedNodesMap.rehash();
                // Each call appends a full new chain for this edge, and the ramps for it are
                // overwritten to point into the newest chain.
                split(nds);
            }
        }

        return nd;
    }

    /**
     * Overwrites the edge's idx with the next free overlay idx and registers it under its source
     * id.
     */
    public void insertEdge(OverlayEdge overlayEdge) {
        overlayEdge.setIdx(edgeIdxOffset + nOverlayEdges);

        if (nOverlayEdges == overlayEdges.length) {
            // Doubles the array when it is full, as is done for nodes.
            overlayEdges = Arrays.copyOf(overlayEdges, nOverlayEdges * 2);
        }
        overlayEdges[nOverlayEdges++] = overlayEdge;

        int sourceId = overlayEdge.getSourceId();
        OverlayEdge[] outEdges = outgoingEdgesMap.get(sourceId);
        if (null == outEdges) {
            outEdges = new OverlayEdge[]{overlayEdge};
        } else {
            int n = outEdges.length;
            outEdges = Arrays.copyOf(outEdges, n + 1);
            outEdges[n] = overlayEdge;
        }
        outgoingEdgesMap.put(sourceId, outEdges);
        if (outgoingEdgesMap.isRehashNeeded()) outgoingEdgesMap.rehash();
    }

    /**
     * Returns null for base edge idx values and for idx values not yet assigned.
     */
    public OverlayEdge getOverlayEdge(int virtualIdx) {
        int idx = virtualIdx - edgeIdxOffset;
        if (idx >= 0 && idx < nOverlayEdges) {
            return overlayEdges[idx];
        }
        return null;
    }

    public OverlayNode getOverlayNode(int virtualId) {
        int idx = virtualId - vertexIdOffset;
        if (idx >= 0 && idx < nOverlayNodes) {
            return overlayNodes[idx];
        }
        return null;
    }

    public OverlayEdge[] getOutgoingOverlayEdges(int sourceId) {
        return outgoingEdgesMap.get(sourceId);
    }

    public OverlayEdge getEdgeRamp(int edgeIdx) {
        return edgeRampMap.get(edgeIdx);
    }

    /**
     * Example: ratios 0.3 and 0.7 on an edge from A to B give the chain A, 0.3, 0.7, B and three
     * forward pieces, each followed by its reversed copy when copyReversed returns one.
     */
    private void split(OverlayNode[] overlayNodes) {

        int n = overlayNodes.length;
        if (0 == n) return;
        int edgeIdx = overlayNodes[0].getEdgeIdx();

        // Two extra slots hold the base edge's source and target vertices at the ends of the
        // chain.
        n += 2;
        int sourceId = graph.getEdgeSourceIds()[edgeIdx];
        int targetId = graph.getEdgeTargetIds()[edgeIdx];

        OverlayNode[] ndChain = new OverlayNode[n];
        System.arraycopy(overlayNodes, 0, ndChain, 1, n - 2);

        ndChain[0] = new OverlayNode(sourceId);
        ndChain[n - 1] = new OverlayNode(targetId);

        for (int i = 1; i < n; i++) {
            OverlayEdge overlayEdge = OverlayNode.createOverlayEdge(graph, ndChain[i - 1], ndChain[i]);
            insertEdge(overlayEdge);
            // The first forward piece, leaving the source vertex, becomes the ramp stored under
            // its edge idx.
            if (1 == i) edgeRampMap.put(overlayEdge.getEdgeIdx(), overlayEdge);
            overlayEdge = overlayEdge.copyReversed(graph);
            if (overlayEdge != null) {
                insertEdge(overlayEdge);
                // In the reversed direction the ramp is the piece leaving the target vertex, which
                // is the reverse of the last forward piece.
                if ((n - 1) == i) edgeRampMap.put(overlayEdge.getEdgeIdx(), overlayEdge);
            }
        }

        // Checked once after all puts rather than after each one.
        if (edgeRampMap.isRehashNeeded()) edgeRampMap.rehash();
    }
}
