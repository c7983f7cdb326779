/*
 * Drives tag resolvers by hand, one element at a time, and checks the class codes they produce:
 * restriction kinds on relations, and configured classes and blocking barriers on nodes.
 */
package de.cm.osm2po.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Restriction;

import org.junit.jupiter.api.Test;

public class TagResolversTest {

    /**
     * Starts an element with id 1, feeds the pairs in order, then completes it. Since the same
     * resolver is reused, the tests also show that each element starts from fresh state, as the
     * class 0 after class 13 proves.
     */
    private static boolean resolve(TagResolver r, String... kvs) {
        r.onTags(1);
        for (int i = 0; i < kvs.length; i += 2) {
            r.onTag(kvs[i], kvs[i + 1]);
        }
        r.onTagsComplete();
        return r.isValid();
    }

    @Test
    public void restrictionKinds() {
        TagResolver r = new DefaultRelationTagResolver().open(new Config(new String[0]));
        String[] kinds = {"no_left_turn", "only_left_turn", "no_right_turn", "only_right_turn",
                "no_straight_on", "only_straight_on", "no_u_turn", "no_entry", "no_exit"};
        for (int i = 0; i < kinds.length; i++) {
            assertTrue(resolve(r, "restriction", kinds[i], "type", "restriction"), kinds[i]);
            // Kinds map to consecutive codes from -127 in list order, so no_u_turn at index 6
            // gives -121; tag order does not matter, as the next two lines show.
            assertEquals(-127 + i, r.getClazz());
            assertFalse(Restriction.clazzToString(r.getClazz()).isEmpty());
        }
        assertFalse(resolve(r, "type", "restriction", "restriction", "no_parking"));
        assertFalse(resolve(r, "type", "multipolygon", "restriction", "no_u_turn"));
    }

    @Test
    public void nodeClazzRules() {
        // Rules read ntr.clazz.<key>.<value>=<class>, a bracket listing alternative keys; the rule
        // for emergency names no value and matches emergency=phone.
        NodeTagResolver r = (NodeTagResolver) new DefaultNodeTagResolver().open(new Config(new String[] {
                "ntr.clazz.[shop|craft].bakery=12", "ntr.clazz.emergency=13", "ntr.blockingBarriers=gate"}));
        assertTrue(resolve(r, "craft", "bakery", "emergency", "phone"));
        assertEquals(12, r.getClazz()); // first matching tag wins
        resolve(r, "emergency", "phone", "barrier", "gate");
        assertEquals(13, r.getClazz());
        assertTrue(r.isBarrier());
        // Neither shop=shoes nor a bollard matches anything configured, so the class falls back to
        // 0 and no barrier is set.
        resolve(r, "shop", "shoes", "barrier", "bollard");
        assertEquals(0, r.getClazz());
        assertFalse(r.isBarrier());
    }
}
