package de.cm.osm2po.logging;

/**
 * What a {@link Log} writes through. An implementation needs a public
 * no-arg constructor, because Config creates it by class name.
 */
public abstract class LogWriter {

    private int logLevel;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Writes one formatted line of the given level.
     */
    public abstract void write(String line, int level);

    public void close() {
    }
}
