package com.evvalor.utilities;

import android.widget.PopupWindow;

/**
 * Contains helper methods for working with the PopupWindow view
 */
public class PopupWindows {
    /*
     * Safely dismisses the PopupWindow, catching the 'View not attached to window manager' exception
     * @param popupWindow The popup window to close
     */
    public static void dismissQuietly(PopupWindow popupWindow) {
        // popupWindow must be non-null; only the two exception types below are swallowed.
        try {
            popupWindow.dismiss();
        } catch (IllegalArgumentException | IllegalStateException e) {
            //throws a 'View not attached to window manager' exception if attempting to dismiss after the container was closed
        }
    }
}
