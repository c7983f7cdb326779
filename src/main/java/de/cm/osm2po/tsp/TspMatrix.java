/*
 * Cost matrix contract: costs, an initial full tour, and partial tour costs.
 */
package de.cm.osm2po.tsp;

public interface TspMatrix
{


    float[][] getCosts();


    int[] createFullMatrixTour ( boolean asRing );


    float calcTourCosts ( int[] tour, int x, int y, float costLimit );

}
