package com.evvalor.android.drawlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.evvalor.android.drawlib.drawingobject.DrawingObject;
import com.evvalor.android.drawlib.drawingobject.DrawingObjectList;
import com.evvalor.android.drawlib.model.AnnotationEvent;
import com.evvalor.android.drawlib.model.DrawingModelChangedListener;
import com.evvalor.android.drawlib.model.DrawingObjectSource;
import com.evvalor.utilities.Bitmaps;
import com.evvalor.utilities.Rects;
import com.evvalor.utilities.XLog;

/**
 * Draws the visible objects of a DrawingObjectSource. Complete, non-animated objects are painted
 * once into a bitmap the size of the view. That bitmap is then scaled onto the view on each draw,
 * with in-progress and animated objects drawn on top of it.
 */
public class DrawingView extends View implements DrawingModelChangedListener
{
    public static final boolean DISABLE_HARDWARE_ACCELERATION = false;

    private DrawingObjectSource mSource;
    private Bitmap mCacheBitmap;
    private Rect mSrcRect = new Rect();
    private Rect mDstRect = new Rect();
    private Rect mZoomRect = null;
    private Rect mScaledSrcRect = new Rect();
    private Rect mScaledDstRect = new Rect();
    private Rect mScratchRect = new Rect();

    private boolean mOptimizeDrawing = true;
    private boolean mClearCache = false;

    private Canvas mCacheCanvas = new Canvas();

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onModelChanged(AnnotationEvent event) {
        // Only events other than IN_PROGRESS and NONE force a rebuild of the cache. An in-progress
        // object is drawn straight onto the view canvas every frame, so it never needs to be in
        // the cache.
        if (event != AnnotationEvent.IN_PROGRESS && event != AnnotationEvent.NONE) {
            mClearCache = true;
        }
        postInvalidate();
    }

    /**
     * This method simply performs a sanity check on the arguments to ensure that there isn't an attempt scale from
     * areas that are outside the bitmap.  It then uses the original src and dst rects to scale the source rect back.
     * 
     * @param canvas
     * @param bmp
     * @param srcRect the requested drawing region from the source
     * @param dstRect the rectangle to draw to
     */
    public void drawScaledBitmap(Canvas canvas, Bitmap bmp, Rect srcRect, Rect dstRect) {
        // Work on member copies so the caller's rects stay unchanged and no Rect is allocated per
        // draw.
        Rects.copyRect(mScaledSrcRect, srcRect);
        Rects.copyRect(mScaledDstRect, dstRect);
        
        // Clamp the source to the bitmap bounds so the draw never reads outside the bitmap.
        mScaledSrcRect.left = Math.max(0, mScaledSrcRect.left);
        mScaledSrcRect.top = Math.max(0, mScaledSrcRect.top);
        mScaledSrcRect.right = Math.min(bmp.getWidth(), mScaledSrcRect.right);
        mScaledSrcRect.bottom = Math.min(bmp.getHeight(), mScaledSrcRect.bottom);
        
        // Scale the rect back to the correct dimensions, then draw
        if (!mScaledSrcRect.equals(srcRect)) {
            float leftDiff = mScaledSrcRect.left - srcRect.left;
            float topDiff = mScaledSrcRect.top - srcRect.top;
            float rightDiff = srcRect.right - mScaledSrcRect.right;
            float bottomDiff = srcRect.bottom - mScaledSrcRect.bottom;
    
            // Trim the destination by the same share the source lost. For example, with srcRect
            // left -50, right 150 (width 200) and dst width 400, the clamped left is 0. So
            // leftDiff is 50 and dst left moves in by 50*400/200 = 100.
            mScaledDstRect.left += (int) ((leftDiff * dstRect.width()) / srcRect.width());
            mScaledDstRect.right -= (int) ((rightDiff * dstRect.width()) / srcRect.width()); 
            mScaledDstRect.top += (int)((topDiff * dstRect.height()) / srcRect.height());
            mScaledDstRect.bottom -= (int) ((bottomDiff * dstRect.height()) / srcRect.height());
        }
        
        canvas.drawBitmap(bmp, mScaledSrcRect, mScaledDstRect, null);        
    }
    
    /**
     * Retrieves the second to last now-visible object.
     * 
     * @return the second to last object, or null if no such.
     */
    private DrawingObject getPreviousObject() {
        // The in-progress object is drawn with this as its predecessor. It needs at least two
        // visible objects.
        if (mSource.getVisibleObjects().size() > 1) {
            return mSource.getVisibleObjects().get(mSource.getVisibleObjects().size() - 2);
        }
        
        return null;
    }
    
    /**
     * Draw all objects to the specified canvas.
     * 
     * @param canvas
     */
    public void drawToCanvas(Canvas canvas) {
        // The cache is missing when the view has a zero size, when allocation failed, or after
        // shutdown() nulls the canvas. In that case every visible object is drawn directly on each
        // frame.
        if (mSource == null || mCacheCanvas == null || mCacheBitmap == null) {
            XLog.w(this, "Drawing without bitmap cache!");
            if (mSource != null) {
                DrawingObjectList.drawObjectsDirectly(canvas, Long.MAX_VALUE, mZoomRect, mSource.getVisibleObjects());
            }
            return;
        }
        
        canvas.getClipBounds(mDstRect);
        
        if (mOptimizeDrawing) {
            // Repaints the cache only when mClearCache is set. Otherwise the existing bitmap is
            // reused.
            drawCachableObjects();
            drawScaledBitmap(canvas, mCacheBitmap, mZoomRect == null ? mSrcRect : mZoomRect, mDstRect);

            DrawingObject current    = mSource.getCurrentDrawingObject();
            DrawingObject previous   = getPreviousObject();

            // Draw in progress object
            if (current != null) {

                // Complete objects are already in the cache or are drawn as animated objects
                // below, so only an incomplete one is drawn here.
                if (!current.isComplete()) {
                    canvas.getClipBounds(mScratchRect);
                    // save/restore keeps the zoom transform from setupVisibleRegion from affecting
                    // later drawing.
                    canvas.save();
                    DrawingObject.setupVisibleRegion(canvas, mScratchRect, getZoomRect());

                    current.draw(canvas, previous, mScratchRect.width(), mScratchRect.height(), Long.MAX_VALUE);

                    canvas.restore();
                }
            }
            
            drawUncachableObjects(canvas);
        }
        // non-optimized drawing
        else {
            // Without caching, the bitmap is cleared and every visible object, including
            // in-progress ones, is repainted on every draw.
            mCacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // draw all objects onto cache canvas
            DrawingObject previousObject = null;
            for (DrawingObject o : mSource.getVisibleObjects()) {
                o.draw(mCacheCanvas, previousObject, mDstRect.width(), mDstRect.height(), Long.MAX_VALUE);
                previousObject = o;
            }

            // draw the cache onto the view canvas
            canvas.drawBitmap(mCacheBitmap, mZoomRect == null ? mSrcRect : mZoomRect, mDstRect, null);
        }
    }
    
    /**
     * Returns null when allocation fails. drawToCanvas then draws directly.
     */
    private static Bitmap getCacheBitmap(int w, int h) {
        
        try {
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e) {
            XLog.e(DrawingView.class, e, "OutOfMemory while creating ARGB_8888 cache");
            
            // Below Lollipop, fallback to ARGB_4444 bitmaps
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                }
                catch (OutOfMemoryError ex) {
                    XLog.e(DrawingView.class, ex, "OutOfMemory while creating ARGB_4444 cache");
                    return null;
                }
            }
            else {
                return null;
            }
        }

    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        
        XLog.d(this, "onSizeChanged: %d x %d", w, h);

        super.onSizeChanged(w, h, oldw, oldh);

        // Free the old cache before allocating the new one so both are never held at once.
        Bitmaps.safeRecycle(mCacheBitmap);
        mCacheBitmap = null;
        
        // With a zero width or height, no bitmap is made. Each resize also resets the zoom to the
        // full view.
        if ((w != 0) && (h != 0)) {

            mZoomRect = new Rect(0, 0, w, h);
            
            mSrcRect.set(0, 0, w, h);
            mCacheBitmap = getCacheBitmap(w, h);
            if (mCacheCanvas == null) {
                mCacheCanvas = new Canvas();
            }
            mCacheCanvas.setBitmap(mCacheBitmap);
        }
        
        // The new bitmap is blank, so the cache must be repainted.
        mClearCache = true;
    }
    
    /**
     * Sets the region of the drawing to display.
     */
    public void setZoomRect(Rect zoomRect) {
        // The cache is not cleared here, because it always holds the full view. The zoom only
        // picks which region of it is scaled onto the screen.
        mZoomRect = zoomRect;

        postInvalidate();
    }
    
    public Rect getZoomRect() {
        return mZoomRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null) {
            drawToCanvas(canvas);
        }
        // Keeps redrawing as long as any visible animated object has not been removed.
        if (mSource != null) {
            // If any objects are animating, invalidate to make sure they are redrawn
            for (DrawingObject d : mSource.getVisibleObjects()) {
                if (d.isAnimated() && !d.isRemoved()) {
                    postInvalidate();
                    break;
                }
            }
        }
    }

    public void setDataSource(DrawingObjectSource source) {
        mSource = source;
        mClearCache = true;

        postInvalidate();
    }

    public DrawingObjectSource getDataSource() {
        return mSource;
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // After shutdown the cache canvas is null, so later draws take the direct path until the
        // next size change.
        shutdown();
    }

    /**
     * Releases the cache canvas and bitmap held by this view.
     */
    public void shutdown() {
        XLog.x(this, "Freeing DrawingView resources");

        if (mCacheCanvas != null) {
            mCacheCanvas.setBitmap(null);
            mCacheCanvas = null;
        }

        Bitmaps.safeRecycle(mCacheBitmap);
        mCacheBitmap = null;

        destroyDrawingCache();
    }
    
    private void drawCachableObjects() {
        if (mClearCache) {
            // Clear to transparent before repainting, or deleted objects would stay in the cache.
            mCacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // draw all the objects that aren't in progress to the cache
            DrawingObject previousObject = null;
            for (DrawingObject o : mSource.getVisibleObjects()) {
                // Animated objects stay out of the cache because they change every frame.
                // drawUncachableObjects draws them.
                if (o.isComplete() && !o.isAnimated()) {
    
                    // previousObject advances only when draw returns true, so an object that drew
                    // nothing is never passed as a predecessor.
                    if (o.draw(mCacheCanvas, previousObject, getWidth(), getHeight(), Long.MAX_VALUE)) {
                        previousObject = o;
                    }
                }
            }
            
            mClearCache = false;
        }
    }
    
    private void drawUncachableObjects(Canvas canvas) {
        DrawingObject previousObject = null;
        for (DrawingObject obj : mSource.getVisibleObjects()) {
            // Same filter as the cache but inverted: only complete animated objects, skipping
            // removed ones.
            if (obj != null && !obj.isRemoved() && obj.isAnimated() && obj.isComplete()) {
                canvas.getClipBounds(mScratchRect);
                canvas.save();
                DrawingObject.setupVisibleRegion(canvas, mScratchRect, getZoomRect());

                if (obj.draw(canvas, previousObject, mScratchRect.width(), mScratchRect.height(), Long.MAX_VALUE)) {
                    previousObject = obj;
                }
                canvas.restore();
            }
        }
    }

    /**
     * Gets whether bitmap caching is enabled or not.
     * 
     * @return true if caching is on, false otherwise.
     */
    public boolean isCacheEnabled() {
        return mOptimizeDrawing;
    }

    /**
     * Enables or disables bitmap caching. With the cache disabled, every visible object is redrawn
     * onto the cache canvas on each draw.
     * 
     * @param cacheFlag
     *            if true, the cache is enabled, if false, the cache is disabled
     */
    public void setEnableCache(boolean cacheFlag) {
        // Takes effect on the next draw. No invalidate is posted.
        mOptimizeDrawing = cacheFlag;
        mClearCache = true;
    }
}
