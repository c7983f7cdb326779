/*
 * Adds a findPath variant that searches an OverlayGraph and returns OverlayEdge arrays to the
 * single-target routing contract.
 */
package de.cm.osm2po.routing;

import java.util.Properties;

public interface SingleTargetOverlayRouter extends SingleTargetRouter {
    OverlayEdge[] findPath(OverlayGraph overlayGraph, int fromId, int toId, float maxCost, Properties params);
}
