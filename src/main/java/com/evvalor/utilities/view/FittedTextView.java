package com.evvalor.utilities.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.evvalor.utilities.drawable.FittedTextDrawable;

/**
 * TextView that will change its text size in order to maximize the size of the text without spilling
 * outside of the bounds of the TextView.  All of that fancy stuff is done by FittedTextDrawable
 * and stored in mTextDrawable here.  More info about how it works there.
 */
public class FittedTextView extends AppCompatTextView {

    private FittedTextDrawable mTextDrawable;
    private boolean mNeedsResize = false;

    public FittedTextView(Context context) {
        super(context);
        init();
    }

    public FittedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FittedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Tells the view that it should resize it's text on the next layout pass.
     * <p/>
     * NOTE: Usually resizing is handled by watching for changes to the View's size and adjusting
     * the text appropriately at that time, but this isn't always the case. Sometimes the space
     * available to the view changes without its own dimensions changing; after calling this, the
     * view will resize its text on the next layout pass regardless of whether its own dimensions
     * changed.
     */
    public void invalidateSize() {
        mNeedsResize = true;
    }

    private int getAdjustedWidth(int width) {
        // Compound padding includes compound drawables. For example, width 300 with 16 on each
        // side leaves 268 for the text.
        return width - getCompoundPaddingLeft() - getCompoundPaddingRight();
    }

    private int getAdjustedHeight(int height) {
        return height - getCompoundPaddingBottom() - getCompoundPaddingTop();
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before the first layout, getWidth() is 0, so this call does nothing; onLayout does the
        // first fit.
        resizeText(getAdjustedWidth(getWidth()), getAdjustedHeight(getHeight()));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The flag makes the next onLayout fit the text even when it reports changed as false.
        mNeedsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed || mNeedsResize) {
            resizeText(getAdjustedWidth(r - l), getAdjustedHeight(b - t));
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        mTextDrawable = null;
        resizeText(getAdjustedWidth(getWidth()), getAdjustedHeight(getHeight()));
    }

    /**
     * resizeText() fits the text size to the given width and height. It is called from several
     * places, so the logic is kept in one place. Nothing happens in edit mode, without text, or
     * when either the width or the height is <= 0.
     */
    private void resizeText(int width, int height) {
        final CharSequence text = getText();
        if (!isInEditMode() && text != null && width > 0 && height > 0) {
            // The drawable holds a copy of the paint taken when it was built. It is rebuilt when
            // it has been cleared or when the text differs from the text it holds.
            if (mTextDrawable == null || !text.equals(mTextDrawable.getText())) {
                mTextDrawable = new FittedTextDrawable(getText(), new TextPaint(getPaint()));
            }

            // getMaxLines() exists only from API 16 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A negative value means no line-count limit is set, so the drawable keeps its own
                // setting.
                if (getMaxLines() >= 0) {
                    mTextDrawable.setMaxLines(getMaxLines());
                }
            }

            mTextDrawable.setBounds(0, 0, width, height);
            // The size is applied in pixels. The flag is cleared only after this, so the layout
            // pass that setTextSize requests does not fit again unless the bounds change.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextDrawable.findTextSize());
            mNeedsResize = false;
        }
    }

    /**
     * Works on any TextView and builds a fresh drawable on each call, caching nothing. Unlike the
     * instance method, it skips empty text and does not check edit mode.
     */
    public static void resizeText(TextView textView) {

        CharSequence text = textView.getText();
        int width = textView.getWidth() - textView.getCompoundPaddingLeft() -
                textView.getCompoundPaddingRight();
        int height = textView.getHeight() - textView.getCompoundPaddingBottom() -
                textView.getCompoundPaddingTop();

        if(!TextUtils.isEmpty(text) && width > 0 && height > 0) {
            FittedTextDrawable fittedTextDrawable =
                    new FittedTextDrawable(text, new TextPaint(textView.getPaint()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if(textView.getMaxLines() >= 0) {
                    fittedTextDrawable.setMaxLines(textView.getMaxLines());
                }
            }

            fittedTextDrawable.setBounds(0, 0, width, height);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedTextDrawable.findTextSize());
        }
    }
}
