package com.evvalor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.evvalor.utilities.XLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A progress bar view allowing for markers (nice hash marks signifying interesting points within the progress).
 */
public class VideoProgressBar extends View {

	/** The position (or time) markers from the Video/Progress bar. */
	private ArrayList<Integer> mMarkers = new ArrayList<Integer>();

	/**
	 * left and top stay 0; only right and bottom follow the view size in onSizeChanged.
	 */
	Rect mCanvasRect = new Rect(0, 0, 0, 0);
	Rect mProgressRect = new Rect();
	Rect mThumbRect = new Rect();

	/** Paint used to draw the markers. */
	private Paint mMarkerPaint = new Paint();

	/** Drawable used for the un-watched video preview. */
	private Drawable mBackgroundDrawable;

	/** Drawable used for the progress indicator. */
	private Drawable mProgressDrawable;

	/** Drawable used for the thumb at the current progress. */
	private Drawable mThumbDrawable;

	/**
	 * Length of the span in milliseconds. A value of 0 makes setProgress pin progress at 0.
	 */
	long mLength;

	/**
	 * Fraction of mLength reached. setProgress does not clamp it, so times past mLength give more
	 * than 1.
	 */
	float mPercent;

	/**
	 * @param context
	 * @param attrs
	 */
	public VideoProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMarkerPaint.setColor(0x904cf410);
		// Make sure onDraw gets called.
		this.setWillNotDraw(false);
	}

	/**
	 * @param context
	 */
	public VideoProgressBar(Context context) {
		this(context, null);
	}

	public Paint getMarkerPaint() {
		return mMarkerPaint;
	}

	/**
	 * Get read-only version of Markers.
	 * 
	 * @return An Unmodifiable collection of the position/time markers (see {@link #addMarker(int)}) for this {@link VideoProgressBar}.
	 */
	public Collection<Integer> getMarkers() {
		// This is a read-only view of the live list, so later adds and clears show through.
		return Collections.unmodifiableCollection(mMarkers);
	}

	/**
	 * The length (in milliseconds) of the video span that this View represents
	 * 
	 * @param length
	 */
	public void setLength(long length) {
		mLength = length;
	}

	public void setProgress(long time) {
		// E.g. time 30000 of length 120000 gives 0.25.
		mPercent = mLength != 0 ? (float) time / mLength : 0;
		invalidate();
	}

	/**
	 * Add a marker. Think a hash mark. We draw these out on the progress bar view to help indicate the presence of some particular (usually time)
	 * location. A position marker will live on the seekbar no matter what.
	 * 
	 * @param timeStamp
	 *            The position or time in milliseconds for this marker to be placed on the progress bar.
	 */
	public void addMarker(int timeStamp) {
		synchronized (mMarkers) {
			mMarkers.add(timeStamp);
		}
		// postInvalidate may be called off the UI thread.
		this.postInvalidate();
	}

	/**
	 * Clear away all of the currently held markers.
	 * 
	 * @see #addMarker(int)
	 */
	public void clearMarkers() {
		synchronized (mMarkers) {
			mMarkers.clear();
		}
		this.postInvalidate();
	}

	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		// The drawable is kept here and drawn in onDraw rather than passed to View. Its bounds are
		// set here and again in onSizeChanged.
		mBackgroundDrawable = drawable;
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
		}
		invalidate();
	}

	public void setProgressDrawable(Drawable drawable) {
		mProgressDrawable = drawable;
		invalidate();
	}

	public void setThumbDrawable(Drawable drawable) {
		mThumbDrawable = drawable;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Reset bounds and set them to our new View size.
		mCanvasRect.right = w;
		mCanvasRect.bottom = h;
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setBounds(mCanvasRect);
		}
	}

	/**
	 * Get the X position for a particular position (or time in milliseconds).
	 * 
	 * @param position
	 *            The position or time, in milliseconds.
	 * @return A X position that maps the position/time given to the clip-based X position.
	 */
	private int getX(int position) {
		// Fraction of the length so far, scaled to the span between start and
		// end x values.
		double milliseconds = (double) position;
		// E.g. position 30000 of length 120000 on a view 400 wide gives x 100.
		double percentAcross = milliseconds / (double) mLength;
		double percentVsBounds = percentAcross * (double) (mCanvasRect.right - mCanvasRect.left);
		return mCanvasRect.left + (int) percentVsBounds;
	}

	/** @see android.view.View#onRestoreInstanceState(android.os.Parcelable) */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only the Bundle written by onSaveInstanceState is recognised; any other state is
		// ignored.
		if (state instanceof Bundle) {
			Bundle r = (Bundle) state;
			if (r.containsKey("super")) {
				Parcelable b = r.getParcelable("super");
				if (b != null) {
					super.onRestoreInstanceState(b);
				}
			}
			if (r.containsKey("markers")) {
				// Restored markers are appended to any already present rather than replacing them.
				synchronized (mMarkers) {
					mMarkers.addAll(r.getIntegerArrayList("markers"));
				}
				XLog.x(this, "Restored %d Markers", mMarkers.size());
				postInvalidate();
			}

		}
	}

	/** @see android.view.View#onSaveInstanceState() */
	@Override
	protected Parcelable onSaveInstanceState() {
		XLog.x(this, "Saving %d Markers", mMarkers.size());
		Bundle onSave = new Bundle();
		// These keys must match the ones read in onRestoreInstanceState.
		onSave.putIntegerArrayList("markers", mMarkers);
		onSave.putParcelable("super", super.onSaveInstanceState());
		return onSave;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (mProgressDrawable != null) {
			// Scaled from the right edge alone, since left is always 0. E.g. right 400 at 0.25
			// gives 100.
			int progressRight = (int) (mCanvasRect.right * mPercent);
			
			mProgressRect.left = mCanvasRect.left;
			mProgressRect.top = mCanvasRect.top;
			mProgressRect.right = progressRight;
			mProgressRect.bottom = mCanvasRect.bottom;
			mProgressDrawable.setBounds(mProgressRect);
		}
		
		if (mThumbDrawable != null) {
			// What is the aspect ratio of our thumb?
			float thumbRatio = mThumbDrawable.getIntrinsicWidth() / (float) mThumbDrawable.getIntrinsicHeight();
			// Desired width compute using thumb aspect ratio
			int desiredWidth = (int) (thumbRatio * mCanvasRect.bottom);
			
			// The thumb is scaled to the full view height, keeps its aspect ratio and is centered
			// on the progress edge. E.g. a 20x40 thumb on a view 30 high is 15 wide and spans x 93
			// to 108 when progress ends at 100.
			mThumbRect.top = 0;
			mThumbRect.bottom = mCanvasRect.bottom;
			mThumbRect.left = (int) (mCanvasRect.right * mPercent) - (int) (desiredWidth/2f);
			mThumbRect.right = mThumbRect.left + desiredWidth;
			mThumbDrawable.setBounds(mThumbRect);
		}
		
		// Drawn back to front: background, progress, thumb, then the markers on top.
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.draw(canvas);
		}
		
		if (mProgressDrawable != null) {
			mProgressDrawable.draw(canvas);
		}
		
		if (mThumbDrawable != null) {
			mThumbDrawable.draw(canvas);
		}
		
		// Now draw the position markers on the progress bar.
		synchronized (mMarkers) {
			for (Integer m : mMarkers) {
				// Each marker is a circle as tall as the view, centered vertically.
				canvas.drawCircle(getX(m), mCanvasRect.centerY(), mCanvasRect.height() / 2, mMarkerPaint);

			}
		}
	}
}
