/*
 * Semi-transparent overlay shown over a gallery item while an upload runs, holding a progress bar
 * and a cancel button. Tapping the overlay shows or hides the cancel button. Tapping cancel sends
 * the upload service a cancel intent for the upload given to showForUpload. The caller shows it
 * with showForUpload, passes setProgress fractions, and calls hide when done.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evvalor.apps.fuse.upload.Upload;
import com.evvalor.apps.fuse.upload.UploadService;

public class GalleryItemProgressView extends FrameLayout {
   private class CancelTappedListener implements OnClickListener {
      @Override
      public void onClick(View v) {
         // Cancels the upload stored by the last showForUpload call, sending the request through
         // startService.
         getContext().startService(UploadService.getCancelIntentForUpload(getContext(), mUpload));
      }
   }

   private class OverlayTappedListener implements OnClickListener {
      @Override
      public void onClick(View v) {
         // isShown also needs this overlay and its ancestors to be visible, which they are
         // whenever a tap on the overlay can arrive.
         setCancelShown(!mCancelButton.isShown());
      }
   }

   private ProgressBar mProgressBar;
   private View mCancelButton;
   private int mMaxProgress;
   private Upload mUpload;

   public GalleryItemProgressView(Context context) {
      this(context, null);
   }

   public GalleryItemProgressView(Context context, AttributeSet attrs) {
      super(context, attrs);
      inflate(context, R.layout.progress_container, this);
      mCancelButton = findViewById(R.id.cancel);
      mCancelButton.setOnClickListener(new CancelTappedListener());
      mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
      mMaxProgress = getResources().getInteger(R.integer.max_progress);
      // Being clickable makes the overlay take taps itself, toggling cancel, instead of passing
      // them to views underneath.
      setClickable(true);
      setOnClickListener(new OverlayTappedListener());
      setBackgroundColor(getResources().getColor(R.color.black_medium_opacity));
   }

   public void showForUpload(Upload upload) {
      setVisibility(View.VISIBLE);
      mUpload = upload;
      // Each new upload starts with cancel hidden and an empty bar, so a reused view carries no
      // state from the last upload.
      setCancelShown(false);
      setProgress(0f);
   }

   public void setProgress(float progress) {
      // progress is a fraction of R.integer.max_progress: with a max of 1000, 0.25 gives 250, and
      // the cast truncates, so 0.9999 gives 999.
      mProgressBar.setProgress((int) (mMaxProgress * progress));
   }

   public void hide() {
      setVisibility(View.GONE);
   }

   private void setCancelShown(boolean show) {
      mCancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
   }
}
