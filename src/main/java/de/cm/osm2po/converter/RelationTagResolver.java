/*
 * Marker subtype of TagResolver for relations; it adds no methods of its own.
 */
package de.cm.osm2po.converter;

public interface RelationTagResolver extends TagResolver {

}
