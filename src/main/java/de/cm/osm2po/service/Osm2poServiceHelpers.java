/*
 * Service-side helpers around routing. executeRouter runs a single-target router and returns
 * overlay edges, which createResult and createRRS turn into routing result segments. findVertex
 * turns a request string into an OverlayNode, and parseDoubleProperty reads numeric parameters
 * with a fallback. saveUiState and loadUiState share only a properties file beside the jar.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.Version;
import de.cm.osm2po.errors.Osm2poError;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.SingleTargetOverlayRouter;
import de.cm.osm2po.routing.SingleTargetRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Osm2poServiceHelpers 
{

    /**
     * The version is part of the name, so each build version reads and writes its own state file.
     */
    public static final String SERVICESTATE_FILENAME = ".osm2po." + Version.getVersion() + ".server.states";

    private Osm2poServiceHelpers ()
    {
    }

    
    /**
     * Overlay-aware routers receive the overlay graph as is; any other router runs on the
     * underlying Graph, and its vertex path is converted into edges with OverlayEdge.makePath.
     */
    public static OverlayEdge[] executeRouter (final OverlayGraph og, final SingleTargetRouter router, final int sourceId, final int targetId, final float maxCost, final Properties params) throws Osm2poError
    {
        OverlayEdge[] overlayEdges = null;

        if (router instanceof SingleTargetOverlayRouter)
        {

            overlayEdges = ((SingleTargetOverlayRouter) router).findPath( og, sourceId, targetId, maxCost, params);

        }
        else
        {

            final int[] path = router.findPath( og.getGraph(), sourceId, targetId, maxCost, params); // ignore possible overlayNodes here...
            overlayEdges = OverlayEdge.makePath ( og.getGraph(), path);

        }

        return overlayEdges;
    }



    /**
     * Builds one segment per edge in the same order; an entry is null wherever createRRS finds no
     * segment.
     */
    public static RoutingResultSegment[] createResult (final Graph graph, final OverlayEdge[] overlayEdges)
    {
        final RoutingResultSegment[] rrs = new RoutingResultSegment[overlayEdges.length];
        for ( int i = 0; i < overlayEdges.length; i++ )
        {
            rrs[i] = createRRS( graph, overlayEdges[i] );
        }
        return rrs;
    }
    
    
    public static RoutingResultSegment createRRS (final Graph graph, final OverlayEdge overlayEdge)
    {
        if ( null == overlayEdge )
            return null;

        // The segment comes from the graph by edge index; a null overlay edge or an index with no
        // segment yields null rather than an error.
        final RoutingResultSegment rrs = graph.lookupSegment( overlayEdge.getEdgeIdx() );

        if ( null == rrs )
            return null;

        final LatLons coords = overlayEdge.getGeometry();

        // Only when the overlay edge carries its own geometry do its coordinates, h and km replace
        // the looked-up values; otherwise the segment is returned as stored.
        if ( coords != null )
        {
            rrs.setCoords( coords );
            rrs.setH( overlayEdge.getH() );
            rrs.setKm( overlayEdge.getKm() );
        }

        return rrs;
    }
    
    
    
    public static OverlayNode findVertex ( final Graph graph, final String strLatLon, final boolean forOverlayRouting, final boolean forSource ) throws Osm2poError
    {
        // forSource only picks which pair of error codes is reported, so source and target
        // failures can be told apart.
        final Osm2poErrorEnum errNotFound = forSource ? Osm2poErrorEnum.ERR_SOURCE_NOT_FOUND : Osm2poErrorEnum.ERR_TARGET_NOT_FOUND;
        final Osm2poErrorEnum errInvalid = forSource ? Osm2poErrorEnum.ERR_SOURCE_INVALID : Osm2poErrorEnum.ERR_TARGET_INVALID;

        final String[] arrStrLatLon = strLatLon.split( "," );

        // Exactly one comma means a coordinate, e.g. "52.5,13.4" gives lat 52.5 and lon 13.4; any
        // other count, such as "1,2,3", falls through to the vertex id parse below and fails there
        // as invalid.
        if ( arrStrLatLon.length == 2 )
        {
            float lat, lon;
            try
            {
                lat = Float.parseFloat( arrStrLatLon[0] );
                lon = Float.parseFloat( arrStrLatLon[1] );
            }
            catch ( final NumberFormatException e )
            {
                throw new Osm2poError( errInvalid );
            }

            // Overlay routing keeps the exact point and snaps it onto the graph, while plain
            // routing replaces it by the nearest vertex id, where a negative id means none was
            // found.
            if ( forOverlayRouting )
            {
                final OverlayNode tp = new OverlayNode( lat, lon );
                if ( !tp.snap( graph, null ) )
                    throw new Osm2poError( errNotFound );
                return tp;
            }
            else
            {
                final int vertexId = graph.findClosestVertexId( lat, lon );
                if ( vertexId < 0 )
                    throw new Osm2poError( errNotFound );
                return new OverlayNode( vertexId );
            }
        }

        int vertexId = 0;
        try
        {
            vertexId = Integer.parseInt( strLatLon );
        }
        catch ( final NumberFormatException e )
        {
            throw new Osm2poError( errInvalid );
        }

        // A plain id such as "17" is accepted from 0 up to one less than the length of the graph's
        // edge entry array.
        final int maxVertexId = graph.getEdgeEntries().length - 1;
        
        if ( ( vertexId < 0 ) || ( vertexId > maxVertexId ) )
            throw new Osm2poError( errInvalid );

        
        return new OverlayNode( vertexId );
    }
    
    
    /**
     * A missing key returns the default; text that does not parse, e.g. "abc", raises
     * ERR_PARAMETER_INVALID carrying the key and the raw text.
     */
    public static double parseDoubleProperty ( final Properties props, final String key, final double defaultValue ) throws Osm2poError
        {
            final String strNum = props.getProperty( key );
            if ( null == strNum )
                return defaultValue;
            try
            {
                return Double.parseDouble( strNum );
            }
            catch ( final Exception e )
            {
                throw new Osm2poError( Osm2poErrorEnum.ERR_PARAMETER_INVALID, key, strNum );
            }
        }

        

    public static void saveUiState ( final String key, final String value ) throws Exception
    {
        Properties props = new Properties();
        final File jarDir = Utils.getJarDir();
        final File propsFile = new File( jarDir, Osm2poServiceHelpers.SERVICESTATE_FILENAME );
        // The existing file is loaded first so that storing one key keeps every other saved key;
        // without it the rewrite would drop them.
        if ( propsFile.exists() )
        {
            InputStream is = new FileInputStream( propsFile );
            props.load( is );
            is.close();
        }
        props.setProperty( key, value );
        OutputStream os = new FileOutputStream( propsFile );
        props.store( os, "Osm2poService saved states" );
        os.close();
    }



    /**
     * Returns null when the state file does not exist or holds no value for the key.
     */
    public static String loadUiState ( final String key ) throws Exception
    {
        Properties props = new Properties();

        final File jarDir = Utils.getJarDir();
        final File propsFile = new File( jarDir, Osm2poServiceHelpers.SERVICESTATE_FILENAME );
        if ( propsFile.exists() )
        {
            InputStream is = new FileInputStream( propsFile );
            props.load( is );
            is.close();
        }
        return props.getProperty( key );
    }

}
