package com.evvalor.utilities;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A helper class meant to pair with view functionality that allows hiding the system ui by tapping. Contains immersive
 * sticky mode, which keeps the system UI hidden when the user swipes from the system area onto the app (unlike
 * non-sticky mode).
 */
public class ImmersiveModeHelper {
	
	/**
	 * This is an inner class so it can read mIsImmersed. Visibility changes are forwarded to the
	 * activity when it implements the listener, because registering this one replaces any listener
	 * set on the decor view.
	 */
	public class SystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
	
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			// While immersed, the flags are reapplied whenever the callback reports the fullscreen
			// bit clear.
			if (mIsImmersed && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
				// If we're immersed and the fullscreen flag is no longer set, reset it
				hideSystemUI();
			}
			if (mActivityReference != null) {
				Activity act = mActivityReference.get();
				if (act != null && act instanceof View.OnSystemUiVisibilityChangeListener) {
					((View.OnSystemUiVisibilityChangeListener)act).onSystemUiVisibilityChange(visibility);
				}
			}
		}
	
	}

	private static final int IMMERSIVE_FLAGS_STICKY = 0 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	private static final int IMMERSIVE_FLAGS_NOT_STICKY = 0 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
	
	private SystemUiVisibilityChangeListener mVisibilityChangeListener;
	private int mOriginalVisibilityFlags = -1;
	/**
	 * A weak reference keeps the helper from holding the activity alive. Every use checks for
	 * null.
	 */
	private final WeakReference<Activity> mActivityReference;
	private final int mImmersiveFlags;
	private boolean mIsImmersed = false;

	/**
	 * 
	 * @param activity The actvity to hide the system UI from
	 * @param sticky Whether the immersive mode should be "sticky", i.e. returning to or swiping a new screen does not
	 * make the system UI visible again.
	 */
	public ImmersiveModeHelper(Activity activity, boolean sticky) {
		mActivityReference = new WeakReference<Activity>(activity);
		mImmersiveFlags = sticky ? IMMERSIVE_FLAGS_STICKY : IMMERSIVE_FLAGS_NOT_STICKY;

		// The immersive flags need API 19. Below that no listener is set and show/hide return
		// early, so the initial -1 is never applied.
		if (Build.VERSION.SDK_INT >= 19) {
			mVisibilityChangeListener = new SystemUiVisibilityChangeListener();
			activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(mVisibilityChangeListener);
			// Captured once here; showSystemUI restores exactly this value.
			mOriginalVisibilityFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
		}
	}

	public ImmersiveModeHelper(Activity activity) {
		this(activity, true);
	}

	public void hideSystemUIIfImmmersed() {
		if (mIsImmersed) {
			hideSystemUI();
		}
	}
	
	public void hideSystemUI() {
		if (Build.VERSION.SDK_INT < 19) {
			return;
		}
		// The state is set even when the activity is gone, so later callbacks and
		// hideSystemUIIfImmmersed still reapply the flags.
		mIsImmersed = true;
		Activity act = mActivityReference.get();
		if (act != null) {
			act.getWindow().getDecorView().setSystemUiVisibility(mImmersiveFlags);
		}
	}
	
	public void showSystemUI() {
		if (Build.VERSION.SDK_INT < 19) {
			return;
		}
		mIsImmersed = false;
		Activity act = mActivityReference.get();
		if (act != null) {
			act.getWindow().getDecorView().setSystemUiVisibility(mOriginalVisibilityFlags);
		}
	}
}
