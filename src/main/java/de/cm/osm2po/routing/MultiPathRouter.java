package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * An {@link MultiPathRouter} traverses the entire (partial) graph from point a to point b.<br>
 */
public interface MultiPathRouter extends SingleTargetRouter {

    /**
     * Runs a traverse through the <i>from</i> and <i>to</i> vertex, using all edges.<br>
     *
     * @param graph must not be null.
     */
    void traverse(Graph graph,
                  final int fromVertexId, final int toVertexId,
                  final float maxCost,
                  Properties params);

    /**
     * @return null if no path found. Otherwise an array with edgeIdxs from 'from'
     * to 'to' in the direction of travel.
     */
    int[] makePath(int toVertexId);

    boolean isVisited(int vertexId);
}
