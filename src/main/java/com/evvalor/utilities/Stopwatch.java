package com.evvalor.utilities;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Clocks live in one static, unsynchronized HashMap keyed by name, so use them from a single
 * thread. All times are System.nanoTime differences.
 */
public class Stopwatch {

    private static final String DELIMITER = "\t";
    private static HashMap<String, NamedClock> sClocks = new HashMap<>();

    public static void startClock(String clockName) {
        startClock(clockName, System.nanoTime(), null);
    }

    public static void startClock(String clockName, long startTime) {
        startClock(clockName, startTime, null);
    }

    /**
     * @param clockName The name of the clock. Can be used to refer to the clock itself.
     * @param exportPath If non-null, output times and comments to this file.
     */
    public static void startClock(String clockName, String exportPath) {
        startClock(clockName, System.nanoTime(), exportPath);
    }

    /**
     * @param clockName The name of the clock. Can be used to refer to the clock itself.
     * @param startTimeNanos The moment of "time zero."
     * @param exportPath If non-null, output times and comments to this file.
     */
    public static void startClock(String clockName, long startTimeNanos, String exportPath) {
        NamedClock clock = new NamedClock();
        clock.startTime = startTimeNanos;
        // The last mark starts at the start time, so the first since-last-mark reading equals the
        // since-start reading.
        clock.lastRequestedTime = startTimeNanos;
        // Starting a clock under an existing name replaces the earlier clock.
        NamedClock previous = sClocks.put(clockName, clock);
        if (previous != null) {
            IO.closeQuietly(previous.printWriter);
        }

        if (exportPath != null) {
            try {
                // The file is created or truncated. If opening fails, the trace is printed and the
                // clock runs without export.
                clock.printWriter = new PrintWriter(exportPath);
                // Each row after this header is tab-separated: time since start, delta, comment.
                clock.printWriter.write(String.format("# Rel. timestamp%sDelta (ms)%sComment\n", DELIMITER, DELIMITER));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasClock(String clockName) {
        return sClocks.containsKey(clockName);
    }

    /**
     * Stops the named clock.
     *
     * @param clockName the clock to halt.
     * @return The total time from startClock() until this call.
     */
    public static long stopClock(String clockName) {
        assertClockExists(clockName);

        // Snapshot end time immediately.
        long elapsedTime = getTimeSinceFirstMark(clockName);

        // Removing the clock also closes its export file, if it had one.
        NamedClock clock = sClocks.remove(clockName);
        if (clock != null) {
            IO.closeQuietly(clock.printWriter);
        }
        return elapsedTime;
    }

    /**
     * Used for on-the-fly mark-taking.
     * @param clockName the clock which now has a fresh, shiny mark.
     */
    public static void setMark(String clockName) {
        assertClockExists(clockName);

        NamedClock clock = sClocks.get(clockName);
        // Only moves the last mark. Nothing is logged or written.
        clock.lastRequestedTime = System.nanoTime();
    }

    /**
     * Elapsed time from startClock() until this call.
     * @param clockName The name of the clock to report.
     * @return long in NANOSECONDS
     */
    public static long getTimeSinceFirstMark(String clockName) {
        assertClockExists(clockName);
        return System.nanoTime() - sClocks.get(clockName).startTime;
    }

    public static void logTimeSinceFirstMark(String clockName) {
        logTimeSinceFirstMark(clockName, "");
    }
    public static void logTimeSinceFirstMark(String clockName, String comment) {
        assertClockExists(clockName);

        NamedClock clock = sClocks.get(clockName);
        long elapsedTime = getTimeSinceFirstMark(clockName);
        // Sampled before logging, so the next since-last-mark interval includes the cost of this
        // log call.
        long clockLogStartTime = System.nanoTime();

        if (comment == null || comment.isEmpty()) {
            XLog.d(Stopwatch.class, "[%s] %s ms", clockName, formatNanoTime(elapsedTime));
        } else {
            XLog.d(Stopwatch.class, "[%s] %s ms\t// %s", clockName, formatNanoTime(elapsedTime),
                    comment);
        }

        if (clock.printWriter != null) {
            // Both columns get the same nanosecond count, since the delta here is measured from
            // the start.
            clock.printWriter.write(String.format("%d%s%d%s%s\n", elapsedTime, DELIMITER,
                    elapsedTime, DELIMITER, comment == null ? "" : comment));
        }

        clock.lastRequestedTime = clockLogStartTime;
    }

    /**
     * Elapsed time from the last mark until this call.
     * @param clockName The name of the clock to report.
     * @return long in NANOSECONDS
     */
    public static long getTimeSinceLastMark(String clockName) {
        assertClockExists(clockName);
        return System.nanoTime() - sClocks.get(clockName).lastRequestedTime;
    }

    public static void logTimeSinceLastMark(String clockName) {
        logTimeSinceLastMark(clockName, "");
    }
    public static void logTimeSinceLastMark(String clockName, String comment) {
        assertClockExists(clockName);

        NamedClock clock = sClocks.get(clockName);
        // One sample serves as both the delta and the new mark, so consecutive deltas add up with
        // no gaps.
        long currentTime = System.nanoTime();
        long elapsedTime = currentTime - clock.lastRequestedTime;

        if (comment == null || comment.isEmpty()) {
            XLog.d(Stopwatch.class, "[%s] %s ms", clockName, formatNanoTime(elapsedTime));
        } else {
            XLog.d(Stopwatch.class, "[%s] %s ms\t// %s", clockName, formatNanoTime(elapsedTime),
                    comment);
        }

        if (clock.printWriter != null) {
            // The first column re-reads nanoTime, so it can be slightly later than the delta's
            // end.
            clock.printWriter.write(String.format("%d%s%d%s%s\n",
                    System.nanoTime() - clock.startTime, DELIMITER,
                    elapsedTime, DELIMITER, comment == null ? "" : comment));
        }
        clock.lastRequestedTime = currentTime;
    }

    private static void assertClockExists(String clockName) {
        Asserts.assertTrue(sClocks.containsKey(clockName), "Clock does not exist");
    }

    private static String formatNanoTime(long nanoTime) {
        return String.format("%d.%06d",
            TimeUnit.NANOSECONDS.toMillis(nanoTime), nanoTime % 1000000);
    }

    public static class NamedClock {
        long startTime;
        long lastRequestedTime;
        PrintWriter printWriter;
    }
}
