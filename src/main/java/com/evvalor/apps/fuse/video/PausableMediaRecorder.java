package com.evvalor.apps.fuse.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.utilities.AsyncTaskPool;

import java.io.File;

/**
 * Simple subclass of the Android MediaRecorder that tracks the
 * pauses you add to it, keeping track of how long the recording
 * has actually been running.
 * 
 * 
 */
public class PausableMediaRecorder extends MediaRecorder {
	/**
	 * Milliseconds recorded before the latest pause. Unpaused time since mLastStart is added on
	 * top.
	 */
	private long mElapsedTime;
	private long mStartTime;
	/**
	 * Offset in ms from mStartTime at which recording last resumed. It is 0 right after start().
	 * Example: pause at 5000, resume at 8000; at 10000 getDuration gives 5000 + (10000 - 8000) =
	 * 7000.
	 */
	private long mLastStart;

	private boolean mHasStarted;
	private boolean mIsPaused;
	private boolean mHasAPause;

	private String mTempFile;
	private String mOutputFile;
	private long mVideoDatabaseId;

	Bitmap mLastCompletedVideoThumbnail;

	private OnVideoSplitCompleteHandler mOnSplitCompleteHandler = null;
	private OnVideoSplitErrorHandler mOnSplitErrorHandler = null;

	private Context mContext;
	private final AsyncTaskPool mSplitterTaskPool;

	/**
	 * Constructor.
	 */
	public PausableMediaRecorder(Context c, AsyncTaskPool splitterTaskPool) {
		super();

		mContext = c;
		mSplitterTaskPool = splitterTaskPool;
	}


	/**
	 * Sets the handler to determine what is done when
	 *  the video split is complete.
	 * @param handler The handler to use.
	 */
	public void setOnSplitCompleteHandler(OnVideoSplitCompleteHandler handler) {
		mOnSplitCompleteHandler = handler;
	}

	/**
	 * Sets the handler to determine what is done
	 * when the video splitter errors.
	 * @param handler The handler to use.
	 */
	public void setOnSplitErrorHandler(OnVideoSplitErrorHandler handler) {
		mOnSplitErrorHandler = handler;
	}

	/**
	 * Start the recording. Resets the timer to 0.
	 * Cannot be called on an already-started recording
	 * or on a paused one (use resume() to unpause).
	 */
	@Override
	public void start() throws IllegalStateException {
		super.start();

		if (mHasStarted) {
			throw new IllegalStateException("start() may not be called " +
				"on an already-started recording.");
		}

		if (mIsPaused) {
			throw new IllegalStateException("start() may not be caleld " +
				"on a paused recording. Use resume() to un-pause.");
		}

		mStartTime = System.currentTimeMillis();
		mLastStart = 0;
		mElapsedTime = 0;

		mHasStarted = true;
		mIsPaused = false;
		mHasAPause = false;

		// Both paths are stored here, so setOutputFile must come first. addNewVideo also opens a
		// segment at 0.
		mVideoDatabaseId = PauseSegmentDatabase.getInstance(mContext).addNewVideo(mTempFile, mOutputFile);
	}

	/**
	 * Stop the recording. Creates a thumbnail for the recorded video.
	 */
	@Override
	public void stop() throws IllegalStateException {
		if (!mHasStarted) {
			// Note that the std lib would throw an ISE here,
			// so let's save people the trouble and do that here,
			// 	before we do anything foolish.
			throw new IllegalStateException("Cannot stop a recording" +
				" that has not started.");
		}

		super.stop();

		// The thumbnail is taken from the temp file before it is renamed or split.
		mLastCompletedVideoThumbnail = ThumbnailUtils.createVideoThumbnail(mTempFile, Thumbnails.MICRO_KIND);

		mHasStarted = false;
		mIsPaused = false;

		// Closes the open segment at the wall-clock offset since start().
		insertDatabaseStopPoint(getCurrentDuration());

		// Only a recording with a pause needs splitting; that runs on the pool and reports through
		// the handlers. Otherwise the file is finished here and the handler is called
		// synchronously.
		if (mHasAPause) {
			splitVideo();
		} else {
			moveWholeVideo();
		}
	}

	public Bitmap getLastCompletedVideoThumbnail() {
		return mLastCompletedVideoThumbnail;
	}

	public long getCurrentVideoDatabaseId() {
		return mVideoDatabaseId;
	}

	private void splitVideo() {
		VideoSplitterTask task = new VideoSplitterTask(mContext, mVideoDatabaseId);
		task.setOnVideoSplitCompleteHandler(mOnSplitCompleteHandler);
		task.setOnVideoSplitErrorHandler(mOnSplitErrorHandler);

		AsyncTaskPool.runTaskOnPool(mSplitterTaskPool, task, new Integer[0]);
	}

	private void moveWholeVideo() {
		File tempFileObject = new File(mTempFile);
		File outputFileObject = new File(mOutputFile);

		tempFileObject.renameTo(outputFileObject);

		PauseSegmentDatabase.getInstance(mContext).removeVideo(mVideoDatabaseId);

		// Called without a null check, so a complete handler must be set before stop() on a
		// recording with no pause.
		mOnSplitCompleteHandler.videoSplitComplete(mOutputFile, getCurrentDuration());
	}

	/**
	 * Discard the recording and clean up any files that were created.
	 */
	public void discard() {
		// stop() fails on a recording with no usable data. The failure is recorded, and cleanup
		// continues so no temp file or row is left behind.
		try {
			super.stop();
		} catch (RuntimeException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("pause media","Stop failed in discard(), removing corrupt file and database entry still");
		}
		mHasStarted = false;
		mIsPaused = false;

		VideoFileHelper vfh = new VideoFileHelper();
		vfh.deleteFile(mTempFile);

		// Deleting the video row also removes its segments through the cascade enabled in
		// PauseSegmentDatabase.onOpen.
		PauseSegmentDatabase.getInstance(mContext).removeVideo(mVideoDatabaseId);
	}

	/**
	 * Pause the recording. Note that after pausing, there are two things you cannot do:
	 * 
	 * - cannot pause() the recording again. you have to resume() before you can pause again
	 * - cannot start() a paused recording. start() calls are for non-started recordings only.
	 * 
	 * Test isPaused to find out if the recording is paused.
	 */
	@Override
	public void pause() {
		if (!mHasStarted) {
			throw new IllegalStateException("Cannot pause a recording" +
				" that has not started.");
		}

		if (mIsPaused) {
			throw new IllegalStateException("Cannot pause a paused" +
				" recording. Use resume() to un-pause.");
		}

		mIsPaused = true;
		mHasAPause = true;

		// The segment is closed before mElapsedTime grows, using the same offset basis as the
		// stored start times.
		insertDatabaseStopPoint(getCurrentDuration());

		mElapsedTime += getCurrentDuration() - mLastStart;
	}

	private void insertDatabaseStopPoint(long currentTime) {
		PauseSegmentDatabase.getInstance(mContext).addStopTime(mVideoDatabaseId, currentTime);
	}

	private void insertDatabaseStartPoint(long currentTime) {
		PauseSegmentDatabase.getInstance(mContext).addStartTime(mVideoDatabaseId, currentTime);
	}

	/**
	 * Resume a paused recording.
	 */
	@Override
	public void resume() throws IllegalStateException {
		if (!mHasStarted) {
			throw new IllegalStateException("Cannot resume a" +
				" recording that hasn't been started.");
		}

		if (!mIsPaused) {
			throw new IllegalStateException("Cannot resume a" +
				" recording that isn't paused.");
		}

		// The new segment starts at the current offset since start(), matching the stop points
		// written by pause() and stop().
		mLastStart = getCurrentDuration();
		insertDatabaseStartPoint(mLastStart);
		mIsPaused = false;
	}

	/**
	 * 
	 * The recorder writes to a temporary file derived from this path;
	 * the recording ends up at this path once it has been stopped.

	 * @param path The target for the recording.
	 */
	@Override
	public void setOutputFile(String path) throws IllegalStateException {
		mOutputFile = path;

		VideoFileHelper vfh = new VideoFileHelper();
		mTempFile = vfh.getTempFileName(mOutputFile);

		// The recorder writes only to the temp path. The requested path is filled when stop()
		// renames or splits the file.
		super.setOutputFile(mTempFile);
	}

	/**
	 * Get the length of the recording in a specific point in time.
	 * Paused times are not counted.
	 */
	public long getDuration() {
		long duration = mElapsedTime;

		if (!mIsPaused) {
			duration += getCurrentDuration() - mLastStart;
		}
		return duration;
	}

	/**
	 * Is the current recorder paused?
	 * @return True if you are paused.
	 */
	public boolean isPaused() {
		return mIsPaused;
	}

	protected long getCurrentDuration() {
		return System.currentTimeMillis() - mStartTime;
	}
}
