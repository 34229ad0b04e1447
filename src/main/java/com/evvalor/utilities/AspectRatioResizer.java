package com.evvalor.utilities;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Reize a view to fit in its parent maintaining an aspect ratio.
 */
public class AspectRatioResizer implements Runnable {

    View mView;
    /**
     * mWidth and mHeight are the content dimensions that define the ratio, not the size applied to
     * the view.
     */
    int mWidth;
    int mHeight;
    ViewGroup mParent;

    public AspectRatioResizer(View v, int width, int height) {
        mView = v;
        mWidth = width;
        mHeight = height;
        mParent = null;
    }

    public AspectRatioResizer(ViewGroup parent, View v, int width, int height) {
        mView = v;
        mWidth = width;
        mHeight = height;
        mParent = parent;
    }

    /**
     * Sizes against the parent when one was given, else against the view's own current size, so it
     * only works once layout has happened. It installs RelativeLayout params centered in the
     * parent, then makes the view visible.
     */
    @Override
    public void run() {
        int width = mView.getWidth();
        int height = mView.getHeight();
        if (mParent != null) {
            width = mParent.getWidth();
            height = mParent.getHeight();
        }

        Rect sizing = sizeForAspectRatio(width, height, mWidth, mHeight);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizing.width(), sizing.height());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mView.setLayoutParams(params);
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * Get the Rect a frame with the given dimensions would have to have in order to maintain the
     * aspect ratio of the video frame in a frame with the given size.
     *
     * @param maxWidth  Width of the frame.
     * @param maxHeight Height of the frame.
     * @return The size to make the Surface so it does not scale the video.
     */
    private static Rect getSizeForWidth(int maxWidth, int maxHeight, double ratio) {
        // The int cast truncates, so the height can be up to one pixel short.
        return new Rect(0, 0, maxWidth, (int) (maxWidth * ratio));
    }

    /**
     * Get the Rect a frame with the given dimensions would have to have in order to maintain the
     * aspect ratio of the video frame in a frame with the given size.
     *
     * @param maxWidth  Width of the frame.
     * @param maxHeight Height of the frame.
     * @return The size to make the Surface so it does not scale the video.
     */
    private static Rect getSizeForHeight(int maxWidth, int maxHeight, double ratio) {
        return new Rect(0, 0, (int) (maxHeight / ratio), maxHeight);
    }

    /**
     * Get the Rect a frame with the given dimensions would have to have in order to maintain the
     * aspect ratio of the video frame in a frame with the given size.
     *
     * @param maxWidth    Width of the frame.
     * @param maxHeight   Height of the frame.
     * @param videoWidth  The width of the content.
     * @param videoHeight The height of the content.
     * @return The size to make the Surface so it does not scale the video.
     */
    public static Rect sizeForAspectRatio(int maxWidth, int maxHeight, int videoWidth, int videoHeight) {
        // Ratio is height over width; 1920x1080 content gives 0.5625. A zero videoWidth gives
        // Infinity or NaN.
        double ratio = (double) videoHeight / videoWidth;
        if (isHeightDeterminingFactor(maxWidth, maxHeight, ratio)) {
            return getSizeForHeight(maxWidth, maxHeight, ratio);
        } else {
            return getSizeForWidth(maxWidth, maxHeight, ratio);
        }
    }

    /**
     * Helper to determine which edge is the best fit to use to determine the size of the content.
     *
     * @param maxWidth    Width of the frame.
     * @param maxHeight   Height of the frame.
     * @param aspectRatio The ratio of the frame (video) height to width.
     * @return true if the available height should be used to determine the size of the video image
     * or false if the available width should be used.
     */
    private static boolean isHeightDeterminingFactor(int maxWidth, int maxHeight, double aspectRatio) {
        // A zero width forces height fitting, a zero height forces width fitting, and when both
        // are zero the width check wins, giving a 0x0 rect.
        if (maxWidth == 0) {
            return true;
        }
        if (maxHeight == 0) {
            return false;
        }
        // Fit the height when full width would be too tall. A 1000x400 frame at 0.5625 gives 562.5
        // > 400, so 711x400. A 1000x800 frame gives 1000x562.
        return maxWidth * aspectRatio > maxHeight;
    }
}
