/*
 * Restarts pending splits by creating one split task per video row in the pause segment database.
 * Each task gets the same completion and error handlers, and all tasks are queued on the given
 * pool.
 */
package com.evvalor.apps.fuse.video;

import android.content.Context;

import com.evvalor.utilities.AsyncTaskPool;

import java.util.List;

public class VideoSplitterResumer {
	
	public static void resume( Context context, OnVideoSplitCompleteHandler completeHandler, OnVideoSplitErrorHandler errorHandler, AsyncTaskPool taskPool )
	{
		PauseSegmentDatabase db = PauseSegmentDatabase.getInstance( context );
		List<PauseSegmentDatabase.VideoFileData> videos = db.getAllVideoDataInVideoTable();
		for( PauseSegmentDatabase.VideoFileData video : videos )
		{
			// Each task receives only the row id and reads its paths and segments from the
			// database itself when it runs.
			VideoSplitterTask task = new VideoSplitterTask( context, video.DatabaseId );
			task.setOnVideoSplitCompleteHandler( completeHandler );
			task.setOnVideoSplitErrorHandler( errorHandler );
			AsyncTaskPool.runTaskOnPool( taskPool, task );
		}
	}
}
