package com.evvalor.utilities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class TextViews {

    /**
     * Tries to set the text on the given view if it is a TextView.
     *
     * @param view The maybe-TextView to set text on.
     * @param text The text to set on the view.
     */
    public static void safeSetText(View view, String text) {
        // Views that aren't TextViews are skipped; safeCast logs the mismatch.
        TextView textView = Types.safeCast(TextView.class, view);
        if (textView != null) {
            textView.setText(text);
        }
    }

    public static void setTextAndDrawableColor(TextView textView, int color) {
        if (textView != null) {
            // Holds left, top, right and bottom; absent drawables are null.
            for (Drawable drawable : textView.getCompoundDrawables()) {
                if (drawable != null) {
                    // Mutate so the color filter doesn't affect other users of the same drawable
                    drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }

            textView.setTextColor(color);
        }
    }

    public static void setTextAndDrawableColorRes(TextView textView, int colorRes) {
        if (textView != null) {
            // colorRes is a resource ID, not a color value.
            int compoundColor = textView.getContext().getResources().getColor(colorRes);
            setTextAndDrawableColor(textView, compoundColor);
        }
    }
}
