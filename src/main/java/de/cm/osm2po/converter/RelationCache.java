package de.cm.osm2po.converter;

import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.Relation;
import de.cm.osm2po.primitives.LongLongBag;

import java.util.Arrays;

/**
 * Keeps the relations in memory and finds them by their node and way members.
 * A member is kept as relation index (upper 32 bits), position (next 24 bits)
 * and role (lowest 8 bits).
 */
public class RelationCache {

    private OsmRelation[] relations = new OsmRelation[1024];
    private int nRelations;
    private LongLongBag nodeMembers = new LongLongBag();
    private LongLongBag wayMembers = new LongLongBag();

    /**
     * @return true if the relation has a node or way member and is kept.
     */
    public boolean add(OsmRelation osmRelation) {
        boolean kept = false;
        int order = 0;
        for (OsmRelation.Member member : osmRelation.getMembers()) {
            long value = ((long) nRelations << 32) | ((long) (order & 0xFFFFFF) << 8) | (member.getRole() & 0xFF);
            if (1 == member.getType()) {
                nodeMembers.add(member.getRef(), value);
                kept = true;
            } else if (2 == member.getType()) {
                wayMembers.add(member.getRef(), value);
                kept = true;
            }
            order++;
        }
        if (kept) {
            if (nRelations == relations.length) {
                relations = Arrays.copyOf(relations, nRelations * 2);
            }
            relations[nRelations++] = osmRelation;
        }
        return kept;
    }

    public void sort() {
        nodeMembers.sort();
        wayMembers.sort();
    }

    public Relation[] lookupNodeRelations(long nodeId) {
        return lookup(nodeMembers, nodeId);
    }

    public Relation[] lookupWayRelations(long wayId) {
        return lookup(wayMembers, wayId);
    }

    private Relation[] lookup(LongLongBag members, long id) {
        long[] values = members.getAll(id);
        if (null == values) {
            return null;
        }
        Relation[] found = new Relation[values.length];
        for (int i = 0; i < values.length; i++) {
            long v = values[i];
            found[i] = new Relation((byte) v, (int) (v >>> 8) & 0xFFFFFF, relations[(int) (v >>> 32)]);
        }
        return found;
    }

    public void clear() {
        nodeMembers.clear();
        wayMembers.clear();
        relations = new OsmRelation[1024];
        nRelations = 0;
    }
}
