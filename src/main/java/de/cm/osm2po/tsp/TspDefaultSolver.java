/*
 * Reorders a tour of matrix positions in place to lower its cost, by a fixed strategy or by the
 * steps named in the tspChain parameter. params, log and the improve and cost methods come from
 * TspSolverBase.
 */
package de.cm.osm2po.tsp;

import java.util.Arrays;

/**
 * A simple, fast traveling salesman solver.
 * It uses naive 2-Opts and reverses tour components in
 * traveling direction when costs improving (asymmetric TSP).
 */

public class TspDefaultSolver extends TspSolverBase
{


    @Override
    public boolean solveTour(int[] tour)
    {

        final int n = tour.length;

        boolean anyImproved = false;

        String tspChain = params.getProperty("tspChain");

        if (null == tspChain)
        {
            boolean isRing = tour[0] == tour[n - 1];
            // A ring repeats its start at the end, so both limits allow brute force for up to 11
            // distinct stops.
            boolean useBruteForce = isRing ? n <= 12 : n <= 11;
            if (useBruteForce)
            {
                log.debug("Applying BruteForce");
                return improveBruteForce(tour);
            }
            else
            {
                log.debug("Applying naive 2-Opts");

                // Two copies start from different seeds, a greedy tour and a cheapest move, and
                // each alternates two-opt and move until neither improves; the short-circuit tries
                // a move only when two-opt finds nothing.
                int[] tour1 = Arrays.copyOf(tour, n);
                int[] tour2 = Arrays.copyOf(tour, n);

                // var A : init with a greedy tour
                improveGreedy(tour1);
                while (improveTwoOpt(tour1) || improveMove(tour1));
                float cost1 = calcTourCosts(tour1, Float.MAX_VALUE);
                // An unreachable tour costs NaN, mapped to MAX_VALUE so it loses every comparison.
                if (Float.isNaN(cost1)) cost1 = Float.MAX_VALUE;

                // var B : init with a cheapest move
                improveMove(tour2);
                while (improveTwoOpt(tour2) || improveMove(tour2));
                float cost2 = calcTourCosts(tour2, Float.MAX_VALUE);
                if (Float.isNaN(cost2)) cost2 = Float.MAX_VALUE;

                // The cheaper variant wins, ties going to B; if both are unreachable the input
                // stays unchanged and false is returned.
                if (cost1 < cost2)
                {
                    System.arraycopy(tour1, 0, tour, 0, n);
                    anyImproved = true;
                }
                else if (cost2 < Float.MAX_VALUE)
                {
                    System.arraycopy(tour2, 0, tour, 0, n);
                    anyImproved = true;
                }
            }
        }
        else
        {
            // Lowercasing makes chain letters case-insensitive; each letter is passed to improve
            // in order.
            tspChain = tspChain.toLowerCase();
            for (int i = 0; i < tspChain.length(); i++)
            {
                final char c = tspChain.charAt(i);
                final boolean improved = improve(tour, c);
                if (!improved)
                {
                    log.debug("Tour not improved");
                }
                else
                {
                    anyImproved = true;
                    log.debug("Improved Tour Costs: " + calcTourCosts(tour, Float.MAX_VALUE) + " Order:" + Arrays.toString(tour));
                }
            }
        }
        return anyImproved;
    }


}
