/*
 * Declares a single hook that registers a broadcast receiver with an intent filter.
 */
package com.evvalor.apps.fuse;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public interface AutoReleaseLocalBroadcastManager {
 void attachReceiver(BroadcastReceiver receiver, IntentFilter filter);
}
