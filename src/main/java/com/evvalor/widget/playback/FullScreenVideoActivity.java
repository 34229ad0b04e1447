/*
 * Shows one video full screen by hosting a PlaybackFragment for the URI in the launching intent's
 * data. launch and getLaunchIntent build that intent with a play-immediately flag, and onCreate
 * passes the flag and a show-controls flag into the fragment's arguments. While resumed, the
 * activity keeps the screen awake and holds audio focus, and it releases both in onPause. On
 * devices with soft keys, it lays content out behind the system bars and shows or hides them as
 * the fragment's controller reports that its controls appeared or disappeared.
 */
package com.evvalor.widget.playback;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.evvalor.utilities.Device;
import com.evvalor.utilities.ImmersiveModeHelper;
import com.evvalor.utilities.ScreenLock;
import com.evvalor.widget.MediaController;
import com.evvalor.widget.R;

public class FullScreenVideoActivity extends FragmentActivity
													implements MediaController.OnControlsVisibleListener {
	public static final String EXTRA_PLAY_IMMEDIATELY = "PLAY_IMMEDIATELY";
	/**
	 * A new lock is created in each onResume and released in each onPause, so it is held only
	 * while the activity is in the foreground.
	 */
	private ScreenLock mScreenLock;
	private ImmersiveModeHelper mImmersiveHelper;

	public PlaybackFragment getPlaybackFragment() {
		// Returns null before the transaction committed in onCreate has run, so callers such as
		// onResume must check the result.
		return (PlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.playback_frame_content);
	}

	public static void launch(Context context, Uri uri, boolean playImmediately) {
		context.startActivity(getLaunchIntent(context, uri, playImmediately));
	}

	/**
	 * The video URI travels as the intent data; onCreate reads the boolean extra back and uses
	 * true when it is absent.
	 */
	public static Intent getLaunchIntent(Context context, Uri uri, boolean playImmediately) {
		Intent intent = new Intent(context, FullScreenVideoActivity.class);
		intent.setData(uri);
		intent.putExtra(EXTRA_PLAY_IMMEDIATELY, playImmediately);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.full_screen_video_playback);
		boolean playImmediately = getIntent().getBooleanExtra(EXTRA_PLAY_IMMEDIATELY, true);
		FragmentManager fm = getSupportFragmentManager();
		// On recreation the fragment manager restores the existing fragment, so adding a new one
		// here would put two fragments in the frame.
		if (savedInstanceState == null) {
			PlaybackFragment playbackFragment = PlaybackFragment.newInstance(getIntent().getData(), playImmediately, 0);
			// The show-controls flag defaults to true here as well; PlaybackFragment.onPrepared
			// hides the controller only when this flag is false.
			playbackFragment.getArguments().putBoolean(PlaybackFragment.EXTRA_SHOW_CONTROLS,
					getIntent().getBooleanExtra(PlaybackFragment.EXTRA_SHOW_CONTROLS, true));
			fm.beginTransaction().replace(R.id.playback_frame_content, playbackFragment).commit();
		}

		mImmersiveHelper = new ImmersiveModeHelper(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			mImmersiveHelper.hideSystemUIIfImmmersed();
		}
	}
	
	@Override 
    protected void onPause() {
    	super.onPause();
		mScreenLock.release();
		releaseAudioFocus();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		mScreenLock = new ScreenLock(this, ScreenLock.FLAG_KEEP_SCREEN_AWAKE);
		getAudioFocus();

		// On KitKat and later, devices with soft keys get a stable layout that extends under the
		// navigation and status bars, and Device then adjusts the controller's margins for the
		// keys.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int softKeysGravity = Device.getSoftKeysGravity(getWindowManager());
			if (softKeysGravity != Gravity.NO_GRAVITY) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				if (getPlaybackFragment() != null) {
					Device.adjustMarginsForSoftKeys(this, getPlaybackFragment().getMediaController());
				}
			}
		}
	}

	private void getAudioFocus() {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The listener is null, so nothing is notified if focus is lost; the matching
		// abandonAudioFocus call also passes null.
		audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	private void releaseAudioFocus() {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(null);
	}

	@Override
	public void onControlsVisibleChanged(boolean visible) {
		// Only devices whose soft-key gravity is not NO_GRAVITY toggle the system UI; on other
		// devices, changes in control visibility are ignored.
		int softKeysGravity = Device.getSoftKeysGravity(getWindowManager());
		if (softKeysGravity != Gravity.NO_GRAVITY) {
			if (visible) {
				mImmersiveHelper.showSystemUI();
			} else {
				mImmersiveHelper.hideSystemUI();
			}
		}
	}
}
