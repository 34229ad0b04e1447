/*
 * Shows a small popup holding one line of text, placed above or below an anchor view and
 * optionally dismissed after a delay. The constructor inflates a layout chosen by the dock side,
 * measures it at its natural size and fixes the window to that size. show() then reads the
 * anchor's screen position, centres the popup on it horizontally and opens it in the window that
 * mViewInSameWindow belongs to. If the text changes later, call resize() before showing so the
 * window size matches the new content.
 */
package com.evvalor.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvalor.utilities.PopupWindows;
import com.evvalor.utilities.Resources;
import com.evvalor.utilities.Toasts;

public class QuickActionPopupWindow extends PopupWindow {

  private View mAnchorView;
  private View mViewInSameWindow;
  private DockToSide mDockToSide;

  protected QuickActionPopupWindow(Context context) {
    super(context);
  }

  public QuickActionPopupWindow(Context context,
                                String text,
                                View anchorView,
                                DockToSide dockToSide) {
    this(context, text, anchorView, null, dockToSide);
  }

  public QuickActionPopupWindow(Context context,
                                String text,
                                View anchorView,
                                View viewInSameWindow,  // Android must know the token of the window in which the popup is displayed
                                DockToSide dockToSide) {
    // The width and height start at zero and are replaced below with the measured size of the
    // inflated content.
    super(0, 0);

    mAnchorView = anchorView;
    // Without a separate view, the anchor itself supplies the window that showAtLocation attaches
    // to.
    mViewInSameWindow = viewInSameWindow != null ? viewInSameWindow : anchorView;
    mDockToSide = dockToSide;

    LayoutInflater inflater = LayoutInflater.from(context);
    View contentView = inflater.inflate(getLayoutForDockingMode(dockToSide), null);

    TextView textView = (TextView)contentView.findViewById(R.id.quickActionText);
    textView.setText(text);
    
    contentView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    // UNSPECIFIED lets the content report its full natural size, which becomes the popup size
    // below.
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    contentView.measure(widthMeasureSpec, heightMeasureSpec);

    View background = contentView.findViewById(R.id.textFrame);
    // mutate() gives this popup its own drawable state, so the theme colour filter does not tint
    // other views that use the same background resource.
    Drawable drawable = background.getBackground().mutate();
    drawable.setColorFilter(Resources.getThemeColor(context, android.R.attr.colorBackground), PorterDuff.Mode.SRC_ATOP);

    setAnimationStyle(R.style.PopupAnimation);
    setContentView(contentView);
    setWidth(contentView.getMeasuredWidth());
    setHeight(contentView.getMeasuredHeight());
  }
  
  private int getLayoutForDockingMode(DockToSide dockMode) {
    switch (dockMode) {
      case BOTTOM:
        return R.layout.quickaction_recordanalysis_below;
      case TOP:
        return R.layout.quickaction_recordanalysis_above;
      default:
        // Only TOP and BOTTOM have layouts; any other value makes the constructor throw.
        throw new IllegalArgumentException("Docking mode is unsupported");
    }
  }

  public void setAnchorView(View anchor) {
    mAnchorView = anchor;
  }

  public void setViewInHostedWindow(View v) {
    mViewInSameWindow = v;
  }

  public void show() {
    show(0);
  }

  public void show(long milsToAutoHide) {
    // A null rect means the anchor could not be located; the popup is then not shown and only a
    // debug toast appears.
    Rect location = getLocationRelativeToAnchor(
        mAnchorView,
        mDockToSide);
    if (location != null) {
      try {
        // The coordinates are screen positions, and LEFT|TOP gravity makes them the popup's
        // top-left corner.
        showAtLocation(
            mViewInSameWindow,
            Gravity.LEFT | Gravity.TOP,
            location.left,
            location.top);
      } catch (WindowManager.BadTokenException e) {
        Toasts.debug(getContentView().getContext(), "Couldn't show QuickActionPopupWindow (bad token)");
      }
    }
    else {
      Toasts.debug(getContentView().getContext(), "Couldn't show QuickActionPopupWindow (bad anchor view)");
    }

    // The delayed dismissal is posted even when showing failed; the isShowing check inside makes
    // it do nothing in that case. A value of zero or less, as show() passes, leaves the popup
    // open.
    if (milsToAutoHide > 0) {
      getContentView().postDelayed(
          new Runnable() {
            @Override
            public void run() {
              if (isShowing()) {
                PopupWindows.dismissQuietly(QuickActionPopupWindow.this);
              }
            }
          },
          milsToAutoHide);
    }
  }

  public void setText(String text) {
    ((TextView)getContentView().findViewById(R.id.quickActionText)).setText(text);
  }

  public TextView getTextView() {
    return (TextView)getContentView().findViewById(R.id.quickActionText);
  }
  
  /**
   * Re-measures the content after its text changes and stores the new natural size as the window's
   * width and height.
   */
  public void resize() {
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    getContentView().measure(widthMeasureSpec, heightMeasureSpec);

    setWidth(getContentView().getMeasuredWidth());
    setHeight(getContentView().getMeasuredHeight());
  }

  private Rect getLocationRelativeToAnchor(View anchorView, DockToSide dockToSide) {
    int[] anchorScreenLocation = new int[2];
    try {
      // A null anchor throws here, and that is turned into the null result that show() reports.
      anchorView.getLocationOnScreen(anchorScreenLocation);
    }
    catch (NullPointerException e) {
      return null;
    }

    Rect rect = new Rect();
    switch (dockToSide) {
      case BOTTOM:
        // Centres the popup on the anchor: with the anchor at x=100 and 200 wide and the popup 120
        // wide, left = 100 + 100 - 60 = 140.
        rect.left = anchorScreenLocation[0] + anchorView.getWidth() / 2 - getWidth() / 2;
        rect.top = anchorScreenLocation[1] + anchorView.getHeight();
        rect.right = rect.left + getWidth();
        rect.bottom = rect.top + getHeight();
        break;
      case TOP:
        rect.left = anchorScreenLocation[0] + anchorView.getWidth() / 2 - getWidth() / 2;
        // Above the anchor, the popup's bottom edge sits on the anchor's top edge.
        rect.top = anchorScreenLocation[1] - getHeight();
        rect.right = rect.left + getWidth();
        rect.bottom = rect.top + getHeight();
        break;
    }
    return rect;
  }
  
  public enum DockToSide {
    TOP,
    BOTTOM,
  }
}
