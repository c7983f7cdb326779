package de.cm.osm2po.misc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Properties;

public class Utils {

    private Utils() {
        // Static class
    }

    /**
     * Formats a number for the log with digit grouping.
     */
    public static String DF(long n) {
        return new DecimalFormat("#,##0").format(n);
    }

    public static String DF(double d) {
        return new DecimalFormat("#,##0.##").format(d);
    }

    /**
     * The heap memory still free, as text.
     */
    public static String MB() {
        return DF(getMemoryAvailable() / (1024 * 1024)) + "M";
    }

    /**
     * The bytes the heap can still give.
     */
    public static long getMemoryAvailable() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    }

    /**
     * The smallest prime >= n.
     */
    public static long findNextPrime(long n) {
        for (long p = Math.max(n, 2);; p++) {
            boolean isPrime = true;
            for (long d = 2; d * d <= p && isPrime; d++) {
                isPrime = p % d != 0;
            }
            if (isPrime) {
                return p;
            }
        }
    }

    /**
     * Creates a new empty file in dir.
     */
    public static File createTmpFile(File dir) {
        try {
            return File.createTempFile("osm2po_", ".tmp", dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks for a file (isFile) or a directory in the working folder, then
     * in the folder of the jar. Returns null if found in neither.
     */
    public static File findFileOrDir(String name, boolean isFile) {
        File[] candidates = {new File(name), new File(getJarDir(), name)};
        for (File f : candidates) {
            if (isFile ? f.isFile() : f.isDirectory()) {
                return f;
            }
        }
        return null;
    }

    /**
     * The folder of the running jar, or the classes folder.
     */
    public static File getJarDir() {
        try {
            File f = new File(Utils.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            return f.isFile() ? f.getParentFile() : f;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads "k1=v1,k2=v2" into Properties.
     */
    public static Properties readCsvArgsIntoProperties(String csvArgs) {
        Properties props = new Properties();
        if (csvArgs != null) {
            for (String kv : csvArgs.split(",")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    props.setProperty(kv.substring(0, i).trim(),
                            kv.substring(i + 1).trim());
                }
            }
        }
        return props;
    }

    public static byte[] loadFileIntoByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
