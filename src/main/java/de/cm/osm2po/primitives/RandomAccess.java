/*
 * Joins RandomRead and RandomWrite into one type without adding members.
 */
package de.cm.osm2po.primitives;

public interface RandomAccess extends RandomRead, RandomWrite {

}
