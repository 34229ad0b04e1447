package com.evvalor.utilities;

import android.os.CountDownTimer;

/**
 * Pausing cancels the underlying CountDownTimer, and starting builds a new one from the last
 * recorded remaining time.
 */
public abstract class PausableCountDownTimer {

    private long mTimeToRun; //this is the total amount of time the timer was told to run
    private long mTimeRemaining; // this is the amount of time left on the timer
    private long mTickInterval;
    private CountDownTimer mTimer;

    /**
     * @param runningTime  The time remaining for this timer to run
     * @param totalTime    The total running time, restored by reset()
     * @param tickInterval The time interval on which to call the 'onTick' method
     */
    public PausableCountDownTimer(long runningTime, long totalTime, long tickInterval) {
        mTimeToRun = totalTime;
        mTimeRemaining = runningTime;
        mTickInterval = tickInterval;
    }

    /**
     * @param runningTime  The amount of time to run
     * @param tickInterval The amount of time between calls to onTick
     */
    public PausableCountDownTimer(final long runningTime, final long tickInterval) {
        mTimeToRun = runningTime;
        mTimeRemaining = runningTime;
        mTickInterval = tickInterval;
    }

    /**
     * A callback that allows the user to do something at specified intervals.
     *
     * @param millisUntilFinished Time in milliseconds until the timer finishes
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Call back for when the timer has ended
     */
    public abstract void onFinish();

    /**
     * Creates the underlying timer.
     *
     * @param timeToRun    the amount of time that this timer should run for
     * @param tickInterval the amount of time between calls to onTick
     * @return a CountDownTimer that tracks the remaining time and forwards its callbacks to this object
     */
    public CountDownTimer createTimer(final long timeToRun, final long tickInterval) {
        return new CountDownTimer(timeToRun, tickInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining time is recorded only on ticks, so a pause resumes from the last tick,
                // up to one tick interval behind the real position.
                mTimeRemaining = millisUntilFinished;
                PausableCountDownTimer.this.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // mTimeRemaining keeps its last tick value here, so call reset before start to run
                // the full time again.
                PausableCountDownTimer.this.onFinish();
            }

        };
    }

    public long getTimeRemaining() {
        return mTimeRemaining;
    }

    public long getTotalRunningTime() {
        return mTimeToRun;
    }

    public void start() {
        mTimer = createTimer(mTimeRemaining, mTickInterval);
        mTimer.start();
    }

    /**
     * start must have been called first, because mTimer is null until then.
     */
    public void pause() {
        mTimer.cancel();
    }

    /**
     * Does not cancel or restart a running timer; the new value is used on the next start.
     */
    public void reset() {
        mTimeRemaining = mTimeToRun;
    }

}
