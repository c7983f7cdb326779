package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * Traverses the graph from point a to multiple b targets.
 */
public interface MultiTargetOverlayRouter extends MultiPathOverlayRouter {

    void traverse(final OverlayGraph graph,
                  final int fromVertexId, final int[] toVertexIds,
                  final float maxCost,
                  Properties params);

    float getCost(int toVertexId);

    float getMaxCost();
}
