package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * An {@link MultiPathOverlayRouter} traverses the entire (partial) graph from point a to point b.<br>
 */
public interface MultiPathOverlayRouter extends SingleTargetOverlayRouter {

    /**
     * Runs a traverse through the <i>from</i> and <i>to</i> vertex, using all edges.<br>
     *
     * @param graph must not be null.
     */
    void traverse(OverlayGraph graph, final int fromVertexId, final int toVertexId, float maxCost, Properties params);

    /**
     * @return null if no path found. Otherwise an array with {@link OverlayEdge}s from 'from' to 'to' in the
     * direction of travel.
     */
    OverlayEdge[] makePath(int toVertexId);

    boolean isVisited(int vertexId);

}
