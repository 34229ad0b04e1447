package com.evvalor.utilities;

/**
 * A normal log line that will not be shown unless we are in verbose release.
 * These are meant to be used for extra information that can provide context around
 * release bugs, but are too noisy to be shown during verbose release.
 */
public class Breadcrumbs {
    /**
     * Defaults to logging, so breadcrumbs work without any setup.
     */
    private static BreadcrumbDropper sBreadcrumbDropper = new LoggingBreadCrumbDropper();

    /**
     * Replaces the dropper process-wide for every later call. A null dropper is what
     * throwIfNotInitialized checks for.
     */
    public static void setBreadcrumbDropper(BreadcrumbDropper breadcrumbDropper) {
        sBreadcrumbDropper = breadcrumbDropper;
    }

    private static void throwIfNotInitialized() {
        Asserts.assertNotNull(sBreadcrumbDropper, "Breadcrumbs was used before it was initialized");
    }

    /**
     * Simplest logger ever.
     */
    public static class LoggingBreadCrumbDropper implements BreadcrumbDropper {
        /**
         * drop maps to XLog.x, dropLoudly to XLog.w, and dropHandledException to XLog.e.
         */
        @Override
        public void drop(Object source, String format, Object... args) {
            XLog.x(source, format, args);
        }

        @Override
        public void dropLoudly(Object source, String format, Object... args) {
            XLog.w(source, format, args);
        }

        @Override
        public void dropHandledException(Object source, Throwable e, String formattedMessage) {
            XLog.e(source, e, formattedMessage);
        }
    }

    /**
     * Interface allowing us to customize the way breacrumbs are dropped.
     */
    public static interface BreadcrumbDropper {
        /**
         * A normal log line that will not be shown unless we are in verbose release.
         * These are meant to be used for extra information that can provide context around
         * release bugs, but are too noisy to be shown during verbose release.
         *
         * @param source Context for where this came from
         * @param format Log line formatter
         * @param args   Log line arguments
         */
        public void drop(Object source, String format, Object... args);

        /**
         * REALLY important information. This log line should always be shown to release.
         * <p>
         * Use carefully. If something absolutely critical happens, that is a 'loud' drop.
         *
         * @param source Context for where this came from
         * @param format Log line formatter
         * @param args   Log line arguments
         */
        public void dropLoudly(Object source, String format, Object... args);

        /**
         * Log a handled exception. This is considered loud.
         *
         * @param source  Context for where this came from
         * @param e       The encountered exception
         * @param message Log line
         */
        public void dropHandledException(final Object source, final Throwable e, final String message);
    }

    /**
     * Format a breadcrumb, prefixed with the tag of its source.
     */
    public static String formatBreadcrumb(Object source, String format, Object... args) {
        throwIfNotInitialized();
        // Formats only; nothing is sent to the dropper. For example, tag "Foo" with format "%d
        // items" and arg 3 gives "Foo:3 items". String.format uses the default locale.
        return XLog.getTag(source) + ":" + String.format(format, args);
    }

    /**
     * A normal log line that will not be shown unless we are in verbose release.
     * These are meant to be used for extra information that can provide context around
     * release bugs, but are too noisy to be shown during verbose release.
     *
     * @param source Context for where this came from
     * @param format Log line formatter
     * @param args   Log line arguments
     */
    public static void drop(Object source, String format, Object... args) {
        throwIfNotInitialized();
        // Dispatches to whichever dropper is current at call time.
        sBreadcrumbDropper.drop(source, format, args);

    }

    /**
     * REALLY important information. This log line should always be shown to release.
     * <p>
     * Use carefully. If something absolutely critical happens, that is a 'loud' drop.
     *
     * @param source Context for where this came from
     * @param format Log line formatter
     * @param args   Log line arguments
     */
    public static void dropLoudly(Object source, String format, Object... args) {
        throwIfNotInitialized();
        sBreadcrumbDropper.dropLoudly(source, format, args);
    }

    /**
     * Log a handled exception. This is like {@link #dropLoudly(Object, String, Object...)} but used to indicate
     * we encountered an error that was handled.
     *
     * @param source  Context for where this came from
     * @param e       The encountered exception
     * @param message Log line
     */
    public static void dropHandledException(final Object source, final Throwable e, final String message) {
        throwIfNotInitialized();
        // message is passed through as-is, not formatted.
        sBreadcrumbDropper.dropHandledException(source, e, message);
    }

}
