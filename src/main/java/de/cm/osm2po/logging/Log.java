/*
 * Passes leveled text messages to a list of LogWriters, each message filtered twice: first against
 * the Log's own level, then against each writer's level. record is the single path every level
 * method takes; it prefixes the level name, optionally the thread name, and writes each line of a
 * multi-line message separately. std() lazily builds one shared instance with a console writer,
 * and the synchronized methods guard the writer list.
 */
package de.cm.osm2po.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Levels: 2 data, 3 bugfix, 4 debug, 5 progress, 6 warn, 7 info, 8 error,
 * 9 fatal. A message reaches a LogWriter if both the Log's level and the
 * writer's level let it through.
 */
public class Log {

    /**
     * Indexed directly by level, so levels must lie in 0..9; entries 0 and 1 have no name.
     */
    private static final String[] NAMES = {"", "", "DATA", "BUGFIX", "DEBUG",
            "PROGRESS", "WARN", "INFO", "ERROR", "FATAL"};

    private static Log std;

    private List<LogWriter> logWriters = new ArrayList<LogWriter>();
    /**
     * 6 lets warn, info, error and fatal through and drops levels 2 to 5.
     */
    private int logLevel = 6;
    private boolean logThreadId;

    /**
     * One shared Log that writes to the console.
     */
    public static synchronized Log std() {
        if (null == std) {
            std = new Log();
            std.addLogWriter(new Log2poConsoleWriter());
        }
        return std;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setLogThreadId(boolean logThreadId) {
        this.logThreadId = logThreadId;
    }

    public synchronized void addLogWriter(LogWriter logWriter) {
        logWriters.add(logWriter);
    }

    public synchronized void removeAllLogWriters() {
        logWriters.clear();
    }

    /**
     * Lets a caller skip building a costly message: true only if the Log's level passes and at
     * least one writer accepts the level.
     */
    public synchronized boolean isEnabled(int level) {
        if (level < logLevel) {
            return false;
        }
        for (LogWriter w : logWriters) {
            if (level >= w.getLogLevel()) {
                return true;
            }
        }
        return false;
    }

    public synchronized void record(String msg, int level) {
        if (level < logLevel) {
            return;
        }
        // Pads the name to eight characters so messages line up, e.g. "WARN" followed by four
        // spaces and the separator.
        String prefix = String.format("%-8s ", NAMES[level]);
        if (logThreadId) {
            prefix += "[" + Thread.currentThread().getName() + "] ";
        }
        // valueOf turns a null message into "null"; splitting gives every line its own prefix, as
        // with the stack trace lines from translateError.
        String[] lines = String.valueOf(msg).split("\n");
        for (LogWriter w : logWriters) {
            if (level >= w.getLogLevel()) {
                for (String line : lines) {
                    w.write(prefix + line, level);
                }
            }
        }
    }

    public void data(String msg) {
        record(msg, 2);
    }

    public void bugfix(String msg) {
        record(msg, 3);
    }

    public void debug(String msg) {
        record(msg, 4);
    }

    public void progress(String msg) {
        record(msg, 5);
    }

    public void warn(String msg) {
        record(msg, 6);
    }

    public void info(String msg) {
        record(msg, 7);
    }

    public void error(String msg) {
        record(msg, 8);
    }

    public void error(Throwable t) {
        record(translateError(t, 10), 8);
    }

    public void fatal(String msg) {
        record(msg, 9);
    }

    public void fatal(Throwable t) {
        record(translateError(t, 10), 9);
    }

    public synchronized void close() {
        for (LogWriter w : logWriters) {
            w.close();
        }
    }

    /**
     * The throwable and the first n lines of its stack trace as text.
     */
    public static String translateError(Throwable t, int n) {
        StringBuilder sb = new StringBuilder(String.valueOf(t));
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < n && i < st.length; i++) {
            sb.append("\n    at ").append(st[i]);
        }
        return sb.toString();
    }
}
