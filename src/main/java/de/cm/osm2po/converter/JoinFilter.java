package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Decides which resolved ways the Joiner writes.
 */
public interface JoinFilter {

    void open(Config config);

    boolean validate(Way way);

    void close();
}
