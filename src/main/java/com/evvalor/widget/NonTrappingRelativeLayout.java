/*
 * Is a RelativeLayout that intercepts every touch and routes it itself. The down event is offered
 * to the topmost visible, enabled child whose bounds contain the point. The first child that
 * accepts it receives the rest of the gesture until up or cancel. Events go straight to the
 * child's onTouchEvent, so the child's own dispatch step, including its children and touch
 * listeners, is skipped. The layout reports every event as consumed, even when it is disabled or
 * no child accepted the event.
 */
package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class NonTrappingRelativeLayout extends RelativeLayout {
    /**
     * Holds the child that accepted the current gesture's down event. It is null between gestures
     * and when no child accepted.
     */
    private View mTouchTarget;

    public NonTrappingRelativeLayout( Context context ) {
        super( context );
    }

    public NonTrappingRelativeLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    public boolean onTouchEvent( MotionEvent e ) {
        if( isEnabled() ) {
            // The rest of a gesture goes to the child that took its down event.
            if( e.getActionMasked() != MotionEvent.ACTION_DOWN ) {
                // When no child took the down event, the rest of the gesture is dropped but still
                // reported as consumed.
                if( mTouchTarget != null ) {
                    offerToChild( mTouchTarget, e );
                }
                // Clearing the target on up or cancel means the next gesture starts with a new hit
                // test.
                if( e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
                    mTouchTarget = null;
                }
                return true;
            }
            mTouchTarget = null;
            // Child bounds are in scrolled content coordinates, so the scroll offset is added to
            // the touch point before testing against them.
            float x = e.getX() + getScrollX();
            float y = e.getY() + getScrollY();
            // Children are tested from last to first because later children draw on top, so the
            // visible one gets the first chance.
            for( int i = getChildCount() - 1; i >= 0; i-- ) {
                View child = getChildAt( i );
                if( child.getVisibility() == View.VISIBLE && child.isEnabled()
                        && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom() ) {
                    if( offerToChild( child, e ) ) {
                        mTouchTarget = child;
                        return true;
                    }
                }
            }
            // Returning true even when no child accepted keeps this layout receiving the rest of
            // the gesture.
            return true;
        }
        // We still consume the event when we're disabled
        return true;
    }

    private boolean offerToChild( View child, MotionEvent e ) {
        MotionEvent childEvent = MotionEvent.obtain( e );
        // Moves the event into the child's local coordinates. For example, a touch at x=120 with
        // scrollX 0 and child left 100 reaches the child at x=20.
        childEvent.offsetLocation( getScrollX() - child.getLeft(), getScrollY() - child.getTop() );
        boolean handled = child.onTouchEvent( childEvent );
        // Only the copy is recycled. The caller's event is left unchanged.
        childEvent.recycle();
        return handled;
    }

    /**
     * Because of this, every touch reaches onTouchEvent above, which is the only path by which
     * children receive touches.
     */
    @Override
    public boolean onInterceptTouchEvent( MotionEvent event ) {
        // Any time we're a parent, we swallow touches
        return true;
    }
}
