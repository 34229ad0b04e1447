/*
 * Draws a filled background rectangle with a StaticLayout of center-aligned text, vertically
 * centered within the drawable's bounds. A StaticLayout fixes its wrap width and line breaks when
 * built, so the layout is rebuilt whenever the text or the bounds change. The paint setters
 * instead mutate the layout's paint in place. Alpha and color filter go to both the text and
 * background paints.
 */
package com.evvalor.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Centers text vertically in a rectangular drawable
 */
public class CenteredTextDrawable extends Drawable{
	protected final Paint mBackgroundPaint;
	protected Layout mTextLayout;
	protected static final boolean DEBUG = false;

	/**
	 * @deprecated maxLines no longer do anything
	 */
	@Deprecated
	public CenteredTextDrawable(String text, int maxLines){
		this(text);
	}

	public CenteredTextDrawable(CharSequence text){
		TextPaint textpaint = new TextPaint();
		textpaint.setTextSize(36);
		textpaint.setColor(Color.BLACK);

		// Width starts at 0; setBounds rebuilds the layout with the real width once bounds are
		// known.
		mTextLayout = new StaticLayout(text, textpaint, 0, Layout.Alignment.ALIGN_CENTER, 1, 0, true);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.WHITE);
	}

	public void setText(CharSequence text){
		mTextLayout = new StaticLayout(text, mTextLayout.getPaint(),
			getBounds().width(), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
		invalidateSelf();
	}

	/**
	 * These paint setters neither invalidate nor rebuild the layout, so a new text size keeps the
	 * old line breaks and height until the next setText or setBounds.
	 */
	public void setTextColor(int color){
		mTextLayout.getPaint().setColor(color);
	}

	public void setTextFont(Typeface font){
		mTextLayout.getPaint().setTypeface(font);
	}

	public void setTextSize(float textSize){
		mTextLayout.getPaint().setTextSize(textSize);
	}

	public void setBackgroundColor(int color){
		mBackgroundPaint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas){
		//draw the background
		canvas.drawRect(getBounds(), mBackgroundPaint);
		drawText(canvas);
	}

	protected void drawText(Canvas canvas){
		//draw the text (centered vertically within the bounds of the image)
		int restoreCount = canvas.save();
		// Layout spans the full bounds width, so ALIGN_CENTER handles horizontal centering; for
		// vertical, e.g. top 100, height 200, layout height 40 gives y = 100 + 100 - 20 = 180.
		canvas.translate(getBounds().left, (getBounds().top + (getBounds().height() / 2)) - (mTextLayout.getHeight() / 2));
		mTextLayout.draw(canvas);
		// Restoring undoes the translation so it does not leak into later drawing on the caller's
		// canvas.
		canvas.restoreToCount(restoreCount);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom){
		super.setBounds(left, top, right, bottom);
		// Rebuilt after super.setBounds so the new width is used; text and paint are carried over
		// from the previous layout.
		mTextLayout = new StaticLayout(mTextLayout.getText(), mTextLayout.getPaint(),
			right - left, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
	}

	/**
	 * Draws a red vertical and a red horizontal line through the center of the bounds; the array
	 * holds two start/end point pairs.
	 */
	protected void drawCenteringCrosshairs(Canvas canvas){
		Paint crosshairPaint = new android.graphics.Paint();
		crosshairPaint.setColor(Color.RED);
		crosshairPaint.setStrokeWidth(2.0f);

		float[] crosshairPoints = new float[] {
			(getBounds().left + (getBounds().width() / 2)), getBounds().top,
			(getBounds().left + (getBounds().width() / 2)), getBounds().top + (getBounds().height()),
			getBounds().left, getBounds().top + (getBounds().height() / 2),
			getBounds().left + (getBounds().width()), getBounds().top + (getBounds().height() / 2)
		};

		canvas.drawLines(crosshairPoints, crosshairPaint);
	}

	@Override
	public int getOpacity(){
		// Only the background paint decides opacity, since it fills the whole bounds under the
		// text.
		return (mBackgroundPaint.getAlpha() == 255 && mBackgroundPaint.getColorFilter() == null)
			? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha){
		mTextLayout.getPaint().setAlpha(alpha);
		mBackgroundPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf){
		mTextLayout.getPaint().setColorFilter(cf);
		mBackgroundPaint.setColorFilter(cf);
	}
}
