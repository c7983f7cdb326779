package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * Plug-in run under command letter p, loaded by name (postp.N.class).
 */
public interface PostProcessor {

    void run(Config config, int index);
}
