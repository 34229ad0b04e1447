/*
 * Defines the app's analytics vocabulary: event objects bound to one shared Firebase logger,
 * string constants for parameter names and values, and helpers that turn raw counts, durations and
 * image sizes into coarse bucket labels. Nested classes group these constants by feature. Session
 * start and stop go through the Analytics utility with the same logger. Every Analytics.Event here
 * refers to the static FIREBASE logger, so that field has to be initialized before any of them.
 */
package com.evvalor.apps.fuse.analytics;

import android.content.Context;
import android.graphics.Rect;

import com.evvalor.utilities.XLog;
import com.evvalor.utilities.analytics.Analytics;
import com.evvalor.utilities.analytics.AnalyticsLogger;

public class Events {

    /**
     * Passes the shared FIREBASE logger so that session calls reach the same logger as every event
     * defined below.
     */
    public static void startSession(Context context) {
        Analytics.startSession(context, false, FIREBASE);
    }

    public static void stopSession(Context context) {
        Analytics.stopSession(context, FIREBASE);
    }


    /**
     * Returns the bucket label that the given value falls into; values past the last numeric
     * bucket get the final (open-ended) label.
     */
    private static String getBucket(long valueToFindBucketFor, String[] buckets) {
        // The label carried forward is the largest threshold not above the value, but a value
        // below the first threshold (for example a negative one) still gets buckets[0].
        String bucketForPauseCount = buckets[0];
        // Only entries up to index length-2 are parsed, so the last entry may be free text such as
        // "3+ hours"; every other entry must parse as an int, and the array needs at least two
        // entries. With PAUSE_COUNT_BUCKETS, 7 passes "0" through "5", is below "10", and returns
        // "5".
        for (int i = 0; i < buckets.length - 1; i++) {
            if (valueToFindBucketFor < Integer.parseInt(buckets[i])) {
                return bucketForPauseCount;
            }
            bucketForPauseCount = buckets[i];
        }
        // The loop never returns for a value at or above the last parsed threshold, so equality is
        // handled here: 10800 recorded seconds returns "10800" while 10801 falls through to "3+
        // hours".
        if (valueToFindBucketFor == Integer.parseInt(buckets[buckets.length - 2])) {
            return buckets[buckets.length - 2];
        }
        return buckets[buckets.length - 1];
    }

    /**
     * Static fields initialize in textual order, so this must stay above the Event fields in this
     * class or they would be built with a null logger; creating it runs the
     * FirebaseAnalyticsLogger constructor, which reads the application context as soon as Events
     * is loaded.
     */
    private final static AnalyticsLogger FIREBASE = new FirebaseAnalyticsLogger();
    public final static Analytics.Event QR_CODE_SCANNED = new Analytics.Event("QR Code Scanned", FIREBASE);
    public final static Analytics.Event QR_CODE_SCANNED_TIMED = new Analytics.Event("QR Code Scanned Timed", FIREBASE);
    public final static Analytics.Event QR_CODE_ACTIVITY_CANCELED = new Analytics.Event("QR Code Screen Cancel", FIREBASE);
    public final static Analytics.Event QR_CODE_ACTIVITY_SUCCESS = new Analytics.Event("QR Code Screen Success", FIREBASE);

    public final static class Gallery {
        public static final Analytics.Event GALLERY_MULTI_SELECT_CANCEL = new Analytics.Event("Library Muti-Select Canceled", FIREBASE);
        public static final Analytics.Event GALLERY_VIEW_OPENED = new Analytics.Event("Library View Opened", FIREBASE);
    }

    /**
     * Holds capture event names, parameter keys and bucket tables; the getBucketFor methods reduce
     * raw numbers to one of a fixed set of labels from those tables.
     */
    public final static class Capture {
        // Keys
        public static final String PAUSE_COUNT = "Pause Count";
        public static final String RECORDED_SECONDS = "Recorded Seconds";
        public static final String PAUSED_SECONDS = "Paused Seconds";
        public static final String ORIENTATION = "Orientation";

        // Buckets
        private static final String[] PAUSE_COUNT_BUCKETS = {
                "0", "1", "2", "3", "4", "5", "10", "30"};
        /**
         * Thresholds run up to 10800 (three hours in seconds); the last entry is only returned for
         * larger values and is never parsed. For example 50 returns "45" and 0 returns "1".
         */
        private static final String[] RECORDED_SECONDS_BUCKETS = {
                "1", "2", "3","4","5", "10", "15", "20", "30", "45", "60", "120", "180", "240", "300", "600", "900", "1800",
                "2700", "3500", "5760", "7200", "10800", "3+ hours"};
        /**
         * Holds the same values as RECORDED_SECONDS_BUCKETS in a separate array, so editing one
         * table does not change the other.
         */
        private static final String[] PAUSED_SECONDS_BUCKETS = {
                "1","2","3","4","5", "10", "15", "20", "30", "45", "60", "120", "180", "240", "300", "600", "900", "1800",
                "2700", "3500", "5760", "7200", "10800", "3+ hours"};

        public static final Analytics.Event VIDEO_RECORDED = new Analytics.Event("Video Recorded", FIREBASE);
        public static final Analytics.Event PHOTO_TAKEN = new Analytics.Event("Photo Taken", FIREBASE);
        public static final Analytics.Event RECORDING_FINISHED = new Analytics.Event("Recording Finished", FIREBASE);
        public static final Analytics.Event RECORDING_CANCELED = new Analytics.Event("Recording Canceled", FIREBASE);
        public static final Analytics.Event CAMERA_VIEW_OPENED = new Analytics.Event("Camera View Opened", FIREBASE);
        public static final Analytics.Event HD_TIMER_EXPIRED = new Analytics.Event("HD Timer Expired", FIREBASE);

        /**
         * With PAUSE_COUNT_BUCKETS the final entry "30" is never parsed, so 10 pauses returns "10"
         * and any count above 10, such as 11 or 25, returns "30".
         */
        public static String getBucketForPauseCount(int numberOfPauses) {
            return getBucket(numberOfPauses, PAUSE_COUNT_BUCKETS);
        }

        /**
         * The long is compared against int thresholds after widening, so even values beyond the
         * int range land in "3+ hours".
         */
        public static String getBucketForRecordedSeconds(long lengthOfKeptVideoInSeconds) {
            return getBucket(lengthOfKeptVideoInSeconds, RECORDED_SECONDS_BUCKETS);
        }

        public static String getBucketForPausedSeconds(long lengthOfPausedVideoInSeconds) {
            return getBucket(lengthOfPausedVideoInSeconds, PAUSED_SECONDS_BUCKETS);
        }
    }

    public final static class Settings {
        /**
         *  Settings Events
         */
        public static final Analytics.Event SETTINGS_VIEW_OPENED = new Analytics.Event("Settings Opened", FIREBASE);

    }

    public final static class Relay {
        /**
         * Relay events
         */
        public static final Analytics.Event RELAY_LOGIN_SHOW = new Analytics.Event("Relay Login Show", FIREBASE);
        public final static String IS_SIGNED_IN = "isSignedIn";
        public final static String SUPPORTS_TSCIDENTITY = "supportsTSCIdentity";

        public final static Analytics.Event RELAY_FORGET = new Analytics.Event("Relay forget", FIREBASE);
        public final static Analytics.Event RELAY_SIGN_OUT = new Analytics.Event("Relay sign out", FIREBASE);
    }

    public final static class Annotate {
        /**
         * Annotate events
         */
        // Params
        public static final String ANNOTATE_TOOL_REDO = "Redo Tool";
        public static final String ANNOTATE_TOOL_UNDO = "Undo Tool";
        public static final String ANNOTATE_TOOL_CROP = "Crop Tool";
        public static final String ANNOTATE_TOOL_CLEAR = "Clear Tool";
        public static final String ANNOTATE_TOOLBAR = "Tool";
        public static final String ANNOTATE_TOOL_DRAWING = "Drawing Tool";

        // Events
        public static final Analytics.Event ANNOTATE_VIEW_OPENED = new Analytics.Event("Annotate Opened", FIREBASE);
        /**
         * Uses the name "Tool Used", unlike the "Annotate Opened" pattern above, so it appears
         * under that name wherever event names are listed.
         */
        public static final Analytics.Event ANNOTATE_TOOL_SELECTED = new Analytics.Event("Tool Used", FIREBASE);
    }

    public final static class Share {
        /**
         * Share events
         */
        public static final Analytics.Event SHARE_OPENED = new Analytics.Event("Share Opened", FIREBASE);
        public static final Analytics.Event START_PREVIEW = new Analytics.Event("Preview in Share Screen", FIREBASE);
        public static final Analytics.Event PRODUCT_PICKED = new Analytics.Event("Share Product Picked", FIREBASE);

        // Marketing View
        public static final Analytics.Event MARKETING_OPENED = new Analytics.Event("Marketing Screen Opened", FIREBASE);
        public static final Analytics.Event LEARN_MORE = new Analytics.Event("Marketing Screen Learn More", FIREBASE);
        public static final Analytics.Event MARKETING_CONNECT = new Analytics.Event("Marketing Screen Connect", FIREBASE);

        public static final String LIBRARY_TAB = "LibraryTab";
        public static final String NUM_ITEMS = "Number of Items";
    }

    /**
     * Mixes event objects with strings for parameter names (DEVICE_COUNT, DEVICE_TYPE,
     * NUM_IP_ADDRS and others) and the RESULT_NEW_DEVICE and RESULT_OLD_DEVICE strings.
     */
    public final static class Hosts {
        public static final Analytics.Event SNAGIT_DEVICE_LIST = new Analytics.Event("snagit Device List Opened", FIREBASE);
        public static final Analytics.Event CAMTASIA_DEVICE_LIST = new Analytics.Event("camtasia Device List Opened", FIREBASE);

        public static final Analytics.Event DEVICE_TAPPED = new Analytics.Event("Device Tapped", FIREBASE);
        public static final Analytics.Event CONNECT_TAPPED = new Analytics.Event("Device List Connect", FIREBASE);
        public static final String DEVICE_COUNT = "Device Count";
        public static final String RESULT_NEW_DEVICE = "New Device";
        public static final String RESULT_OLD_DEVICE = "Existing Device";
        public static final  String IS_CONNECTED = "Is Connected";
        public static final String DEVICE_TYPE = "Device Type";
        public static final String NUM_IP_ADDRS = "IPs Per Device";
    }

    public final static class Transfer {
        /**
         * Transfer event
         */
        public final static String FILE_SIZE = "File Size";
        public static final String NUM_FILES = "Number of Files";
        public static final String DID_RESIZE = "Did Resize";
        public static final String LARGEST_DIMENSION = "Largest Dimension";
        public static final String SMALLEST_DIMENSION = "Smallest Dimension";
        /**
         * Index i is chosen by 4096 divided by the largest side, so each label is an upper size
         * rather than a lower bound; index 0 covers sides over 4096 and the last index covers
         * every side of 819 or less.
         */
        private static final String[] DIMENSION_BUCKETS = {"4096+", "4096", "2048", "1280", "1024", "512"};
        public static String bucketLargestDimension(Rect dimensions) {
            int largestDimension = Math.max(dimensions.width(), dimensions.height());
            // A zero or negative side would divide by zero or give a negative index, so empty or
            // inverted rects are logged as an error and reported as "Invalid".
            if (largestDimension > 0) {
                // Integer division picks the index: 5000 gives 0 ("4096+"), 3000 gives 1 ("4096"),
                // 1500 gives 2 ("2048"), 1200 gives 3 ("1280"), 900 gives 4 ("1024"), and 819 or
                // less clamps to 5 ("512").
                return DIMENSION_BUCKETS[Math.min(4096 / largestDimension, DIMENSION_BUCKETS.length-1)];
            } else {
                XLog.e(Events.class, "Tried to log invalid dimensions %dx%d", dimensions.width(), dimensions.height());
                return "Invalid";
            }
        }
        public static final String VIDEO_DURATION = "Duration";
        public static final String DURATION = "Transfer Duration";
        /**
         * Thresholds run up to 600, with "600+" as the open-ended label that getBucket never
         * parses.
         */
        private static String[] DURATION_BUCKETS = {
                "1", "5", "10", "30", "60", "120", "300", "600", "600+"
        };
        /**
         * Through getBucket, 0 returns "1", 45 returns "30", 600 returns "600" and 601 returns
         * "600+".
         */
        public static String getBucketForVideoDuration(int duration) {
            return getBucket(duration, DURATION_BUCKETS);
        }

        /**
         * ACCEPTED_SHARE and IMPORT_MEDIA are built with the same name, "Imported Media", so an
         * event logged through either carries that one name.
         */
        public static final Analytics.Event ACCEPTED_SHARE = new Analytics.Event("Imported Media", FIREBASE);
        public static final Analytics.Event TRANSFERRED_IMAGE = new Analytics.Event("Transferred Image", FIREBASE);
        public static final Analytics.Event TRANSFERRED_VIDEO = new Analytics.Event("Transferred Video", FIREBASE);
        public static final Analytics.Event IMPORT_MEDIA = new Analytics.Event("Imported Media", FIREBASE);
        public static final Analytics.Event STARTED_TRANSFER = new Analytics.Event("Started File Transfer", FIREBASE);
    }


    public final static class QRCode {
        public final static String NUM_FAIL_CONNECTION = "Number of Failed Connection Attempts";
        public final static String NUM_INVALID_CODES = "Number of Invalid Codes Scanned";
    }

    /**
     * Strings shared across features rather than tied to one group; unlike the other nested groups
     * this class is not final.
     */
    public static class Params {
        public final static String FILE_TYPE = "File Type";
        public final static String DESTINATION_PLATFORM = "Destination Platform";
        public final static String ITEM_COUNT = "Item Count";
        public final static String PRODUCT = "Product";
        public final static String TYPE = "Type";
        public final static String RESULT = "Result";
        public final static String SOURCE_APP = "Source App";
        public final static String INVALID = "Invalid";
        public final static String SUCCESSFUL = "Successful";
        public final static String FAILED = "Failed";
        public final static String CANCELED = "Canceled";
    }

    /**
     * Mixes plain strings naming history actions (email, copy, remove and others) with the Event
     * objects for the relay history screen.
     */
    public final static class RelayHistory {
        public static final String RELAYHISTORY_EMAIL = "Email";
        public static final String RELAYHISTORY_INSTANT_MESSAGE = "Instant Message";
        public static final String RELAYHISTORY_COPY = "Copy";
        public static final String RELAYHISTORY_SHARE_VIDEO = "Share Video";
        public static final String RELAYHISTORY_SHARE_IMAGE = "Share Image";
        public static final String RELAYHISTORY_REMOVE = "Remove";
        public static final String RELAYHISTORY_VIEW = "View";
        public static final Analytics.Event RELAYHISTORY_INSTANT_MESSAGE_EV = new Analytics.Event("Relay History Share Instant Message", FIREBASE);
        public static final Analytics.Event RELAYHISTORY_EMAIL_EV = new Analytics.Event("Relay History Share Email", FIREBASE);
        public static final Analytics.Event RELAYHISTORY_SHARE = new Analytics.Event("Relay History Share", FIREBASE);
        public static final Analytics.Event RELAYHISTORY_VIEW_OPENED = new Analytics.Event("Relay History View Opened", FIREBASE);
    }

}
