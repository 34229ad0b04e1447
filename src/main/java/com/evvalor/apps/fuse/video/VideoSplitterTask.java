package com.evvalor.apps.fuse.video;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * An AsyncTask that handles loading and iterating over the database entries associated with a VideoId.
 * 
 */
public  class VideoSplitterTask extends AsyncTask<Integer, Float, String>
{	
	private final String TAG = "VideoSplitterTask";
	private Context mContext;
	private long mVideoDatabaseId;
	private double mSplitVideoLengthInMilliseconds;
	private OnVideoSplitCompleteHandler mCompletionHandler = null;
	private OnVideoSplitErrorHandler mErrorHandler = null;
	private OnVideoSplitErrorHandler.VideoSplitErrorCode mErrorCode = OnVideoSplitErrorHandler.VideoSplitErrorCode.NONE;
	
	
	/**
	 * Constructor
	 * @param videoId The VideoId to be split. The actual name of the video will need to be acquired from the database.
	 */
	public VideoSplitterTask( Context context, long videoId )
	{		
		mContext = context;
		mVideoDatabaseId = videoId;
	}
	
	public void setOnVideoSplitCompleteHandler( OnVideoSplitCompleteHandler splitCompleteHandler )
	{
		this.mCompletionHandler = splitCompleteHandler;
	}
	
	
	public void setOnVideoSplitErrorHandler( OnVideoSplitErrorHandler errorHandler )
	{
		this.mErrorHandler = errorHandler;
	}


	@Override
	protected String doInBackground( Integer... arg0 ) {

		String finalVideoFilepath = null;
		
		//Read the existing video file and split points from the database
		PauseSegmentDatabase db = PauseSegmentDatabase.getInstance( mContext );
        PauseSegmentDatabase.VideoFileData videoData = db.getInfoForVideoId( mVideoDatabaseId );
        // An unknown id returns null with no error code, so onPostExecute does nothing.
        if( videoData != null )
        {
            List<RecordingSegment> splitPoints = db.getSegmentsForVideoId( mVideoDatabaseId );
            
            VideoSplitter videoSplitter = new VideoSplitter();

            //If there's not enough Expected space, this method will return a null final video filepath and set an error code.
            try 
            {
                // Any return from split counts as done, including its 0.0 early returns. The
                // source file and database row are removed only after it returns.
                mSplitVideoLengthInMilliseconds = videoSplitter.split( mContext, videoData.CurrentFilepath, videoData.FinalFilepath, splitPoints );
                VideoFileHelper videoFileHelper = new VideoFileHelper();
                videoFileHelper.deleteFile( videoData.CurrentFilepath );
                db.removeVideo( mVideoDatabaseId );
                finalVideoFilepath = videoData.FinalFilepath;
            } 
            catch (NotEnoughExpectedSpaceException e) 
            {
            	FirebaseCrashlytics.getInstance().recordException(e);
                // The source file and row are kept, so a later resume can retry the split.
                mErrorCode = OnVideoSplitErrorHandler.VideoSplitErrorCode.NOT_ENOUGH_SPACE;
            }
           
        }
        
		return finalVideoFilepath;
	}
	
	
	@Override
	protected void onPostExecute( String finalVideoPath )
	{
		// The error code is checked first. A null path without an error notifies no one.
		if( mErrorCode == OnVideoSplitErrorHandler.VideoSplitErrorCode.NONE )
		{
			if( finalVideoPath != null && mCompletionHandler != null )
	        {
	        	// Runs on the UI thread, so handlers may touch activities.
	        	mCompletionHandler.videoSplitComplete( finalVideoPath, mSplitVideoLengthInMilliseconds );
	        }
		}
		else
		{
			if( mErrorHandler != null )
			{
				mErrorHandler.videoSplitError( mErrorCode );
			}
			else
			{
				Log.e( TAG, "A video split error occurred with no error handler set. Error Code: " + mErrorCode.toString() );
			}
			
		}
		
	}


}
