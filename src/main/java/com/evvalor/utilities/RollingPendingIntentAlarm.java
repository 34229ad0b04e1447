package com.evvalor.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Sets up an alarm to trigger a PendingIntent after a given timeout. You can call resetTimeout
 * to "roll over" the alarm with a new timeout. You can call cancel() to destroy the alarm.
 */
public class RollingPendingIntentAlarm {
    PendingIntent mIntent;
    Context mContext;

    public RollingPendingIntentAlarm(Context context, PendingIntent intent, long timeoutMS) {
        mIntent = intent;
        mContext = context;
        // RTC is wall-clock time and does not wake the device, so a sleeping device fires the
        // alarm on its next wake.
        getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + timeoutMS, mIntent);
    }

    public void resetTimeout(long timeoutMS) {
        // Setting an alarm for the same PendingIntent replaces the earlier one, which is what
        // makes the timeout roll instead of stacking.
        getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + timeoutMS, mIntent);
    }

    public void cancel() {
        getAlarmManager().cancel(mIntent);
    }

    AlarmManager getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }
}
