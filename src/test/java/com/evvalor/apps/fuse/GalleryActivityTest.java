package com.evvalor.apps.fuse;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * A quick sideways drag across the grid, from fromX to toX.
     */
    private static void fling(View grid, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = 100;
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 4; step++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void swipingAcrossTheGridMovesBetweenTheLibraryTabsAndStopsAtTheEnds() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        View grid = gallery.findViewById(R.id.galleryGrid);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.redLineFuse).getVisibility());

        fling(grid, 400, 50);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.redLineGallery).getVisibility());
        fling(grid, 400, 50);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.redLineScreenshots).getVisibility());
        fling(grid, 400, 50);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.redLineScreenshots).getVisibility());

        fling(grid, 50, 400);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.redLineGallery).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.redLineScreenshots).getVisibility());
    }
}
