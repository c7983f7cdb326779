package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

public interface TspSolver {

    /**
     *
     * @param tspMatrix  Path costs matrix, is not modified.
     * @param params     May be null
     * @param log        May be null
     */
    void init(final TspMatrix tspMatrix, Properties params, Log log);

    /**
     * @param tour Vertex indexes, or else order of vertexes, independec of source order.
     *             So, vertexIds[] = {3, 67, 66, 1, 4} will result a tour array like: {4, 3, 2, 0, 1}.
     * @return Returns true, if tour is improved, otherwhise false.
     */
    boolean solveTour(final int[] tour);



}
