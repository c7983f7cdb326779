package de.cm.osm2po.logging;

import java.io.PrintStream;

/**
 * Console writer. printTo 0 (default): error and fatal to stderr, the rest
 * to stdout; 1: everything to stdout; 2: everything to stderr.
 */
public class Log2poConsoleWriter extends LogWriter {

    private int printTo = 0;

    public void setPrintTo(int printTo) {
        this.printTo = printTo;
    }

    @Override
    public void write(String line, int level) {
        PrintStream ps = printTo == 1 ? System.out : printTo == 2 ? System.err
                : level >= 8 ? System.err : System.out;
        ps.println(line);
    }

    @Override
    public void close() {
        System.out.flush();
        System.err.flush();
    }
}
