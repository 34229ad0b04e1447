/*
 * Turns a split error code into a user-facing notification. Only a lack of storage space produces
 * one; the notification opens the storage settings screen when tapped.
 */
package com.evvalor.apps.fuse.video;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Notifications;

public class SplitErrorHandler implements OnVideoSplitErrorHandler {

	@Override
	public void videoSplitError(VideoSplitErrorCode errorCode) 
	{
		handleError( errorCode );
	}


	private void handleError( VideoSplitErrorCode errorCode )
	{
		Context appContext = FuseApplication.getApplication().getApplicationContext();
	    
	    // Every error code other than NOT_ENOUGH_SPACE is silently ignored.
	    switch ( errorCode ) 
	    {
	    	case NOT_ENOUGH_SPACE:
	    		Notifications.Notify(appContext, 65, getNoteForStorageFailure( appContext ).build());
	    		break;
	    		
	    	default:
	    		break;
	    }
	}
	
	 
	private NotificationCompat.Builder getNoteForStorageFailure( Context context )
	{			
		// The notification is posted on the channel with this id.
		NotificationCompat.Builder nb = new NotificationCompat.Builder( context, "com.evvalor.apps.fuse.MainNotificationChannel");
		String appNameText = context.getString( R.string.not_enough_space_title );
		String description = context.getString( R.string.not_enough_space_body );
		// Auto-cancel removes the notification once it is tapped. The big text style shows the
		// full body text, while the title is reused as the ticker.
		nb.setContentTitle( appNameText )
			.setSmallIcon( R.drawable.ic_launcher )
			.setAutoCancel( true )
			.setContentIntent( PendingIntent.getActivity( context, 0, new Intent( Settings.ACTION_INTERNAL_STORAGE_SETTINGS ), 0 ) )
			.setStyle( new NotificationCompat.BigTextStyle().bigText( description ) )
			.setTicker( appNameText );
		return nb;
	}

}
