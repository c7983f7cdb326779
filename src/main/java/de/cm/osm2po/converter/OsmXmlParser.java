/*
 * Streams OSM XML with a StAX reader and turns elements into handler callbacks. node, way and
 * relation start elements open an object, and tag, nd and member elements add to it. The matching
 * end elements complete the object. The section field tracks which kind of object is being read,
 * so tags reach the right callback. A section's close...Processing call fires when the kind of
 * element changes. Any XML or number parsing error is rethrown wrapped in a RuntimeException.
 */
package de.cm.osm2po.converter;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses OSM XML (.osm) with StAX. Nodes, ways and relations are passed to
 * the handler in file order, each section is closed as soon as the next
 * one begins or the document ends.
 */
public class OsmXmlParser implements OsmParser {

    /**
     * NONE holds before the first object and after the document ends.
     */
    private static final int NONE = 0, NODES = 1, WAYS = 2, RELATIONS = 3;

    private OsmParserHandler handler;
    private int section;

    @Override
    public void parse(InputStream in, OsmParserHandler handler) {
        this.handler = handler;
        section = NONE;
        try {
            XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
            while (xml.hasNext()) {
                int event = xml.next();
                if (XMLStreamConstants.START_ELEMENT == event) {
                    onStartElement(xml);
                } else if (XMLStreamConstants.END_ELEMENT == event) {
                    onEndElement(xml.getLocalName());
                }
            }
            xml.close();
            // Closes whichever section is still open once the document has been read.
            enterSection(NONE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void onStartElement(XMLStreamReader xml) {
        String name = xml.getLocalName();
        if ("node".equals(name)) {
            enterSection(NODES);
            // A missing id, lat or lon attribute makes the parse call throw, and parse then wraps
            // the error as a RuntimeException.
            handler.onNode(Long.parseLong(xml.getAttributeValue(null, "id")),
                    Double.parseDouble(xml.getAttributeValue(null, "lat")),
                    Double.parseDouble(xml.getAttributeValue(null, "lon")));
        } else if ("way".equals(name)) {
            enterSection(WAYS);
            handler.onWay(Long.parseLong(xml.getAttributeValue(null, "id")));
        } else if ("relation".equals(name)) {
            enterSection(RELATIONS);
            handler.onRelation(Long.parseLong(xml.getAttributeValue(null, "id")));
        } else if ("tag".equals(name)) {
            String key = xml.getAttributeValue(null, "k");
            String value = xml.getAttributeValue(null, "v");
            // Tags seen outside any section, such as before the first node, are dropped.
            if (NODES == section) {
                handler.onNodeTag(key, value);
            } else if (WAYS == section) {
                handler.onWayTag(key, value);
            } else if (RELATIONS == section) {
                handler.onRelationTag(key, value);
            }
        } else if ("nd".equals(name)) {
            // nd and member elements are passed straight to the handler, regardless of section.
            handler.onWayNdRef(Long.parseLong(xml.getAttributeValue(null, "ref")));
        } else if ("member".equals(name)) {
            handler.onRelationMember(xml.getAttributeValue(null, "type"),
                    Long.parseLong(xml.getAttributeValue(null, "ref")),
                    xml.getAttributeValue(null, "role"));
        }
    }

    private void onEndElement(String name) {
        if ("node".equals(name)) {
            handler.onNodeComplete();
        } else if ("way".equals(name)) {
            handler.onWayComplete();
        } else if ("relation".equals(name)) {
            handler.onRelationComplete();
        }
    }

    /**
     * Does nothing when the section is unchanged. A run of nodes therefore closes the node section
     * only once, when the first way, the first relation or the end of the document arrives.
     */
    private void enterSection(int newSection) {
        if (newSection == section) {
            return;
        }
        if (NODES == section) {
            handler.closeNodeProcessing();
        } else if (WAYS == section) {
            handler.closeWayProcessing();
        } else if (RELATIONS == section) {
            handler.closeRelationProcessing();
        }
        section = newSection;
    }

}
