/*
 * Stand-in for CommonsWare's cwac-wakeful library (not served by any registry here): an
 * IntentService whose work, sent through sendWakefulWork, runs while a partial wake lock is held,
 * so the device does not sleep between the sender and the end of doWakefulWork.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
    private static final String LOCK_NAME = "com.commonsware.cwac.wakeful.WakefulIntentService";
    private static PowerManager.WakeLock sLock;

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // Counted, so each piece of work sent holds the lock once until it is done.
            sLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            sLock.setReferenceCounted(true);
        }
        return sLock;
    }

    /**
     * Takes the wake lock and starts the service with the intent; the lock is released once
     * doWakefulWork has handled it.
     */
    public static void sendWakefulWork(Context context, Intent intent) {
        getLock(context).acquire();
        if (context.startService(intent) == null) {
            getLock(context).release();
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
