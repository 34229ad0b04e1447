/*
 * Receives the path and length of a finished split video. If the most recent activity is a
 * CameraActivity, both are passed to it. Otherwise the video is registered in the device media
 * store directly.
 */
package com.evvalor.apps.fuse.video;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvalor.apps.fuse.FuseApplication;
import com.evvalor.apps.fuse.camera.CameraActivity;
import com.evvalor.utilities.MediaHelpers;
import com.evvalor.utilities.XLog;

import java.io.File;

public class SplitCompleteHandler implements OnVideoSplitCompleteHandler {

	@Override
	public void videoSplitComplete( String splitVideoFilePath, double finalVideoLengthInMilliseconds )
	{
		//The video splitter can run in a background thread. If the camera activity
	    //is still the most recent activity, it is notified of the new video;
	    //otherwise the new video is added to the gallery here.
	    
	    Activity currentActivity = (Activity)FuseApplication.getMostRecentActivity().get();
	    // Any other kind of activity, or none, falls through to the gallery insert.
	    if( currentActivity != null && currentActivity instanceof CameraActivity )
	    {
	       ((CameraActivity) currentActivity).videoSplitComplete( splitVideoFilePath, finalVideoLengthInMilliseconds );
	    }
	    else
	    {
	        // The returned media store Uri is discarded.
	        this.insertIntoGallery( new File( splitVideoFilePath ), finalVideoLengthInMilliseconds );
	    }
	}

	/**
	 * Builds the media store row with the file path, an mp4 MIME type and a duration in
	 * milliseconds. If the file does not exist, nothing is inserted and null is returned.
	 */
	private Uri insertIntoGallery(File file, double outputDurationMilliseconds) 
	{
		String filepath = file.getPath();
		ContentResolver contentResolver = FuseApplication.getApplication().getContentResolver();
		Uri result = null;
		ContentValues cv = new ContentValues();
		if( file.exists() )
		{
	        cv.put( MediaStore.Video.Media.DATA, filepath );
	        cv.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );  

	        int mediaDuration = MediaHelpers.getMediaDuration( filepath );
	        // When the file's duration cannot be read (-1), the length computed by the splitter is
	        // used instead. For example, 12345.6 ms is rounded to 12346.
	        if( mediaDuration == -1 )
	        {
	        	mediaDuration = (int)Math.round( outputDurationMilliseconds );
	        }

	        XLog.x( this, "Setting Video " + filepath + " duration to " + Integer.toString( mediaDuration ) );
	        cv.put( MediaStore.Video.Media.DURATION, mediaDuration );
	        
	        // Returns the new row's Uri, or whatever insert yields if the row is not created.
	        result = contentResolver.insert( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv );
		}
	    return result;
	}
} // END OF SplitCompleteHandler
