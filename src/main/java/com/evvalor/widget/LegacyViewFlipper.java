/*
 * Declares a ViewFlipper subclass with no behavior of its own; its one constructor forwards
 * context and attributes unchanged.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper base of CardDeck.
 */
public class LegacyViewFlipper extends ViewFlipper {

    public LegacyViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
