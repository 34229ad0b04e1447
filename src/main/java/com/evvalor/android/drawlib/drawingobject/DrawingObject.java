package com.evvalor.android.drawlib.drawingobject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evvalor.utilities.Rects;
import com.evvalor.utilities.XLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

/**
 * Base for timed drawings whose points are in relative [0,1] coordinates of the video. Stack 0
 * holds the origin at index 0 followed by its end points; any further stacks hold extra end points
 * by pivot index. Natural order is by start time.
 */
public abstract class DrawingObject implements Serializable, Comparable<DrawingObject> {

    public enum FillMode {
        FILL_WIDTH, FILL_HEIGHT;
    }

    /**
     * Saved drawings are read with this value, so changing it makes existing files unreadable.
     */
    private static final long serialVersionUID = -6274153937162206438L;

    /**
     * Bit flags that can be combined; each set bit replaces that edge of the canvas clip in
     * clipCanvas.
     */
    public static final int CLIP_MODE_NONE = 0;
    public static final int CLIP_MODE_LEFT = 1;
    public static final int CLIP_MODE_TOP = 1 << 1;
    public static final int CLIP_MODE_RIGHT = 1 << 2;
    public static final int CLIP_MODE_BOTTOM = 1 << 3;
    public static final int CLIP_MODE_ALL = CLIP_MODE_LEFT | CLIP_MODE_TOP | CLIP_MODE_RIGHT | CLIP_MODE_BOTTOM;

    public static final Paint PAINT_STROKE = new Paint();
    public static final Paint PAINT_BORDER = new Paint();

    public static final long TIMESTAMP_LIVE = Long.MAX_VALUE;
    /**
     * A removal time of -1 means the object is never removed.
     */
    public static final long NOT_REMOVED = -1L;
    protected int mDrawingMode;
    /**
     * Transient fields are not written by defaultWriteObject, so after deserialization they hold
     * null until something assigns them again.
     */
    protected transient Paint mPaint;
    /**
     * Written and read by hand in writeObject/readObject instead of by default serialization.
     */
    protected transient RectF mClippingRect = null;
    /**
     * Reused scratch rect so clipCanvas does not allocate on every draw.
     */
    private transient Rect mCurrentClipRect = new Rect();
    protected int mClippingMode = 0;
    protected transient Paint mPaintBorder;
    protected boolean mRemoveWhenReleased = false;
    protected boolean mIsAnimated = false;
    protected boolean mIsSingleInstance = false;
    protected boolean mKeepAllPoints = false;

    /**
     * Time when this object stops being drawn, or NOT_REMOVED.
     */
    protected long mRemoveTimeStamp = NOT_REMOVED;

    /**
     * Each stack must stay in ascending timestamp order, because getEndPointForTime scans it on
     * that assumption.
     */
    protected ArrayList<Stack<TimeStampPoint>> mEndPointStacks = new ArrayList<Stack<TimeStampPoint>>();

    private boolean mIsComplete;

    private static final boolean DEBUG = false;

    /**
     * The time when this object was created, in Unix time milliseconds since the epoch.
     */
    protected long mSystemCreationTime = System.currentTimeMillis();

    protected int mExportWidth;
    protected int mExportHeight;

    protected transient Context mContext;

    protected DrawingObjectInfo mInfo = new DrawingObjectInfo();

    protected float mScale = 1f;

    static {
        // Set up default DrawingObject paint.
        PAINT_STROKE.setDither(true);
        PAINT_STROKE.setAntiAlias(true);
        PAINT_STROKE.setStyle(Style.STROKE);
        PAINT_STROKE.setStrokeJoin(Join.ROUND);
        PAINT_STROKE.setStrokeCap(Cap.ROUND);

        PAINT_BORDER.setDither(true);
        PAINT_BORDER.setAntiAlias(true);
        PAINT_BORDER.setColor(Color.BLACK);
        PAINT_BORDER.setStyle(Style.STROKE);
        PAINT_BORDER.setStrokeJoin(Join.ROUND);
        PAINT_BORDER.setStrokeCap(Cap.ROUND);
    }

    /**
     * Maps visibleRegion onto dstRect. Example: dst 1280x720 and visible 640x360 give a scale of 2
     * on both axes. A zero-sized visibleRegion makes the scale infinite.
     */
    public static void setupVisibleRegion(Canvas canvas, Rect dstRect, Rect visibleRegion) {
        if (visibleRegion != null) {
            float xScale = dstRect.width() / (float) visibleRegion.width();
            float yScale = dstRect.height() / (float) visibleRegion.height();
            canvas.scale(xScale, yScale);
            canvas.translate(-visibleRegion.left, -visibleRegion.top);
            Rect clippingRect = new Rect(visibleRegion);
            canvas.clipRect(clippingRect);
        }
    }

    public String getName() {
        return getClass().getSimpleName().toLowerCase();
    }

    public int getMode() {
        return mDrawingMode;
    }

    /**
     * Initialize object parameters. MUST BE CALLED AFTER CONSTRUCTOR!
     *
     * @param c
     *        the applications {@link Context}
     * @param fillColor
     *        the color used to draw fills
     * @param fillWidth
     *        the stroke width used when filling
     * @param borderColor
     *        the color used to draw borders
     * @param borderWidth
     *        the width used to draw borders
     */
    public void initialize(Context c, int drawingMode, int fillColor, float fillWidth, int borderColor,
            float borderWidth, float scale) {
        mDrawingMode = drawingMode;
        mPaint = new Paint(PAINT_STROKE);
        mPaint.setColor(fillColor);
        mPaint.setStrokeWidth(fillWidth);
        mPaintBorder = new Paint(PAINT_BORDER);
        mPaintBorder.setColor(borderColor);
        mPaintBorder.setStrokeWidth(borderWidth);
        mScale = scale;
        mEndPointStacks.add(new Stack<TimeStampPoint>());
        mIsComplete = false;
        mContext = c;
    }

    /**
     * Sets the origin of the object.
     *
     * @param x
     *        the x position of the origin.
     * @param y
     *        the y position of the origin.
     */
    public void setOrigin(long time, double x, double y) {
        // Discards every point in stack 0, not just the old origin.
        mEndPointStacks.get(0).clear();
        mEndPointStacks.get(0).add(new TimeStampPoint(time, x, y));
    }

    /**
     * Intercept saving to disk.
     *
     * @param out
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The flag followed by four floats must match the read order in readObject exactly.
        out.defaultWriteObject();
        if (mClippingRect == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeFloat(mClippingRect.left);
            out.writeFloat(mClippingRect.top);
            out.writeFloat(mClippingRect.right);
            out.writeFloat(mClippingRect.bottom);
        }
    }

    /**
     * Intercept loading from disk.
     *
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (in.readBoolean()) {
            float left = in.readFloat();
            float top = in.readFloat();
            float right = in.readFloat();
            float bottom = in.readFloat();
            mClippingRect = new RectF(left, top, right, bottom);
        } else {
            mClippingRect = null;
        }
        mCurrentClipRect = new Rect();
    }

    public void setExportSize(int exportWidth, int exportHeight) {
        mExportWidth = exportWidth;
        mExportHeight = exportHeight;
    }

    public DrawingObjectInfo getInfo() {
        return mInfo;
    }

    public void setInfo(DrawingObjectInfo info) {
        mInfo = info;
    }

    /**
     * Determine if the object was expanded along the x or y axis, then scale it.
     *
     * @param width
     *        the new width.
     * @param height
     *        the new height.
     * @param exportWidth
     *        the original export width.
     * @param exportHeight
     *        the original export height.
     */
    private void scalePoint(TimeStampPoint point, double width, double height, double exportWidth, double exportHeight,
            FillMode fillMode) {

        // FILL_WIDTH changes only y and leaves x as it is; otherwise only x changes.
        if (fillMode == FillMode.FILL_WIDTH) {
            double ratio = (double) width / exportWidth;
            point.y = scaleValue(point.y, ratio, height, exportHeight);
        } else {
            double ratio = (double) height / exportHeight;
            point.x = scaleValue(point.x, ratio, width, exportWidth);
        }
    }

    /**
     * Keeps 0.5 fixed. Example: FILL_WIDTH from 1280x720 to 1280x960 gives ratio 1, and y=0.25
     * becomes (0.25-0.5)*(720/960)+0.5 = 0.3125.
     */
    private double scaleValue(double v, double ratio, double newSize, double originalSize) {
        // We scale the v from an origin of (.5,.5). This should handle
        // dilation/moving both up and down to accommodate the change in size.
        // You can easily construct a test case for this algorithm using an
        // origin of 0, or 1 to assert this.
        return (v - .5) * (originalSize / newSize) * ratio + .5;
    }

    public void scaleAndTranslate(int width, int height, int exportWidth, int exportHeight, FillMode fillMode) {
        debugLog("Scaling %s %d, %d => %d, %d", getName(), exportWidth, exportHeight, width, height);

        // Points in every stack are rescaled.
        for (Stack<TimeStampPoint> pointStack : mEndPointStacks) {
            for (TimeStampPoint point : pointStack) {
                scalePoint(point, width, height, exportWidth, exportHeight, fillMode);
            }
        }

        if (mClippingRect != null) {
            // The clip edges use the same transform as the points, so the clip stays aligned with
            // the drawing.
            if (fillMode == FillMode.FILL_WIDTH) {
                double ratio = (double) width / exportWidth;
                mClippingRect.top = (float) scaleValue(mClippingRect.top, ratio, height, exportHeight);
                mClippingRect.bottom = (float) scaleValue(mClippingRect.bottom, ratio, height, exportHeight);
            } else {
                double ratio = (double) height / exportHeight;
                mClippingRect.left = (float) scaleValue(mClippingRect.left, ratio, width, exportWidth);
                mClippingRect.right = (float) scaleValue(mClippingRect.right, ratio, width, exportWidth);
            }
        }

    }

    public long getSystemCreationTime() {
        return mSystemCreationTime;
    }

    /**
     * Set the clipping rectangle for the DrawingObject, in relative values [0,1]. If the clipping
     * rectangle is set, only the area inside of it is drawn for the event.
     *
     * @param r
     *        the clipping rectangle to set.
     */
    public void setClippingRect(RectF r) {
        // Stores a copy, so later changes to the caller's rect have no effect here.
        mClippingRect = r == null ? null : new RectF(r);
    }

    public RectF getClippingRect() {
        // Returns the live rect, so mutating it changes this object's clip.
        return mClippingRect;
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public void setColor(int c) {
        mPaint.setColor(c);
    }

    public float getPaintWidth() {
        return mPaint.getStrokeWidth();
    }

    public float getBorderWidth() {
        return mPaintBorder.getStrokeWidth();
    }

    protected Context getContext() {
        return mContext;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public void setIsComplete(boolean isComplete) {
        mIsComplete = isComplete;
    }

    protected Paint getPaintForScale(Paint original, int visibleWidth, int visibleHeight) {
        Paint copy = new Paint(original);
        copy.setStrokeWidth(adjustValueForScale(copy.getStrokeWidth(), visibleWidth, visibleHeight));
        return copy;
    }

    protected float adjustValueForScale(float value, int visibleWidth, int visibleHeight) {
        if (mExportWidth != 0) {
            // Averages the long-side ratio with the short-side ratio, so rotating the view makes
            // no difference. Example: export 1280x720 shown at 640x360 halves the value, and shown
            // at 720x1280 leaves it unchanged. With no export width set, the value passes through
            // unchanged.
            float xRatio = (float) Math.max(visibleWidth, visibleHeight) / Math.max(mExportWidth, mExportHeight);
            float yRatio = (float) Math.min(visibleWidth, visibleHeight) / Math.min(mExportWidth, mExportHeight);
            return value * (xRatio + yRatio) / 2;
        } else {
            return value;
        }
    }

    /**
     * Returns the end point for the timestamp. The end point varies depending on the object type.
     * Very simple objects have only one end point (ex: Scribble - end point is the last point
     * drawn). However, other objects necessarily have two points, such as a rectangle (the second
     * end point is the bottom-right point).
     *
     * @param time
     *        the timestamp to get an end point for.
     * @return the end point for this timestamp, or null if time is before the first end point. If
     *         time > endTime or time is negative, the last end point is returned.
     */
    TimeStampPoint getEndPointForTime(long time) {
        return getEndPointForTime(0, time);
    }

    /**
     * Returns the last point whose timestamp is at or before time. Example: with stamps 100, 200,
     * 300, time 250 gives 200, time 50 gives null, and time -1 or 400 gives 300. Also returns null
     * for a missing pivot or an empty stack.
     */
    protected TimeStampPoint getEndPointForTime(int pivot, long time) {
        TimeStampPoint p = null;
        if (pivot < mEndPointStacks.size()) {
            Stack<TimeStampPoint> pointStack = mEndPointStacks.get(pivot);
            if (!pointStack.isEmpty()) {
                p = pointStack.peek();
                if (time >= 0 && time < p.timeStamp) {
                    p = null;
                    for (int i = 0; i < pointStack.size(); i++) {
                        long candidateTime = pointStack.get(i).timeStamp;
                        if (candidateTime > time) {
                            if (i > 0) {
                                p = pointStack.get(i - 1);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return p;
    }

    /**
     * Two-stack objects use the stack 0 point as their first corner; one-stack objects use the
     * origin.
     */
    protected TimeStampPoint getFirstEndPoint(long time) {
        if (getEndPointForTime(1, time) == null) {
            // if there's only one stack, use the origin.
            return getOrigin();
        } else {
            return getEndPointForTime(0, time);
        }
    }

    protected TimeStampPoint getSecondEndPoint(long time) {
        // if there's a second stack, use that point. otherwise use the first.
        TimeStampPoint p = getEndPointForTime(1, time);
        if (p != null) {
            return p;
        }
        return getEndPointForTime(0, time);
    }

    /**
     * Returns a RectF formed by the two end points closest to specified timestamp, possibly
     * reversed.
     */
    protected RectF getEndPointRect(long time) {
        // time must not precede the first point of stack 0, otherwise point is null when it is
        // dereferenced below.
        TimeStampPoint origin = null;
        TimeStampPoint point = null;

        TimeStampPoint second = getEndPointForTime(1, time);
        if (second == null) {
            origin = getOrigin();
            point = getEndPointForTime(0, time);
        } else {
            origin = getEndPointForTime(0, time);
            point = second;
        }

        return Rects.makeRectF(origin.x, origin.y, point.x, point.y);
    }

    protected RectF getScaledEndPointRect(long time, int width, int height) {
        RectF r = getEndPointRect(time);
        // Converts the relative corners to pixels for the given size.
        return Rects.makeRectF(r.left * width, r.top * height, r.right * width, r.bottom * height);
    }

    /**
     * Sets the end point for the object.
     *
     * @param x
     *        the current x in relative values.
     * @param y
     *        the current y in relative values.
     */
    public void setEndpoint(long time, double x, double y) {
        setEndpoint(0, time, x, y);
    }

    /**
     * Missing stacks up to pivot are created empty. A point with the same timestamp as the last
     * one overwrites it, unless mKeepAllPoints is set. Because && binds tighter than ||, stack 0
     * always appends while it holds at most one point, so the origin and the first end point are
     * never overwritten. Timestamps are not checked for order.
     */
    public void setEndpoint(int pivot, long time, double x, double y) {
        debugLog("setEndPoint: %d %d %.2f %.2f", pivot, time, x, y);
        while (mEndPointStacks.size() - 1 < pivot) {
            mEndPointStacks.add(new Stack<TimeStampPoint>());
        }

        if (pivot == 0 && mEndPointStacks.get(pivot).size() <= 1 || mKeepAllPoints
                || mEndPointStacks.get(pivot).empty() || mEndPointStacks.get(pivot).peek().timeStamp != time) {
            mEndPointStacks.get(pivot).add(new TimeStampPoint(time, x, y));
        } else {
            // change last point
            TimeStampPoint lastPoint = mEndPointStacks.get(pivot).peek();
            lastPoint.x = x;
            lastPoint.y = y;
        }
    }

    /**
     * Throws if stack 0 is missing or empty, for example right after clear().
     */
    public TimeStampPoint getOrigin() {
        return mEndPointStacks.get(0).get(0);
    }

    /**
     * Gets the start time of the object.
     *
     * @return the time stamp of the origin.
     */
    public long getStartTime() {
        return getOrigin().timeStamp;
    }

    /**
     * Sets the time stamp of the origin.
     */
    public void setStartTime(long startTime) {
        // Also shifts isCreated and the compareTo order, because both read the origin's timestamp.
        getOrigin().timeStamp = startTime;
    }

    /**
     * Gets the time of the last end point.
     *
     * @return the time stamp of the last point in the first end point stack.
     */
    public long getEndTime() {
        return getEndTime(0);
    }

    /**
     * Stack.peek throws EmptyStackException on an empty stack.
     */
    public long getEndTime(int pivot) {
        return mEndPointStacks.get(pivot).peek().timeStamp;
    }

    public double getEndX(int position) {
        TimeStampPoint point = mEndPointStacks.get(position).peek();
        return point.x;
    }

    /**
     * Gets the end x position of the drawing objects most recently drawn segment. In relative
     * values.
     *
     * @return the end x position of the drawing objects most recently drawn segment.
     */
    public double getEndX() {
        return getEndX(0);
    }

    public double getEndY(int position) {
        return mEndPointStacks.get(position).peek().y;
    }

    /**
     * Gets the end y position of the drawing objects most recently drawn segment. In relative
     * values.
     *
     * @return the end y position of the drawing objects most recently drawn segment.
     */
    public double getEndY() {
        return getEndY(0);
    }

    /**
     * Resets all time values to 0. This is only for specific cases where you want to do dynamic
     * drawing but don't have good time values yet
     */
    public void resetTimes() {
        // With every stamp at 0, getEndPointForTime returns the last point for any time.
        for (Stack<TimeStampPoint> pointStack : mEndPointStacks) {
            for (TimeStampPoint point : pointStack) {
                point.timeStamp = 0;
            }
        }
    }

    /**
     * Gets the origin x position.
     *
     * @return the x position of the origin.
     */
    public double getOriginX() {
        return getOrigin().x;
    }

    /**
     * Gets the origin y position.
     *
     * @return the y position of the origin.
     */
    public double getOriginY() {
        return getOrigin().y;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Abstract method. Each DrawingObject should draw itself in a canvas scaled to a percentage of
     * the size of the video.
     *
     * @param c
     *        the canvas to draw with.
     * @param previous
     *        the previous drawing object in the list. This allows for an optimized drawing
     *        algorithm.
     * @param width
     *        the width of the video
     * @param height
     *        the height of the video
     * @param time
     *        the current time in ms.
     */
    public abstract void drawScaled(Canvas c, DrawingObject previous, int width, int height, long time);

    public void clear() {
        // Drops every stack, the origin included; getOrigin fails until points are added again.
        mEndPointStacks = new ArrayList<Stack<TimeStampPoint>>();
    }

    public ArrayList<Stack<TimeStampPoint>> getEndPointStacks() {
        return mEndPointStacks;
    }

    public Collection<TimeStampPoint> getEndPoints() {
        return getEndPoints(0);
    }

    public Collection<TimeStampPoint> getEndPoints(int pivot) {
        return mEndPointStacks.get(pivot);
    }

    public TimeStampPoint getLastPoint() {
        return getLastPoint(0);
    }

    public TimeStampPoint getLastPoint(int pivot) {
        if (mEndPointStacks.get(pivot).empty()) {
            return null;
        } else {
            return mEndPointStacks.get(pivot).peek();
        }
    }

    public long getLastTime() {
        // Reads the highest non-empty pivot, which is not necessarily the latest timestamp
        // overall. Returns -1 when every stack is empty.
        for (int i = mEndPointStacks.size() - 1; i >= 0; i--) {
            if (!mEndPointStacks.get(i).empty()) {
                return mEndPointStacks.get(i).peek().timeStamp;
            }
        }
        return -1L;
    }

    public long getLastTime(int pivot) {
        return mEndPointStacks.get(pivot).peek().timeStamp;
    }

    public void restore() {
        mRemoveTimeStamp = NOT_REMOVED;
    }

    public long getRemoveTime() {
        return mRemoveTimeStamp;
    }

    public void removeAt(long time) {
        // Only the first removal time is kept; restore() must clear it before another removal
        // takes effect.
        if (!isRemoved())
            mRemoveTimeStamp = time;
        else
            XLog.e(this, "Attempt to remove an already removed object: %s", toString());
    }

    public boolean isRemoved() {
        return mRemoveTimeStamp != NOT_REMOVED;
    }

    /**
     * The object is visible in the window [start time, removal time).
     */
    public boolean isCreated(long time) {
        return time >= getStartTime();
    }

    public boolean isRemoved(long time) {
        return mRemoveTimeStamp != NOT_REMOVED && time >= mRemoveTimeStamp;
    }

    public boolean isVisible(long time) {
        return isCreated(time) && !isRemoved(time);
    }

    /**
     * Each event knows how to draw itself.
     *
     * @param c
     *        the canvas to draw on.
     * @return true if this event was drawn, otherwise false
     */
    public boolean draw(Canvas c, DrawingObject rasterCache, int width, int height, long timeStamp) {
        boolean drew = false;
        if (isVisible(timeStamp)) {
            drew = true;
            // save/restore keeps this object's clip from reaching objects drawn later on the same
            // canvas.
            c.save();
            clipCanvas(c, width, height);
            drawScaled(c, rasterCache, width, height, timeStamp);
            c.restore();
        }
        return drew;
    }

    public Rect getBounds(Rect videoRect) {
        // Assumes the origin is the top-left corner; if the end lies left of or above the origin,
        // the Rect is inverted.
        int left = (int) (getOriginX() * videoRect.width());
        int right = (int) (getEndX() * videoRect.width());
        int top = (int) (getOriginY() * videoRect.height());
        int bottom = (int) (getEndY() * videoRect.height());
        return new Rect(left, top, right, bottom);
    }

    /**
     * Copy the endpoints from another DrawingObject into this one.
     *
     * @param other
     */
    private void copyEndPoints(DrawingObject other) {
        // Goes through setEndpoint, so points sharing a timestamp collapse unless this copy keeps
        // all points.
        for (int i = 0; i < other.mEndPointStacks.size(); i++) {
            for (TimeStampPoint p : other.mEndPointStacks.get(i)) {
                setEndpoint(i, p.timeStamp, p.x, p.y);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(DrawingObject d) {
        return (int) (getStartTime() - d.getStartTime());
    }

    protected void initializeCopy(DrawingObject copy) {
        // initialize adds an empty stack and resets the complete flag. It must therefore run
        // before setIsComplete and clear, and clear must run before the points are copied.
        copy.initialize(getContext(),mDrawingMode, mPaint.getColor(), mPaint.getStrokeWidth(),
                mPaintBorder.getColor(), mPaintBorder.getStrokeWidth(), getScale());
        copy.setIsComplete(true);
        copy.setClippingRect(mClippingRect);
        copy.setClippingMode(mClippingMode);
        copy.clear();
        // The info is cloned so the copy and the original never share one table.
        copy.setInfo(mInfo.clone());
        copy.copyEndPoints(this);
        // initialize does not set the export size, so it is copied directly.
        copy.mExportWidth = mExportWidth;
        copy.mExportHeight = mExportHeight;
    }

    public void setClippingMode(int mode) {
        mClippingMode = mode;
    }

    public int getClippingMode() {
        return mClippingMode;
    }

    /**
     * Only the flagged edges take the clipping rect's position; the other edges keep the current
     * clip bounds. Example: LEFT|RIGHT with 0.25..0.75 at width 800 clips x to 200..600.
     */
    protected void clipCanvas(Canvas c, int screenWidth, int screenHeight) {
        if (mClippingRect != null && mClippingMode != CLIP_MODE_NONE) {
            c.getClipBounds(mCurrentClipRect);
            if ((mClippingMode & CLIP_MODE_LEFT) != 0) {
                mCurrentClipRect.left = (int) (mClippingRect.left * screenWidth);
            }
            if ((mClippingMode & CLIP_MODE_TOP) != 0) {
                mCurrentClipRect.top = (int) (mClippingRect.top * screenHeight);
            }
            if ((mClippingMode & CLIP_MODE_RIGHT) != 0) {
                mCurrentClipRect.right = (int) (mClippingRect.right * screenWidth);
            }
            if ((mClippingMode & CLIP_MODE_BOTTOM) != 0) {
                mCurrentClipRect.bottom = (int) (mClippingRect.bottom * screenHeight);
            }

            c.clipRect(mCurrentClipRect);
        }
    }

    public boolean removeWhenReleased() {
        return mRemoveWhenReleased;
    }

    public boolean isAnimated() {
        return mIsAnimated;
    }

    public boolean isSingleInstance() {
        return mIsSingleInstance;
    }

    public boolean isMirrorable() {
        return true;
    }

    protected void debugLog(String format, Object... args) {
    }

}
