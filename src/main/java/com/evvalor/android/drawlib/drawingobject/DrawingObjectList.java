/*
 * Holds drawing objects in a stack, renders them at a given timestamp and reports when the next
 * render is needed. drawAtTime splits the non-null objects into unanimated and animated groups and
 * passes each group to drawObjectsDirectly, unanimated first, so animated objects are painted over
 * the others. Each object's draw receives the last object that actually drew.
 * getNextRenderTimeStamp then uses isDrawInProgress and the objects' start and end times to return
 * RENDER_CONTINUOUSLY, a future timestamp or RENDER_COMPLETE. An offscreen-bitmap path keeps
 * mBitmap and mCanvas between calls, but BITMAP_RENDERING is false, so drawAtTime takes the direct
 * path.
 */
package com.evvalor.android.drawlib.drawingobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.evvalor.utilities.Bitmaps;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Stack;

public class DrawingObjectList extends Stack<DrawingObject>
{
    private static final long serialVersionUID = 618377222185758368L;

    /**
     * Chooses between the offscreen-bitmap path and the direct path in drawAtTime; as false,
     * drawObjectsUsingBitmap is never reached from drawAtTime.
     */
    private static final boolean BITMAP_RENDERING = false;

    /**
     * Offscreen bitmap and the canvas drawing into it, used only by drawObjectsUsingBitmap,
     * reallocated when the clip size changes and released by shutdown.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;

    /**
     * Returned when no object has a later start or end; Long.MAX_VALUE doubles as the "no end"
     * value that getNextRenderTimeStamp skips.
     */
    public static final long RENDER_COMPLETE = Long.MAX_VALUE;
    /**
     * Returned when some object is mid-draw at the given time, so the caller should keep rendering
     * frame by frame.
     */
    public static final long RENDER_CONTINUOUSLY = -2;

    public DrawingObjectList()
    {
    }

    public DrawingObjectList(Collection<DrawingObject> objects)
    {
        this();
        addAll(objects);
    }

    /**
     * After this mBitmap is null, so a later bitmap draw allocates a fresh bitmap and canvas
     * instead of touching the recycled one.
     */
    public void shutdown()
    {
        Bitmaps.safeRecycle(mBitmap);
        mBitmap = null;
    }

    void drawObjectsUsingBitmap(Canvas canvas, long timeStamp, Rect visibleRegion)
    {
        final int width = canvas.getClipBounds().width();
        final int height = canvas.getClipBounds().height();

        // Reallocates when there is no bitmap yet or the clip size differs, e.g. a clip going from
        // 800x600 to 1024x768 recycles the old bitmap and builds a new canvas over a new one.
        if (mBitmap == null
                || mBitmap.getWidth() != width
                || mBitmap.getHeight() != height)
        {
            Bitmaps.safeRecycle(mBitmap);
            mBitmap = Bitmaps.safeCreateBitmap(width,
                                               height,
                                               Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        // Clears to fully transparent so pixels from the previous frame do not remain under this
        // frame's objects.
        mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // Only objects whose draw returns true become "previous" for the next one.
        DrawingObject previous = null;
        for (DrawingObject drawingObject : this)
        {
            boolean didDraw = drawingObject.draw(mCanvas,
                                                 previous,
                                                 mBitmap.getWidth(),
                                                 mBitmap.getHeight(),
                                                 timeStamp);
            if (didDraw)
            {
                previous = drawingObject;
            }
        }

        // Scales the visibleRegion part of the bitmap onto the whole clip area of the target
        // canvas.
        canvas.drawBitmap(mBitmap, visibleRegion, canvas.getClipBounds(), null);
    }

    /**
     * Scratch rectangle that drawObjectsDirectly fills with the clip bounds, so no Rect is
     * allocated per call.
     */
    private static Rect sRect = new Rect();

    public static void drawObjectsDirectly(Canvas canvas,
                                           long timeStamp,
                                           Rect visibleRegion,
                                           Collection<DrawingObject> objects)
    {
        // The clip size becomes the frame width and height each object uses to turn its
        // coordinates into pixels.
        canvas.getClipBounds(sRect);
        final int width = sRect.width();
        final int height = sRect.height();

        // The save/restore pair keeps the visible-region setup from carrying over to later drawing
        // on the same canvas, including the second call from drawAtTime.
        canvas.save();

        DrawingObject.setupVisibleRegion(canvas, sRect, visibleRegion);

        DrawingObject previous = null;
        for (DrawingObject drawingObject : objects)
        {
            boolean didDraw;
            // A negative timestamp, such as -1 or RENDER_CONTINUOUSLY (-2), draws each object as
            // at Long.MAX_VALUE, the latest possible time.
            if (timeStamp >= 0)
            {
                didDraw = drawingObject.draw(canvas,
                                             previous,
                                             width,
                                             height,
                                             timeStamp);
            }
            else
            {
                didDraw = drawingObject.draw(canvas,
                                             previous,
                                             width,
                                             height,
                                             Long.MAX_VALUE);
            }

            if (didDraw)
            {
                previous = drawingObject;
            }
        }

        canvas.restore();
    }

    public long drawAtTime(Canvas canvas, long timeStamp, Rect visibleRegion)
    {
        if (BITMAP_RENDERING)
        {
            drawObjectsUsingBitmap(canvas, timeStamp, visibleRegion);
        }
        else
        {
            // Null entries are skipped here; the previous-object chain restarts for each group,
            // since each group is a separate drawObjectsDirectly call.
            Collection<DrawingObject> unanimatedObjects = new LinkedList<DrawingObject>();
            Collection<DrawingObject> animatedObjects = new LinkedList<DrawingObject>();
            for (DrawingObject drawingObject : this)
            {
                if (drawingObject != null)
                {
                    if (drawingObject.isAnimated())
                    {
                        animatedObjects.add(drawingObject);
                    }
                    else
                    {
                        unanimatedObjects.add(drawingObject);
                    }
                }
            }

            drawObjectsDirectly(canvas,
                                timeStamp,
                                visibleRegion,
                                unanimatedObjects);
            drawObjectsDirectly(canvas,
                                timeStamp,
                                visibleRegion,
                                animatedObjects);
        }

        // The result tells the caller whether to keep rendering, render again at a future
        // timestamp, or stop.
        return getNextRenderTimeStamp(timeStamp);
    }

    /**
     * True when the timestamp lies within some object's start-to-last range, or when an animated
     * object has started and has no removal time (-1) or has not reached it yet.
     */
    private boolean isDrawInProgress(long timeStamp)
    {
        for (DrawingObject obj : this)
        {
            if (obj == null)
            {
                continue;
            }

            if (obj.getStartTime() <= timeStamp
                    && timeStamp <= obj.getLastTime())
            {
                return true;
            }

            // E.g. an animated object starting at 1000 with removal at 5000 keeps this true at
            // 3000, but not at 5000 unless 5000 also falls within its start-to-last range.
            if (timeStamp >= obj.getStartTime() && obj.isAnimated())
            {
                if (obj.getRemoveTime() == -1)
                {
                    return true;
                }
                else if (timeStamp < obj.getRemoveTime())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private long getNextRenderTimeStamp(long timeStamp)
    {
        if (isDrawInProgress(timeStamp))
        {
            return RENDER_CONTINUOUSLY;
        }

        // Both start at RENDER_COMPLETE, so when no object starts later or has a finite later end,
        // the result is RENDER_COMPLETE.
        long nextStart = RENDER_COMPLETE;
        long nextEnd = RENDER_COMPLETE;

        for (DrawingObject obj : this)
        {
            if (obj == null)
            {
                continue;
            }

            long start = obj.getStartTime();
            long end = obj.getEndTime();

            if (start > timeStamp)
            {
                nextStart = Math.min(nextStart, start);
            }
            // An end of RENDER_COMPLETE means the object never ends; e.g. at time 100 with a start
            // at 150 and an end at 120, the method returns 120.
            if (end != RENDER_COMPLETE && end > timeStamp)
            {
                nextEnd = Math.min(nextEnd, end);
            }
        }

        // returns the next time stamp at which this list would render.
        return Math.min(nextEnd, nextStart);
    }
}
