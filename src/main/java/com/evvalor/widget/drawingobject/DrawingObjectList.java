package com.evvalor.widget.drawingobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.evvalor.utilities.Bitmaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

/**
 * Objects are kept in insertion order, which is also draw order: later objects paint over earlier
 * ones.
 */
public class DrawingObjectList extends Stack<DrawingObject>
{
    private static final long     serialVersionUID = 618377222185758368L;
    /** Render the current content indefinitely (animate). */
    public static final long      RENDER_CONTINUOUSLY = -2;
    /** No further rendering is needed. */
    public static final long      RENDER_COMPLETE  = Long.MAX_VALUE;

    /**
     * drawAtTime uses this pair to split rendering into two passes.
     */
    public static final Predicate<DrawingObject> IS_ANIMATED     = new Predicate<DrawingObject>() {

        @Override
        public boolean apply(DrawingObject value)
        {
            return value.isAnimated();
        }

    };
    public static final Predicate<DrawingObject> IS_NOT_ANIMATED = new Predicate<DrawingObject>() {

        @Override
        public boolean apply(DrawingObject value)
        {
            return !value.isAnimated();
        }

    };

    public static interface Predicate<T>
    {
        boolean apply(T value);
    }

    public DrawingObjectList()
    {
        super();
    }

    public DrawingObjectList(Collection<DrawingObject> source)
    {
        this();
        addAll(source);
    }

    /**
     * Constant false, so drawAtTime always takes the direct path.
     */
    private static final boolean    BITMAP_RENDERING = false;

    private Bitmap                  mBitmap;
    private Canvas                  mCanvas;

    /**
     * mCanvas still points at the recycled bitmap, but drawObjectsUsingBitmap rebuilds both once
     * it sees mBitmap null.
     */
    public void shutdown()
    {
        Bitmaps.safeRecycle(mBitmap);
        mBitmap = null;
    }

    /**
     * Renders the strokes using a bitmap buffer. The bitmap is then copied to the given canvas.
     * Only used when {@link #BITMAP_RENDERING} is enabled.
     * 
     * @param views - the drawing objects to draw
     * @param c - the canvas to draw into
     * @param timeStamp - the drawing object's timeStamp
     * @param visibleRegionRect
     * @see #drawObjectsDirectly(Collection, Canvas, long, Rect)
     */
    void drawObjectsUsingBitmap(Collection<DrawingObject> views, Canvas c, final long timeStamp, Rect visibleRegionRect)
    {
        DrawingObject previousObject = null;

        int w = c.getClipBounds().width();
        int h = c.getClipBounds().height();
        // Reallocate only when the clip size changes, so frames of the same size reuse the buffer.
        if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h)
        {
            Bitmaps.safeRecycle(mBitmap);
            mBitmap = Bitmaps.safeCreateBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        // Clear to fully transparent so the previous frame's strokes don't show through.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (DrawingObject view : this)
        {
            // previousObject is the last object whose draw returned true and is passed to the next
            // one.
            if (view.draw(mCanvas, previousObject, mBitmap.getWidth(), mBitmap.getHeight(), timeStamp))
                previousObject = view;
        }

        // Scales the visibleRegionRect part of the buffer onto the canvas clip bounds.
        c.drawBitmap(mBitmap, visibleRegionRect, c.getClipBounds() , null);
    }

    /**
     * Shared by every call to avoid a per-frame allocation, so drawing must stay on one thread at
     * a time.
     */
    private static Rect sScratchRect = new Rect();

    /**
     * Render the given strokes into the given canvas.
     * 
     * @param views - the drawing objects to draw
     * @param c - the canvas to draw into
     * @param timeStamp - the drawing object's timeStamp or {@link #RENDER_CONTINUOUSLY} for
     *            indefinitely.
     * @param visibleRegionRect
     * @see #drawObjectsUsingBitmap(Collection, Canvas, long, Rect)
     */
    public static void drawObjectsDirectly(Collection<DrawingObject> views, Canvas c, final long timeStamp, Rect visibleRegionRect)
    {
        drawObjectsDirectly(views, null, c, timeStamp, visibleRegionRect);
    }

    /**
     * Render the given strokes into the given canvas that match the given predicate
     * @param views - the drawing objects to draw
     * @param predicate
     * @param c - the canvas to draw into
     * @param timeStamp - the drawing object's timeStamp or {@link #RENDER_CONTINUOUSLY} for indefinitely.
     * @param visibleRegionRect
     */
    public static void drawObjectsDirectly(Collection<DrawingObject> views, Predicate<DrawingObject> predicate, Canvas c, final long timeStamp, Rect visibleRegionRect)
    {
        DrawingObject previousObject = null;

        // Size is taken before setupVisibleRegion, so objects get the full clip size.
        c.getClipBounds(sScratchRect);
        final int width = sScratchRect.width();
        final int height = sScratchRect.height();

        // Paired with the restore below so the visible-region setup doesn't stay on the caller's
        // canvas.
        c.save();
        DrawingObject.setupVisibleRegion(c, sScratchRect, visibleRegionRect);

        for (DrawingObject view : views)
        {
            // A null predicate draws every object.
            if (predicate != null && !predicate.apply(view))
                continue;
            
            // Any negative timestamp takes the else branch, not only RENDER_CONTINUOUSLY (-2).
            if (timeStamp >= 0)        // fixed time (not RENDER_CONTINUOUSLY)
            {
        		if (view.draw(c, previousObject, width, height, timeStamp))
        			previousObject = view;
            }
            else
            {
		          // If we're animated, we need to make sure we reach every point, 
        		  //so we just pass in a value very far beyond the end of the 
        		  //stroke's timespan. Otherwise, we might not draw the last points.
        		  if (view.draw(c, previousObject, width, height, Long.MAX_VALUE))
        			  previousObject = view;
            }
        }

        c.restore();
    }

    /**
     * Renders the drawing objects onto the given canvas.
     * 
     * @param c
     *            The canvas to render to
     * @param timeStamp
     *            The timestamp to render at
     * @param visibleRegionRect
     * @return the timestamp for the next render operation or {@link #RENDER_COMPLETE} when there are
     *         no more drawing objects.
     */
    public long drawAtTime(Canvas c, final long timeStamp, Rect visibleRegionRect)
    {
        long nextTimeStamp;

        if (BITMAP_RENDERING)
        {
            drawObjectsUsingBitmap(this, c, timeStamp, visibleRegionRect);
        }
        else
        {
            // draw non-animated first so they don't draw over the animations
            drawObjectsDirectly(this, IS_NOT_ANIMATED, c, timeStamp, visibleRegionRect);
            // Animated objects draw in the second pass so they land on top.
            drawObjectsDirectly(this, IS_ANIMATED, c, timeStamp, visibleRegionRect);
        }

        // Example: at time 2000 with nothing in progress, one object ending at 3000 and another
        // starting at 5000 give 3000.
        nextTimeStamp = getNextRenderTimeStamp(timeStamp);
        return nextTimeStamp;
    }

    /**
     * @param timeStamp
     * @return true if there is at least one object that draws at the given time.
     */
    private boolean isDrawInProgress(long timeStamp)
    {
        boolean inProgress = false;
        // The first object found drawing is enough, so the loop stops there.
        label: for (DrawingObject view : this)
        {
            // Both ends are inclusive: an object spanning 1000 to 2000 is still in progress at
            // exactly 2000.
            if (view.getStartTime() <= timeStamp && timeStamp <= view.getLastTime())
            {
                inProgress = true;
                break label;
            }
            else if (timeStamp >= view.getStartTime() && view.isAnimated() && (view.getRemoveTime() == -1 || timeStamp < view.getRemoveTime()))
            {
                // This object is animated and not removed yet,
                // so it should keep animating.
                inProgress = true;
                break label;
            }
        }

        return inProgress;
    }

    /**
     * @param currentTimeStamp
     * @return the timestamp for the next {@link DrawingObject}. If there is no next object,
     *         {@link Long#MAX_VALUE} is returned. If {@link DrawingObject}(s) are currently drawing,
     *         {@link #RENDER_CONTINUOUSLY} is returned.
     */
    private long getNextRenderTimeStamp(final long currentTimeStamp)
    {
        long nextRemoveTimeStamp = Long.MAX_VALUE;
        long nextStartTimeStamp = Long.MAX_VALUE;
        long returnTimeStamp;

        // While anything is drawing, ask for continuous frames rather than a specific time.
        if (isDrawInProgress(currentTimeStamp))
        {
            returnTimeStamp = RENDER_CONTINUOUSLY;
        }
        else
        {
            for (DrawingObject draw : this)
            {
                long wouldBeStart = draw.getStartTime();
                long wouldBeRemove = draw.getEndTime();

                if (wouldBeStart > currentTimeStamp)
                    nextStartTimeStamp = Math.min(nextStartTimeStamp, wouldBeStart);

                // Only strictly later times count, so an event at exactly currentTimeStamp isn't
                // scheduled again.
                if (wouldBeRemove != Long.MAX_VALUE && wouldBeRemove > currentTimeStamp)
                    nextRemoveTimeStamp = Math.min(nextRemoveTimeStamp, wouldBeRemove);

            }
            // An empty list or no future events leaves Long.MAX_VALUE, the same value as
            // RENDER_COMPLETE.
            returnTimeStamp = Math.min(nextRemoveTimeStamp, nextStartTimeStamp);
        }

        return returnTimeStamp;
    }

    /**
     * Returns a new list in stack order; this list is left unchanged.
     */
    public Collection<DrawingObject> filter(Predicate<DrawingObject> condition)
    {
        ArrayList<DrawingObject> subset = new ArrayList<DrawingObject>();
        for (DrawingObject drawingObject : this)
        {
            if (condition.apply(drawingObject))
                subset.add(drawingObject);
        }
        return subset;
    }

}
