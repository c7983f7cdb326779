/*
 * Checks that a Log passes a message to a writer only when both the log's own level and that
 * writer's level let it through, and that Config turns its log settings into console output split
 * between System.out and System.err. ListWriter keeps every line it is handed, so the first test
 * can count what reached each writer. The second test swaps the standard streams and restores them
 * in a finally block before it checks the captured text.
 */
package de.cm.osm2po.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogTest {

    /**
     * Records each line it is given and ignores the level argument, so filtering seen here comes
     * only from the Log and the writer's own level.
     */
    static class ListWriter extends LogWriter {
        List<String> lines = new ArrayList<String>();

        public void write(String line, int level) {
            lines.add(line);
        }
    }

    @Test
    void bothLevelsFilter() {
        Log log = new Log();
        assertFalse(log.isEnabled(9)); // no writer: silent
        ListWriter verbose = new ListWriter(), quiet = new ListWriter();
        verbose.setLogLevel(4);
        quiet.setLogLevel(8);
        log.addLogWriter(verbose);
        log.addLogWriter(quiet);
        // Log level 6 lies between the writers' levels 4 and 8: debug reaches neither writer, warn
        // passes only the verbose one, and error passes both.
        log.setLogLevel(6);
        log.debug("d");
        log.warn("w");
        log.error("e");
        assertEquals(2, verbose.lines.size());
        assertEquals(1, quiet.lines.size());
        assertTrue(verbose.lines.get(0).endsWith("w") && quiet.lines.get(0).endsWith("e"));
        // fatal writes the exception's text as one line and its stack frames as further lines;
        // frames start in this test class, so one contains "at de.cm.osm2po".
        log.fatal(new IllegalStateException("x"));
        assertTrue(quiet.lines.get(1).endsWith("IllegalStateException: x"));
        assertTrue(quiet.lines.get(2).contains("at de.cm.osm2po"));
        // With the log at 2, the most permissive writer decides isEnabled: 4 passes the verbose
        // writer, but 3 passes no writer.
        log.setLogLevel(2);
        assertTrue(log.isEnabled(4));
        assertFalse(log.isEnabled(3));
        log.setLogThreadId(true);
        log.debug("a\nb"); // each line on its own, naming the thread
        // Only the last line is checked: "b" arrives as a line of its own and still carries the
        // thread name.
        assertTrue(verbose.lines.get(verbose.lines.size() - 1).contains(Thread.currentThread().getName()));
        assertTrue(verbose.lines.get(verbose.lines.size() - 1).endsWith("b"));
        log.removeAllLogWriters();
        assertFalse(log.isEnabled(9));
    }

    @Test
    void configRoutesConsoleOutput() {
        // The originals are kept so the finally block can put them back; otherwise later tests
        // would print into these buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(), bErr = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bOut, true));
        System.setErr(new PrintStream(bErr, true));
        try {
            // The log lets debug through, but the console level is info: the test expects the
            // warning to be absent from System.out, info on System.out and error only on
            // System.err.
            Log log = new Config(new String[] {"log.level=debug", "log.console.level=info"}).getLog();
            log.warn("not shown");
            log.info("to out");
            log.error("to err");
            // log.console.to=err sends even info output to System.err.
            log = new Config(new String[] {"log.console.to=err"}).getLog();
            log.info("all err");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertFalse(bOut.toString().contains("not shown"));
        assertTrue(bOut.toString().contains("to out") && !bOut.toString().contains("to err"));
        assertTrue(bErr.toString().contains("to err") && bErr.toString().contains("all err"));
    }
}
