/*
 * Feeds a small OSM XML file to OsmXmlParser with a handler that writes each callback as a short
 * token, then compares the whole trace. That trace fixes the order of calls: each element starts,
 * reports its tags and references, and completes, and each kind of element is closed off before
 * the next kind begins.
 */
package de.cm.osm2po.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

public class OsmXmlParserTest {

    @Test
    public void callsHandlerInFileOrder() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each callback appends a leading space and a token, so the expected string starts with a
        // space.
        OsmParserHandler recorder = new OsmParserHandler() {
            public void onNode(long id, double lat, double lon) { sb.append(" n" + id + "(" + lat + "," + lon + ")"); }
            public void onNodeTag(String key, String value) { sb.append(" " + key + "=" + value); }
            public void onNodeComplete() { sb.append(" /n"); }
            public void onWay(long id) { sb.append(" w" + id); }
            public void onWayTag(String key, String value) { sb.append(" " + key + "=" + value); }
            public void onWayNdRef(long ndRefId) { sb.append(" nd" + ndRefId); }
            public void onWayComplete() { sb.append(" /w"); }
            public void onRelation(long id) { sb.append(" r" + id); }
            public void onRelationTag(String key, String value) { sb.append(" " + key + "=" + value); }
            public void onRelationMember(String type, long ref, String role) { sb.append(" " + type + ref + role); }
            public void onRelationComplete() { sb.append(" /r"); }
            public void closeNodeProcessing() { sb.append(" |n"); }
            public void closeWayProcessing() { sb.append(" |w"); }
            public void closeRelationProcessing() { sb.append(" |r"); }
        };
        try (InputStream in = new FileInputStream("src/test/resources/tiling-order.osm")) {
            new OsmXmlParser().parse(in, recorder);
        }
        // Node 2 has no tags, so its /n follows at once. Way 3 reports its nd refs before its tag.
        // A relation member prints type, ref and role run together, as in way3from. Coordinates
        // arrive as doubles, negative values included.
        assertEquals(" n1(52.5,13.25) name=A /n n2(-0.5,-1.5) /n |n"
                + " w3 nd1 nd2 highway=path /w |w"
                + " r4 way3from type=route /r |r", sb.toString());
    }
}
