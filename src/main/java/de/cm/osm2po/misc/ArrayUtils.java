package de.cm.osm2po.misc;

import java.util.Arrays;

public class ArrayUtils {

    private ArrayUtils() {
        // Static class
    }

    /**
     * Moves len elements from index from to index to, the elements between
     * are shifted. move(a, y, x, len) undoes move(a, x, y, len).
     */
    public static void intArrayMove(int[] arr, int from, int to, int len) {
        int[] tmp = Arrays.copyOfRange(arr, from, from + len);
        if (from < to) {
            System.arraycopy(arr, from + len, arr, from, to - from);
        } else {
            System.arraycopy(arr, to, arr, to + len, from - to);
        }
        System.arraycopy(tmp, 0, arr, to, len);
    }

    /**
     * Reverses the elements x..y inclusive.
     */
    public static void intArrayReverse(int[] arr, int x, int y) {
        for (; x < y; x++, y--) {
            int tmp = arr[x];
            arr[x] = arr[y];
            arr[y] = tmp;
        }
    }

    /**
     * The distinct values of arr, sorted.
     */
    public static int[] intArrayDistinct(int[] arr) {
        int[] sorted = Arrays.copyOf(arr, arr.length);
        Arrays.sort(sorted);
        int n = 0;
        for (int i = 0; i < sorted.length; i++) {
            if (0 == i || sorted[i] != sorted[n - 1]) {
                sorted[n++] = sorted[i];
            }
        }
        return Arrays.copyOf(sorted, n);
    }

    /**
     * All arrays one after another, null arrays are left out.
     */
    public static int[] intArrayConcat(int[][] arrs) {
        int n = 0;
        for (int[] arr : arrs) {
            n += null == arr ? 0 : arr.length;
        }
        int[] result = new int[n];
        n = 0;
        for (int[] arr : arrs) {
            if (arr != null) {
                System.arraycopy(arr, 0, result, n, arr.length);
                n += arr.length;
            }
        }
        return result;
    }
}
