package com.evvalor.android.loglib;

import android.util.Log;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Time-saving logger.
 *
 */
public class Lg {
    private static final ArrayList<PrintWriter> LOG_WRITERS = new ArrayList<>();
    private static int sXPriority = Log.DEBUG;

    private static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Gets the appropriate tag for logging given an Object.  A String is used as-is.  If the object is of
     * type class, for instance <code>getTag(MyClass.class)</code>, its simple name "MyClass" is returned
     * (nested classes use their enclosing class's tag).
     * If it is any other object, then the tag of its class will be used.
     *
     * @param obj
     */
    public static String getTag(Object obj) {
        String result = null;

        if (obj == null) {
            result = "null";
        } else if (obj instanceof String) {
            result = (String) obj;

        } else if (obj instanceof Class) {
            Class objCls = (Class) obj;

            // This recurses, so a class nested several levels deep takes its outermost class's
            // tag. For example, Outer.Inner.Deep gives "Outer".
            if (objCls.getEnclosingClass() != null) {
                result = getTag(objCls.getEnclosingClass());

            } else if (!isEmpty(objCls.getSimpleName())) {
                result = objCls.getSimpleName();

            } else {
                // Reached only for a top-level class with a blank simple name.
                result = objCls.getName();
            }

        } else {
            result = getTag(obj.getClass());
        }

        return result;
    }

    public static synchronized void registerLogWriter(PrintWriter logWriter) {
        // A writer added twice gets every line twice. Unregistering removes one occurrence.
        LOG_WRITERS.add(logWriter);
    }

    public static synchronized void unregisterLogWriter(PrintWriter logWriter) {
        LOG_WRITERS.remove(logWriter);
    }

    /**
     * format is a Formatter pattern even with no args, so a literal % must be written %%.
     */
    public static void w(Object obj, String format, Object... args) {
        writeOutput(Log.WARN, getTag(obj), String.format(format, args));
    }


    public static void d(Object obj, String format, Object... args) {
        writeOutput(Log.DEBUG, getTag(obj), String.format(format, args));
    }

    public static void v(Object obj, String format, Object... args) {
        writeOutput(Log.VERBOSE, getTag(obj), String.format(format, args));
    }

    public static void e(Object obj, String format, Object... args) {
        writeOutput(Log.ERROR, getTag(obj), String.format(format, args));
    }

    public static void e(Object obj, Throwable ex, String format, Object... args) {
        String msg = String.format(format, args);

        if (ex != null) {
            msg = msg + "\n" + Log.getStackTraceString(ex);
        }

        writeOutput(Log.ERROR, getTag(obj), msg);
    }

    /**
     * Logs a cool message!  Only will be executed on debug builds.
     *
     * @param obj
     * @param format
     * @param args
     */
    public static void x(Object obj, String format, Object... args) {
        // The caller still evaluates the arguments. Only formatting and output are skipped while
        // RunConfig reports non-debug, which is its default.
        if (RunConfig.isDebug()) {
            writeOutput(sXPriority, getTag(obj), String.format(format, args));
        }
    }

    public static void setXPriority(int newPriority) {
        sXPriority = newPriority;
    }

    /**
     * Logcat gets the real priority first. Each writer then gets one line like "W/Tag: message",
     * in registration order.
     */
    private static void writeOutput(int logType, String tag, String message) {
        Log.println(logType, tag, message);
        synchronized (Lg.class) {
            for (PrintWriter writer : LOG_WRITERS) {
                writer.println(String.format("%s/%s: %s",
                        interpretLevel(logType), tag, message));
            }
        }
    }

    private static String interpretLevel(int logType) {
        switch (logType) {
            case Log.WARN:
                return "W";

            case Log.VERBOSE:
                return "V";

            case Log.ERROR:
                return "E";

            case Log.DEBUG:
            // INFO, ASSERT and other levels are labelled D for writers, though logcat keeps the
            // real level.
            default:
                return "D";
        }
    }
}
