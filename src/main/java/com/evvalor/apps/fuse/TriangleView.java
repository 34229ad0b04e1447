package com.evvalor.apps.fuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a white, 3-pixel, anti-aliased outline of a triangle's two upper sides, with no base. It
 * reports once, through the listener, on the first draw where both width and height are non-zero.
 * A listener set after that draw is never called.
 */
public class TriangleView extends View {
    public interface TriangleViewInitializedListener {
        public void hasInitialized();
    }

    private TriangleViewInitializedListener mInitializedListener = null;
    private boolean mHasInitialized = false;
    private Paint mPaint = new Paint();

    public TriangleView(Context context, AttributeSet attr) {
        super(context, attr);

        mPaint.setColor(getResources().getColor(R.color.white));
        mPaint.setStrokeWidth(3);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    public void setSizeUpdatedListener(TriangleViewInitializedListener listener) {
        mInitializedListener = listener;
    }

    protected void onDraw(final Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        if (!mHasInitialized) {
            if (width != 0 && height != 0) {
                mHasInitialized = true;

                if (mInitializedListener != null) {
                    mInitializedListener.hasInitialized();
                }
            }
        }

        // For width 100 and height 50 the lines run (0,50) to (50,0) and (50,0) to (100,50).
        canvas.drawLine (0, height, width/2, 0, mPaint);
        canvas.drawLine (width/2, 0, width, height, mPaint);
    }

}
