package de.cm.osm2po.model;

/**
 * Thrown for OSM data that cannot be taken as it is.
 */
public class OsmDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public OsmDataException(String message) {
		super(message);
	}
}
