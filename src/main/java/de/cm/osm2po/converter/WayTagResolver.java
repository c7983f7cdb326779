/*
 * Extends TagResolver with way-specific results: a one-way code, speed, height and shape flags.
 */
package de.cm.osm2po.converter;

public interface WayTagResolver extends TagResolver {
    
    /**
     * One-way codes: zero means no one-way, positive values mark one-way kinds, and negative
     * values mark the reversed and unknown cases.
     */
    static final int ONEWAY_NO = 0;
    static final int ONEWAY_YES = 1;
    static final int ONEWAY_YES_ROUNDABOUT = 2;
    static final int ONEWAY_YES_REVERSED = -1;
    static final int ONEWAY_YES_UNKNOWN = -2;
    
    String getMeta();
    int getOneWayType();

    int getSpeedInKmh();
    int getHeightInMeters();

    boolean isShuttleTrain();
    boolean isRoundabout();
    boolean isPolygon();
    
}
