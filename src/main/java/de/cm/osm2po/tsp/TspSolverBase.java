/*
 * Holds shared setup and tour-improvement heuristics for TSP solvers over a square cost matrix,
 * where a NaN cost marks an edge that cannot be driven. init must run first: it stores the matrix,
 * puts a default Log and empty Properties in place of null arguments, and rejects non-square
 * matrices or non-zero diagonals. improve maps a command letter to one of four heuristics: greedy,
 * single-vertex moves, brute force and 2-opt. Each of them keeps the first and last tour positions
 * fixed and works on a copy. Each writes back into the caller's array only when it returns true.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;

import java.util.Arrays;
import java.util.Properties;

public abstract class TspSolverBase implements TspSolver
{

    /**
     * Command letters that improve dispatches on; any other letter only logs a warning.
     */
    protected static final char CMD_BRUTEFORCE = 'f';
    protected static final char CMD_TWOOPT     = 't';
    protected static final char CMD_GREEDY     = 'g';
    protected static final char CMD_MOVE       = 'm';

    /**
     * log and params are never null once init has run, since null arguments are replaced with
     * defaults.
     */
    protected Log log;
    protected Properties params;
    protected TspMatrix tspMatrix;




    @Override
    public final void init ( final TspMatrix tspMatrix, Properties params, Log log )
    {
        this.tspMatrix = tspMatrix;
        this.log = log;
        this.params = params;

        if ( null == this.log )
        {
            this.log = new Log();
        }

        if ( null == this.params )
        {
            this.params = new Properties();
        }

        // Validation runs after the fields are assigned, so a rejected matrix still leaves them
        // set.
        final float[][] matrix = this.tspMatrix.getCosts();

        if ( null == matrix )
            throw new IllegalArgumentException( "Matrix must not be null" );

        final int n = matrix.length;
        for ( int i = 0; i < n; i++ )
        {
            if ( matrix[i].length != n )
            {
                throw new IllegalArgumentException( "Matrix: Number of columns must equal number of rows" );
            }

            // A NaN on the diagonal is rejected too, because NaN != 0f is true.
            if ( matrix[i][i] != 0f )
            {
                throw new IllegalArgumentException( "Matrix: Diagonal must be 0" );
            }
        }
    }



    protected boolean improve ( int[] tour, final char cmd )
    {
        boolean improved = false;

        switch ( cmd )
        {
        case CMD_BRUTEFORCE: // f
            log.debug( "Applying BruteForce" );
            improved = improveBruteForce( tour );
            break;

        case CMD_GREEDY: // g
            log.debug( "Applying Greedy" );
            improved = improveGreedy( tour );
            break;

        case CMD_MOVE: // m
            log.debug( "Applying Moves" );
            improved = improveMove( tour );

            break;

        case CMD_TWOOPT: // t
            log.debug( "Applying 2-Opts" );
            improved = improveTwoOpt( tour );
            break;

        // Unknown letters leave improved false and the tour untouched.
        default:
            log.warn( "Command '" + cmd + "' unknown" );
        }

        return improved;
    }



    /**
     * Costs the whole tour from index 0 to the last index; the limit is passed to TspMatrix
     * unchanged.
     */
    protected final float calcTourCosts ( final int[] tour, final float costLimit )
    {
        return tspMatrix.calcTourCosts( tour, 0, tour.length - 1, costLimit );
    }



    public final float calcTourCosts ( final int[] tour, int x, int y, float costLimit )
    {
        return tspMatrix.calcTourCosts( tour, x, y, costLimit );
    }



    /**
     * !!! Vertexes must be different and
     * the requirement for x is 1 <= x <= n-2
     */
    protected final float calcPartialCosts ( final int[] tour, final int x )
    {
        int a = tour[x - 1];
        int b = tour[x];
        int c = tour[x + 1];

        return calcPartialCosts( a, b, c );
    }



    /**
     * Sum of the edges a->b and b->c, or NaN as soon as either edge is not drivable.
     */
    protected final float calcPartialCosts ( final int a, final int b, final int c )
    {
        final float[][] matrix = tspMatrix.getCosts();

        final float costIn = matrix[a][b];
        if ( Float.isNaN( costIn ) )
            return Float.NaN;

        final float costOut = matrix[b][c];
        if ( Float.isNaN( costOut ) )
            return Float.NaN;

        return costIn + costOut;
    }



    /**
     * Relative detour of visiting b between a and c: with a->b 3, b->c 5 and a->c 4 this gives 8/4
     * - 1 = 1, so the detour costs double the direct edge.
     */
    protected final float calcPartialTension ( final int a, final int b, final int c )
    {
        final float[][] matrix = tspMatrix.getCosts();

        final float dCosts = matrix[a][c];

        float nCosts = calcPartialCosts( a, b, c );

        if ( Float.isNaN( nCosts ) )
            return nCosts;

        return ( nCosts / dCosts ) - 1f;
    }



    /**
     * Absolute detour through b: with the same 3, 5 and direct 4 the extra cost is 8 - 4 = 4.
     */
    protected final float calcPartialExtraCosts ( final int a, final int b, final int c )
    {
        final float[][] matrix = tspMatrix.getCosts();

        final float dCosts = matrix[a][c];

        final float nCosts = calcPartialCosts( a, b, c );

        if ( Float.isNaN( nCosts ) )
            return nCosts;

        return nCosts - dCosts;
    }



    /**
     * Idea: Don't use it for big tours.
     * Check the tour-shape before using this heuristic.
     * Going the next unvisted node which is the nearest by
     * costs could be a bad decision.
     */
    protected final boolean improveGreedy ( final int[] tour )
    {
        final float[][] matrix = tspMatrix.getCosts();

        final int n = tour.length;

        // Works on a copy so that a dead end part way through leaves the caller's tour untouched.
        final int[] improvedTour = Arrays.copyOf( tour, n );

        // Fills positions 1 to n-3 one by one with the cheapest vertex reachable from the previous
        // position; position n-2 gets whatever vertex remains.
        for ( int y = 1; y < n - 2; y++ )
        {
            float closestCosts = Float.MAX_VALUE;
            int a = improvedTour[y - 1];

            int closestX = 0;
            for ( int x = y; x < n - 1; x++ )
            {
                int b = improvedTour[x];
                final float costs = matrix[a][b];
                if ( ( !Float.isNaN( costs ) ) && ( costs < closestCosts ) )
                {
                    closestX = x;
                    closestCosts = costs;
                }
            }

            // Candidates start at y >= 1, so closestX stays 0 only when every edge from a was NaN.
            if ( 0 == closestX ) // no reachable candidate left
                return false;

            int swap = improvedTour[y];
            improvedTour[y] = improvedTour[closestX];
            improvedTour[closestX] = swap;
        }

        // Check last move
        int a = improvedTour[n - 2];
        int b = improvedTour[n - 1];
        // The loop never checks the edge into the fixed last vertex, so it is checked here.
        if ( Float.isNaN( matrix[a][b] ) )
            return false;

        // Returns true once a drivable order is built, whether or not it costs less than the given
        // one.
        System.arraycopy( improvedTour, 0, tour, 0, n );

        return true;
    }



    protected final boolean improveMove ( final int[] tour )
    {
        final int n = tour.length;

        final int[] improvedTour = Arrays.copyOf( tour, n );
        // The running best cost is the limit for every candidate check below.
        float improvedCosts = calcTourCosts( improvedTour, Float.MAX_VALUE );

        boolean oneImproved = false;
        boolean anyImproved = false;
        do
        {
            oneImproved = false;

            for ( int y = 1; y < n - 2; y++ )
            {
                for ( int x = 1; x < n - 1; x++ )
                {
                    if ( x == y ) continue;

                    // Tries relocating the vertex at x to position y; the same call with x and y
                    // exchanged undoes it.
                    ArrayUtils.intArrayMove( improvedTour, x, y, 1 );

                    float costs = calcTourCosts( improvedTour, improvedCosts );

                    // Only a NaN result rejects a move; any other result becomes the new best
                    // cost.
                    if ( Float.isNaN( costs ) )
                    {
                        ArrayUtils.intArrayMove( improvedTour, y, x, 1 );
                    }
                    else
                    {
                        oneImproved = true;
                        improvedCosts = costs;
                        // The first accepted move ends both loops, and the do-while restarts the
                        // scan from y = 1 until a full pass accepts nothing.
                        break;
                    }
                }

                if ( oneImproved )
                    break;
            }
            anyImproved |= oneImproved;
        } while ( oneImproved );

        if ( anyImproved )
        {
            System.arraycopy( improvedTour, 0, tour, 0, n );
            return true;
        }

        return false;
    }



    protected final boolean improveBruteForce ( final int[] tour )
    {
        int n = tour.length;
        if ( n > 14 )
            throw new IllegalArgumentException( "Too many stations for optimal TSP." );

        // Since the complexity of this algo is (n -2)! 
        // n = 14: (14-2)! = 12! = 4<b>79 million</b> calcs
        // n = 15 will end up in 13! = 6 <b>billion</b> calcs

        final int[] optTour = Arrays.copyOf( tour, n );
        final int[] curTour = Arrays.copyOf( tour, n );

        // NaN here means the given order is not drivable.
        float curCosts = calcTourCosts( curTour, Float.MAX_VALUE );

        // Skipping the starting position can halve
        // perms or thirds permutation time.
        // Skipping the ending position can cut
        // permutation time by up to 1/n
        // A given order that cannot be driven (NaN) sets no bound.
        float optCosts = permutOptimalTour( optTour, curTour, Float.isNaN( curCosts ) ? Float.MAX_VALUE : curCosts, 1, n - 2 );

        // permutOptimalTour records only strictly cheaper tours, so optCosts never exceeds a
        // finite curCosts, and this holds whenever some drivable order was seen; optTour is then
        // the best order found or the unchanged copy. With a NaN curCosts the comparison is false,
        // so any drivable optimum is accepted.
        if ( ( optCosts < Float.MAX_VALUE ) && !( curCosts < optCosts ) )
        {
            System.arraycopy( optTour, 0, tour, 0, n );
            return true;
        }
        else
        {
            return false;
        }

    }



    /**
     * Brute force permutation of all possible paths.
     *
     * @param bestTour  an array holding the optimal tour
     * @param curTour   an array holding the current tour
     * @param bestCost  the cost of the best tour
     * @param x1 starting point for the tour (first point)
     * @param x2 ending point for the tour (last point)
     * @return          the cost of the best tour found so far.
     */
    private float permutOptimalTour ( int[] bestTour, int[] curTour, float bestCost, int x1, int x2 )
    {
        // With one position left every inner position is fixed, so the complete tour is costed
        // against bestCost; a NaN result fails the comparison and is dropped.
        if ( x2 == x1 )
        {
            float cost = calcTourCosts( curTour, bestCost );

            if ( cost < bestCost )
            {
                bestCost = cost;
                System.arraycopy( curTour, 0, bestTour, 0, curTour.length );
            }
        }
        else
        {
            // Brings each vertex from k down to x1 into position x2, permutes x1..x2-1, then swaps
            // back so curTour is restored for the next k. For x1 = 1 and x2 = 3 that is k = 3, 2,
            // 1, giving 3 x 2 = 6 costed tours.
            for ( int k = x2; k >= x1; k-- )
            {
                int t = curTour[k];
                curTour[k] = curTour[x2];
                curTour[x2] = t;

                // bestCost is threaded through the recursion so deeper calls use the tightest
                // limit found so far.
                bestCost = permutOptimalTour( bestTour, curTour, bestCost, x1, x2 - 1 );

                t = curTour[k];
                curTour[k] = curTour[x2];
                curTour[x2] = t;
            }
        }
        return bestCost;
    }



    /**
     * 2-opt: reverses inner tour segments as long as costs improve.
     */
    protected final boolean improveTwoOpt ( int[] tour )
    {
        final int n = tour.length;

        final int[] improvedTour = Arrays.copyOf( tour, n );

        boolean oneImproved = false;
        boolean anyImproved = false;

        // Passes repeat until one accepts no reversal.
        do
        {
            oneImproved = false;

            // Segment lengths run from the full inner range n-2 down to 2, since reversing a
            // single vertex changes nothing. For n = 6 the ranges are (1,4), then (1,3),(2,4),
            // then (1,2),(2,3),(3,4).
            for ( int dx = n - 2; dx > 1; dx-- )
            {
                for ( int x = 1, y = x + dx - 1; y < n - 1; x++, y++ )
                {
                    // Recomputed before every attempt because reversals accepted earlier in this
                    // pass change the tour.
                    final float costsBefore = calcTourCosts( improvedTour, Float.MAX_VALUE );

                    ArrayUtils.intArrayReverse( improvedTour, x, y );

                    final float costsAfter = calcTourCosts( improvedTour, costsBefore );

                    // As in improveMove, only NaN rejects; reversing the same range again undoes
                    // it.
                    if ( Float.isNaN( costsAfter ) )
                    {
                        ArrayUtils.intArrayReverse( improvedTour, x, y );
                    }
                    else
                    {
                        oneImproved = true;
                        anyImproved = true;
                    }
                }
            }
        } while ( oneImproved );

        if ( anyImproved )
        {
            System.arraycopy( improvedTour, 0, tour, 0, n );
            return true;
        }

        return false;
    }

}
