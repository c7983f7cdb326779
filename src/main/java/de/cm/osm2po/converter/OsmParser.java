package de.cm.osm2po.converter;

import java.io.InputStream;

/**
 * Reads an OSM source and passes its content to an {@link OsmParserHandler}.
 * Implementations need a public no-arg constructor, they are mapped to
 * file endings in the config: <code>osmParser.&lt;ending&gt; = class name</code>.
 */
public interface OsmParser {

    void parse(InputStream in, OsmParserHandler handler);

}
