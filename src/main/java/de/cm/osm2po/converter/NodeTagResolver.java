/*
 * Node tag resolver that also reports level crossings and blocking barriers.
 */
package de.cm.osm2po.converter;

public interface NodeTagResolver extends TagResolver {

    boolean isLevelCrossing();
    boolean isBarrier();

}
