package com.evvalor.android.loglib;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This class checks conditions, and throws an exception if the condition is not met.  Fails fast.
 */
public class Check {
    /**
     * Builds the exception reflectively. A (String) constructor gets the message; otherwise the
     * no-argument constructor is used and the message is dropped. Any reflection failure,
     * including the constructor itself throwing, ends as IllegalStateException with the message
     * instead of the requested type.
     */
    private static <T extends Throwable> void check(Class<T> exceptionType, boolean expression, Object errorMessage) throws T {
        if (expression) {
            return;
        }

        // A null message becomes the text "null". The same holds for every check below.
        String msg = String.valueOf(errorMessage);
        try {
            Constructor<T> constructor = exceptionType.getConstructor(String.class);
            throw constructor.newInstance(msg);
        } catch (NoSuchMethodException e) {
            try {
                // Try default constructor
                throw exceptionType.newInstance();
            } catch (InstantiationException e1) {
                throw new IllegalStateException(msg); // Somethings wrong with our implementaion
            } catch (IllegalAccessException e1) {
                throw new IllegalStateException(msg); // Somethings wrong with our implementaion
            }
        } catch (InstantiationException e) {
            throw new IllegalStateException(msg); // Somethings wrong with our implementaion

        } catch (IllegalAccessException e) {
            throw new IllegalStateException(msg); // Somethings wrong with our implementaion

        } catch (InvocationTargetException e) {
            throw new IllegalStateException(msg); // Somethings wrong with our implementaion
        }
    }

    /**
     * Throws a <code>IllegalStateException</code>
     *
     * @param expression
     * @param errorMessage
     */
    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Throws a <code>IllegalArgumentException</code>
     *
     * @param expression
     * @param errorMessage
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Throws a <code>IOException</code>
     *
     * @param expression
     * @param errorMessage
     */
    public static void checkIO(boolean expression, Object errorMessage) throws IOException {
        // This is the only check here that throws a checked exception, so callers must declare or
        // catch IOException.
        if (!expression) {
            throw new IOException(String.valueOf(errorMessage));
        }
    }

    /**
     * Throws a <code>NullPointerException</code>
     *
     * @param obj
     * @param errorMessage
     */
    public static void notNull(Object obj, Object errorMessage) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
    }

    /**
     * Throws a <code>ClassCastException</code>
     *
     * @param obj
     * @param cls
     * @param errorMessage
     */
    public static void is(Object obj, Class cls, Object errorMessage) {
        // A null obj is never an instance, so it always throws here.
        if (!cls.isInstance(obj)) {
            throw new ClassCastException(String.valueOf(errorMessage));
        }
    }
}
