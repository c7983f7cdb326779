/*
 * Declares a single-target Graph search from fromId to toId bounded by maxCost, plus access to
 * visited state, reset and logging.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

public interface SingleTargetRouter {
    
    int[] findPath(Graph graph, int fromId, int toId, float maxCost, Properties properties);
    
    int[] getVisited();
    
    void reset();
    
    void setLog(Log log);
}
