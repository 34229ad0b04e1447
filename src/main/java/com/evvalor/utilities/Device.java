/*
 * Answers questions about the hardware and display the app runs on, and adjusts Activity windows
 * to fit them. Model checks compare fixed Build strings or lists of Build.DEVICE names.
 * Screen-size checks mask Configuration.screenLayout to its size bits and compare the numeric size
 * constants, while geometry helpers query the default Display through the WindowManager. The
 * soft-key helpers compare a display's real metrics with its app metrics to find where the
 * navigation keys sit and how thick they are, and adjustMarginsForSoftKeys combines the two to pad
 * a view. Most helpers are static and keep no state beyond the two device-name arrays.
 */
package com.evvalor.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Device
{
    // List of known Qualcomm S4 devices.
    // Values are Build.DEVICE names.
    private static String[] mQualcommS4Array = new String[]{"jactivelteatt", "jflte", "jflteatt", "jfltecan",
            "jfltecri", "jflteMetroPCS", "jfltespr", "jfltetmo", "jflteusc",
            "jfltevzw", "ks01ltektt", "ks01ltelgt", "ks01lteskt", "SC-04E"};

    // List of known Galaxy Tab 3 10.1 models.
    // Values are Build.DEVICE names.
    private static String[] mGalaxyTab3101Array = new String[]{"santos103g", "santos10lte", "santos10wifi"};

    /**
     * Determine if device supports import based on SDK. Import is not supported on Honeycomb.
     */
    public static boolean canImport()
    {
        // Only the three Honeycomb API levels (11 to 13) return false; every other level, older or
        // newer, allows import.
        switch (Build.VERSION.SDK_INT)
        {
            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                return false;
        }
        return true;
    }

    public static boolean isNexusS()
    {
        // Matches on Build.BOARD rather than on the model name, so any build on that board answers
        // true.
        return Build.BOARD.equals("herring");
    }

    public static boolean isKindleHD()
    {
        return Build.MANUFACTURER.equals("Amazon");
    }

    public static boolean isQualcommS4()
    {
        // Membership test against the list above; a Build.DEVICE value that is not listed returns
        // false.
        return ArrayHelpers.arrayContains(mQualcommS4Array, Build.DEVICE);
    }

    public static boolean isGalaxyTab3101()
    {
        return ArrayHelpers.arrayContains(mGalaxyTab3101Array, Build.DEVICE);
    }

    public static boolean isNexus9()
    {
        return Build.BOARD.equals("flounder");
    }

    public static boolean isInLandscape(final Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isInPortrait(final Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static String getScreenString(final Context context)
    {
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // the same int.
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Stays "unknown" only if the masked value matches none of the five cases.
        String size = "unknown";
        switch (screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                size = "SCREENLAYOUT_SIZE_UNDEFINED";
                break;

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                size = "SCREENLAYOUT_SIZE_SMALL";
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                size = "SCREENLAYOUT_SIZE_NORMAL";
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                size = "SCREENLAYOUT_SIZE_LARGE";
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = "SCREENLAYOUT_SIZE_XLARGE";
                break;
        }

        return size;
    }

    public boolean isSmallOrLarger(Context context) {
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // These comparisons depend on the size constants rising in order from UNDEFINED (0)
        // through XLARGE (4), so an undefined size is below every threshold.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isNormalOrLarger(Context context) {
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLargeOrLarger(Context context) {
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeOrLarger(Context context) {
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Define the visual active state of device. Tablet values are Configuration.SCREENLAYOUT_SIZE_LARGE and higher.
     *
     * @param context The current context.
     *
     * @return True if tablet, false if handset.
     */
    public static boolean isTablet(final Context context)
    {
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Same test as isLargeOrLarger: large and xlarge layouts count as tablets.
        boolean isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        return isTablet;
    }

    public static String getOrientationString(final Context c)
    {
        int orientation = c.getResources().getConfiguration().orientation;
        // Any value other than portrait, including undefined, reports landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            return "portrait";
        }
        else
        {
            return "landscape";
        }
    }

    /**
     * Locks the orientation of the Activity to the one matching the current rotation of the device,
     * using SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT.
     *
     * @param activity The current Activity.
     *
     * @return True if the requested orientation differs from the current one, false if no change.
     */
    @SuppressWarnings("deprecation")
    public static boolean lockToNativeOrientation(final Activity activity)
    {
        boolean changed = false;

        final Configuration configuration = activity.getResources().getConfiguration();
        final WindowManager windowManager = activity.getWindowManager();
        final Display display = windowManager.getDefaultDisplay();
        // Rotation is measured from the device's natural orientation, so pairing it with the
        // current configuration shows what that natural orientation is.
        final int rotation = display.getRotation();

        // Set orientation to closest appropriate mode.
        int orientation;
        // The branches lock to the device's natural orientation, not the current one. Portrait at
        // 90 or 270 degrees means a naturally landscape device, so landscape is requested, and
        // landscape at 0 or 180 also means landscape. The remaining cases mean a naturally
        // portrait device.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            else
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else
        {
            if ((rotation != Surface.ROTATION_90) && (rotation != Surface.ROTATION_270))
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            else
            {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        // The comparison below uses the configuration read before this request was made.
        activity.setRequestedOrientation(orientation);
        // If we already were in requested orientation then we're locked into native.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
        {
            changed = true;
        }

        return changed;
    }

    public static Resolution getDisplayResolution(final Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // NOTE: getSize only returns the application window's size. It does not take in to account the status bar
        wm.getDefaultDisplay().getSize(size);
        // x is the window width and y the height in the current rotation.
        return new Resolution(size.x, size.y);
    }

    public static int getDisplayRotationDegrees(final Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int degrees;
        final Display display = wm.getDefaultDisplay();
        // Unrecognized rotation values fall to the default and report 0 degrees, like ROTATION_0.
        switch (display.getRotation())
        {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
        }
        return degrees;
    }

    public static String getDeviceName(Context context)
    {
        String deviceName = Build.MODEL;
        // A raw resource of properties entries keyed by model name.
        InputStream modelsStream = context.getResources().openRawResource(R.raw.android_models);
        try
        {
            Properties androidModels = new Properties();
            androidModels.load(modelsStream);
            // Spaces end a properties key, so the keys use underscores: a model "Phone X 2" is
            // looked up as "Phone_X_2".
            String deviceNameKey = Build.MODEL.replace(' ', '_');
            deviceName = androidModels.getProperty(deviceNameKey, Build.MODEL);
            // A key that is present with a blank value would otherwise give an empty name, so the
            // raw model is used instead.
            if (Strings.isNullOrWhitespace(deviceName))
            {
                deviceName = Build.MODEL;
            }
        }
        catch (IOException e)
        {
            // On a read failure deviceName keeps its initial Build.MODEL value, so callers still
            // get a usable name.
            XLog.e(Device.class, e, "Failed to load android_models mapping");
        }
        finally
        {
            // Runs on both paths, so the resource stream is released even when loading fails.
            IO.closeQuietly(modelsStream);
        }

        return deviceName;
    }

    public static String getDeviceId(Context context)
    {
        return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }

    public static Rect getWindowRect(final Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();

        // Find the dimensions of the display Window.
        int statusBarHeight = 0;

        Resources r = activity.getResources();
        // Looks up the platform's own status bar dimension by name; 0 means it was not found,
        // which leaves the top edge at 0.
        int resourceId = r.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }

        // The rectangle spans the full display width and runs from below the status bar down to
        // the display height, using the deprecated Display getters.
        return new Rect(0, statusBarHeight, display.getWidth(), display.getHeight());
    }

    public static int getSoftKeysGravity(WindowManager windowManager)
    {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // Real metrics cover the whole panel, while getMetrics excludes system decorations such as
        // on-screen navigation keys, so the differences below locate the keys.
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int realWidthDelta = realWidth - width;
        int realHeightDelta = realHeight - height;
        // Width is tested first. On a 1920x1080 panel in landscape where the app sees 1794 pixels
        // of width, the 126-pixel gap means the keys are on the right. No gap in either direction
        // returns 0, which equals Gravity.NO_GRAVITY.
        if (realWidthDelta > 0)
        {
            return Gravity.RIGHT;
        }
        else if (realHeightDelta > 0)
        {
            return Gravity.BOTTOM;
        }
        else
        {
            return 0;
        }
    }


    public static int getSoftKeysHeight(WindowManager windowManager)
    {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int realWidthDiff = realWidth - width;
        int realHeightDiff = realHeight - height;
        // Whichever gap is larger is taken as the keys' thickness, whether they sit at the bottom
        // or the side; for the example above this is max(0, 126) = 126.
        return Math.max(realHeightDiff, realWidthDiff);
    }

    public static void adjustMarginsForSoftKeys(Activity activity, View view)
    {
        // getRealMetrics, used by the helpers, needs API 17 (JELLY_BEAN_MR1), so older releases
        // and a null view leave the margins untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && view != null)
        {
            ViewGroup.LayoutParams parent = view.getLayoutParams();
            // Only margin-capable layout params can take the offset; other kinds are left as they
            // are.
            if(parent instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams actionBarLayoutParams = (ViewGroup.MarginLayoutParams) parent;
                int gravity = getSoftKeysGravity(activity.getWindowManager());
                if (gravity == Gravity.BOTTOM)
                {
                    actionBarLayoutParams.bottomMargin = getSoftKeysHeight(activity.getWindowManager());
                }
                else if (gravity == Gravity.RIGHT)
                {
                    actionBarLayoutParams.rightMargin = getSoftKeysHeight(activity.getWindowManager());
                }
                // Setting the params back makes the view request a new layout. It runs even when
                // no keys were found, re-applying unchanged margins.
                view.setLayoutParams(actionBarLayoutParams);
            }
        }
    }

    public static boolean handsetLockPortrait(final Activity activity)
    {
        boolean changed = false;
        // Below a large layout the handset is forced to portrait and true is returned, even if it
        // was already portrait; tablets are left free.
        if (!isLargeOrLarger(activity))
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            changed = true;
        }
        return changed;
    }

    public static int getHeight(Activity activity)
    {
        int height;
        // From API 17 the real metrics include system bars, while older releases report only the
        // app area, so results are not comparable across that boundary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics mMetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getRealMetrics(mMetrics);
            height = mMetrics.heightPixels;
        }
        else
        {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        }
        return height;
    }

    public static int getWidth(Activity activity)
    {
        int width;
        // Same split as getHeight, taking the width from each source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics mMetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getRealMetrics(mMetrics);
            width = mMetrics.widthPixels;
        }
        else
        {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        return width;
    }

    public static String getAndroidVersionName(int androidApi)
    {
        String androidName = "";
        // Only API levels 14 to 17 are named; any other level returns an empty string.
        switch (androidApi)
        {
            case 14:
            case 15:
            androidName = "Ice Cream Sandwich";
                break;
            case 16:
            case 17:
                androidName = "Jelly Bean";
                break;
        }

        return androidName;
    }
}
