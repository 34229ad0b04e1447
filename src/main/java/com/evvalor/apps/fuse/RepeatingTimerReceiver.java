package com.evvalor.apps.fuse;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evvalor.apps.fuse.relay.PendingCancelService;
import com.evvalor.apps.fuse.relay.ResumeRelayUploadsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Woken by an inexact repeating alarm, it asks each worker to continue pending work. It turns the
 * alarm and itself off once no worker has any work left.
 */
public class RepeatingTimerReceiver extends BroadcastReceiver {

    /**
     * Workers are polled in this order on every wake-up.
     */
    private List<TimerBasedWorker> mWorkers = new ArrayList<TimerBasedWorker>() {
        {
            add(new PendingCancelService());
            add(new ResumeRelayUploadsService());
        }
    };

    /**
     * Begins polling for incomplete uploads and continues while there are pending uploads
     * @param context Android context
     */
    public static void turnOnAlarm(Context context) {
        // The first trigger is immediate, and RTC_WAKEUP wakes the device. Calling this again
        // replaces the existing alarm, since the PendingIntent matches.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Start now.
        Calendar updateTime = Calendar.getInstance();

        // With setInexactRepeating(), you have to use one of the AlarmManager interval
        // constants--in this case, AlarmManager.INTERVAL_FIFTEEN_MINUTES.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getPendingIntent(context));
        // Enabling the component lets it receive the alarm. turnOffAlarm disables it again.
        changeRepeatingTimerBroadcastReceiver(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Returns the pending intent used to start this receiver
     * @param context Android Context
     * @return The pending intent to start this repeating timer
     */
    private static PendingIntent getPendingIntent(final Context context) {
        // Request code 0 and the same explicit intent yield a matching PendingIntent, so cancel in
        // turnOffAlarm finds the alarm set here.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, RepeatingTimerReceiver.class), 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean tasksPending = false;
        for ( TimerBasedWorker w : mWorkers ) {
            // Every worker is called, even after one has already reported pending work.
            if ( w.beginWorkIfNeeded(context) ) {
                tasksPending = true;
            }
        }
        if ( !tasksPending ) {
            turnOffAlarm(context);
        }
    }

    /**
     * Turns off the alarm if necessary. This should be called when activities launch
     * in case a worker class has finished work that this receiver was watching without
     * this receiver waking up to turn itself off.
     */
    public void disableAlarmIfFinished(Context context) {
        // The intent may be null because onReceive never reads it. This can also start work as a
        // side effect.
        onReceive(context, null);
    }

    private static void turnOffAlarm(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context));
        changeRepeatingTimerBroadcastReceiver(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * Manually activates or deactivates this receiver so that every reboot does not start the timer
     * @param context Android context
     * @param enabled {@link android.content.pm.PackageManager}.COMPONENT_ENABLED_STATE_ENABLED or DISABLED
     */
    private static void changeRepeatingTimerBroadcastReceiver(final Context context, final int enabled) {
        ComponentName receiver = new ComponentName(context, RepeatingTimerReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver, enabled, PackageManager.DONT_KILL_APP);
    }

    /**
     * A worker reports true while it still has unfinished work, which keeps the alarm running.
     */
    public interface TimerBasedWorker {
        /**
         * Indicates if this worker has enough work that it makes sense to be a timer based worker
         * and therefore whether it succeeded in starting work. If all work is complete (and no retries
         * abort failures, then this worker should return false).
         *
         * @param context The android context
         * @return true if work has ever been enqueued and not completed (even if actual work of this type
         * is currently underway and false otherwise
         */
        public boolean beginWorkIfNeeded(final Context context);
    }

}
