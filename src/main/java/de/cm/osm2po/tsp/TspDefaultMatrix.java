/*
 * Builds an n by n table of path costs and vertex paths between given vertices, one multi-target
 * search per row, and evaluates tours over it. Rows are sources and columns targets, both indexed
 * by position in the vertex array; an unreachable pair holds cost NaN and a null path. A tour is
 * an array of such positions, read pairwise by calcTourCosts and getTourPaths.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.errors.Osm2poError;
import de.cm.osm2po.errors.Osm2poErrorEnum;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.MultiTargetRouter;
import de.cm.osm2po.routing.PoiRouter;

import java.util.Arrays;
import java.util.Properties;

/**
 * Creates N x N quadratic path cost matrix.
 * This matrix serves as basis for many TSP solver.
 */
public class TspDefaultMatrix implements TspMatrix
{


    protected float [][] matrixCosts;
    protected int [][][] matrixPaths;

    
    protected TspDefaultMatrix ()
    {
    }
    
    
    public TspDefaultMatrix(final Graph graph, final int [] vertexIds, float maxCost, Log log, Properties params)
    {

        if ( null == log ) log = new Log();
        
        final int n = vertexIds.length;

        // Pairwise comparison rejects any vertex id appearing twice with ERR_TSP_VERTEX_DUPLICATE.
        for (int i=0; i<n-1; i++)
            for (int j=i+1; j<n; j++)
                if (vertexIds[i] == vertexIds[j])
                    throw new Osm2poError(Osm2poErrorEnum.ERR_TSP_VERTEX_DUPLICATE);

        final int[] cpVertexIds = Arrays.copyOf(vertexIds, n);

        // rem: destination-matrix!
        matrixCosts = new float[n][n];
        matrixPaths = new int[n][n][];
        
        
        final MultiTargetRouter router = new PoiRouter();
        router.setLog ( log );

        for ( int y = 0; y < n; y++ )
        {
            // at every loop one new source
            int swap = cpVertexIds[0];
            // Positions y and above are still untouched by earlier swaps, so this brings
            // vertexIds[y] to the front and leaves every other vertex as a target; e.g. for n = 3,
            // row 2 turns [v1, v0, v2] into [v2, v0, v1].
            cpVertexIds[0] = cpVertexIds[y];
            cpVertexIds[y] = swap;

            int sourceId = cpVertexIds[0];
            int[] targetIds = Arrays.copyOfRange( cpVertexIds, 1, n );

            log.progress( "Populating Matrix Row [" + y + "] from SourceId " + sourceId );

            // The router is reused, so its search state from the previous source is cleared before
            // each traversal.
            router.reset();
            router.traverse( graph, sourceId, targetIds, maxCost, params );
            
            for ( int z = 0; z < n; z++ ) // z is matrix-x
            {
                // The offset walks every column exactly once, starting at the diagonal; for n = 3
                // and y = 2, z = 0, 1, 2 gives x = 2, 0, 1.
                int x = z + y; // rotate-shift for full-matrix (x, y) == (z + y)
                if ( x >= n )
                    x -= n;

                // NaN is written first so that a column skipped as unreachable keeps it as the
                // marker, and its path stays null.
                matrixCosts[y][x] = Float.NaN;

                if ( !router.isVisited(vertexIds[x]) )
                {
                    log.warn( "Matrix [" + y + "][" + x + "] unreachable!" );
                    continue;
                }
                else
                {
                    matrixCosts[y][x] = router.getCost( vertexIds[x] );
                    matrixPaths[y][x] = router.makePath(vertexIds[x]);
                }
            }
        }
    }


    /**
     * Returns the largest great-circle distance between any two of the vertices, or 0 when fewer
     * than two are given.
     */
    public static float calcMaxGeoDistance (final Graph graph, final int[] vertexIds)
    {
        final float[] lats = graph.getLats();
        final float[] lons = graph.getLons();

        double maxDist = 0.0;

        for ( int i = 0, n = vertexIds.length; i < n - 1; i++)
        {
            for ( int j = i + 1; j < n; j++)
            {
                final float lat1 = lats[vertexIds[i]];
                final float lon1 = lons[vertexIds[i]];
                final float lat2 = lats[vertexIds[j]];
                final float lon2 = lons[vertexIds[j]];
                final double dist = GeoUtils.calcDistanceSphere( lat1, lon1, lat2, lon2 );
                if ( dist > maxDist )
                    maxDist = dist;
            }
        }

        return (float) maxDist;
    }


    @Override
    public final float[][] getCosts()
    {
        return matrixCosts;
    }



    public final int[][][] getPaths()
    {
        return matrixPaths;
    }



    /**
     * Visits rows in index order; with asRing the start is repeated at the end, e.g. 3 rows give
     * [0, 1, 2, 0], otherwise [0, 1, 2].
     */
    @Override
    public final int[] createFullMatrixTour ( final boolean asRing )
    {
        int n = matrixCosts.length;
        if ( asRing )
            n++;

        int[] tour = new int[n];

        for ( int i = 0; i < n; i++)
            tour[i] = i;

        if ( asRing )
            tour[n - 1] = 0;

        return tour;
    }



    /**
     * Collects the stored path of each leg between consecutive tour entries, so a tour of k
     * entries yields k - 1 paths, null for unreachable legs.
     */
    public final int[][] getTourPaths ( final int[] tour )
    {
        final int n = tour.length - 1;
        final int[][] paths = new int[n][];
        for ( int i = 0; i < n; i++)
        {
            int sourceIdx = tour[i];
            int targetIdx = tour[i + 1];
            paths[i] = matrixPaths[sourceIdx][targetIdx];
        }
        return paths;
    }



    @Override
    public final float calcTourCosts ( final int[] tour, final int x, final int y, final float costLimit )
    {
        // Sums the legs from tour[x] up to tour[y]; an unreachable leg, or a running sum reaching
        // costLimit, returns NaN at once, e.g. legs 2 and 3 with limit 5 give NaN.
        float costSum = 0f;

        for ( int i = x; i < y; i++)
        {
            final float cost = matrixCosts[tour[i]][tour[i + 1]];
            if ( Float.isNaN( cost ) )
                return Float.NaN;
            costSum += cost;
            if ( costSum >= costLimit )
                return Float.NaN;
        }

        return costSum;
    }

}
