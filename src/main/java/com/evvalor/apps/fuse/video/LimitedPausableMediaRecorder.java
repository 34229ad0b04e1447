package com.evvalor.apps.fuse.video;

import android.content.Context;

import com.evvalor.utilities.AsyncTaskPool;

/**
 * This class is a video recorder that supports pause,
 * but also has a time limit and notifies a handler
 * when the limit is hit.
 */
public class LimitedPausableMediaRecorder extends PausableMediaRecorder {

    /**
     * Handler for when the recording hits the limit.
     */
    public interface OnRecordingLimitHitHandler {
        /**
         * Called once when the limit is hit.
         */
        public void timeLimitHit();
    }

    private final long mMaxRecordLengthInMilli;
    private final OnRecordingLimitHitHandler mHandler;
    private boolean mLimitEventHasFired = false;

    public LimitedPausableMediaRecorder(long maxRecordLengthInMilliseconds, OnRecordingLimitHitHandler handler, Context context, AsyncTaskPool splitterTaskPool) {
        super(context, splitterTaskPool);
        mMaxRecordLengthInMilli = maxRecordLengthInMilliseconds;
        mHandler = handler;
    }

    @Override
    public long getDuration() {
        long result = super.getDuration();
        // The limit is compared with the time since start(), paused time included. The returned
        // value excludes pauses.
        if (super.getCurrentDuration() >= mMaxRecordLengthInMilli) {
            // The flag keeps the handler to one call per recorder, however often getDuration is
            // polled.
            if (!mLimitEventHasFired && mHandler != null) {
                mLimitEventHasFired = true;
                mHandler.timeLimitHit();
            }
        }
        return result;
    }
}
