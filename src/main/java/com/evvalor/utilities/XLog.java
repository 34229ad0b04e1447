package com.evvalor.utilities;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Each message goes to logcat and to every registered PrintWriter.
 */
public class XLog {
    /**
     * A helper interface that can be implemented by any class to decide whether
     * its debug messages are logged.
     */
    public static interface Debuggable {
        public boolean isDebugging();
    }

    private static boolean sShowDebug;

    private final static ArrayList<PrintWriter> LOG_WRITERS = new ArrayList<>();

    public static void setShowDebug(boolean isDebugging) {
        sShowDebug = isDebugging;
    }

    /**
     * @param object
     *            Any object of any type. Note that not all tags support all
     *            types, but usually a String or Class will provide reasonable
     *            results.
     * @return A tag representing the object, based on Java reflection.
     */
    public static String getTag(Object object) {
        // Anonymous classes have an empty simple name, so they fall back to the full class name.
        if (object == null) {
            return "null";
        } else if (object instanceof String) {
            return ((String) object);
        } else if (object instanceof Class<?>) {
            return ((Class<?>) object).getSimpleName();
        } else {
            return TextUtils.isEmpty(object.getClass().getSimpleName()) ? object.getClass().getName()
                    : object.getClass().getSimpleName();
        }
    }

    /**
     * Log writers are PrintWriters registered with the Xlog utility in order to provide additional logging functionality.
     */
    public static synchronized void registerLogWriter(PrintWriter writer) {
        LOG_WRITERS.add(writer);
    }

    /** Removes a log writer if it previously registered. */
    public static synchronized void unregisterLogWriter(PrintWriter writer) {
        LOG_WRITERS.remove(writer);
    }

    ////////////////////////////////////// Log levels

    public static void w(Object object, String message, Object... args) {
        // message is a format string, so a literal % must be written as %%.
        writeOutput(Log.WARN, getTag(object), String.format(message, args));
    }

    public static void d(Object object, String message, Object... args) {
        writeOutput(Log.DEBUG, getTag(object), String.format(message, args));
    }

    public static void v(Object object, String message, Object... args) {
        writeOutput(Log.VERBOSE, getTag(object), String.format(message, args));
    }

    public static void e(Object object, String message, Object... args) {
        writeOutput(Log.ERROR, getTag(object), String.format(message, args));
    }

    public static void e(Object object, Throwable e, String message, Object... args) {
        writeOutput(Log.ERROR, getTag(object), String.format(message, args), e);
    }

    /** Logs the message only when debug output is enabled via setShowDebug */
    public static void x(Object object, String message, Object... args) {
        // When debug output is off, String.format is skipped, so args are never formatted.
        if (sShowDebug) {
            writeOutput(Log.DEBUG, getTag(object), String.format(message, args));
        }
    }

    /** eXclusively logs only when the Debuggable can debug */
    public static void X(Debuggable instance, String message, Object... args) {
        if (instance.isDebugging()) {
            writeOutput(Log.DEBUG, getTag(instance), String.format(message, args));
        }
    }

    private static void writeOutput(int logLevel, String tag, String message) {
        writeOutput(logLevel, tag, message, null);
    }

    private static void writeOutput(int logLevel, String tag, String message, Throwable t) {
        if (t != null) {
            // The stack trace follows the message on new lines, and the writers receive the same
            // text.
            message += "\n" + Log.getStackTraceString(t);
        }
        Log.println(logLevel, tag, message);
        synchronized (XLog.class) {
            for (PrintWriter writer : LOG_WRITERS) {
                // Example writer line: "W/MainActivity: text".
                writer.println(String.format("%s/%s: %s", interpretLevel(logLevel), tag, message));
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Variadic Log Functions
    //
    // Convenience functions for quickly logging lists of objects.
    ////////////////////////////////////////////////////////////////////////////
    /** Logs the arguments as a comma-separated list. */
    public static void x(Object object, Object... args) {
        // A call whose second argument is a String binds to the formatted overload instead of this
        // one.
        x(object, getPlainArgsListFormat(args), args);
    }

    /**
     * Builds a format string with one "%s" per argument, separated by commas
     */
    private static String getPlainArgsListFormat(Object... noFmtObj) {
        // Three args give "%s, %s, %s". No args give an empty format.
        StringBuilder builder = new StringBuilder("");
        if (noFmtObj.length > 0) {
            for (int i = 0; i < (noFmtObj.length - 1); i++) {
                builder.append("%s, ");
            }
            builder.append("%s");
        }
        return builder.toString();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Advanced Features
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Executes the runnable with a temporary log writer, which is closed
     * afterwards.
     */
    public static void withLogger(PrintWriter writer, Runnable runnable) {
        // A null writer is allowed: the runnable still runs, only without extra output.
        if (writer != null) {
            registerLogWriter(writer);
        }

        try {
            runnable.run();
        } finally {
            if (writer != null) {
                unregisterLogWriter(writer);
                writer.close();
            }
        }

    }

    /**
     * Logs all public non-static fields of {@code instance}
     *
     * @param object
     *            The tag source for this log line
     * @param field
     *            The name printed before each field name
     */
    public static void logFields(Object object, String field, Object instance) {
        // getFields returns public fields only, including inherited ones. Static fields are
        // skipped.
        Field[] fields = instance.getClass().getFields();
        for (Field field2 : fields) {
            if (!Modifier.isStatic(field2.getModifiers())) {
                try {
                    XLog.d(object, "%s.%s = %s", field, field2.getName(), field2.get(instance));
                } catch (IllegalAccessException e) {
                    // Fields that cannot be read are logged instead of aborting the loop.
                    XLog.d(object, "%s.%s: IllegalAccessException", field, field2.getName());

                }
            }
        }
    }

    /**
     * Levels not listed, such as INFO or ASSERT, print as D.
     */
    private static String interpretLevel(int logLevel) {
        switch (logLevel) {
            case Log.ERROR:
                return "E";

            case Log.WARN:
                return "W";

            case Log.VERBOSE:
                return "V";

            default:
                return "D";
        }
    }
}
