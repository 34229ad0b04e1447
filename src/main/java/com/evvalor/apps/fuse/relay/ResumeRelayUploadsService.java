/*
 * Resumes or stops paused relay uploads according to a connection type in the start intent. The
 * intent comes either from the connectivity receiver or from beginWorkIfNeeded, the timer-worker
 * callback. Wi-Fi resumes uploads. Mobile data also resumes them, unless the relay preferences say
 * Wi-Fi only, in which case they are stopped.
 */
package com.evvalor.apps.fuse.relay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.GalleryItem;
import com.evvalor.apps.fuse.NetworkState;
import com.evvalor.apps.fuse.RepeatingTimerReceiver;
import com.evvalor.apps.fuse.UploadHelper;
import com.evvalor.apps.fuse.hosts.RemoteHostDatabase;

import java.util.ArrayList;

public class ResumeRelayUploadsService extends Service implements RepeatingTimerReceiver.TimerBasedWorker {
	
    /**
     * Values of the CONNECTIVITY_TYPE extra. NONE is 0, which is also what Bundle.getInt returns
     * when the extra is absent, so a missing type does nothing.
     */
    public final static int CONNECTIVITY_TYPE_NONE = 0;
    public final static int CONNECTIVITY_TYPE_WIFI = 1;
    public final static int CONNECTIVITY_TYPE_MOBILE_DATA = 2;
	public final static String CONNECTIVITY_TYPE = "CONNECTIVITY_TYPE";
	
	/**
	 * Required by Service class
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Invoked when the service is actually started in this application. This simply resumes relay uploads
	 * upon connectivity.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		Bundle extras = intent.getExtras();
		
		// A start without extras, or with a type of NONE, leaves uploads as they are.
		if (extras != null) {
			int connectionType = extras.getInt(CONNECTIVITY_TYPE);
			
			if (connectionType == CONNECTIVITY_TYPE_WIFI) {
				UploadHelper.resumeRelayUploads(this);
			} else if (connectionType == CONNECTIVITY_TYPE_MOBILE_DATA) { 
				FuseApplication app = (FuseApplication) getApplicationContext();
				ProgramPreferences pp = app.getRelayPrefs();
				
				if (pp.getWifiOnly()) {
					UploadHelper.stopRelayUploads(this);
				} else {
					UploadHelper.resumeRelayUploads(this);
				}
			}
		}
		
		/* don't want onStartCommand to be called with a null intent, so specify
		 * that even if the service is killed while still running, don't recreate the service
		 */
		return START_NOT_STICKY;
	}

	@Override
	public boolean beginWorkIfNeeded(Context context) {
		RemoteHostDatabase db = RemoteHostDatabase.getInstance(context);
		ArrayList<GalleryItem> items = db.getGalleryItemsForPausedRelayUploads();
		
		boolean itemsFound = !items.isEmpty();
		
		if (itemsFound) {
			// The type stays NONE when no data network is connected; the service is still started,
			// then does nothing for that type.
			int connectionType = CONNECTIVITY_TYPE_NONE;
			
			if (NetworkState.isConnectedToADataNetwork(context)) {
				if(NetworkState.isConnectedToWiFi(context)) {
					connectionType = CONNECTIVITY_TYPE_WIFI;
				} else {
					connectionType = CONNECTIVITY_TYPE_MOBILE_DATA;
				}
			}
			
            Intent sendIntent = new Intent(context, ResumeRelayUploadsService.class);
            sendIntent.putExtra(ResumeRelayUploadsService.CONNECTIVITY_TYPE, connectionType);
            context.startService(sendIntent);
		}
		// Tells the caller whether paused uploads exist, whether or not they could be resumed
		// right now.
		return itemsFound;
	}
}
