package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * A step of the conversion. The start calls init, run and close
 * one after another.
 */
public interface Processor {

    void init(Config config);

    void run();

    void close();
}
