package com.evvalor.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * A wrapper around the Notification system
 *
 */
public class Notifications {

    /**
     * Base for record based notification ids, to keep them from conflicting with statically defined ids
     */
    public static final int RECORD_ID_BASE = 10;

    public static void Cancel(final Context context, final int id) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void Notify(final Context context, int id, Notification notification) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    public static void Notify(final Context context, final String tag, int id, Notification notification) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
        notificationManager.notify(tag, id, notification);
    }

    /**
     * Given a recordId, creates an int id that will not conflict with statically defined notification types (e.g. << RECORD_ID_BASE)
     *
     * @param recordId id of a history item to view details about from the notification
     * @return recordId + RECORD_ID_BASE (i.e. when recordId == 0, value returned is RECORD_ID_BASE)
     */
    public static int getRecordBasedId(long recordId) {
        // The cast binds before the addition, so only the low 32 bits of recordId are used. For
        // example, recordId 0 gives 10 and recordId 5 gives 15.
        return (int) recordId + RECORD_ID_BASE;
    }
}
