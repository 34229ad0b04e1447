package com.evvalor.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Helper methods for system bar, action bar and drawer measurements, theme colors and titles of an {@link Activity}.
 */
public class ActivityHelpers {
    /**
     * Reads the platform's "status_bar_height" dimen in pixels. The id is not checked, so if the
     * platform has no such dimen, getIdentifier returns 0 and getDimensionPixelSize throws
     * Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resources.getDimensionPixelSize(id);
        return statusBarHeight;
    }

    /**
     * Bottom inset to reserve for the navigation bar. It is nonzero only when the soft keys sit at
     * the bottom and the window draws behind them. That happens through the hide-navigation layout
     * flag on API 21+ or translucent navigation on API 19+. Otherwise it is 0.
     */
    public static int getNavBarMargin(Activity activity) {
        int height = 0;
        if (Device.getSoftKeysGravity(activity.getWindowManager()) == Gravity.BOTTOM) {
            if (Build.VERSION.SDK_INT >= 21 && (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) > 0) {
                //soft key navigation
                height = getNavigationBarHeight(activity);
            } else if (Build.VERSION.SDK_INT >= 19 && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)> 0) {
                //applies in KitKat+
                height = getNavigationBarHeight(activity);
            }
        }
        return height;
    }

    /**
     * Unlike getStatusBarHeight, this returns 0 instead of throwing when the platform defines no
     * "navigation_bar_height" dimen.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            result = resources.getDimensionPixelSize(id);
        }
        return result;
    }

    /**
     * Uses the theme's actionBarSize, converted to pixels with the current display metrics, and
     * falls back to 56dp when the theme does not resolve it.
     */
    public static int getActionBarHeight(Context activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
            return actionBarHeight;
        } else {
            return ScaleUnit.DP.toPx(activity, 56);
        }
    }

    /**
     * Drawer width is the full display width minus one action-bar height, capped at
     * drawer_max_width. For example, 1080 px wide, a 112 px action bar and a 640 px cap give
     * min(968, 640) = 640. API 17+ uses getRealMetrics, which does not subtract system
     * decorations; older versions use getSize.
     */
    public static int getDrawerWidth(Activity activity) {
        int maxSize = activity.getResources().getDimensionPixelSize(R.dimen.drawer_max_width);
        int actionBar = getActionBarHeight(activity);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int realWidth;
        if (Build.VERSION.SDK_INT >= 17) {
            wm.getDefaultDisplay().getRealMetrics(displayMetrics);
            realWidth = displayMetrics.widthPixels;
            return Math.min(realWidth - actionBar, maxSize);
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            realWidth = size.x;
            return Math.min(realWidth - actionBar, maxSize);
        }
    }

    /**
     * The return of resolveAttribute is ignored, so if the theme lacks colorAccent the result is
     * the fresh TypedValue's data, 0.
     */
    public static int getAccentColor(Context activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * Same as getAccentColor: 0 when the theme does not resolve colorPrimary.
     */
    public static int getPrimaryColor(Context activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * Prefers the support action bar of an AppCompatActivity, falls back to the framework action
     * bar, and does nothing when neither exists.
     */
    @TargetApi(11)
    public static void setSubTitle(Activity activity, String value){
        //Action bar provided via the support api?
        if(activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null){
            ((AppCompatActivity) activity).getSupportActionBar().setSubtitle(value);
        }
        else if(activity.getActionBar() != null) {
            activity.getActionBar().setSubtitle(value);
        }
    }

    /**
     * args are the format arguments for the string resource.
     */
    @TargetApi(11)
    public static void setSubTitle(Activity activity, int stringId, Object... args) {
        setSubTitle(activity, activity.getString(stringId, args));
    }

    @TargetApi(11)
    public static void setTitle(Activity activity, String value){
        //Action bar provided via the support api?
        if(activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null){
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(value);
        }
        else if(activity.getActionBar() != null) {
            activity.getActionBar().setTitle(value);
        }
    }

    @TargetApi(11)
    public static void setTitle(Activity activity, int id){
        setTitle(activity, activity.getString(id));
    }

    /**
     * Helper to get how big a {@link View} can be in a parent container that must also have an additional
     * footer item.
     *
     * @param activity the {@link Activity} whose display is measured
     * @param footers  the footer {@link View}s for which to reserve space
     * @return the height in pixels that is available in a container that has been measured as {@link View.MeasureSpec#UNSPECIFIED}
     */
    public static int getFillHeight(Activity activity, View... footers) {
        // Display height minus each footer's natural height. Each footer is measured at exactly
        // the display width with unspecified height. For example, a 1920 px display with footers
        // of 120 and 80 px gives 1720.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        XLog.x(ActivityHelpers.class, "Screen Height: %d", size.y);
        int fillHeight = size.y;
        for (View footer : footers) {
            footer.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            XLog.x(ActivityHelpers.class, "Footer Height: %d", footer.getMeasuredHeight());
            fillHeight -= footer.getMeasuredHeight();
        }
        // Before KitKat the status bar cannot be translucent (see translucentStatus), so it always
        // takes space and is subtracted too.
        if (Build.VERSION.SDK_INT < 19) {
            fillHeight -= getStatusBarHeight(activity);
        }
        return fillHeight;
    }

    /**
     * Apply Translucent navigation.
     *
     * It is expected that the main content of this activity be responsible for rendering
     * behind navigation (ie. listviews, full screen viewpager).
     *
     * @return true if this action succeeded.
     */
    public static boolean translucentNavigation(Activity activity) {
        // The translucent navigation flag exists only from KitKat; older versions leave the window
        // unchanged and report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Apply Translucent status.
     *
     * It is expected that the main content of this activity be responsible for rendering
     * behind the status bar.
     *
     * @return true if this action succeeded.
     */
    public static boolean translucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 0 before KitKat, matching translucentStatus, which cannot put content behind the status bar
     * there.
     */
    public static int getStatusBarMargin(Activity activity) {
        int height = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            height = getStatusBarHeight(activity);
        }
        return height;
    }
}
