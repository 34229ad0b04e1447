/*
 * Shows a drawing toolbar with undo, redo, clear and a squiggle pen whose colour is chosen from a
 * bar of five circles, and passes each tap to one optional AnnotationToolbarListener. The
 * constructor inflates the layout and wires the click handlers. It then waits for the first layout
 * passes to store the colour bar width and the tools panel height, which every later open or close
 * animation needs. Tapping the squiggle opens or closes the colour bar, and tapping a circle tints
 * the squiggle icons, reports the colour and closes the bar. The toggle button hides or shows the
 * tools panel, closing the colour bar first.
 */
package com.evvalor.apps.fuse.Annotation;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.ScaleUnit;

import java.util.ArrayList;
import java.util.List;

public class AnnotationToolbar extends RelativeLayout {
    /**
     * Every call site checks for a null listener, so taps made before setToolbarListener is called
     * simply do nothing.
     */
    public interface AnnotationToolbarListener {
        public void onUndoClicked();
        public void onRedoClicked();
        public void onClearClicked();
        public void onSquiggleSelected(int color);
    }

    /**
     * Duration handed to every ExpandAnimation this class starts, for both the vertical tools
     * panel and the horizontal colour bar.
     */
    private final int sExpandAnimationDuration = 400;
    /**
     * Alpha that setViewFadeState gives a faded undo, redo or clear button; ENABLED_ALPHA_VALUE
     * doubles as the fully visible target of the show fade.
     */
    private final float DISABLED_ALPHA_VALUE = 0.3f;
    private final float ENABLED_ALPHA_VALUE = 1.0f;

    private ImageView mUndoButton;
    private ImageView mRedoButton;
    private ImageView mClearButton;
    private ImageView mSquiggleButton;
    private ImageView mSquiggleArrow;
    private LinearLayout mColorBar;
    private View mToolsView;
    private View mCollapseToggleButton;

    /**
     * Captured once in the first layout pass that reports a positive width, before the bar is set
     * to GONE, and reused both to size the colour circles and as the full width of every colour
     * bar animation.
     */
    private int mColorBarWidth;
    /**
     * Captured on the first layout with a positive height and passed as the full height to both
     * tools panel animations; it stays 0 until that pass has run.
     */
    private int mToolsViewHeight;

    private AnnotationToolbarListener mToolbarListener = null;

    public AnnotationToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.annotation_toolbar, this);

        mColorBar = (LinearLayout)findViewById(R.id.color_picker_toolbar);
        // The width is 0 until the bar has been laid out, so this listener keeps firing until a
        // positive width arrives. Only then are the circles sized from it, the listener removed
        // and the bar hidden, so the bar starts closed with its full width already stored.
        mColorBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mColorBarWidth = mColorBar.getWidth();
                if(mColorBarWidth > 0) {
                    initSquiggleColorOptions();

                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    mColorBar.setVisibility(View.GONE);
                }
            }
        });

        mToolsView = findViewById(R.id.tools);
        mCollapseToggleButton = findViewById(R.id.toggle_collapse_btn);
        // Same wait-for-layout pattern for the tools panel height, except the panel stays visible
        // after it is measured.
        mToolsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mToolsViewHeight = mToolsView.getHeight();
                if(mToolsViewHeight > 0) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        mCollapseToggleButton.setOnClickListener(mCollapseToggleClickListener);

        mSquiggleArrow = (ImageView)findViewById(R.id.squiggle_arrow);
        mSquiggleButton = (ImageView)findViewById(R.id.squiggle_btn);
        mSquiggleButton.setOnClickListener(mSquiggleButtonClickListener);
        // Tints the icons red directly, without notifying anyone, because no listener can be
        // attached yet during construction.
        updateSquiggleColorTo(0xffff0000); //start red

        mClearButton = (ImageView)findViewById(R.id.clear_btn);
        mClearButton.setOnClickListener(mClearClickListener);

        mUndoButton = (ImageView)findViewById(R.id.undo_btn);
        mUndoButton.setOnClickListener(mUndoClickListener);

        mRedoButton = (ImageView)findViewById(R.id.redo_btn);
        mRedoButton.setOnClickListener(mRedoClickListener);
    }

    ///@DOC establishes faded state of undo button based on parameter
    public void setUndoFaded(boolean shouldBeFaded) {
        setViewFadeState(shouldBeFaded, mUndoButton);
    }

    ///@DOC establishes faded state of redo button based on parameter
    public void setRedoFaded(boolean shouldBeFaded) {
        setViewFadeState(shouldBeFaded, mRedoButton);
    }

    ///@DOC establishes faded state of clear button based on parameter
    public void setClearFaded(boolean shouldBeFaded) {
        setViewFadeState(shouldBeFaded, mClearButton);
    }

    ///@DOC sets the squiggle color to the given color, notifies AnnotationToolbarListener of change
    public void setScribbleColorTo(int color) {
        updateSquiggleColorTo(color);
        if(mToolbarListener != null) {
            mToolbarListener.onSquiggleSelected(color);
        }
    }

    ///@DOC establishes faded state of passed in view based on passed in parameter
    private void setViewFadeState(boolean shouldBeFaded, ImageView view) {
        float alpha = (shouldBeFaded) ? DISABLED_ALPHA_VALUE : ENABLED_ALPHA_VALUE;
        view.setAlpha(alpha);
    }

    ///@DOC sets the toolbar listener for this view
    public void setToolbarListener(AnnotationToolbarListener toolbarListener) {
        mToolbarListener = toolbarListener;
    }

    ///@DOC updates image views of squiggle button and arrow with specified color
    private void updateSquiggleColorTo(int newColor) {
        // MULTIPLY blends the colour into the drawable's own pixels. The button and its arrow are
        // tinted in the same call so they match.
        mSquiggleButton.getDrawable().setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
        mSquiggleArrow.getDrawable().setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
    }

    public void hideToolbar() {
        transitionToolbarVisibility(false);
    }

    public void showToolbar() {
        transitionToolbarVisibility(true);
    }

    ///@DOC animates viewable transition with fade-in or fade-out
    private void transitionToolbarVisibility(boolean visibilityToAnimateTo) {
        // Showing fades alpha to 1 and hiding fades it to 0, over 200 ms.
        float alphaToTransitionTo = (visibilityToAnimateTo) ? ENABLED_ALPHA_VALUE : 0;
        final boolean isAnimatingToVisibleState = visibilityToAnimateTo;//NOTE: must be final to access in override

        // The listener sets visibility at both ends. It sets VISIBLE at the start so a fade-in
        // from GONE can be seen, and GONE at the end of a fade-out so the hidden toolbar takes no
        // layout space and gets no touches.
        this.animate().alpha(alphaToTransitionTo).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                //transition to visible state by setting visibility before setting alpha
                AnnotationToolbar.this.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                //transition to non-visible state by setting visibility after setting alpha 0
                AnnotationToolbar.this.setVisibility((isAnimatingToVisibleState) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        }).start();
    }

    public void collapseToolbar() {
        // Acts only while the panel is VISIBLE, so a call on a panel that is already hidden does
        // nothing.
        if(mToolsView.getVisibility() == View.VISIBLE) {
            // Closes the colour bar first so it is not left open inside the hidden panel.
            collapseColorBar();

            rotateCollapseButton(true);
            // Collapse and expand make the same factory call; the two methods differ only in their
            // visibility guard and the direction of the toggle's rotation.
            ExpandAnimation expandAnimation = ExpandAnimation.createVerticalAnimation(
                    mToolsView,
                    sExpandAnimationDuration,
                    mToolsViewHeight);
            mToolsView.startAnimation(expandAnimation);
        }
    }

    public void expandToolbar() {
        if(mToolsView.getVisibility() != View.VISIBLE) {
            rotateCollapseButton(false);
            ExpandAnimation expandAnimation = ExpandAnimation.createVerticalAnimation(
                    mToolsView,
                    sExpandAnimationDuration,
                    mToolsViewHeight);
            mToolsView.startAnimation(expandAnimation);
        }
    }

    private void rotateCollapseButton(boolean isCollapsing) {
        View rotationView = mCollapseToggleButton;
        // rotationBy(180) turns the icon half a circle from its current angle, and the listener
        // then snaps it to an absolute 180 when collapsing or 0 when expanding. For example,
        // expanding from 180 animates to 360 and ends at 0, so repeated toggles keep the icon at
        // one of two angles.
        ViewRotateAnimatorListener rotateAnimListener = new ViewRotateAnimatorListener(rotationView, (isCollapsing) ? 180 : 0.0f);
        rotationView.animate().rotationBy(180.0f).setDuration(150).setListener(rotateAnimListener).start();
    }

    private void rotateSquiggleArrow(boolean isExpanding) {
        View rotationView = mSquiggleArrow;
        // Same half turn and snap as rotateCollapseButton: 180 when the colour bar opens, 0 when
        // it closes.
        ViewRotateAnimatorListener rotateAnimListener = new ViewRotateAnimatorListener(rotationView, (isExpanding) ? 180 : 0.0f);
        rotationView.animate().rotationBy(180.0f).setDuration(150).setListener(rotateAnimListener).start();
    }

    /**
     * Serves both rotations; only onAnimationEnd does anything, setting the stored final angle.
     */
    private class ViewRotateAnimatorListener implements Animator.AnimatorListener {
        private View mView;
        private float mFinalRotation;

        public ViewRotateAnimatorListener(View view, float finishRotation) {
            super();
            mView = view;
            mFinalRotation = finishRotation;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mView.setRotation(mFinalRotation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    private void collapseColorBar() {
        // The visibility guard keeps the arrow from rotating when the bar is already closed.
        if(mColorBar.getVisibility() == View.VISIBLE) {
            rotateSquiggleArrow(false);
            ExpandAnimation expandAnimation = ExpandAnimation.createHorizontalAnimation(
                    mColorBar,
                    sExpandAnimationDuration,
                    mColorBarWidth);
            mColorBar.startAnimation(expandAnimation);
        }
    }

    private void expandColorBar() {
        // Uses the width stored by the first layout pass, which is still 0 if that pass has not
        // run.
        if(mColorBar.getVisibility() != View.VISIBLE) {
            rotateSquiggleArrow(true);
            ExpandAnimation expandAnimation = ExpandAnimation.createHorizontalAnimation(
                    mColorBar,
                    sExpandAnimationDuration,
                    mColorBarWidth);
            mColorBar.startAnimation(expandAnimation);
        }
    }

    ///@DOC initializes squiggle color options panel and adds view for each color in the panel
    //red, yellow, blue, green, white
    private void initSquiggleColorOptions() {
        List<Integer> colors = new ArrayList<Integer>();
        colors.add(0xffff0000);
        colors.add(0xffffff00);
        colors.add(0xff0000ff);
        colors.add(0xff00ff00);
        colors.add(0xffffffff);

        int spaceBetweenViewItemsDP = 10;
        int extraDPSpacing = (int)ScaleUnit.DP.toPx(getContext(), spaceBetweenViewItemsDP);

        ViewGroup.MarginLayoutParams colorBarMargins = (ViewGroup.MarginLayoutParams)mColorBar.getLayoutParams();
        int horizontalMarginsCombined = colorBarMargins.leftMargin + colorBarMargins.rightMargin;

        // Each circle gets an equal share of the bar's inner width, less a 10 dp gap. For example,
        // a 600 px bar with 20 px margins on each side, with 10 dp converting to 20 px, gives (560
        // / 5) − 20 = 92 px per circle.
        int maxWidthForColorViewsInPX = mColorBarWidth - horizontalMarginsCombined;
        int widthForColorViewsInPX = (maxWidthForColorViewsInPX / colors.size()) - extraDPSpacing;

        // The order of the list sets the left-to-right order of the circles.
        for (Integer color : colors) {
            View newView = buttonForColor(color, widthForColorViewsInPX);
            mColorBar.addView(newView);
        }

        mColorBar.requestLayout();
    }

    /**
     * Each circle's view id holds its colour (see buttonForColor), so the click reads the colour
     * from the id, applies and reports it, then closes the bar.
     */
    private OnClickListener mColorButtonsClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            setScribbleColorTo(view.getId());
            collapseColorBar();
        }
    };

    private View buttonForColor(int color, int viewWidth) {
        View button = new CircleView(getContext(), color, viewWidth);
        button.setId(color); // Set the button id to the color so we can retrieve it later
        button.setOnClickListener(mColorButtonsClickListener);

        // Fixed width from initSquiggleColorOptions at full height, with 4 dp margins on the top
        // and sides and 2 dp at the bottom.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewWidth, LayoutParams.FILL_PARENT);
        lp.gravity = RelativeLayout.CENTER_IN_PARENT;

        int marginInDP = 4;
        int marginInPX = (int)ScaleUnit.DP.toPx(getContext(), marginInDP);

        int bottomMarginInDP = 2;
        int bottomMarginInPX = (int)ScaleUnit.DP.toPx(getContext(), bottomMarginInDP);
        lp.setMargins(marginInPX, marginInPX, marginInPX, bottomMarginInPX);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Draws one filled, anti-aliased circle in its colour; the width is fixed in the constructor
     * while the height is read from the canvas on each draw.
     */
    private class CircleView extends android.view.View {
        Paint mCirclePaint;
        int mWidth;

        public CircleView(Context context, int color, int width) {
            super(context);
            mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCirclePaint.setColor(color);
            mWidth = width;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int height = canvas.getHeight();
            int dpShiftDown = 3;
            int pxShiftDown = (int)ScaleUnit.DP.toPx(getContext(), dpShiftDown);
            // The radius is 41% of the smaller side, and the centre sits 3 dp below the middle.
            // For example, a view 92 px wide and 80 px tall gives a radius of 32.8 px centred at x
            // 46, and at y 40 + 6 = 46 when 3 dp is 6 px.
            float radius = Math.min(mWidth, height) * 0.41f;
            canvas.drawCircle(mWidth / 2, height / 2 + pxShiftDown, radius, mCirclePaint);
        }
    }

    /*--------------------------------------------------------------------------------------------
                                        EVENT HANDLERS
    ----------------------------------------------------------------------------------------------*/

    private boolean mSquiggleSelected = true;
    /**
     * While the squiggle is selected, which is its starting state, a tap opens or closes the
     * colour bar depending on whether it is shown; otherwise the tap selects the squiggle and
     * reports it.
     */
    private OnClickListener mSquiggleButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mSquiggleSelected) {
                if(mColorBar.isShown()) {
                    collapseColorBar();
                } else {
                    expandColorBar();
                }
            } else {
                mSquiggleSelected = true;
                if(mToolbarListener != null) {
                    mToolbarListener.onSquiggleSelected(mSquiggleButton.getSolidColor());
                }
            }
        }
    };

    private OnClickListener mClearClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mToolbarListener != null) {
                mToolbarListener.onClearClicked();
            }
        }
    };

    private OnClickListener mUndoClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mToolbarListener != null) {
                mToolbarListener.onUndoClicked();
            }
        }
    };

    private OnClickListener mRedoClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mToolbarListener != null) {
                mToolbarListener.onRedoClicked();
            }
        }
    };

    private OnClickListener mCollapseToggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // isShown also requires every ancestor to be visible, so while the whole toolbar is
            // hidden a tap goes to expandToolbar, which does nothing if the panel itself is
            // VISIBLE.
            if(mToolsView.isShown()) {
                collapseToolbar();
            } else {
                expandToolbar();
            }
        }
    };
}
