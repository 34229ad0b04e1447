/*
 * Switches between a main content view and a progress overlay so that one is VISIBLE and the other
 * is GONE. It can cross-fade them with the platform fade animations. The fade runs only when the
 * view being revealed is not already visible; otherwise any running animations on both views are
 * cleared.
 */
package com.evvalor.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ProgressOverlayController {
	private View mMainContent;
	private View mProgressOverlay;
	private Context mContext;

	public ProgressOverlayController(View mainContent, View progressOverlay) {
		mMainContent = mainContent;
		mProgressOverlay = progressOverlay;
		mContext = mainContent.getContext();
	}

	public void showOverlay( boolean showOverlay ) {
		// Animation is on by default.
		showOverlay( showOverlay, true );
	}

	public void showOverlay( boolean showOverlay, boolean animate ) {
		if( showOverlay ) {
			// The visibility check stops the fade from replaying when the overlay is already
			// showing.
			if( animate && mProgressOverlay.getVisibility() != View.VISIBLE ) {
				Animation fadeOutAnimation = AnimationUtils.loadAnimation( mContext, android.R.anim.fade_out );
				mMainContent.startAnimation( fadeOutAnimation );
				Animation fadeInAnimation = AnimationUtils.loadAnimation( mContext, android.R.anim.fade_in );
				mProgressOverlay.startAnimation( fadeInAnimation );
			} else {
				// Clearing stops any fade from an earlier call that may still be running, so the
				// views end up in their final state straight away.
				mMainContent.clearAnimation();
				mProgressOverlay.clearAnimation();
			}
			mMainContent.setVisibility( View.GONE );
			mProgressOverlay.setVisibility( View.VISIBLE );
		} else {
			if( animate && mMainContent.getVisibility() != View.VISIBLE ) {
				Animation fadeInAnimation = AnimationUtils.loadAnimation( mContext, android.R.anim.fade_in );
				mMainContent.startAnimation( fadeInAnimation );
				Animation fadeOutAnimation = AnimationUtils.loadAnimation( mContext, android.R.anim.fade_out );
				mProgressOverlay.startAnimation( fadeOutAnimation );
			} else {
				mMainContent.clearAnimation();
				mProgressOverlay.clearAnimation();
			}
			mMainContent.setVisibility( View.VISIBLE );
			mProgressOverlay.setVisibility( View.GONE );
		}
	}
}
