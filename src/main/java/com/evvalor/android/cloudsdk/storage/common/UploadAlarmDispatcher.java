package com.evvalor.android.cloudsdk.storage.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.evvalor.cloudsdk.Logging;

/**
 * Receives broadcast intents from the AlarmManager and starts the
 * CloudUploadService.  Expects the following keys to be contained in the
 * intent extras: CloudUploadIntents.EXTRA_AUTH_FACTORY
 */
public class UploadAlarmDispatcher extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      Logging.emit(this, "onReceive()");
       
      Intent dispatchIntent = new Intent(context, CloudUploadService.class);
      dispatchIntent.setAction(intent.getAction());
      dispatchIntent.putExtras(intent.getExtras());
      WakefulIntentService.sendWakefulWork(context, dispatchIntent);
   }
}
