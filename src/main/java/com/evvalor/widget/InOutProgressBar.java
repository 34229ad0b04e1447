package com.evvalor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that also draws loop in and out markers, and a sub-progress band between them, on top of
 * the normal track.
 */
public class InOutProgressBar extends SeekBar {
	int             mLoopInColor = 0xFF00FF00;
	int             mLoopOutColor = 0xFFFF0000;
	/**
	 * A null loop point means no marker is drawn. Values use the same scale as getMax().
	 */
	Integer         mLoopIn;
	Integer         mLoopOut;
	Paint           mMarkInPaint;
	Paint           mMarkOutPaint;
	Paint           mSubProgressPaint;
	/**
	 * Fraction of the in-to-out span. Null skips the band.
	 */
	Float           mSubProgress;

	public InOutProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mMarkInPaint = new Paint();
		mMarkInPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mMarkInPaint.setColor(mLoopInColor);
		mMarkInPaint.setStrokeWidth(getStrokeWidth());

		// The copied paint keeps the fill style and stroke width, so only the color differs.
		mMarkOutPaint = new Paint(mMarkInPaint);
		mMarkOutPaint.setColor(mLoopOutColor);

		mSubProgressPaint = new Paint(mMarkInPaint);
		mSubProgressPaint.setColor(0x80FF00FF);

		// Layout editor preview only: markers at 40 and 60 with progress 50.
		if(isInEditMode()) {
			mLoopIn = 40;
			mLoopOut = 60;

			setProgress(50);
		}
	}

	private float getStrokeWidth() {
		return getContext().getResources().getDimension(R.dimen.progress_bar_stroke_width);
	}

	public int getInColor() {
		return mLoopInColor;
	}

	public int getOutColor() {
		return mLoopOutColor;
	}

	/** Sets the in point for the loop.
	 * This will not animate the progress to that in point.
	 * @param position The in point for the loop.
	 */
	public void setLoopIn( Integer position ) {
		// postInvalidate, unlike invalidate in setSubProgress, may be called off the UI thread.
		mLoopIn = position;
		postInvalidate();
	}

	/** Sets the out point for the loop.
	 * This will not animate the progress to that out point.
	 * @param position The out point for the loop.
	 */
	public void setLoopOut( Integer position ) {
		mLoopOut = position;
		postInvalidate();
	}

	/** Clears the in point marker. */
	public void clearLoopIn() {
		mLoopIn = null;
		postInvalidate();
	}

	/** Clears the out point marker. */
	public void clearLoopOut() {
		mLoopOut = null;
		postInvalidate();
	}

	/** Gets the width of the in and out point triangle markers.
	 * @return The width of the in and out point triangle markers.
	 */
	float getMarkerWidth() {
		return getContext().getResources().getDimension(R.dimen.progress_bar_marker_width);
	}

	/** Converts a progress value to its position in pixels.
	 * @param canvas The canvas to convert against.
	 * @param position The position to convert.
	 * @return The converted position in pixels.
	 */
	private float getPixelForPosition(Canvas canvas, float position) {
		// Example: clip 0..200, padding 10 each side, max 100, position 25 gives drawWidth 180 and
		// x = 0 + 45 + 10 = 55. Float division, so a max of 0 gives an infinite or NaN x, not an
		// exception.
		int drawWidth = canvas.getClipBounds().width() - getPaddingLeft() - getPaddingRight();
		return canvas.getClipBounds().left + (drawWidth * position / (float)getMax()) + getPaddingLeft();
	}

	/** Draws the marker for the loop in point.
	 * @param canvas	The canvas to draw on.
	 * @param position	The in point position.
	 */
	public void drawMarkerIn(Canvas canvas, float position) {
		float markersize = getMarkerWidth();
		// Shifted left by half the stroke so the line's right edge sits on the position. The
		// triangles extend right, into the loop.
		float xMarkInPixel = getPixelForPosition(canvas, position) - (getStrokeWidth() / 2);
		float downCoord = getHeight();

		// bottom triangle
		Path markInPathDown = new Path();
		markInPathDown.moveTo(xMarkInPixel, downCoord);
		markInPathDown.lineTo(xMarkInPixel, downCoord - markersize);
		markInPathDown.lineTo(xMarkInPixel + markersize, downCoord);
		markInPathDown.lineTo(xMarkInPixel, downCoord);

		canvas.drawPath(markInPathDown, mMarkInPaint);

		// top triangle
		Path markInPathUp = new Path();
		markInPathUp.reset();

		markInPathUp.moveTo(xMarkInPixel, 0);
		markInPathUp.lineTo(xMarkInPixel, markersize);
		markInPathUp.lineTo(xMarkInPixel + markersize, 0);
		markInPathUp.lineTo(xMarkInPixel, 0);
		canvas.drawPath(markInPathUp, mMarkInPaint);

		// vertical line
		canvas.drawLine(xMarkInPixel, 0, xMarkInPixel, getHeight(), mMarkInPaint);
	}

	/** Draws the marker for the loop out point.
	 * @param canvas	The canvas to draw on.
	 * @param position	The out point position.
	 */
	public void drawMarkerOut(Canvas canvas, float position) {
		float markersize = getMarkerWidth();
		// Mirror of drawMarkerIn: shifted right by half the stroke, with triangles extending left,
		// so both markers face into the loop.
		float xMarkOutPixel = getPixelForPosition(canvas, position) + (getStrokeWidth() / 2);
		float downCoord = getHeight();

		// bottom triangle
		Path markOutPathUp = new Path();
		markOutPathUp.moveTo(xMarkOutPixel, downCoord);
		markOutPathUp.lineTo(xMarkOutPixel, downCoord-markersize);
		markOutPathUp.lineTo(xMarkOutPixel - markersize, downCoord);
		markOutPathUp.lineTo(xMarkOutPixel, downCoord);

		canvas.drawPath(markOutPathUp, mMarkOutPaint);

		// top triangle
		Path markOutPathDown = new Path();
		markOutPathDown.moveTo(xMarkOutPixel, 0);
		markOutPathDown.lineTo(xMarkOutPixel, markersize);
		markOutPathDown.lineTo(xMarkOutPixel - markersize, 0);
		markOutPathDown.lineTo(xMarkOutPixel, 0);
		canvas.drawPath(markOutPathDown, mMarkOutPaint);

		// vertical line
		canvas.drawLine(xMarkOutPixel, 0, xMarkOutPixel, getHeight(), mMarkOutPaint);
	}

	private void drawSubProgress(Canvas canvas, float subProgressStart, float subProgressEnd) {
		float loopIn = getPixelForPosition(canvas, subProgressStart);
		// Example: in 40, out 60, sub-progress 0.5 puts the band's end at 40 + 20 * 0.5 = 50.
		float loopOut = getPixelForPosition(canvas, subProgressStart + (subProgressEnd - subProgressStart) * mSubProgress);
		// The band is as tall as a marker and lies along the bottom edge.
		canvas.drawRect(new RectF(loopIn, getHeight() - getMarkerWidth(), loopOut, getHeight()), mSubProgressPaint);
	}


	/** Sets the progress within the InOutProgressBar. For use when viewing a video
	 * clip that has in and out points.
	 * @param subProgress	Between 0.0 and 1.0, a progress within the InOutProgressBar.
	 */
	public void setSubProgress( Float subProgress ) {
		mSubProgress = subProgress;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawn after super.onDraw so everything sits over the track. The band needs both loop
		// points and comes before the markers, which then overlap it.
		if (mSubProgress != null && mLoopIn != null && mLoopOut != null)
			drawSubProgress(canvas, mLoopIn, mLoopOut);
		if (mLoopIn != null)
			drawMarkerIn(canvas, mLoopIn);
		if (mLoopOut != null)
			drawMarkerOut(canvas, mLoopOut);
	}
}
