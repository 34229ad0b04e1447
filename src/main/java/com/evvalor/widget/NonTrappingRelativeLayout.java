package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Offers each touch to its visible, enabled children, topmost first, and always consumes the event
 * itself.
 */
public class NonTrappingRelativeLayout extends RelativeLayout {

    public NonTrappingRelativeLayout( Context context ) {
        super( context );
    }

    public NonTrappingRelativeLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    public boolean onTouchEvent( MotionEvent e ) {
        if( isEnabled() ) {
            // The last child draws on top, so it gets the first chance.
            for( int i = getChildCount() - 1; i >= 0; i-- ) {
                View child = getChildAt( i );
                if( child.getVisibility() == View.VISIBLE && child.isEnabled() ) {
                    if( child.onTouchEvent( e ) ) {
                        return true;
                    }
                }
            }
            return true;
        }
        // We still consume the event when we're disabled
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent event ) {
        // Any time we're a parent, we swallow touches
        return true;
    }
}
