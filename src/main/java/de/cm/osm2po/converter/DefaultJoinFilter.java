package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Lets through every way that the way tag resolver found valid.
 */
public class DefaultJoinFilter implements JoinFilter {

    @Override
    public void open(Config config) {
    }

    @Override
    public boolean validate(Way way) {
        return !way.isInvalid();
    }

    @Override
    public void close() {
    }
}
