package com.evvalor.utilities;

import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.Collection;

/**
 * Each view's target state lives in the R.id.fade_out tag: true after out, false after in, null
 * when unknown. When the tag is null, either direction animates.
 */
public class Fade {

	public static int DEFAULT_FADE_DELAY = 150;
	private static int sFadeDelay = DEFAULT_FADE_DELAY;

	/**
	 * The duration is in milliseconds. It applies only to fades started after this call.
	 */
	public static void setDelay(int delay) {
		sFadeDelay = delay;
	}

	/**
	 * Fade the supplied views in if isIn is true, otherwise fade them out.
	 * Views already faded in (or out) are left untouched.
	 */
	public static void conditionally(boolean isIn, View... views) {
		if (isIn) {
			in(views);
		} else {
			out(views);
		}
	}

	public static ViewPropertyAnimator in(View... views) {

		ViewPropertyAnimator animator = null;

		// Returns the animator of the last view that actually started a fade. Returns null when
		// every view was null or already in that state.
		for (View view : views) {
			if (view != null) {
				Boolean isFadedOut = (Boolean) view.getTag(R.id.fade_out);
				if (isFadedOut == null || isFadedOut == true) {
					view.setTag(R.id.fade_out, false);
					// Cancelling first stops a running fade in the other direction before the new
					// one starts.
					view.animate().cancel();

					// The start action makes the view visible before alpha rises from its current
					// value.
					animator = view
							.animate()
							.alpha(1)
							.setDuration(sFadeDelay)
							.withEndAction(new ViewVisibilityChanger(view, View.VISIBLE))
							.withStartAction(new ViewVisibilityChanger(view, View.VISIBLE));
				}
			}
		}

		return animator;
	}

	public static void in(Collection<? extends View> views) {
		for (View v : views) {
			in(v);
		}
	}

	public static ViewPropertyAnimator out(View... views) {

		ViewPropertyAnimator animator = null;

		for (View view : views) {
			if (view != null) {
				Boolean isFadedOut = (Boolean) view.getTag(R.id.fade_out);
				if (isFadedOut == null || isFadedOut == false) {
					view.setTag(R.id.fade_out, true);
					view.animate().cancel();

					animator = view
							.animate()
							.alpha(0)
							.setDuration(sFadeDelay)
							/*
							 * End action may be called even if animation is
							 * canceled, so we must check (in the end action)
							 * whether the end action is appropriate. See
							 * setTag(R.id.fade_out).
							 */
							.withEndAction(new ViewVisibilityChanger(view, View.INVISIBLE));
				}
			}
		}

		return animator;
	}

	/**
	 * The Fade methods keep track of whether views are supposed to be out or in
	 * by creating and querying a tag. Sometimes we may want to clear this state
	 * - thereby forgetting whether the view was supposed to be fading in or
	 * out.
	 */
	public static void clearTags(View... views) {
		for (View view : views) {
			if (view != null) {
				view.setTag(R.id.fade_out, null);
			}
		}
	}

	public static void out(Collection<? extends View> views) {
		for (View v : views) {
			out(v);
		}
	}

}
