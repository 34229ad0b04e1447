package com.evvalor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.evvalor.utilities.Views;

/**
 * CalloutLayout is used to provide an interactive tutorial on an activity screen. It can be used to
 * emphasize that part of a view is interactive and the user is expected to take action on it.
 * CalloutLayout emphasizes those views by covering everything else with a semi-opaque color, so
 * that they stand out.
 *
 * A child view may be directed to "dock" to any view, either left, above, right, or below it. The
 * views that children are docked to are left uncovered by the overlay.
 *
 * While the system was built to be generic, if used in ways it wasn't intended (e.g., having views
 * dock on top of each other), it won't work correctly. Hardware acceleration is disabled for this
 * layout.
 */
public class CalloutLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public enum Dock {
            NONE, TO_LEFT, ABOVE, TO_RIGHT, BELOW
        };

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.CalloutLayout_Layout);

            int dockType = a.getInt(R.styleable.CalloutLayout_Layout_layout_dockType, 0);
            // The XML value is an index into Dock: 0 NONE, 1 TO_LEFT, 2 ABOVE, 3 TO_RIGHT, 4
            // BELOW. Any other value throws ArrayIndexOutOfBoundsException.
            this.dock = Dock.values()[dockType];

            this.siblingId = a.getResourceId(R.styleable.CalloutLayout_Layout_layout_dockTo, 0);

            a.recycle();
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public Dock dock;

        public int siblingId;
    }

    /**
     * ARGB black with alpha 0x88, i.e. 136/255, about 53% opacity.
     */
    private static final int DEFAULT_OVERLAY_COLOR = 0x88000000;
    private Paint mOverlayPaint;

    private SparseArray<View> mCachedSiblings = new SparseArray<>();

    public CalloutLayout(Context context) {
        this(context, null);
    }

    public CalloutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Views.disableHardwareAcceleration(this);

        // We must set this to false, otherwise the system will not call the onDraw method to draw
        // the darkened areas.
        setWillNotDraw(false);

        if (attrs == null) {
            prepareOverlayPaint(DEFAULT_OVERLAY_COLOR);
        } else {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalloutLayout);
            prepareOverlayPaint(a.getColor(R.styleable.CalloutLayout_overlayColor, DEFAULT_OVERLAY_COLOR));
            a.recycle();
        }
    }

    private void prepareOverlayPaint(int overlayColor) {
        mOverlayPaint = new Paint();
        mOverlayPaint.setColor(overlayColor);
        mOverlayPaint.setStyle(Paint.Style.FILL);
    }

    public void setOverlayColor(int overlayColor) {
        mOverlayPaint.setColor(overlayColor);
    }

    /**
     * Systematically measure each child of this layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            // Each child is measured against this layout's own specs.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        // Here View.onMeasure sizes this layout from the specs alone; the children's sizes do not
        // affect it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int childCount = getChildCount();


        // save/restore keeps the DIFFERENCE clips from affecting anything drawn after onDraw.
        canvas.save();
        for (int i = 0; i < childCount; i++) {
            // Keyed by child index from the last onLayout. Indexes with no sibling found are null
            // and cut nothing out of the overlay.
            View child = mCachedSiblings.get(i);
            if (child != null) {
                int[] relativeChildOrigin = relativeTopLeftOf(child);
                // DIFFERENCE removes the sibling's rectangle from the clip, so the overlay covers
                // everything except the dock targets.
                canvas.clipRect(relativeChildOrigin[0], relativeChildOrigin[1],
                        relativeChildOrigin[0] + child.getWidth(),
                        relativeChildOrigin[1] + child.getHeight(), Region.Op.DIFFERENCE);
            }
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), mOverlayPaint);
        canvas.restore();
    }

    /**
     * To find where we should place each child, we need to be able to compare the position of
     * this layout with the sibling the child docks to. We use getLocationOnScreen to help with
     * this.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();

        // Cleared on each layout so that siblings no longer found are not cut out of the overlay.
        mCachedSiblings.clear();

        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            /* Get pointers to the sibling and ourselves */
            View sibling = getRootView().findViewById(lp.siblingId);

            /* A view needs to know: its width, its height, - all the information down below */
            int selfHeight = child.getMeasuredHeight();
            int selfWidth = child.getMeasuredWidth();
            int[] relativeSiblingOrigin, relativeSiblingCenter;

            /* Start in the upper left */
            l = t = 0;

            if (sibling != null) {
                mCachedSiblings.append(index, sibling);
                relativeSiblingOrigin = relativeTopLeftOf(sibling);
                relativeSiblingCenter = relativeCenterOf(sibling);

                switch (lp.dock) {
                    case BELOW:
                        // Centers the child horizontally. For example, a sibling center x of 200
                        // and a child width of 100 give l = 150.
                        l = relativeSiblingCenter[0] - selfWidth / 2;
                        t = relativeSiblingOrigin[1] + sibling.getMeasuredHeight();
                        break;
                    case ABOVE:
                        l = relativeSiblingCenter[0] - selfWidth / 2;
                        t = relativeSiblingOrigin[1] - selfHeight;
                        break;
                    case TO_LEFT:
                        l = relativeSiblingOrigin[0] - selfWidth;
                        t = relativeSiblingCenter[1] - selfHeight/2;
                        break;
                    case TO_RIGHT:
                        l = relativeSiblingOrigin[0] + sibling.getMeasuredWidth();
                        t = relativeSiblingCenter[1] - selfHeight/2;
                        break;
                }
            }
            // The child keeps its measured size and is not clamped to this layout. ABOVE or
            // TO_LEFT near an edge can give negative coordinates.
            child.layout(l, t, l + selfWidth, t + selfHeight);
        }
    }

    /**
     * Method to get the center point (x, y pixels) of a particular view, relative to
     * the CalloutLayout view.
     *
     * @param child - view to compute center for
     * @return - center point
     */
    private int[] relativeCenterOf(View child) {
        int[] relativeChildOrigin = relativeTopLeftOf(child);
        return new int[] { relativeChildOrigin[0] + child.getMeasuredWidth()/2,
                           relativeChildOrigin[1] + child.getMeasuredHeight()/2 };
    }

    /**
     * Method to get the top left coordinate of a particular view, relative to the
     * CalloutLayout view.
     *
     * @param child - view to compute the origin for
     * @return - the x, y location of the view's top left (e.g., origin) point
     */
    private int[] relativeTopLeftOf(View child) {
        int [] parentLocation = { 0, 0 };
        int [] siblingLocation = { 0, 0 };
        int [] relativeSiblingOrigin = { 0, 0 };
        // Both positions are in screen coordinates, so the difference is relative to this layout.
        // For example, this layout at (0, 100) and the view at (40, 300) give (40, 200). The
        // result reflects where each view sits at the moment of the call.
        this.getLocationOnScreen(parentLocation);
        child.getLocationOnScreen(siblingLocation);
        relativeSiblingOrigin[0] = siblingLocation[0] - parentLocation[0];
        relativeSiblingOrigin[1] = siblingLocation[1] - parentLocation[1];
        return relativeSiblingOrigin;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params are replaced through generateLayoutParams(ViewGroup.LayoutParams),
        // which copies only width and height.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

}
