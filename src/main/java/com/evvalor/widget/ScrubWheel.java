package com.evvalor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evvalor.utilities.DateTimeUtilities;
import com.evvalor.utilities.Numbers;
import com.evvalor.utilities.ScaleUnit;
import com.evvalor.utilities.XLog;

import java.util.ArrayList;
import java.util.List;

public class ScrubWheel extends View implements GestureDetector.OnGestureListener {

   private static final float SUPER_SPIN_PERCENT_CHANGE = 0.3f;

   private static final int mScrubUnitWidth = 1;
   private static final float MAGIC_FLING_FACTOR = 4f;

   // The smallest alpha (transparency) that any line should get
   private static final int FLAT_MIN_ALPHA = 25;
   private static final int FLAT_HASH_INTERVAL = 5;

   /** Used to control fling animations of the scroll wheel. */
   private class FlingRunnable implements Runnable {
      private Scroller mScroller;
      private int mLastFlingX;

      /**
       * The last position that the scroll bar was in during a fling animation.  This is used to
       * determine how far the scroll bar has moved.
       */
      private float mLastFlingPercentage = 0f;


      public FlingRunnable() {
         this.mScroller = new Scroller(ScrubWheel.this.getContext());
      }

      private void startCommon() {
         ScrubWheel.this.removeCallbacks(this);
      }

      public void startUsingVelocity(int initialVelocity) {
         if (initialVelocity == 0) return;

         startCommon();
         // fling from zero and then set our offsets appropriately if/when the scroller ends
         int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
         mLastFlingX = initialX;
         mLastFlingPercentage = 0f;

         if (ScrubWheel.this.mOrientation == LinearLayout.VERTICAL) {
            mScroller.fling(0, initialX, 0, initialVelocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
         } else {
            mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
         }
         ScrubWheel.this.post(this);
      }

      public void stop(boolean scrollIntoSlots) {
         ScrubWheel.this.mShouldStopFling = true;
         ScrubWheel.this.mCurrentFlingVelocity = 0;
         ScrubWheel.this.removeCallbacks(this);
         endFling(scrollIntoSlots);
      }

      private void endFling(boolean scrollIntoSlots) {
        /* Force the scroller's status to finished (without setting its position to the end) */
         mScroller.forceFinished(true);
      }

      public void run() {
         if (ScrubWheel.this.mItemCount == 0) {
            endFling(true);
            return;
         }

         // Cleared at the start of every frame because trackMotionScroll below can call
         // stopScrubbing through flingStopper, which sets this flag mid-frame; the check after the
         // move then ends the fling on that same frame instead of posting another.
         ScrubWheel.this.mShouldStopFling = false;
         final Scroller scroller = this.mScroller;
         int delta;
         int x;
         float fraction;
         if (ScrubWheel.this.mOrientation == LinearLayout.VERTICAL) {
            // The code treats the returned coordinate as the fraction of the fling completed, from
            // 0 to 1, so the per-frame change in progress is the difference from the last frame's
            // fraction.
            fraction = scroller.computeScrollOffset().y;

            float delta_fraction = fraction - mLastFlingPercentage;
            mLastFlingPercentage = fraction;

            x = scroller.getCurrY();
            // Pixel delta for this frame; capped below so one frame moves less than a full view,
            // e.g. a width of 500 with no padding allows at most 499.
            delta = mLastFlingX - x;
            // Pretend that each frame of a fling scroll is a touch scroll
            if (delta > 0) {
               delta = Math.min(getHeight() - 1, delta);
            } else {
               delta = Math.max(-(getHeight() - 1), delta);
            }

            trackMotionScroll(delta, delta_fraction);
         } else {
            fraction = scroller.computeScrollOffset().x;

            float delta_fraction = fraction - mLastFlingPercentage;
            mLastFlingPercentage = fraction;

            x = scroller.getCurrX();
            delta = mLastFlingX - x;
            // Pretend that each frame of a fling scroll is a touch scroll
            if (delta > 0) {
               delta = Math.min(getWidth() - mPaddingLeft - mPaddingRight - 1, delta);
            } else {
               delta = Math.max(-(getWidth() - mPaddingRight - mPaddingLeft - 1), delta);
            }

            trackMotionScroll(delta, delta_fraction);
         }

         // Past three quarters of the fling the velocity is zeroed, which ends super-spinning:
         // isSuperSpinning turns false and flingAdditional becomes 0 because signum(0) is 0.
         if (fraction > 0.75f) {
            ScrubWheel.this.mCurrentFlingVelocity = 0;
         }

         // Keep going until the fling has run its full course
         if (fraction != 1.0f && !ScrubWheel.this.mShouldStopFling) {
            mLastFlingX = x;
            ScrubWheel.this.post(this);
         } else {
            endFling(true);
            ScrubWheel.this.notifyIdle();
         }
      }
   }

   /**
    * Checks to see if there's a stop at the current delta (tracked as the offset)
    * @param offset
    * @return If we should stop
    */
   private boolean flingStopper(int offset)
   {
      if (mStopFlingAtVideoEnd && !mFlingRunnable.mScroller.isFinished()) {

         // Cover case where fling goes past the end of the video
         if (getBoundedOffset() + offset > lengthInScrubUnits()) {
            stopScrubbing();
            final int delta = (lengthInScrubUnits() - getBoundedOffset() - 1);
            mOffsetX += delta;
            return true;
         }

         //Check for fling backward past start of video
         if (getBoundedOffset() + offset < 0) {
            stopScrubbing();
            final int delta = -getBoundedOffset();
            mOffsetX += delta;
            return true;
         }
      }

      // Check if we've reached a marker
      for (final Integer m : mMarkers) {
         // Markers can come from getMarkers or restored state, so null entries are skipped.
         if (m == null) continue;

         final int start = getBoundedOffset();
         final int end = start + offset;
         // A marker is crossed when it lies in (start, end] going forward or [end, start) going
         // back; the offset then lands exactly on the marker and the fling stops.
         if (offset > 0 && (start < m) && (end >= m)) {
            stopScrubbing();
            final int delta = m - start;
            mOffsetX += delta;
            return true;

         }
         else if (offset < 0 && (start > m) && (end <= m)) {
            stopScrubbing();
            final int delta = -(start - m);
            mOffsetX += delta;
            return true;
         }
      }

      return false;
   }

   /**
    * Respond to the user scrolling
    * <p/>
    * Move mOffsetX to where it will be according to (diff)
    *
    * @param diff         Pixels that user has requested to scroll
    * @param flingDelta   The delta of the fling scroller in a given frame.  Used to gradually
    *                     scroll through super-spins.
    */
   private void trackMotionScroll(int diff, float flingDelta) {
      // Bring it into the video if we're in a super-spin state.
      mOffsetX = getAdjustedOffset(diff, flingDelta);

      setValue(getBoundedOffset() / mScrubUnitWidth, Numbers.sign(diff));

      invalidate();
   }

   private int getAdjustedOffset(int offset, float flingDelta) {
      // flingStopper moves mOffsetX itself when it stops at a marker or video end, so the
      // already-updated offset is returned untouched.
      if (flingStopper(offset))
         return mOffsetX;

      // Super-spin steps by a share of the whole length, e.g. length 1000 and a frame advancing
      // the fling by 0.05 give 1000 * 0.3 * 0.05 = 15 units, in the direction of the fling
      // velocity.
      final float spinSpeedScaledDelta = mLength * SUPER_SPIN_PERCENT_CHANGE * flingDelta;
      final int flingAdditional = (int)(spinSpeedScaledDelta * Math.signum(mCurrentFlingVelocity));

      // Only used when that step is larger than the pixel delta, so super-spin never moves slower
      // than a normal fling frame.
      if (isSuperSpinning() && Math.abs(flingAdditional) > Math.abs(offset)) {
         // If we're super spinning, move by a percentage of the video length per fling frame.
         // Helps avoid jumping too far due to a low number of total frames.
         return boundOffsetOnVideoLength(mOffsetX + flingAdditional);
      }
      else if (mLoop) {
         // The offset may grow past the length or below zero here; readers use getBoundedOffset,
         // which wraps it back into range.
         return mOffsetX + offset;      // Don't constrain any movement when looping.
      }
      else {
         return boundOffsetOnVideoLength(mOffsetX + offset);
      }
   }

   /**
    * Handle setting the new scrub value
    * @param value
    */
   private void setValue(int value, int sign) {
      // Listeners are notified only when the value changes, so small moves within the same unit
      // send nothing.
      if (mValue != value) {
         mValue = value;
         for (ScrubWheelListener l : mListeners) {
            l.onScrub(this, mValue, sign);
         }
      }
   }

   /** Get the scrub value, assuming that the offset isn't beyond video bounds */
   private int getBoundedOffset() {
      return moduloOffset(mOffsetX);
   }

   private boolean isSuperSpinning() {
      // True only above the speed threshold and while the offset lies strictly between 0 and the
      // length, so a wheel resting on either end never counts as super-spinning.
      return Math.abs(mCurrentFlingVelocity) > SUPER_SPIN_SPEED
          && mOffsetX < lengthInScrubUnits() && mOffsetX > 0;
   }

   private int lengthInScrubUnits() {
      return mLength * mScrubUnitWidth;
   }

   private int boundOffsetOnVideoLength(int offset){
      //TODO: Do we need +1?
      return Numbers.bound(0, offset, lengthInScrubUnits() - 1);
   }

   private int moduloOffset(int offset) {
      final int length = lengthInScrubUnits();
      // Wraps into 0..length-1, e.g. length 100: 250 gives 50 and -30 gives -30 + 100 = 70. A zero
      // length always gives 0.
      int retVal = length != 0 ? (offset % length) : 0;

      // (For negative numbers).
      if (retVal < 0) {
         retVal += length;
      }
      return retVal;
   }

   public enum VisualStyle {
      Golden,
      Flat;
   }

   public void setOrientation(int type) {
      this.mOrientation = type;
      invalidate();
   }

   private int mItemCount = 100;
   private int mPaddingLeft = 0;
   private int mPaddingRight = 0;

   /** The velocity that the last fling ended with. Used to adjust scroll distance. */
   private float mCurrentFlingVelocity = 0;

   /** Backing bucket for the shade.  No action needed on each invalidate. */
   private Bitmap mShadeBitmap;

   /** Backing bucket for the segment.  No action needed on each invalidate. */
   private Bitmap mSegment;

   /** Backing bucket for the super-spinning segment. */
   private Bitmap mSuperSpinSegment;

   /** The orientation of the scroll wheel. The wheel can be scrolled vertically or horizontally. */
   private int mOrientation;

   /** Records up, down, scrolling, etc. and routes events to the callbacks above */
   private GestureDetector mGestureDetector;

   /** Set when the running fling should stop at its next frame. */
   private boolean mShouldStopFling = false;

   /** Whether we're looping. */
   private boolean mLoop = false;

   /** Whether the fling should stop when the video ends. */
   private boolean mStopFlingAtVideoEnd = true;

   /** When a fling is going, we post callbacks to ourself via this runnable. */
   private FlingRunnable mFlingRunnable = new FlingRunnable();

   /** Paint for the scrub wheel segment. */
   private Paint mPaint;

   /** Re-use rectangle for drawing */
   private Rect mDrawingRect = new Rect(0, 0, 0, 0);

   /** Color for marking lines. */
   private int mHashColor = Color.WHITE;

   private int mZeroHashColor = Color.RED;

   private VisualStyle mVisualStyle = VisualStyle.Golden;

   private TextPaint mTextPaint = new TextPaint();

   private Rect mTextBounds = new Rect();

   /** The max value of mOffsetX. This is an int because at some point we're considering
    * scrub units in terms of pixels. */
   private int mLength = 0;

   /** The scroll progress. */
   private int mOffsetX = 0;

   /** The last scrub value reported to the listeners. */
   private int mValue = 0;

   public ScrubWheel(Context context) {
      this(context, null);
   }

   public ScrubWheel(Context context, AttributeSet atts) {
      super(context, atts);

      Resources res = context.getResources();
      mShadeBitmap = BitmapFactory.decodeResource(res, R.drawable.scrubwheel_shading);
      mSegment = BitmapFactory.decodeResource(res, R.drawable.scrubwheel_segment);
      mSuperSpinSegment = BitmapFactory.decodeResource(res, R.drawable.scrubwheel_segment_blurred);

      mGestureDetector = new GestureDetector(context, this);

      // Without this, a plain View may skip onDraw and the wheel would never be painted.
      setWillNotDraw(false);

      mPaint = new Paint();
      mPaint.setAlpha(255);

      mTextPaint.setColor(Color.GRAY);
      mTextPaint.setTextSize((float) ScaleUnit.SP.toPx(getContext(), 25f));
   }

   // region Getter and Setter

   /** Array of the things who are listening to us. */
   private ArrayList<ScrubWheelListener> mListeners = new ArrayList<ScrubWheelListener>();

   public List<Integer> getMarkers(){
      // Returns the live list, so changes made by callers affect drawing, fling stops and saved
      // state.
      return mMarkers;
   }

   public void clearListeners(){
      mListeners.clear();
   }

   public void addListener(ScrubWheelListener l){
      mListeners.add(l);
   }

   public void setListener(ScrubWheelListener l){
      clearListeners();
      addListener(l);
   }

   public void setHashStrokeWidth(float strokeWidth) {
      mLinePaint.setStrokeWidth(strokeWidth);
   }

   public void setHashColor(int hashColor) {
      mHashColor = hashColor;
   }

   public void setZeroHashColor(int zeroHashColor){
      mZeroHashColor = zeroHashColor;
   }
   /**
    * Maximum range widget should return for getPosition().
    * i.e. position will range from 0 to length - 1.
    * This is also used for flinging purposes (ratio between scroll units and pixels).
    */
   public int getLength() {
      return mLength;
   }

   public void setLength(int length) {
      mLength = length;
   }

   public void setLooping(boolean e){
      mLoop = e;
   }

   /** Sets whether a fling should stop when the video ends. */
   public void stopFlingAtVideoEnd(boolean stopAtEnd){
      mStopFlingAtVideoEnd = stopAtEnd;
   }

   /**
    * Represents where the scroller is right now.
    * @return Where the scroller is.
    */
   public int getPosition(){
      // Always within 0..length-1, or 0 when the length is 0.
      return getBoundedOffset() / mScrubUnitWidth;
   }

   /**
    * Set the scroll position WITHOUT ANIMATION.
    * The wheel jumps there instantly and there won't be a fling.
    */
   public void setPosition(int offset) {
      // No bounding and no listener call; getPosition wraps the value when read. postInvalidate
      // allows calls from off the UI thread.
      mOffsetX = offset * mScrubUnitWidth;
      postInvalidate();
   }

   public void setVisualStyle(VisualStyle val) {
      mVisualStyle = val;
   }

   /**
    * Sets the view's alpha and applies it to the segment paint.
    * @param alpha
    */
   @Override
   public void setAlpha(float alpha) {
      super.setAlpha(alpha);
      // Keeps the segment bitmaps in step with the view alpha, e.g. 0.5 gives 127.
      mPaint.setAlpha((int) (255 * alpha));
   }

   /**
    * Are we scrubbing?
    * True while the scroll wheel is spinning or a finger is on it.
    * @return Yes or no.
    */
   public boolean isScrubbing(){
      return !mFlingRunnable.mScroller.isFinished() || mIsFingerOnWheel;
   }

   /**
    * Do you have a finger on me?
    * @return True if you do so, false otherwise.
    */
   public boolean isFingerOnWheel()
   {
      return mIsFingerOnWheel;
   }

   /**
    * Stop spinning.
    */
   public void stopScrubbing() {
      mFlingRunnable.stop(false);
   }

   // endregion

   //<editor-fold desc="Drawing">

   /**
    * Draws a bitmap stretched into the given rectangle.
    * @param canvas
    * @param bmp
    */
   private void drawBitmapToRectangle(Canvas canvas, Bitmap bmp, int x0, int y0, int x1, int y1) {
      mDrawingRect.set(x0, y0, x1, y1);

      // mDrawingRect is destination sizing
      // Null source rectangle means just stretch to Drawing Rect.
      if (bmp != null) {
         canvas.drawBitmap(bmp, null, mDrawingRect, mPaint);
      }
   }

   /**
    * Is an entry point, but otherwise doesn't do much.
    * @param canvas
    */
   @Override
   protected void onDraw(Canvas canvas) {
      switch (mVisualStyle) {
         case Flat:
            drawFlat(canvas);
            break;

         case Golden:
            drawGolden(canvas);
            break;

         default:
            break;
      }
   }

   private void drawGolden(Canvas canvas) {
      final int viewWidth = getWidth();
      final int viewHeight = getHeight();
      if (viewWidth == 0) return;

      // Left edge of the first segment, one view width to the left, e.g. offset 130 and width 100
      // give 30 - 100 = -70; segments then repeat until the right edge is covered.
      final int outOfScreenLeft = (mOffsetX % viewWidth) - viewWidth;

      final Bitmap segment = isSuperSpinning() ? mSuperSpinSegment : mSegment;
      final int segmentWidth = segment.getWidth();

      // Draw the segment & any repeats.
      int segmentLeft = outOfScreenLeft;
      do {
         drawBitmapToRectangle(canvas, segment, segmentLeft, 0, segmentLeft + segmentWidth, viewHeight);
         segmentLeft += segmentWidth;
      }
      while (segmentLeft < viewWidth);

      // Lay down the shade bitmap atop.
      drawBitmapToRectangle(canvas, mShadeBitmap, 0, 0, viewWidth, viewHeight);
   }

   //</editor-fold>

   //<editor-fold desc="Event Handling">

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if (isEnabled()) {
         updateFingerOnWheelStatus(event);
         return mGestureDetector.onTouchEvent(event);
      }
      else {
         return false;
      }
   }

   private static final float SUPER_SPIN_SPEED = 25000f;

   /**
    * When an user touches the view, stop any scroll progress (especially because one
    * could've been just launched).
    *
    * @param motionEvent
    * @return First down event "consumed" - return true to indicate that we should receive all future events.
    */
   @Override
   public boolean onDown(MotionEvent motionEvent) {
      mFlingRunnable.stop(false);
      mShouldStopFling = false;
      return true;
   }

   private boolean mIsFingerOnWheel = false;

   /** Should we track if the finger is on the scrub wheel */
   private void updateFingerOnWheelStatus(MotionEvent e) {
      final int action = e.getAction();
      switch (action) {
         case MotionEvent.ACTION_DOWN:
            mIsFingerOnWheel = true;
            // A new touch cancels a pending finger-up, so a quick release and re-touch within the
            // delay never reports the finger as lifted.
            getHandler().removeCallbacks(mFingerUpRunnable);
            getHandler().post(mFingerDownRunnable);
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            // When flinging, there will be a slight delay between UP and !scrubbing
            // Place a delay between here so that we can flicker off scrubbing.
            getHandler().postDelayed(mFingerUpRunnable, 250);
            break;
         default:
            break;
      }
   }

   private void notifyIdle(){
      for (ScrubWheelListener l : mListeners)
         l.onIdle();
   }

   private Runnable mFingerDownRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         for (ScrubWheelListener l : mListeners) {
            if (l instanceof ScrubWheelListenerV2) {
               ((ScrubWheelListenerV2) l).onFingerDown();
            }
         }
      }
   };

   private Runnable mFingerUpRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         mIsFingerOnWheel = false;
         for (ScrubWheelListener l : mListeners) {
            if (l instanceof ScrubWheelListenerV2) {
               ((ScrubWheelListenerV2) l).onFingerUp();
            }
         }
         // Idle is reported here only when no fling is running; a running fling reports idle
         // itself when it ends.
         if (!isScrubbing()) {
            notifyIdle();
         }
      }
   };

   @Override
   public void onShowPress(MotionEvent motionEvent) {
      // Do nothing.
   }

   /**
    * Forwards single taps to the V2 listeners.
    *
    * @param e
    * @return
    */
   @Override
   public boolean onSingleTapUp(MotionEvent e) {
      for (ScrubWheelListener l : mListeners) {
         if (l instanceof ScrubWheelListenerV2){
            ((ScrubWheelListenerV2) l).onSingleTap(this, e);
         }
      }
      return true;
   }

   /**
    * Update the scroll wheel if we're scrolling.
    * @return
    */
   @Override
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

      if (mOrientation == LinearLayout.VERTICAL) {
         trackMotionScroll((int)distanceY, 0);
      }
      else {
         // GestureDetector reports distance as previous minus current position, so the horizontal
         // value is negated to make a finger moving right give a positive diff; the cast to int
         // happens before the negation.
         trackMotionScroll((int)distanceX * -1, 0);
      }
      return true;
   }

   @Override
   public void onLongPress(MotionEvent motionEvent) {
      // Do nothing...
   }

   /**
    * Starts a fling of the wheel.
    * @param e1            The first down motion event that started the fling.
    * @param e2            The move motion event that triggered the current onFling.
    * @param velocityX     The velocity of this fling measured in pixels per second along the x axis.
    * @param velocityY     The velocity of this fling measured in pixels per second along the y axis.
    * @return
    */
   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // velocityX: scrolling to the right is positive, moving left is negative
      // Vertical uses velocityY negated, matching the direction used by onScroll.
      final float velocity = (mOrientation == LinearLayout.VERTICAL) ? -velocityY : velocityX;
      mCurrentFlingVelocity = getDensityIndependentVelocity(velocity);
      // Negated so that the scroller's falling or rising position matches the wheel direction, and
      // divided by the fling factor, e.g. a scaled velocity of 16000 starts the scroller at -4000.
      mFlingRunnable.startUsingVelocity((int)(-mCurrentFlingVelocity / MAGIC_FLING_FACTOR));
      return true;
   }

   /**
    * Scales the fling velocity by the screen density.
    * @param velocityPixels
    * @return
    */
   private float getDensityIndependentVelocity(float velocityPixels) {
      // TypedValue.COMPLEX_UNIT_DIP
      final int dipUnit = 1;
      final DisplayMetrics dm = getResources().getDisplayMetrics();
      // Unit 1 is dip, so the pixel velocity is multiplied by the display density, e.g. 8000 at
      // density 2 gives 16000; the super-spin threshold is compared against this scaled value.
      return TypedValue.applyDimension(dipUnit, velocityPixels, dm);
   }

   /** Fired when we're restoring from system death. */
   @Override
   protected void onRestoreInstanceState(Parcelable state) {
      if (state instanceof Bundle) {
         final Bundle bundle = (Bundle) state;
         if (bundle.containsKey("super")) {
            final Parcelable superState = bundle.getParcelable("super");
            if (superState != null) {
               super.onRestoreInstanceState(superState);
            }
         }

         if (bundle.containsKey("markers")) {
            // Restored markers are appended to any already in the list.
            mMarkers.addAll(bundle.getIntegerArrayList("markers"));
            XLog.x(this, "Restored %d Markers", mMarkers.size());
            postInvalidate();
         }
      }
   }

   @Override
   protected Parcelable onSaveInstanceState() {
      XLog.x(this, "Saving %d Markers", mMarkers.size());
      final Bundle out = new Bundle();
      // The markers and the parent state are saved under separate keys in one bundle;
      // onRestoreInstanceState reads both keys back.
      out.putIntegerArrayList("markers", mMarkers);
      out.putParcelable("super", super.onSaveInstanceState());
      return out;
   }

   //</editor-fold>

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      if (mVisualStyle == VisualStyle.Golden) {
         final int width = MeasureSpec.getSize(widthMeasureSpec);

         // In the Golden style the height is always the segment bitmap's height, whatever height
         // the parent offers.
         final int height = (mSegment == null)
               ? MeasureSpec.getSize(widthMeasureSpec)
               : mSegment.getHeight();

         setMeasuredDimension(width, height);
         getLayoutParams().width = width;
         getLayoutParams().height = height;
      }
      else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }

   /**
    * Draw a hash based on the radius, degree position (on the 0 to 360 circle), but will skip ones out of bounds.
    * @param canvas
    * @param radius
    * @param xDegree
    * @param verticalFlip How 'tall' the hash is, as a fraction of the view's half size.
    */
   protected void drawHash(Canvas canvas, double radius, double xDegree, double verticalFlip) {
      // Don't draw stuff off screen.
      double drawableDegree = xDegree % 360;

      // Java doesn't know how to make zero'ish values positive
      // And I am too lazy to write a function for it so a conditional gets this done for now.
      if (drawableDegree < 0) {
         drawableDegree += 360;
      }

      // Is it on screen?
      if (drawableDegree <= 270 && drawableDegree >= 90) {
         return;
      }

      final double containedRadiusPixels = Math.sin(Math.toRadians(drawableDegree)) * radius;
      final int drawX = mCanvasRect.centerX() + (int) containedRadiusPixels;

      // Bottom lines are transparent
      // Get alpha as 0-255.
      final double alphaDepth = (1 - Math.abs(containedRadiusPixels / radius)) * 230;
      // Alpha runs from 255 at the center (25 + 230) down to 25 at the edges, where sin reaches
      // plus or minus 1.
      final double alpha = FLAT_MIN_ALPHA + alphaDepth;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         // Also multiplied by the view alpha, e.g. 0.5 * 255 gives 127.
         mLinePaint.setAlpha((int)(getAlpha() * alpha));
      } else {
         mLinePaint.setAlpha((int) alpha);
      }

      final int drawY = mCanvasRect.centerY() + (int) containedRadiusPixels;
      final int centerX = mCanvasRect.centerX();

      if (mOrientation == LinearLayout.VERTICAL){
         final double halfWidth = (mCanvasRect.width() / 2.0) * verticalFlip;
         canvas.drawLine((int)(centerX - halfWidth), drawY, (int)(centerX + halfWidth), drawY, mLinePaint);
      }
      else {
         final double halfHeight = (mCanvasRect.height() / 2.0) * verticalFlip;
         final int centerY = mCanvasRect.centerY();
         canvas.drawLine(drawX, (int)(centerY - halfHeight), drawX, (int) (centerY + halfHeight), mLinePaint);
      }
   }

   private boolean mDisplayTimers = false;
   private Integer mSecondaryTimeOffset = null;
   private Integer mPrimaryTimeOffset = null;

   public void showTimers(boolean flag) {
      mDisplayTimers = flag;
      postInvalidate();
   }

   public void setPrimaryTimeOffset(Integer offset) {
      mPrimaryTimeOffset = offset;
      postInvalidate();
   }

   public void setSecondaryTimeOffset(Integer offset) {
      mSecondaryTimeOffset = offset;
      postInvalidate();
   }

   private void drawCenteredTime(Canvas cn, int time, int x) {
      final String timerStr = DateTimeUtilities.formatElapsedTime(time);

      float ascent = 0;
      mTextPaint.getTextBounds("a", 0, 1, mTextBounds);
      ascent = mTextBounds.height();
      final float timerTextWidth = mTextPaint.measureText(timerStr);
      // The height of "a" is used as the text height, so the baseline sits with that height
      // centered, e.g. view height 100 and text height 20 give a baseline at 60.
      cn.drawText(timerStr, x - (int)(timerTextWidth / 2.0f), (int)(getHeight() - (getHeight() - ascent) / 2.0f), mTextPaint);
   }

   //<editor-fold desc="Flat rendering stuff">
   /** Re-use rectangle for the canvas clip bounds. */
   private Rect mCanvasRect = new Rect();

   /** Used for drawing lines. */
   private Paint mLinePaint = new Paint();

   protected void drawFlat(Canvas canvas) {
      canvas.getClipBounds(mCanvasRect);

      // Draw timers if they want it
      if (mDisplayTimers){

         final int primaryTimeOffset = (mPrimaryTimeOffset == null) ? 0 : mPrimaryTimeOffset;
         if (mSecondaryTimeOffset == null){
            // Only one timer
            drawCenteredTime(canvas, getPosition() + primaryTimeOffset, getWidth()/2);
         }
         else {
            // Two timers - one in left-center quadrant, other in right-center quadrant
            drawCenteredTime(canvas, getPosition() + primaryTimeOffset, getWidth()/4);
            drawCenteredTime(canvas, getPosition() + mSecondaryTimeOffset, getWidth()*3/4);
         }

         // Drawn after the timer text, so the dimming also covers the text.
         canvas.drawColor(0x40000000);
      }

      // The view's width is 2 radii (1 each way from center)
      // Get the radius of the view
      double degree;
      double radius = getWidth() / 2.0;
      if (mOrientation == LinearLayout.VERTICAL){
         // Trade height for width
         radius = getHeight() / 2.0;
         // Offset as an arc length on a circle with the view's half-size as radius, e.g. radius
         // 200 and offset 100 give 0.5 rad, about 28.6 degrees. Vertical is negated so that
         // dragging moves the hashes the same way as the finger.
         degree = Math.toDegrees(-mOffsetX / radius);
      }
      else{
         degree = Math.toDegrees(mOffsetX / radius);
      }

      // Draw the zero hash
      mLinePaint.setColor(mZeroHashColor);
      drawHash(canvas, radius, degree, 1.0);

      mLinePaint.setColor(mHashColor);
      int hashCount = 0;
      // One hash every 5 degrees on each side of the zero hash, alternating full and three-quarter
      // length.
      for (int fixedDegree = FLAT_HASH_INTERVAL; fixedDegree < 360; fixedDegree += FLAT_HASH_INTERVAL) {

         // Make every other hash a short hash. Makes the reading of it easier to tell where you are.
         double vFlip = (hashCount % 2 == 0) ? 1.0 : 0.75;
         drawHash(canvas, radius, degree + fixedDegree, vFlip);
         drawHash(canvas, radius, degree - fixedDegree, vFlip);
         hashCount++;
      }

      mLinePaint.setColor(Color.GREEN);

      // Draw all the markers that will be in bounds.
      for (Integer m : getMarkers()) {
         // Markers further than 90 degrees from the front are skipped before drawing.
         double diff = -Math.toDegrees((m - mOffsetX) / radius);
         if (diff < -90 || diff > 90) continue;

         drawHash(canvas, radius, diff, 0.5);
      }
   }
   //</editor-fold>

   //<editor-fold desc="Old stuff">
   /** Adapt listeners on the current position. */
   public interface ScrubWheelListener {

      /**
       * @param scrubWheel The wheel that was scrubbed.
       * @param offset
       * @param direction The direction of the scrub (+1 or -1)
       */
      void onScrub(ScrubWheel scrubWheel, int offset, int direction);
      void onIdle();
   }

   public interface ScrubWheelListenerV2 extends ScrubWheelListener {

      void onFingerDown();
      void onFingerUp();
      void onSingleTap(ScrubWheel source, MotionEvent e);
   }

   private ArrayList<Integer> mMarkers = new ArrayList<Integer>();

   //</editor-fold>
}
