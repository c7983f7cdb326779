/*
 * Checks ArrayUtils' in-place moves, reversal, concatenation and distinct values, and Utils' prime
 * search, parsing of comma separated key=value arguments and file lookup beside the classes
 * folder.
 */
package de.cm.osm2po.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void arrayMovesAndSets() {
        // TspSolverBase undoes a move by swapping from and to
        int[] a = {0, 1, 2, 3, 4, 5, 6};
        ArrayUtils.intArrayMove(a, 1, 4, 1);
        // Moving one element from 1 to 4 shifts elements 2 to 4 one place left.
        assertArrayEquals(new int[] {0, 2, 3, 4, 1, 5, 6}, a);
        ArrayUtils.intArrayMove(a, 4, 1, 1);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6}, a);
        // A block of length 2 starting at 5 goes to index 1: {0,1,2,3,4,5,6} becomes
        // {0,5,6,1,2,3,4}.
        ArrayUtils.intArrayMove(a, 5, 1, 2);
        assertArrayEquals(new int[] {0, 5, 6, 1, 2, 3, 4}, a);

        // Both bounds are inclusive: slots 1 to 4 hold 5,6,1,2 and become 2,1,6,5.
        ArrayUtils.intArrayReverse(a, 1, 4);
        assertArrayEquals(new int[] {0, 2, 1, 6, 5, 3, 4}, a);

        // A null row adds nothing, and intArrayDistinct returns its values sorted with duplicates
        // dropped.
        assertArrayEquals(new int[] {4, 1, 2, 3},
                ArrayUtils.intArrayConcat(new int[][] {{4, 1}, null, {2, 3}}));
        assertArrayEquals(new int[] {1, 2, 3, 4},
                ArrayUtils.intArrayDistinct(new int[] {4, 1, 2, 4, 3, 1}));
    }

    @Test
    void primesCsvAndLookup() {
        assertEquals(101, Utils.findNextPrime(100));
        // A prime argument is returned as it is.
        assertEquals(101, Utils.findNextPrime(101));

        // The spaces after the commas are dropped from the keys.
        Properties p = Utils.readCsvArgsIntoProperties("maxCost=5, findShortestPath=true");
        assertEquals("5", p.getProperty("maxCost"));
        assertEquals("true", p.getProperty("findShortestPath"));

        // found beside the classes folder (jar dir), not in the working dir
        File dir = Utils.getJarDir();
        assertEquals(new File(dir, "de"), Utils.findFileOrDir("de", false));
        // The same name with the flag set to true gives null, as does a name that exists nowhere.
        assertNull(Utils.findFileOrDir("de", true));
        assertNull(Utils.findFileOrDir("no-such-file.xyz", true));
    }
}
