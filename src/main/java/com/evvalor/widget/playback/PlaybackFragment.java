/*
 * Plays one URI in an ExtendedVideoView with a MediaController overlay, using the arguments "uri",
 * "autoPlay" and "startPosition" and an optional show-controls flag. onViewStateRestored loads the
 * arguments and then overrides them with any saved state. onStart hands the URI and the listeners
 * to the video view, onPrepared seeks to mStartPosition, and onSeekComplete starts playback only
 * when mStartPlayingImmediately is set. The controller's state events and the completion callback
 * keep that flag and the replay button current. onPause records the position, so a later prepare
 * resumes from there. A playback error stops the video and shows an error dialog.
 */
package com.evvalor.widget.playback;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.evvalor.utilities.Asserts;
import com.evvalor.utilities.Device;
import com.evvalor.utilities.Dialogs;
import com.evvalor.utilities.XLog;
import com.evvalor.widget.ExtendedVideoView;
import com.evvalor.widget.MediaController;
import com.evvalor.widget.R;

public class PlaybackFragment extends Fragment
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
			   MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
			   MediaController.OnVideoStateChangedListener, View.OnClickListener {
	private static final String EXTRA_PLAYBACK_RESTORE_POSITION = "com.evvalor.androideye.playback.RESTORE_POSITION";
	private static final String EXTRA_WARN_ON_AUDIO_ERRORS = "com.evvalor.androideye.playback.WARN_ON_AUDIO_ERRORS";
	public static final String EXTRA_START_POSITION = "START_POSITION";
	public static final String EXTRA_PLAY_IMMEDIATELY = "PLAY_IMMEDIATELY";
	public static final String EXTRA_REPLAY_BUTTON_SHOWN = "REPLAY_BUTTON_SHOWN";
    public static final String EXTRA_SHOW_CONTROLS = "com.evvalor.widget.playback.extra.SHOW_CONTROLS";
	private ExtendedVideoView mVideoView;
	/**
	 * The position that onPrepared seeks to. It comes from the arguments, then from saved state,
	 * and is updated in each onPause once the video is prepared.
	 */
	private int mStartPosition;
	/**
	 * Decides whether onSeekComplete starts playback. Pause, end and completion clear it, play
	 * sets it, and a seek sets it to whether the video was playing.
	 */
	private boolean mStartPlayingImmediately;
	private MediaController mMediaController;
	private boolean mWarnOnAudioErrors = true;
	private ImageView mReplayButton;
	/**
	 * Mirrors the replay button's visibility so the button can be saved across recreation and
	 * reapplied in onPrepared.
	 */
	private boolean mReplayButtonShown;

	/**
	 * getSource and onViewStateRestored read these keys back. Callers may add entries to the
	 * returned arguments bundle, as FullScreenVideoActivity does with EXTRA_SHOW_CONTROLS.
	 */
	public static PlaybackFragment newInstance(Uri source, boolean playImmediately, int startPosition) {
		PlaybackFragment fragment = new PlaybackFragment();
		Bundle args = new Bundle();
		args.putParcelable("uri", source);
		args.putBoolean("autoPlay", playImmediately);
		args.putInt("startPosition", startPosition);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.playback_fragment, null);

		mVideoView = (ExtendedVideoView) view.findViewById(R.id.videoView);

		mMediaController = (MediaController) view.findViewById(R.id.playbackController);
        // The host activity receives control-visibility callbacks only if it implements the
        // listener.
        if (getActivity() instanceof MediaController.OnControlsVisibleListener) {
            mMediaController.setOnControlsVisibleListener((MediaController.OnControlsVisibleListener)getActivity());
        }

		mReplayButton = (ImageView) view.findViewById(R.id.replay_button_explore);
		mReplayButton.setOnClickListener(this);

        view.findViewById(R.id.videoAreaCanvas).setOnClickListener(this);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the position captured in the last onPause; it is not read from the video view at
		// this point.
		outState.putInt(EXTRA_PLAYBACK_RESTORE_POSITION, mStartPosition);
		outState.putBoolean(EXTRA_PLAY_IMMEDIATELY, mStartPlayingImmediately);
		outState.putBoolean(EXTRA_WARN_ON_AUDIO_ERRORS, mWarnOnAudioErrors);
		outState.putBoolean(EXTRA_REPLAY_BUTTON_SHOWN, mReplayButtonShown);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The arguments supply the starting values, and saved state then overrides them. For
		// example, a fragment created with startPosition 0 and paused at 42000 is restored at
		// 42000.
		mStartPlayingImmediately = getArguments().getBoolean("autoPlay");
		mStartPosition = getArguments().getInt("startPosition");
		if (savedInstanceState != null) {
			mWarnOnAudioErrors = savedInstanceState.getBoolean(EXTRA_WARN_ON_AUDIO_ERRORS);
			mStartPosition = savedInstanceState.getInt(EXTRA_PLAYBACK_RESTORE_POSITION);
			mStartPlayingImmediately = savedInstanceState.getBoolean(EXTRA_PLAY_IMMEDIATELY);
			mReplayButtonShown = savedInstanceState.getBoolean(EXTRA_REPLAY_BUTTON_SHOWN);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Asserts.assertNotNull(mVideoView, "VideoView was null");
		// The position is read only once the video is prepared; before that, the previous start
		// position is kept.
		if (mVideoView.isPrepared()) {
			mStartPosition = mVideoView.getCurrentPosition();
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			}
		}
	}

	private Uri getSource() {
		return getArguments().getParcelable("uri");
	}

	@Override
	public void onStart() {
		super.onStart();
		View progressBar = getView().findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		// The URI and listeners are set on every onStart, and onPrepared then seeks to the
		// mStartPosition that onPause last recorded.
		mVideoView.setVideoURI(getSource());
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnErrorListener(this);

		mMediaController.setOnVideoStateChangedListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mMediaController.release();
	}

	private void startVideoFromBeginning() {
		mVideoView.seekTo(0);
		mVideoView.requestFocus();
		mVideoView.start();
		// Uses the same 5000 controller timeout as toggleController and onPrepared.
		mMediaController.show(5000);
	}

	private void showReplayButton() {
		mReplayButton.setVisibility(View.VISIBLE);
		mReplayButtonShown = true;
	}

	private void hideReplayButton() {
		mReplayButton.setVisibility(View.GONE);
		mReplayButtonShown = false;
	}

	@Override
	public void onClick(View view) {
        if (view.getId() == R.id.videoAreaCanvas) {
			toggleController();
		} else if (view.getId() == R.id.replay_button_explore) {
			replay();
		}
	}

	public void replay() {
		startVideoFromBeginning();
		hideReplayButton();
	}

	public void toggleController() {
		if (mMediaController.isShown()) {
			mMediaController.hide();
		} else {
			mMediaController.show(5000);
		}
	}

	public int getCurrentPosition() {
		// Returns 0 before the view exists or before the video is prepared.
		return mVideoView != null && mVideoView.isPrepared() ? mVideoView.getCurrentPosition() : 0;
	}

	public MediaController getMediaController() {
		return mMediaController;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		XLog.e(this, "Error during playback: %d %d", what, extra);
		mVideoView.stopPlayback();
		Dialogs.ActivityFinishingDialogFragment fragment = Dialogs.ActivityFinishingDialogFragment.newInstance(
				getString(R.string.videoplayer_error_title),
				getString(R.string.videoplayer_error_message)
		);
		fragment.show(getFragmentManager(), "remotePlayback");
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mMediaController = (MediaController) getView().findViewById(R.id.playbackController);
		mMediaController.setMediaPlayer(mVideoView);

		mp.setLooping(false);
		mp.setOnSeekCompleteListener(this);

		// Playback does not start here. It starts in onSeekComplete, registered just above, and
		// only when mStartPlayingImmediately is set, even when the target position is 0.
		mVideoView.seekTo(mStartPosition);
        // The controls are hidden only when the arguments explicitly set the flag to false; a
        // missing flag leaves them shown for 5000.
        if (getArguments() != null && !getArguments().getBoolean(EXTRA_SHOW_CONTROLS, true)) {
            mMediaController.hide();
        } else {
            mMediaController.show(5000);
        }
		getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		// Reapplies the restored replay-button state to the newly inflated button.
		if (mReplayButtonShown) {
			showReplayButton();
		} else {
			hideReplayButton();
		}

		// Forwards the prepared event only when the host activity implements the listener.
		if (getActivity() instanceof MediaPlayer.OnPreparedListener) {
			((MediaPlayer.OnPreparedListener)getActivity()).onPrepared(mp);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mStartPlayingImmediately) {
			mVideoView.requestFocus();
			mVideoView.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mMediaController.show();
		// Show the replay button on normal and larger devices
		if (Device.isNormalOrLarger(getActivity())) {
			showReplayButton();
		}
		// Cleared so that a later prepare and seek, such as after returning from the background,
		// does not restart the finished video by itself.
		mStartPlayingImmediately = false;
	}

	@Override
	public void onVideoStateChanged(MediaController.VideoEvent event) {
		switch (event) {
		case VIDEO_PAUSED:
			mStartPlayingImmediately = false;
			break;
		case VIDEO_ENDED:
			mStartPlayingImmediately = false;
			break;
		case VIDEO_SEEKED:
			mStartPlayingImmediately = mVideoView.isPlaying(); // don't autostart if it wasn't started when seeking started
			hideReplayButton();
			break;
		case VIDEO_PLAYED:
			mStartPlayingImmediately = true;
			// A play at or past the end restarts the video. For example, with duration 60000 and
			// position 60000, startVideoFromBeginning seeks to 0 and starts.
			if (mVideoView.getCurrentPosition() >= mVideoView.getDuration()) {
				startVideoFromBeginning();
			}
			hideReplayButton();
			break;
		}
	}
}
