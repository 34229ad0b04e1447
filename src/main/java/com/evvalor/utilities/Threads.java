package com.evvalor.utilities;

import android.os.Handler;
import android.os.Looper;

public class Threads {

    public static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the runnable now when called on the UI thread, else posts it there.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (onUiThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
