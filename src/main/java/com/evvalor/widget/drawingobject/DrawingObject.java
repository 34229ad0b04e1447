package com.evvalor.widget.drawingobject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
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
 * This abstract class and it's subclasses implement an object that can be drawn with either a pen or mouse motion. It
 * specifically implements both the actual definition of the object and how it gets drawn. A subset of other currently
 * implemented objects that inherit from this class are <code>Line</code>, <code>Circle</code>,
 * <code>Scribble</code>, <code>Arrow</code>, and <code>Rectangle</code>.
 *
 */
public abstract class DrawingObject implements Cloneable, Serializable, Comparable<DrawingObject> {
    /**
     * Clipping flag constants.
     * Use these constants when clipping points to the clipping rectangle.
     */
    public static final int CLIP_MODE_NONE = 0;
    /**
     * Bit flags, combined with |. Each flag lets the matching edge of mClippingRect replace that
     * edge of the canvas clip in clipCanvas.
     */
    public static final int CLIP_MODE_LEFT = 1;
    public static final int CLIP_MODE_TOP = 1 << 1;
    public static final int CLIP_MODE_RIGHT = 1 << 2;
    public static final int CLIP_MODE_BOTTOM = 1 << 3;
    /**
     * All four edge bits set: (1 << 4) - 1 = 15 = LEFT | TOP | RIGHT | BOTTOM.
     */
    public static final int CLIP_MODE_ALL = (1 << 4) - 1;

    private static final boolean DEBUG = false;

    /**
     * Sentinel for mRemoveTimeStamp meaning the object has not been removed; isRemoved() compares
     * against it.
     */
    public static final long NOT_REMOVED = -1;
    public static final long TIMESTAMP_LIVE = Long.MAX_VALUE;

    /**
     * Serialization Id.
     */
    private static final long serialVersionUID = -6274153937162206438L;

    public static enum FillMode {
        FILL_WIDTH,
        FILL_HEIGHT;
    }

    /**
     * The current set of end points, one stack per pointer.
     */
    ArrayList<Stack<TimeStampPoint>> mEndPointStacks = new ArrayList<>();
    /**
     * Remove time stamp for replay mode
     */
    long mRemoveTimeStamp = -1;
    /**
     * Creation time in real time, useful for keeping track of creation and removal in animations
     */
    long mSystemCreationTime = System.currentTimeMillis();
    /**
     * The paint options for this object.
     */
    protected transient Paint mPaint;
    /**
     * Not written by serialization; initialize() assigns it, like mPaint.
     */
    protected transient Paint mPaintBorder;
    /**
     * Clipping rectangle coordinates as percentage of canvas (0-1).
     */
    protected transient RectF mClippingRect = null;
    /**
     * Clipping rectangle relative flags.
     * this determines which edges of the clipping rectangle clip the drawing object.
     */
    protected int mClippingMode = CLIP_MODE_NONE;
    /**
     * Not written by serialization; initialize() assigns it.
     */
    protected transient Context mContext;
    protected boolean mRemoveWhenReleased = false;
    protected boolean mIsAnimated = false;
    protected boolean mIsSingleInstance = false;
    protected boolean mKeepAllPoints = false;
    /**
     * View scale at creation, set by initialize() and handed on to clones by initializeClone.
     */
    protected float mScale = 1.0f;
    /**
     * Width at a known resolution for the drawing object
     */
    protected int mExportWidth;
    /**
     * Height at a known resolution for the drawing object
     */
    protected int mExportHeight;
    /**
     * Replaced by a clone of the source's info when this object is built through initializeClone.
     */
    DrawingObjectInfo mInfo;
    /**
     * Scratch rect reused by every clipCanvas call instead of a new Rect per draw; transient, so
     * not part of the serialized form.
     */
    private transient Rect mCurrentClipRect = new Rect();

    @SuppressLint("UseSparseArrays")
    public DrawingObject() {
        // Only the info is set here. The first end point stack is added by initialize(), so
        // setOrigin() and getOrigin() need initialize() to have run first.
        mInfo = new DrawingObjectInfo();
    }

    /**
     * Set's up the {@link Canvas} to accept drawings in a different coordinate space than the original.
     *
     * @param canvas             The canvas you are drawing on.
     * @param destinationSurface The {@link Rect} of the surface you are drawing on.
     * @param originalSurface    The {@link Rect} of the surface the {@link DrawingObject} is drawn on natively.
     */
    public static void setupVisibleRegion(Canvas canvas, Rect destinationSurface, Rect originalSurface) {
        // A null original surface leaves the canvas untouched.
        if (originalSurface != null) {
            // Example: drawing a 500x250 original onto a 1000x500 destination gives scaleX =
            // scaleY = 2.
            float scaleX = destinationSurface.width() / (float) originalSurface.width();
            float scaleY = destinationSurface.height() / (float) originalSurface.height();
            canvas.scale(scaleX, scaleY);
            // Canvas operations concatenate, so this translate is applied to points before the
            // scale: the original surface's top-left corner lands at the destination origin.
            canvas.translate(-originalSurface.left, -originalSurface.top);
            canvas.clipRect(new Rect(originalSurface.left,
                                     originalSurface.top,
                                     originalSurface.right,
                                     originalSurface.bottom));
        }
    }

    /**
     * Debug logging hook; does nothing.
     *
     * @param fmt  format string
     * @param objs arguments
     */
    protected void debugLog(String fmt, Object... objs) {
    }

    /**
     * Initializes the object with its context, paints and scale.
     *
     * @param context The activity context for the parent.
     */
    public void initialize(Context context, Paint paint, Paint borderPaint, float scale) {
        // Paints are stored as given, not copied. Anyone else holding these Paint objects shares
        // color and width changes with this object.
        mPaint = paint;
        mPaintBorder = borderPaint;
        mScale = scale;
        // Appends a stack rather than replacing the list, so a second initialize() adds another
        // empty stack. initializeClone follows it with clear(), which discards the stacks added
        // here.
        mEndPointStacks.add(new Stack<TimeStampPoint>());
        mIsComplete = false;
        mContext = context;
    }

    /**
     * This is a method that is used to set the origin of a specified drawing object. It will only be called when a
     * drawing object is first created when initially drawing with a pen/mouse. It simply sets the origin member
     * variables to that passed in.
     *
     * @param initialTimeStamp The original time stamp when this object was actually created.
     * @param x                The x coordinate of the origin.
     * @param y                The y coordinate of the origin.
     */
    public void setOrigin(long initialTimeStamp, double x, double y) {
        // Clearing first keeps the origin at index 0 of stack 0, where getOrigin() reads it.
        mEndPointStacks.get(0).clear();
        mEndPointStacks.get(0).add(new TimeStampPoint(initialTimeStamp, x, y));
    }

    /**
     * Override of Serializable Custom Write Method
     *
     * @param out serialization ObjectOutputStream
     * @throws IOException on serialization error
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        /*
         * Write default data
         */
        out.defaultWriteObject();
        /*
         * Write custom data
         */
        if (mClippingRect == null) {
            // The clip rect is transient, so it is written by hand: a presence flag, then left,
            // top, right, bottom. readObject must read in exactly this order.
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
     * Override of Serializable Custom Read Method
     *
     * @param in serialization ObjectInputStream
     * @throws IOException            on serialization error
     * @throws ClassNotFoundException on serialization error
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        /*
         * Read default data
         */
        in.defaultReadObject();
        mCurrentClipRect = new Rect();
        /*
            * Read custom data
            */
        boolean hasClipRect = in.readBoolean();
        // Mirrors writeObject: the flag, then four floats in left, top, right, bottom order.
        if (hasClipRect) {
            float left = in.readFloat();
            float top = in.readFloat();
            float right = in.readFloat();
            float bottom = in.readFloat();
            mClippingRect = new RectF(left, top, right, bottom);
        } else {
            mClippingRect = null;
        }

    }

    /**
     * adjustValueForScale leaves values unscaled while the width is 0.
     */
    public void setExportSize(int width, int height) {
        mExportWidth = width;
        mExportHeight = height;
    }

    public DrawingObjectInfo getInfo() {
        return mInfo;
    }

    public void setInfo(DrawingObjectInfo info) {
        mInfo = info;
    }

    /**
     * Scales a normalized coordinate about the center 0.5 by (maxSoll / maxIst) * widthScale. From
     * scalePoint with surface 1920x1200, video 1280x720 and FILL_WIDTH, the factor is 1.5 * 720 /
     * 1200 = 0.9. So y = 0.75 becomes 0.25 * 0.9 + 0.5 = 0.725. Equal aspect ratios give a factor
     * of 1 and no change.
     */
    private double scaleValue(double value, double widthScale, double maxIst, double maxSoll) {
        double intermediateVal = value - .5;
        double scaledValue = (maxSoll / maxIst) * intermediateVal * widthScale + .5;
        return scaledValue;

    }

    private void scalePoint(TimeStampPoint pt, double widthIst, double heightIst,
                            double widthSoll, double heightSoll, FillMode mode) {
        // FILL_WIDTH changes only y, and any other mode only x. The fitted axis keeps its value.
        if (mode == FillMode.FILL_WIDTH) {
            pt.y = scaleValue(pt.y, widthIst / widthSoll, heightIst, heightSoll);
        } else {
            pt.x = scaleValue(pt.x, heightIst / heightSoll, widthIst, widthSoll);
        }
    }

    /**
     * scales the drawing object to the new surface size.
     *
     * @param width         The drawing surface width.
     * @param height        The drawing surface height.
     * @param m_VideoWidth  The original width of the video.
     * @param m_VideoHeight The original height of the video.
     * @param mFillMode     The current fill mode, FILL WIDTH or FILL HEIGHT
     */

    public void scaleAndTranslate(int width, int height, int m_VideoWidth, int m_VideoHeight, FillMode mFillMode) {
        debugLog("Scaling %s %d, %d => %d, %d", getName(), m_VideoWidth, m_VideoHeight, width, height);
        // Points are changed in place, so each call compounds on the result of the previous one.
        for (Stack<TimeStampPoint> endPointStack : mEndPointStacks) {
            for (TimeStampPoint pt : endPointStack) {
                scalePoint(pt, width, height, m_VideoWidth, m_VideoHeight, mFillMode);
            }
        }
        // The clip rect gets the same center-based mapping as the points, on the same axis, also
        // in place.
        if (mClippingRect != null) {
            if (mFillMode == FillMode.FILL_WIDTH) {
                double widthIst = (double) width / (double) m_VideoWidth;
                mClippingRect.top = (float) scaleValue(mClippingRect.top, widthIst, height, m_VideoHeight);
                mClippingRect.bottom = (float) scaleValue(mClippingRect.bottom, widthIst, height, m_VideoHeight);
            } else {
                double heightIst = (double) height / (double) m_VideoHeight;
                mClippingRect.left = (float) scaleValue(mClippingRect.left, heightIst, width, m_VideoWidth);
                mClippingRect.right = (float) scaleValue(mClippingRect.right, heightIst, width, m_VideoWidth);
            }
        }
    }

    public long getSystemCreationTime() {
        return mSystemCreationTime;
    }

    /**
     * Sets the clipping rectangle with coordinates expressed as percentage of the original filmstrip image size (e.g.
     * 0-1).
     */
    public void setClippingRect(RectF rect) {
        // A null rect turns clipping off, whatever the clipping mode.
        if (rect == null) {
            mClippingRect = null;
        } else {
            // Copied, so later changes to the caller's rect do not move this clip.
            mClippingRect = new RectF(rect);
        }
    }

    /**
     * Gets the clipping rectangle
     * Clipping rectangle is expressed as percentage of the original filmstrip image size (e.g. 0-1).
     *
     * @return mClippingRect
     */
    public RectF getClippingRect() {
        // Returns the stored instance, not a copy; changing it changes this object's clip.
        return mClippingRect;
    }

    /**
     * This is a method that returns the color integer value of this DrawingObject's color.
     *
     * @return The color.
     */
    public int getColor() {
        // Needs initialize() to have supplied a paint; with mPaint null this and the other paint
        // accessors throw NullPointerException.
        return mPaint.getColor();
    }

    /**
     * This is a method that allows the color of this DrawingObject to be set.
     *
     * @param color The color integer value of this object per Android's color conventions.
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * This method gets the paint width for this drawing object, for rendering it.
     *
     * @return The paint width
     */
    public float getPaintWidth() {
        return mPaint.getStrokeWidth();
    }

    /**
     * This method gets the border width for this drawing object, for rendering it.
     *
     * @return The paint width
     */
    public float getBorderWidth() {
        return mPaintBorder.getStrokeWidth();
    }

    /**
     * This is a method that returns the Android Context associated with this DrawingObject.
     *
     * @return The Android Context.
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Whether or not the object has been completely drawn yet.
     */
    private boolean mIsComplete;

    /**
     * Returns true if the object is complete. In other words, all verticies have been added to the object.
     *
     * @return true if the object is complete.
     */
    public boolean isComplete() {
        return mIsComplete;
    }

    /**
     * This is a method that allows the caller to set and unset the completeness flag associated with the object.
     *
     * @param complete The completeness flag to be set.
     */
    public void setIsComplete(boolean complete) {
        mIsComplete = complete;
    }

    /**
     * Returns a copy of a Paint with its stroke width scaled to the size of the canvas.
     *
     * @param paint          A Paint object with it's width that should be scaled to the size of the canvas.
     * @param strokingWidth  The width of the visible canvas.
     * @param strokingHeight The height of the visible canvas.
     * @return A new Paint object with the width scaled to the size of the canvas.
     */
    protected Paint getPaintForScale(Paint paint, int strokingWidth, int strokingHeight) {
        // Works on a copy, so the stored paint keeps its unscaled width.
        Paint scaledPaint = new Paint(paint);

        float width = scaledPaint.getStrokeWidth();
        width = adjustValueForScale(width, strokingWidth, strokingHeight);

        scaledPaint.setStrokeWidth(width);

        return scaledPaint;
    }
    
    protected float adjustValueForScale(float value, int strokingWidth, int strokingHeight) {
        // An export width of 0 means no reference size was set, and the value is returned
        // unchanged.
        if (mExportWidth != 0) {
            // Long sides and short sides are compared separately, so rotating the canvas does not
            // change the result. Example: export 1280x720 and canvas 1080x1920 give sWidth = 1920
            // / 1280 = 1.5 and sHeight = 1080 / 720 = 1.5, so a width of 4 becomes 6.
            float sWidth = (float) Math.max(strokingWidth, strokingHeight) / Math.max(mExportWidth, mExportHeight);
            float sHeight = (float) Math.min(strokingWidth, strokingHeight) / Math.min(mExportWidth, mExportHeight);
            float scale = (sWidth + sHeight) / 2f;
            value *= scale;
        }
        return value;
    }
    /**
     * Gets the previous TimeStampPoint before the time specified.
     *
     * @param time Gets the last point before the given time stamp.
     * @return The last endpoint before the specified time.
     */
    TimeStampPoint getEndPointForTime(long time) {
        return getEndPointForTime(0, time);
    }

    /**
     * This is a method that returns the point in the stack at the index passed in that is at or before the timestamp
     * specified.
     *
     * @param index The specified index array of endpoints.
     * @param time  The time to which the endpoint returned must be equal to or before in time.
     * @return A TimeStampPoint which contains the specified x and y position of the endpoint.
     */
    protected TimeStampPoint getEndPointForTime(int index, long time) {
        // Returns null for an index with no stack or with an empty stack.
        if (index < mEndPointStacks.size()) {
            Stack<TimeStampPoint> endPointStack = mEndPointStacks.get(index);
            if (!endPointStack.isEmpty()) {
                TimeStampPoint tp = endPointStack.peek();
                // A negative time, or one at or after the newest point, returns the newest point.
                if (time < 0 || time >= tp.timeStamp) {
                    return tp;
                } else {
                    // Scans on the assumption that timestamps ascend along the stack. Returns the
                    // point just before the first later one, or null when even the first point is
                    // later than time.
                    for (int i = 0; i < endPointStack.size(); ++i) {
                        if (endPointStack.get(i).timeStamp > time) {
                            if (i > 0) {
                                tp = endPointStack.get(i - 1);
                                return tp;
                            }
                            break;
                        }
                    }
                }
            }
        }

        return null;
    }

    protected TimeStampPoint getFirstEndPoint(long time) {
        // A point in stack 1 means a two-pointer shape spanning stacks 0 and 1. Otherwise the
        // shape spans the origin and stack 0's point at that time.
        TimeStampPoint endPoint2 = getEndPointForTime(1, time);
        return endPoint2 == null ? getOrigin() : getEndPointForTime(0, time);
    }

    protected TimeStampPoint getSecondEndPoint(long time) {
        TimeStampPoint endPoint2 = getEndPointForTime(1, time);
        return endPoint2 == null ? getEndPointForTime(0, time) : endPoint2;
    }

    protected RectF getEndPointRect(long time){
        RectF retVal;
        TimeStampPoint endPoint1;
        TimeStampPoint endPoint2;
        endPoint2 = getEndPointForTime(1, time);
        // Same pairing rule as getFirstEndPoint and getSecondEndPoint.
        if (endPoint2 == null) {
            endPoint1 = getOrigin();
            endPoint2 = getEndPointForTime(0, time);
            retVal = Rects.makeRectF(endPoint1.x, endPoint1.y, endPoint2.x, endPoint2.y);

        } else {
            endPoint1 = getEndPointForTime(0, time);
            retVal = Rects.makeRectF(endPoint1.x, endPoint1.y, endPoint2.x, endPoint2.y);

        }
        return retVal;
    }


    /**
     * Returns a RectF containing the positions of the end points scaled to the given canvas size
     */
    protected RectF getScaledEndPointRect(long time, int canvasWidth, int canvasHeight){
        // End points are normalized, so they are multiplied by the canvas size: x = 0.25 on an 800
        // pixel wide canvas gives 200.
        RectF intermediate =getEndPointRect(time);
        return Rects.makeRectF(intermediate.left * canvasWidth,
                intermediate.top * canvasHeight,
                intermediate.right * canvasWidth,
                intermediate.bottom * canvasHeight );    }
    /**
     * This is a method that is used to set the end point of the drawing. If the last end point already has the
     * given time stamp, its position is updated; otherwise a new end point is added.
     *
     * @param time The time stamp of when the end point is being calculated at. The time stamp is in milliseconds.
     * @param x    the x coordinate or horizontal position of the touch event.
     * @param y    the y coordinate or vertical position of the touch event.
     */
    public void setEndpoint(long time, double x, double y) {
        setEndpoint(0, time, x, y);
    }

    public void setEndpoint(int index, long time, double x, double y) {
        debugLog("setEndPoint: %d %d %.2f %.2f", index, time, x, y);
        // Adds empty stacks up to index, so writing to pointer 3 first also creates stacks 1 and
        // 2.
        while (mEndPointStacks.size() - 1 < index) {
            mEndPointStacks.add(new Stack<TimeStampPoint>());
        }
        // In stack 0, merging needs at least two points. A point with the origin's timestamp is
        // therefore appended and never overwrites the origin.
        if (index != 0 || mEndPointStacks.get(index).size() > 1) {
            // With mKeepAllPoints set, every call appends, even for repeated timestamps.
            if (!mKeepAllPoints && !mEndPointStacks.get(index).empty()) {
                // already an endpoint for this time stamp, just update it
                TimeStampPoint queuePoint = mEndPointStacks.get(index).peek();
                if (queuePoint.timeStamp == time) {
                    queuePoint.x = x;
                    queuePoint.y = y;
                    return;
                }
            }
        }
        mEndPointStacks.get(index).add(new TimeStampPoint(time, x, y));
    }

    /**
     * Gets the beginning of this list of TimeStampPoints.
     *
     * @return The beginning of the list of TimeStampPoints.
     */
    public TimeStampPoint getOrigin() {
        // Throws if stack 0 is empty or, after clear(), missing.
        return mEndPointStacks.get(0).get(0);
    }

    /**
     * Gets the time stamp of the object at its beginning.
     *
     * @return The startTime of the object, the time at which the first endPoint was set.
     */
    public long getStartTime() {
        return getOrigin().timeStamp;
    }

    /**
     * Sets the time stamp of the object to a new time
     *
     * @param time
     */
    public void setStartTime(long time) {
        // Moves only the origin's timestamp; later points keep theirs.
        getOrigin().timeStamp = time;
    }

    /**
     * Gets the time stamp of the object at it's end point.
     *
     * @return The endTime of the object, the time at which the last endPoint was set.
     */
    public long getEndTime() {
        return getEndTime(0);
    }

    public long getEndTime(int index) {
        // peek() throws EmptyStackException on an empty stack; getLastPoint(index) returns null
        // instead.
        return mEndPointStacks.get(index).peek().timeStamp;
    }

    /**
     * Gets the x position of the object at its end point.
     *
     * @return The x position of the object at the last end point.
     */
    public double getEndX() {
        return getEndX(0);
    }

    public double getEndX(int index) {
        return mEndPointStacks.get(index).peek().x;
    }

    /**
     * Gets the y position of the object at its end point.
     *
     * @return The y position of the object at the last end point.
     */
    public double getEndY() {
        return getEndY(0);
    }

    public double getEndY(int index) {
        return mEndPointStacks.get(index).peek().y;
    }

    public void resetTimes() {
        for (Stack<TimeStampPoint> endPointStack : mEndPointStacks) {
            for (TimeStampPoint p : endPointStack) {
                // After this every point is at time 0, so isCreated(t) holds for every t >= 0.
                p.timeStamp = 0;
            }
        }
    }

    /**
     * Gets the x position of the object at it's origin.
     *
     * @return The x position at the beginning of the drawing.
     */
    public double getOriginX() {
        return getOrigin().x;
    }

    /**
     * Gets the y position of the object at it's origin.
     *
     * @return The y position at the beginning of the drawing.
     */
    public double getOriginY() {
        return getOrigin().y;
    }

    /**
     * Get the scale that was applied to the drawing object when it was originally created on the view it was created
     * on.
     *
     * @return The scale of the view during the creation of the object.
     */
    public float getScale() {
        return mScale;
    }

    /**
     * This is a method that clears the drawing object of it's points.
     */
    public void clear() {
        // Replaces the list rather than emptying it. A list obtained earlier from
        // getEndPointStacks() keeps the old points, and getOrigin() throws until setEndpoint()
        // adds stack 0 again.
        mEndPointStacks = new ArrayList<>();
    }


    public ArrayList<Stack<TimeStampPoint>> getEndPointStacks(){
    	// The live list; changes made through it change this object.
    	return mEndPointStacks;
    }

    /**
     * This is a method that returns an Collection of TimeStampPoints which represent each of the verticies of this
     * drawing object.
     *
     * @return The currently set verticies of the DrawingObject.
     */
    public Collection<TimeStampPoint> getEndPoints() {
        return getEndPoints(0);
    }

    public Collection<TimeStampPoint> getEndPoints(int index) {
        return mEndPointStacks.get(index);
    }

    /**
     * This is a method that returns the the last set end/vertex of this DrawingObject.
     *
     * @return The last end/vertex set.
     */
    public TimeStampPoint getLastPoint() {
        return getLastPoint(0);
    }

    public TimeStampPoint getLastPoint(int index) {
        return mEndPointStacks.get(index).empty() ? null : mEndPointStacks.get(index).peek();
    }

    /**
     * This is a method that returns the time stamp associated with the last touch event received.
     *
     * @return The last touch event's time stamp.
     */
    public long getLastTime() {
        // Returns the top timestamp of the highest-index non-empty stack, which need not be the
        // latest time across all stacks. Returns -1 when every stack is empty.
        for (int i = mEndPointStacks.size() - 1; i >= 0; i--) {
            if (!mEndPointStacks.get(i).empty()) {
                return mEndPointStacks.get(i).peek().timeStamp;
            }
        }
        return -1;
    }

    public long getLastTime(int index) {
        return mEndPointStacks.get(index).peek().timeStamp;
    }

    /**
     * Restores any removed state for this object making it "created" as far as editing goes.
     */
    public void restore() {
        // NOT_REMOVED makes isRemoved() false, so removeAt() will accept a new time.
        mRemoveTimeStamp = NOT_REMOVED;
    }

    /**
     * returns the time in which this object is set to be removed from the canvas.
     *
     * @return The time if set else -1.
     */
    public long getRemoveTime() {
        return mRemoveTimeStamp;
    }


    /**
     * Flags this object as removed at a given time so it can still be edited.
     *
     * @param time The time at which the object is removed.
     */
    public void removeAt(long time) {
        // Only the first removal time is kept. A second call is logged and ignored until
        // restore().
        if (!this.isRemoved()) {
            mRemoveTimeStamp = time;
        } else {
            XLog.e(this, "Attempt to remove an already removed object: %s", this.toString());

        }

    }

    /**
     * Whether or not the drawing object has been removed.
     *
     * @return whether or not the object has been removed.
     */
    public boolean isRemoved() {
        return mRemoveTimeStamp != NOT_REMOVED;
    }

    /**
     * Whether the drawing object has been "created" according to time
     *
     * @param time
     * @return
     */
    public boolean isCreated(long time) {
        long start = getStartTime();
        // Created from the origin's timestamp on, inclusive.
        return (time >= start);
    }

    /**
     * Whether the drawing object has been "removed" according to time
     *
     * @param time
     * @return
     */
    public boolean isRemoved(long time) {
        // Removed from the remove time on, inclusive, so the object is visible for start <= time <
        // remove time.
        return ((mRemoveTimeStamp != NOT_REMOVED) && (time >= mRemoveTimeStamp));
    }

    /**
     * Whether the drawing object has been "created" and not "removed" according to time
     *
     * @param time
     * @return
     */
    public boolean isVisible(long time) {
        return isCreated(time) && !isRemoved(time);
    }

    /**
     * This is the abstract canvas drawing method that must be implemented in deriving classes. The Canvas is scaled
     * before this method is invoked.
     *
     * @param canvas         The Canvas to draw/scale the geometry with.
     * @param previousObject The previous DrawingObject to maintain continuity between the last time this method was
     *                       called. If there is no previous DrawingObject null can be used.
     * @param time           The time stamp associated with. If there is no previous DrawingObject, pass in the current
     *                       time. The time stamp is in milliseconds.
     */
    public abstract void drawScaled(Canvas canvas, DrawingObject previousObject, int width, int height, long time);


    /**
     * Draw the tool at the supplied time
     *
     * @param canvas         The Canvas to draw/scale the geometry with.
     * @param previousObject The previous DrawingObject to maintain continuity between the last time this method was
     *                       called. If there is no previous DrawingObject null can be used.
     * @param width          The width of the surface
     * @param height         The height of the surface
     * @param time           The current time
     * @return true if the object was drawn
     */
    public boolean draw(Canvas canvas, DrawingObject previousObject, int width, int height, long time) {
        boolean didDraw = false;
        if (isVisible(time)) {
            // save/restore confine the clip set by clipCanvas to this object, so it does not carry
            // over to later draws on the same canvas.
            canvas.save();
            clipCanvas(canvas, width, height);
            drawScaled(canvas, previousObject, width, height, time);
            canvas.restore();
            didDraw = true;
        }

        return didDraw;
    }

    /**
     * Returns the bounds of the Object scaled to the given drawing zone
     */

    public Rect getBounds(Rect mDrawingZone) {
        // Uses the origin and stack 0's last point without ordering them, so left can exceed right
        // when the shape was drawn leftward or upward.
        int scaled_x0 = (int) (getOriginX() * mDrawingZone.width());
        int scaled_y0 = (int) (getOriginY() * mDrawingZone.height());
        int scaled_x1 = (int) (getEndX() * mDrawingZone.width());
        int scaled_y1 = (int) (getEndY() * mDrawingZone.height());
        return new Rect(scaled_x0, scaled_y0, scaled_x1, scaled_y1);
    }

    /**
     * adds the endpoints from the second object to this object
     *
     * @param drawingObject
     */
    private void copyEndPoints(DrawingObject drawingObject) {
        for (int i = 0; i < drawingObject.mEndPointStacks.size(); i++) {
            for (TimeStampPoint point : drawingObject.mEndPointStacks.get(i)) {
                // Copies through setEndpoint, so its same-timestamp merging applies to the copy
                // unless mKeepAllPoints is set on this object.
                this.setEndpoint(i, point.timeStamp, point.x, point.y);
            }
        }
    }

    /**
     * Compares the Object to another object by start time for sorting purposes
     *
     * @param another the DrawingObject to which this one is being compared.
     * @return an int which is negative if this object should go before the other or positive if it should go after the other.
     */

    @Override
    public int compareTo(DrawingObject another) {
        return (int) (getStartTime() - another.getStartTime());
    }

    /**
     * Initialize a clone, passing along settings
     *
     * @param f
     */
    protected void initializeClone(DrawingObject f) {
        // The clone receives the same Paint instances, not copies, so setColor() on either object
        // changes both.
        f.initialize(getContext(), mPaint, mPaintBorder, getScale());
        f.setIsComplete(true);
        f.setClippingRect(mClippingRect);
        f.setClippingMode(mClippingMode);
        // Runs after initialize() to drop the empty stack it added. copyEndPoints then rebuilds
        // every stack from this object's points.
        f.clear();
        // Info is cloned, so the two objects do not share it.
        f.setInfo(mInfo.clone());
        f.copyEndPoints(this);
        f.mExportHeight = mExportHeight;
        f.mExportWidth = mExportWidth;

    }


    public abstract int getMode();

    public abstract String getName();

    /**
     * Clones the drawing object
     *
     * @return the Clone
     */
    @Override
    public abstract DrawingObject clone();

    /**
     * Sets the clipping mode flags.
     *
     * @param mode One or more clipping flags (LEFT, RIGHT, TOP, or BOTTOM) to be applied to the canvas
     */
    public void setClippingMode(int mode) {
        mClippingMode = mode;
    }

    public int getClippingMode() {
        return mClippingMode;
    }

    /**
     * Applies ClippingRect to the canvas.
     *
     * @param canvas
     * @param width
     * @param height
     */
    protected void clipCanvas(Canvas canvas, int width, int height) {

        // Without a rect, or with CLIP_MODE_NONE, the canvas clip is left as it is.
        if (mClippingRect != null && mClippingMode != CLIP_MODE_NONE) {
            // Starts from the current clip, so unflagged edges keep the canvas's bounds.
            canvas.getClipBounds(mCurrentClipRect);
            if ((mClippingMode & CLIP_MODE_LEFT) != 0) {
                // Normalized edges become pixels: 0.25 on an 800 pixel wide surface gives 200.
                mCurrentClipRect.left = (int) (mClippingRect.left * width);
            }
            if ((mClippingMode & CLIP_MODE_TOP) != 0) {
                mCurrentClipRect.top = (int) (mClippingRect.top * height);
            }
            if ((mClippingMode & CLIP_MODE_RIGHT) != 0) {
                mCurrentClipRect.right = (int) (mClippingRect.right * width);
            }
            if ((mClippingMode & CLIP_MODE_BOTTOM) != 0) {
                mCurrentClipRect.bottom = (int) (mClippingRect.bottom * height);
            }
            // clipRect intersects with the existing clip, so the result never extends past it.
            canvas.clipRect(mCurrentClipRect);
        }
    }

    /**
     * This method determines wheather the object should be released when the user stops using the drawing tool
     *
     * @return Whether or not the object should be removed after initial drawing.
     */

    public boolean removeWhenReleased() {
        return mRemoveWhenReleased;
    }

    /**
     * This method determines if the drawing object is animated or not.
     *
     * @return true if the object is animated.
     */
    public boolean isAnimated() {
        return mIsAnimated;
    }

    /**
     * This method determines whether the object is a single instance.
     *
     * @return True if the object has only one instance. False if it can be created multiple times.
     */
    public boolean isSingleInstance() {
        return mIsSingleInstance;
    }

    /**
     * Set whether the drawing object is animated or not.
     *
     * @param animated Whether or not the drawing object should be an animation.
     */
    public void setIsAnimated(boolean animated) {
        mIsAnimated = animated;
    }

    /**
     * A point with a time stamp.
     */
    public static class TimeStampPoint implements Cloneable, Serializable {
        /**
         * Serialization Id.
         */
        private static final long serialVersionUID = -7581988220702363827L;
        public double x;
        public double y;
        public long timeStamp;

        TimeStampPoint(long timeStamp, double x, double y) {
            this.x = x;
            this.y = y;
            this.timeStamp = timeStamp;
        }

        @Override
        public TimeStampPoint clone() {
            // Copies the three values, so the clone can change without affecting this point.
            return new TimeStampPoint(this.timeStamp, this.x, this.y);
        }
    }
}
