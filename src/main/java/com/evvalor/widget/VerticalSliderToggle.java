package com.evvalor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewDebug;
import android.widget.CompoundButton;

import com.evvalor.utilities.Numbers;

/**
 * A vertical Toggle Button that can be customized for icon drawables and text labels. Use drawables for the thumb and track. Also can set strings for the
 * ON/OFF labels and the thumb if needed.
 */
public class VerticalSliderToggle extends CompoundButton implements ValueAnimator.AnimatorUpdateListener {

	/** Default size of all text items: thumb, on and off labels. */
	private final int DEFAULT_TEXT_SIZE = 24;

	/** The label that will be used for the ON state. */
	private String mOnText;

	/** The label that will be used for the OFF state. */
	private String mOffText;

	/** The label that we put on the switch itself */
	private String mThumbText;

	/** The actual object that makes up the thumb icon. Doesn't need to be an icon. */
	private Drawable mThumbDrawable;

	/** The track drawable. Also, doesn't need to be a track. */
	private Drawable mTrackDrawable;

	/** The rect bounds for the on/off label. */
	private Rect mScratchTextBounds = new Rect();

	/** The paint object for the on label. */
	private Paint mOnTextPaint = new Paint();

	/** The paint object for the off label. */
	private Paint mOffTextPaint = new Paint();

	/** The paint object for the thumb label. */
	private Paint mThumbTextPaint = new Paint();

	/** The rect where the thumb 'resides' */
	private Rect mThumbBounds = new Rect();

	/** A dummy rect for calculating text bounds in onDraw. */
	private Rect mDummyTextBounds = new Rect();

	/** Is the user currently dragging the thumb. */
	private boolean mIsTracking;

	/** Used for tap to toggle. */
	private GestureDetector mGestureDetector;

	/** Is there currently an animation running */
	private boolean mIsAnimating;

	/** The animator currently moving the thumb, if any. */
	private ValueAnimator mThumbAnimator;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public VerticalSliderToggle(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a;
			// The typed array is recycled at the end of this block, so every attribute has to be
			// read before that.
			a = getContext().obtainStyledAttributes(attrs, R.styleable.SliderToggle);
			mOnText = a.getString(R.styleable.SliderToggle_onText);
			mOnTextPaint.setColor(a.getColor(R.styleable.SliderToggle_onTextColor, Color.BLACK));
			// When the attribute is absent, the default of 24 is used as raw pixels and is not
			// scaled for density.
			mOnTextPaint.setTextSize(a.getDimensionPixelSize(R.styleable.SliderToggle_onTextSize, DEFAULT_TEXT_SIZE));

			mOffText = a.getString(R.styleable.SliderToggle_offText);
			mOffTextPaint.setColor(a.getColor(R.styleable.SliderToggle_offTextColor, Color.BLACK));
			mOffTextPaint.setTextSize(a.getDimensionPixelSize(R.styleable.SliderToggle_offTextSize, DEFAULT_TEXT_SIZE));

			mThumbText = a.getString(R.styleable.SliderToggle_thumbText);
			mThumbTextPaint.setColor(a.getColor(R.styleable.SliderToggle_thumbTextColor, Color.BLACK));
			mThumbTextPaint.setTextSize(a.getDimensionPixelSize(R.styleable.SliderToggle_thumbTextSize, DEFAULT_TEXT_SIZE));

			// The thumb text style is only applied outside of edit mode.
			if (!isInEditMode()) {
				// A null family name picks the default family, with the style read from the
				// attribute.
				mThumbTextPaint.setTypeface(Typeface.create((String) null, a.getInt(R.styleable.SliderToggle_thumbTextStyle, Typeface.NORMAL)));
			}

			setThumb(a.getDrawable(R.styleable.SliderToggle_thumbDrawable));
			mTrackDrawable = a.getDrawable(R.styleable.SliderToggle_trackDrawable);
			a.recycle();
		}

		if (!isInEditMode()) {
			// The detector is created only at runtime, not in the layout editor.
			mGestureDetector = new GestureDetector(context, mToggleOnTapGestureListener);
		}

	}

	/** @see android.widget.Checkable#isChecked() Subclass so the method is a ViewDebug exported property. */
	@Override
	@ViewDebug.ExportedProperty
	public boolean isChecked() {
		return super.isChecked();
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public VerticalSliderToggle(Context context) {
		this(context, null);
	}

	/**
	 * Draw the entire view. This includes the track, on/off label, thumb, thumb text.
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The track is re-centered at its intrinsic size on every draw and is not stretched to the
		// view.
		Drawable track = mTrackDrawable;
		if (track != null) {
			setCenteredIntrinsicBounds(track);
			track.draw(canvas);
		}

		// Draw the On/Off text
		int halfHeight = getHeight() / 2;
		// The label goes in the half away from the thumb. Checked puts the thumb at the bottom and
		// the ON label in the top half. Unchecked puts the thumb at the top and the OFF label in
		// the bottom half.
		if (isChecked()) {
			mScratchTextBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), halfHeight + getPaddingTop());
			drawTextCentered(canvas, mOnText, mOnTextPaint, mScratchTextBounds);
		} else {
			mScratchTextBounds.set(getPaddingLeft(), halfHeight + getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingTop()
					- getPaddingBottom());
			drawTextCentered(canvas, mOffText, mOffTextPaint, mScratchTextBounds);
		}

		// Draw the thumb drawable and thumb text
		if (mThumbDrawable != null) {
			// While dragging or animating, the touch handler or the animator owns the thumb
			// position. Otherwise the thumb snaps to the rest position of the current state, which
			// also covers setChecked calls that don't animate.
			if (!mIsAnimating && !mIsTracking) {
				mThumbBounds.offsetTo(getPaddingLeft(), getCheckedYPosition(isChecked()));
			}
			mThumbDrawable.setBounds(mThumbBounds);
			mThumbDrawable.draw(canvas);
			drawTextCentered(canvas, mThumbText, mThumbTextPaint, mThumbBounds);
		}
	}

	/**
	 * For a given String, locate it's bounds in the mDummyTextBounds. Use those bounds to get the top, left component to locate where to draw this text.
	 * This is important because different text items have different length. I.e. an 'F' doesn't need to move over where a 'T' would, so we center em!
	 * 
	 * @param canvas
	 * 
	 * @param text
	 * 
	 * @param textPaint
	 * 
	 * @param containerRect
	 */
	private void drawTextCentered(Canvas canvas, String text, Paint textPaint, Rect containerRect) {
		// Labels are optional; nothing to draw when unset.
		if (text == null) {
			return;
		}
		textPaint.getTextBounds(text, 0, text.length(), mDummyTextBounds);
		// The baseline is placed half the text height below the container's center so the glyphs
		// sit centered. E.g. a 100x100 container at the origin and 30x20 text draw at x 35 with
		// baseline y 60.
		canvas.drawText(text, containerRect.left + containerRect.width() / 2 - mDummyTextBounds.width() / 2, containerRect.top + containerRect.height()
				/ 2 + mDummyTextBounds.height() / 2, textPaint);
	}

	/**
	 * Center horizontally and vertically and set bounds off whatever intrinsic sizes are of the Drawable.
	 * 
	 * @param drawable
	 */
	private void setCenteredIntrinsicBounds(Drawable drawable) {
		int destWidth = drawable.getIntrinsicWidth();
		int destHeight = drawable.getIntrinsicHeight();
		// This goes negative when the drawable is wider than the view, so it overhangs both sides
		// evenly. E.g. a view width of 100 and an intrinsic width of 60 give left 20.
		int left = (getWidth() - destWidth) / 2;
		int top = (getHeight() - destHeight) / 2;
		drawable.setBounds(left, top, left + destWidth, top + destHeight);
	}

	/**
	 * Toggle the button
	 * 
	 * @see android.widget.Button#toggle()
	 */
	@Override
	public void toggle() {
		// super.toggle() flips the state first, so the animation heads to the new state's
		// position.
		super.toggle();
		animateToCurrentTogglePoint();
	}

	/**
	 * Get the appropriate Y offset for the Checked.
	 * 
	 * @param isChecked
	 * @return
	 */
	private int getCheckedYPosition(final boolean isChecked) {
		// Checked rests the thumb with its bottom at the view's bottom; unchecked rests its top at
		// the top padding. E.g. height 200 and thumb height 80 give y 120 when checked.
		return isChecked ? getHeight() - mThumbBounds.height() : getPaddingTop();
	}

	/** This one event encompasses three other events: onStartTrackingTouch, onTrackingTouch and onStopTrackingTouch. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled()) {
			return false;
		}

		// A single tap toggles the switch.
		if (mGestureDetector.onTouchEvent(event)) {
			// A tap is reported on ACTION_UP. Returning here keeps that UP out of the drag-release
			// branch below, so a tap toggles only once.
			mIsTracking = false;
			return true;
		}

		// onStartTrackingTouch()
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			centerThumbBounds(event.getX(), event.getY());
			mIsTracking = true;
			break;
		case MotionEvent.ACTION_MOVE:
			centerThumbBounds(event.getX(), event.getY());
			mIsTracking = true;
			break;

		// onStopTrackingTouch()
		case MotionEvent.ACTION_UP:
			// A release below the vertical midpoint means checked. The thumb then animates from
			// where the finger left it.
			setChecked(event.getY() > getHeight() / 2);
			mIsTracking = false;
			animateToCurrentTogglePoint();
			break;
		case MotionEvent.ACTION_CANCEL:
			// On cancel the state is unchanged, and the next draw snaps the thumb back to its rest
			// position.
			mIsTracking = false;
			break;
		// getAction() is not masked, so multi-touch pointer actions land here and are not
		// consumed.
		default:
			return false;
		}
		invalidate();
		return true;
	}

	/**
	 * Animate the thumb icon so that it sits near the location that matches whatever state we're in.
	 * 
	 */
	private void animateToCurrentTogglePoint() {
		// The animation starts from the thumb's current top, so it continues from wherever a drag
		// or an earlier animation left it.
		if (mThumbAnimator != null) {
			mThumbAnimator.cancel();
		}
		int from = mThumbBounds.top;
		int to = getCheckedYPosition(isChecked());
		ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
		mThumbAnimator = valueAnimator;
		valueAnimator.addUpdateListener(this);
		valueAnimator.addListener(mFlagAnimationFinishedListener);
		valueAnimator.setDuration(200);
		valueAnimator.start();
		// This flag is cleared by mFlagAnimationFinishedListener on end or cancel.
		mIsAnimating = true;
	}

	/**
	 * Move the Thumb icon to be centered on (newx,newY)
	 * 
	 * @param newX
	 * @param newY
	 */
	private void centerThumbBounds(float newX, float newY) {
		// The limits keep the thumb's top between paddingTop and the height minus the thumb
		// height, which are the unchecked and checked rest positions. E.g. height 200, thumb
		// height 80 and no padding limit y to 40..160 and the top to 0..120.
		int halfThumbHeight = mThumbBounds.height() / 2;
		// Limit dragging the thumb to be within the display area.
		newY = Numbers.bound(getPaddingTop() + halfThumbHeight, (int) newY, getHeight() - halfThumbHeight);
		halfThumbHeight = mThumbBounds.height() / 2;
		int top = (int) newY - halfThumbHeight;
		mThumbBounds.offsetTo(getPaddingLeft(), top);
	}

	/**
	 * The two measure MeasureSpec's return the width and height for the thumb icon and the track drawable, respectively.
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int thumbWidth = 0;
		int thumbHeight = 0;
		int desiredWidth = 0;
		int desiredHeight = 0;

		// Without a track the height is two thumbs, leaving room for both rest positions. A
		// track's intrinsic height replaces that, while the width always comes from the thumb.
		// E.g. a 40x40 thumb alone asks for 40x80 before padding.
		if (mThumbDrawable != null) {
			thumbWidth = mThumbDrawable.getIntrinsicWidth();
			thumbHeight = mThumbDrawable.getIntrinsicHeight();
			desiredHeight = thumbHeight * 2;
			desiredWidth = thumbWidth;
		}

		if (mTrackDrawable != null) {
			int trackHeight = mTrackDrawable.getIntrinsicHeight();
			desiredHeight = trackHeight;
		}

		desiredWidth += getPaddingLeft() + getPaddingRight();
		desiredHeight += getPaddingTop() + getPaddingBottom();
		int measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);
		// resolveSize lets an EXACTLY spec, or a smaller AT_MOST spec, override the desired size.
		int measuredHeight = resolveSize(desiredHeight, heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/*******************************************************************************
	 * 
	 * Setters.
	 * 
	 ******************************************************************************/

	public void setOffText(String mOffText) {
		this.mOffText = mOffText;
	}

	public void setOffTextSize(float textSize) {
		mOffTextPaint.setTextSize(textSize);
	}

	public void setOffTextColor(int textColor) {
		mOffTextPaint.setColor(textColor);
	}

	public void setOnText(String mOnText) {
		this.mOnText = mOnText;
	}

	public void setOnTextSize(float textSize) {
		mOnTextPaint.setTextSize(textSize);
	}

	public void setOnTextColor(int textColor) {
		mOnTextPaint.setColor(textColor);
	}

	public void setThumbText(String value) {
		this.mThumbText = value;
	}

	public void setThumbTextColor(int textColor) {
		mThumbTextPaint.setColor(textColor);
	}

	public void setThumbTextSize(float textSize) {
		mThumbTextPaint.setTextSize(textSize);
	}

	public void setThumbTextTypeface(Typeface tf) {
		mThumbTextPaint.setTypeface(tf);
	}

	public void setThumb(Drawable drawable) {
		this.mThumbDrawable = drawable;
		if (drawable != null) {
			// The thumb's size is fixed here from its intrinsic size. Later moves only offset
			// mThumbBounds, so its width and height stay as set here. Without attributes or a
			// thumb drawable the bounds stay empty until a thumb is set.
			drawable.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + drawable.getIntrinsicWidth(), getPaddingTop()
					+ drawable.getIntrinsicHeight());
			mThumbBounds = drawable.copyBounds();
		}
	}

	public void setThumb(int thumbResId) {
		this.setThumb(getContext().getResources().getDrawable(thumbResId));
	}

	public void setTrack(Drawable drawable) {
		this.mTrackDrawable = drawable;
	}

	public void setTrack(int trackResId) {
		this.setTrack(getContext().getResources().getDrawable(trackResId));
	}

	/****************************************************************************************
	 * 
	 * Listeners.
	 * 
	 ****************************************************************************************/

	/**
	 * Handles a single tap on the view. Will toggle it.
	 */
	private GestureDetector.OnGestureListener mToggleOnTapGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Returning true makes onTouchEvent return early for this tap.
			toggle();
			return true;
		}
	};

	/**
	 * Called when the animation is done or canceled. Just mIsAnimating = false.
	 */
	private AnimatorListenerAdapter mFlagAnimationFinishedListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationCancel(Animator animation) {
			super.onAnimationCancel(animation);
			// A cancelled animator also reports end, so clearing the flag in both places is
			// harmless.
			mIsAnimating = false;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			super.onAnimationEnd(animation);
			mIsAnimating = false;
		}
	};

	/**
	 * Called for each update for our animation. This will change the location of the thumb and then invalidate so we draw again.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// ofInt delivers Integer values. x is pinned to the left padding and only y animates.
		mThumbBounds.offsetTo(getPaddingLeft(), (Integer) animation.getAnimatedValue());
		invalidate();
	}

}
