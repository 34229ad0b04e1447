/*
 * Inflates the playback_media_control layout and connects its seek bar and play/pause toggle to a
 * MediaPlayerControl. setMediaPlayer must be called before play or pause. It sets the seek bar
 * range to the duration in milliseconds and starts an Updater. Every 100 ms the Updater refreshes
 * the position, the elapsed-time text and the toggle, and it infers playing and ended transitions,
 * which it reports to the state listener. show and hide change the visibility and notify the
 * visibility listener, and show(int) also schedules mHider. release stops both posted runnables
 * and turns off all further progress updates.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

public class MediaController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	public static final int DEFAULT_HIDE_TIMEOUT = 5000;
	private static final int UPDATE_PROGRESS_TIMEOUT = 100;
	private MediaPlayerControl mMediaPlayer;
	private ToggleButton mPlayPauseButton;
	private boolean mIsReleased;
	/**
	 * Holds the last state that was reported. The Updater compares it with the player's actual
	 * playing flag to detect when playback starts and when it ends.
	 */
	private VideoEvent mLastPlaybackState = VideoEvent.VIDEO_NONE;
	private OnVideoStateChangedListener mOnVideoStateChangedListener = null;
	private OnControlsVisibleListener mOnControlsVisibleListener = null;
	private Updater mUpdater;
	private SeekBar mProgressBar;
	private TextView mProgressTimer;

	public class Updater implements Runnable {
		@Override
		public void run() {
			if (!mIsReleased) {
				updateProgress();
				// For example, when the player stops on its own after PLAYED, ENDED is reported.
				// pause() sets PAUSED first, so a user pause does not reach the ENDED branch.
				if (isPlaying() && mLastPlaybackState != VideoEvent.VIDEO_PLAYED) {
					setPlaybackState(VideoEvent.VIDEO_PLAYED);
				} else if (mLastPlaybackState == VideoEvent.VIDEO_PLAYED && !isPlaying()) {
					setPlaybackState(VideoEvent.VIDEO_ENDED);
				}
				// The Updater reschedules itself only while the controller is not released.
				// release also removes any pending run.
				MediaController.this.postDelayed(this, UPDATE_PROGRESS_TIMEOUT);
			}
		}
	}

	public interface OnControlsVisibleListener {
		public void onControlsVisibleChanged(boolean isShowing);
	}

	public interface OnVideoStateChangedListener {
		public void onVideoStateChanged(VideoEvent videoEvent);
	}

	public enum VideoEvent {
		VIDEO_NONE,
		VIDEO_ENDED,
		VIDEO_SEEKED,
		VIDEO_PLAYED,
		VIDEO_PAUSED
	}

	public void setOnVideoStateChangedListener(OnVideoStateChangedListener onVideoStateChangedListener) {
		mOnVideoStateChangedListener = onVideoStateChangedListener;
	}

	public void setOnControlsVisibleListener(OnControlsVisibleListener onControlsVisibleListener) {
		mOnControlsVisibleListener = onControlsVisibleListener;
	}

	private boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	Runnable mHider = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(getContext(), R.layout.playback_media_control, this);
		mProgressBar = (SeekBar)findViewById(R.id.playbackSeekBar);
		mProgressBar.setOnSeekBarChangeListener(this);
		mProgressTimer = (TextView) findViewById(R.id.progressTimer);
		mPlayPauseButton = (ToggleButton) findViewById(R.id.playPauseButton);
		mPlayPauseButton.setOnClickListener(this);
	}

	public void show(int showTimeMS) {
		show();
		// show() removes any earlier pending mHider first, so only the timeout from the latest
		// call takes effect.
		postDelayed(mHider, showTimeMS);
	}

	public void show() {
		if(isEnabled()) {
			// A plain show() cancels any pending hide, so the controls stay up until something
			// hides them. When the view is disabled nothing happens here, but show(int) still
			// posts the hide.
			removeCallbacks(mHider);
			updateProgress();
			setVisibility(VISIBLE);
			onControlsVisibleChanged(true);
		}
	}

	public void release() {
		mIsReleased = true;
		removeCallbacks(mHider);
		removeCallbacks(mUpdater);
	}

	public void hide() {
		setVisibility(View.GONE);
		onControlsVisibleChanged(false);
	}

	private String getTimeFormatFromMillis(int millis) {
		// Traced: 3,725,000 ms gives 3725 s, 62 min and 1 h, so the text is "1:02:05". 65,000 ms
		// is under an hour and gives "01:05".
		int seconds = millis / 1000;
		int minutes = (int) Math.floor(seconds / 60);
		int hours   = (int) Math.floor(minutes / 60);
		seconds = seconds % 60;
		minutes = minutes % 60;
		return ((hours == 0) ? String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds) : String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds));
	}

	private void setPlaybackState(final VideoEvent event) {
		mLastPlaybackState = event;
		if (mOnVideoStateChangedListener != null)
			mOnVideoStateChangedListener.onVideoStateChanged(event);
	}

	private void onControlsVisibleChanged(boolean isShowing) {
		if (mOnControlsVisibleListener != null)
			mOnControlsVisibleListener.onControlsVisibleChanged(isShowing);
	}

	private void updateProgress() {
		if (!mIsReleased) {
			// A duration of 0 or less leaves the bar and the timer untouched, but the toggle is
			// still synced.
			if (mMediaPlayer != null && mMediaPlayer.getDuration() > 0) {
				this.mProgressBar.setProgress(mMediaPlayer.getCurrentPosition());
				this.mProgressTimer.setText(getTimeFormatFromMillis(mMediaPlayer.getCurrentPosition()));
			}
			updatePlayPauseButton();
		}
	}

	private void updatePlayPauseButton() {
		this.mPlayPauseButton.setChecked(this.isPlaying());
	}

	public void play() {
		// Playing after the end restarts the media from position 0.
		if (mLastPlaybackState == VideoEvent.VIDEO_ENDED)
			mMediaPlayer.seekTo(0);
		setPlaybackState(VideoEvent.VIDEO_PLAYED);
		mMediaPlayer.start();
	}

	public void pause() {
		setPlaybackState(VideoEvent.VIDEO_PAUSED);
		mMediaPlayer.pause();
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.mMediaPlayer = player;

		TextView totalDuration = (TextView) findViewById(R.id.totalVideoDuration);

		// The seek bar max is the duration in ms, so each progress value is a position that can be
		// passed directly to seekTo.
		this.mProgressBar.setMax(mMediaPlayer.getDuration());
		totalDuration.setText(getTimeFormatFromMillis(mMediaPlayer.getDuration()));

		updatePlayPauseButton();
		updateProgress();
		// The Updater is kept so release can remove it. Each call to setMediaPlayer posts a new
		// one.
		this.post(mUpdater = new Updater());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls from updateProgress also trigger this listener. Filtering on fromUser
		// avoids seeking back to the position that was just read.
		if (mMediaPlayer != null && fromUser) {
			mMediaPlayer.seekTo(progress);
			mProgressTimer.setText(getTimeFormatFromMillis(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The controls stay up with no timeout while the user drags. onStopTrackingTouch then
		// schedules a hide after DEFAULT_HIDE_TIMEOUT.
		setPlaybackState(VideoEvent.VIDEO_SEEKED);
		show();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		show(DEFAULT_HIDE_TIMEOUT);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.playPauseButton && mMediaPlayer != null) {
			// The action depends on the player's real state, not on the toggle's checked state,
			// which updateProgress resyncs from isPlaying. Pausing keeps the controls visible for
			// 5 s, while playing hides them at once.
			if (mMediaPlayer.isPlaying()) {
				this.pause();
				this.show(DEFAULT_HIDE_TIMEOUT);
			} else {
				this.play();
				this.hide();
			}
		}
	}
}
