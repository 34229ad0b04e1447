package com.evvalor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evvalor.utilities.Bitmaps;
import com.evvalor.utilities.Rects;
import com.evvalor.utilities.Views;
import com.evvalor.utilities.XLog;
import com.evvalor.widget.drawingobject.DrawingObject;

import java.util.List;

/**
 * Keeps complete, non-animated objects in a view-sized cache bitmap. The unfinished current object
 * and animated objects are drawn straight to the canvas on each frame.
 */
public class DrawingView extends View implements DrawingModelChangedListener {

	/** Kinds of change reported by the drawing model. */
	public enum AnnotationEvent {
		NONE, UNDO, REDO, CLEARED, CREATED, IN_PROGRESS, COMPLETE, CANCELLED, MODIFIED, BATCH
	}

	/**
	 * Visible objects are drawn in list order, and each one is passed the object drawn before it.
	 */
	public interface DrawingObjectSource {

		List<DrawingObject> getVisibleObjects();

		DrawingObject getCurrentDrawingObject();
	}

	private DrawingObjectSource mSource;

	private Rect mSrcRect = new Rect();;
	private Rect mDstRect = new Rect();;
	private Rect mZoomRect = null;

	// Reusable rects for drawScaledBitmap
	private Rect mScaledSrcRect = new Rect();
	private Rect mScaledDstRect = new Rect();
	private Rect mScratchRect = new Rect();

	private Bitmap mCacheBitmap;
	private Canvas mCacheCanvas;
	private boolean mOptimizeDrawing = true;
	private boolean mClearCache = false;

	public DrawingView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		mCacheCanvas = new Canvas();

		Views.disableHardwareAcceleration(this);
	}

	/**
	 * Fires when the model of the DrawingView fires.
	 */
	public void onModelChanged(final AnnotationEvent event) {
		// IN_PROGRESS only changes the current object, which is drawn live, so the cache is kept.
		if (event != AnnotationEvent.IN_PROGRESS
				&& event != AnnotationEvent.NONE) {
			mClearCache = true;
		}

		// postInvalidate lets the model report changes from any thread.
		postInvalidate();
	}

	/** Sets the source of data for this view. */
	public void setDataSource(final DrawingObjectSource dataSource) {
		mSource = dataSource;
		mClearCache = true;

		postInvalidate();
	}

	public DrawingObjectSource getDataSource() {
		return mSource;
	}

	/** Draw a bitmap, with scaling, cropping, and pinning to edges. */
	public void drawScaledBitmap(final Canvas canvas, final Bitmap bmp,
			final Rect src, final Rect dst) {
		// Make sure rects are within bounds - if not, adjust dest bounds accordingly
		Rects.copyRect(mScaledSrcRect, src);
		Rects.copyRect(mScaledDstRect, dst);
		// Clamp the source rect to the bitmap's bounds.
		mScaledSrcRect.left = Math.max(0, mScaledSrcRect.left);
		mScaledSrcRect.top = Math.max(0, mScaledSrcRect.top);
		mScaledSrcRect.right = Math.min(bmp.getWidth(), mScaledSrcRect.right);
		mScaledSrcRect.bottom = Math.min(bmp.getHeight(),
				mScaledSrcRect.bottom);

		// If there was any clipping as a result of the source rect, update dest
		// rect accordingly.
		if (!mScaledSrcRect.equals(src)) {
			// The destination is trimmed by the same fraction as the source. For example, a
			// 200-wide src starting at -50, drawn into a 400-wide dst, moves dst.left by
			// 50*400/200 = 100.
			float xClipLeft = mScaledSrcRect.left - src.left;
			float yClipTop = mScaledSrcRect.top - src.top;
			float xClipRight = src.right - mScaledSrcRect.right;
			float yClipBottom = src.bottom - mScaledSrcRect.bottom;
			// The int casts truncate, so trimmed edges can be off by up to one pixel.
			mScaledDstRect.left += (int) (xClipLeft * dst.width() / src.width());
			mScaledDstRect.right -= (int) (xClipRight * dst.width() / src.width());
			mScaledDstRect.top += (int) (yClipTop * dst.height() / src.height());
			mScaledDstRect.bottom -= (int) (yClipBottom * dst.height() / src.height());
		}
		canvas.drawBitmap(bmp, mScaledSrcRect, mScaledDstRect, null);
	}

	private DrawingObject getPreviousObject() {
		DrawingObject prevObject = null;

		// Returns the second-to-last visible object, or null when there are fewer than two.
		int numObjects = mSource.getVisibleObjects().size();
		if (numObjects > 1) {
			prevObject = mSource.getVisibleObjects().get(numObjects - 2);
		}
		return prevObject;
	}

	/** Draws active region to canvas. */
	public void drawToCanvas(final Canvas canvas) {
		// Nothing is drawn until onSizeChanged has created the cache and a source is set.
		if (mSource != null && mCacheCanvas != null && mCacheBitmap != null) {
			canvas.getClipBounds(mDstRect);
			if (mOptimizeDrawing) {
				// The cache is only rebuilt when it is marked stale. Otherwise the cost per frame
				// is one bitmap copy plus the live objects.
				drawCachableObjects();

				// Draw from corresponding region in cache.
				drawScaledBitmap(canvas, mCacheBitmap, mZoomRect == null ? mSrcRect : mZoomRect, mDstRect);

				DrawingObject dObj = mSource.getCurrentDrawingObject();
				DrawingObject prevObject = getPreviousObject();
				// A completed current object is left to the cache, which picks it up on the next
				// rebuild.
				if (dObj != null && !dObj.isComplete()) {
					canvas.getClipBounds(mScratchRect);
					// save/restore keeps the visible-region setup out of later draws on this
					// canvas.
					canvas.save();
					DrawingObject.setupVisibleRegion(canvas, mScratchRect,
							getZoomRect());

					dObj.draw(canvas, prevObject, mScratchRect.width(),
							mScratchRect.height(), Long.MAX_VALUE);
					canvas.restore();
				}

				drawUncachableObjects(canvas);
			} else {
				// Draw every visible object into the cache.
				
				mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				DrawingObject previousObject = null;
				for (DrawingObject dObj : mSource.getVisibleObjects()) {
					dObj.draw(mCacheCanvas, previousObject, mDstRect.width(),
							mDstRect.height(), Long.MAX_VALUE);
					previousObject = dObj;
				}
				
				// Copy cache to active view.
				Rect srcRect = mZoomRect == null ? mSrcRect : mZoomRect;
				canvas.drawBitmap(mCacheBitmap, srcRect, mDstRect, null);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The old cache is released before a new one is made for the new size. With zero width or
		// height, the cache stays null and drawing is skipped.
		Bitmaps.safeRecycle(mCacheBitmap);
		mCacheBitmap = null;

		// XXX: Should we just early exit here if width or height is zero?
		if (getWidth() != 0 && getHeight() != 0) {
			mSrcRect.set(0, 0, getWidth(), getHeight());
			mCacheBitmap = Bitmaps.safeCreateBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			mCacheCanvas.setBitmap(mCacheBitmap);
			// Every size change resets the zoom to the whole view, discarding any earlier
			// setZoomRect.
			mZoomRect = new Rect(0, 0, getWidth(), getHeight()); // Start with
																 // whole
																 // bitmap
			// visible
		}

		// The new bitmap is empty, so the cache must be redrawn.
		mClearCache = true;
	}

	public void setZoomRect(final Rect r) {
		mZoomRect = r;
		postInvalidate();
	}

	public Rect getZoomRect() {
		return mZoomRect;
	}

	protected void onDraw(final Canvas canvas) {
		if (canvas != null) {
			drawToCanvas(canvas);
		}

		// If any of the objects are still animating, keep on invalidating.
		if (mSource != null) {
			// Keeps invalidating while any visible, non-removed object is animated, and stops once
			// none are.
			for (DrawingObject dObj : mSource.getVisibleObjects()) {
				if (dObj.isAnimated() && !dObj.isRemoved()) {
					postInvalidate();
					return;
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mCacheBitmap == null && getWidth() != 0 && getHeight() != 0) {
			mCacheBitmap = Bitmaps.safeCreateBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			mCacheCanvas.setBitmap(mCacheBitmap);
			mClearCache = true;
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		shutdown();
	}

	/**
	 * Shutdown the drawing view and free all resources.
	 */
	public void shutdown() {
		XLog.x(this, "Freeing DrawingView resources");

		// After this, mCacheBitmap is null, so drawing is skipped until the next onSizeChanged
		// or re-attach to a window.
		Bitmaps.safeRecycle(mCacheBitmap);
		mCacheBitmap = null;
		destroyDrawingCache();
	}

	// Draw all un-animated, complete objects into the cache.
	private void drawCachableObjects() {
		if (mClearCache) {
			// XXX: Should we store the width/height in onSizeChanged and use those
			// DrawingObject::draw?
			
			mCacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			DrawingObject previousObject = null;
			for (DrawingObject dObj : mSource.getVisibleObjects()) {
				// Animated and incomplete objects are skipped. Only an object whose draw returns
				// true becomes the previous object for the next one.
				if (dObj.isComplete() && !dObj.isAnimated()) {
					// try to draw the drawing object, keep the best
					// 'previousObject' - i.e. the one that was drawn
					if (dObj.draw(mCacheCanvas, previousObject, getWidth(),
							getHeight(), Long.MAX_VALUE)) {
						previousObject = dObj;
					}
				}
			}
			mClearCache = false;
		}
	}

	// Draw all animated objects on top. These objects can't be cached.
	private void drawUncachableObjects(final Canvas canvas) {
		DrawingObject previousObject = null;
		for (DrawingObject dObj : mSource.getVisibleObjects()) {
			// Unlike the cache pass, null and removed entries are skipped here. The previous
			// object chain covers only the animated objects.
			if (dObj != null && !dObj.isRemoved()) {
				if (dObj.isAnimated() && dObj.isComplete()) {
					canvas.getClipBounds(mScratchRect);
					canvas.save();

					DrawingObject.setupVisibleRegion(canvas, mScratchRect,
							getZoomRect());

					if (dObj.draw(canvas, previousObject,
							mScratchRect.width(), mScratchRect.height(),
							Long.MAX_VALUE)) {
						previousObject = dObj;
					}
					canvas.restore();
				}
			}
		}
	}

	public boolean getOptimizeFlag() {
		return mOptimizeDrawing;
	}

	/**
	 * Takes effect on the next draw, since no invalidate is posted here.
	 */
	public void setOptimizeFlag(final boolean optimize) {
		mOptimizeDrawing = optimize;
		mClearCache = true;
	}
}
