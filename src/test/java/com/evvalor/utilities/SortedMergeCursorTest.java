package com.evvalor.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SortedMergeCursorTest {

    @Test
    public void mergesNewestFirstAndReadsEachRowFromItsOwnCursor() {
        // The gallery's video and image queries: newest first, with different projections.
        MatrixCursor videos = new MatrixCursor(new String[]{"_id", "date_added", "duration"});
        videos.addRow(new Object[]{1L, 300L, 5000L});
        videos.addRow(new Object[]{2L, 100L, 7000L});
        MatrixCursor images = new MatrixCursor(new String[]{"_data", "_id", "date_added"});
        images.addRow(new Object[]{"/a.jpg", 10L, 400L});
        images.addRow(new Object[]{"/b.jpg", 11L, 200L});
        images.addRow(new Object[]{"/c.jpg", 12L, 50L});

        Cursor merged = new SortedMergeCursor(new Cursor[]{videos, images}, "date_added",
                SortedMergeCursor.DESCENDING_COMPARATOR);

        assertEquals(5, merged.getCount());
        long[] ids = new long[5];
        long[] dates = new long[5];
        while (merged.moveToNext()) {
            ids[merged.getPosition()] = merged.getLong(merged.getColumnIndex("_id"));
            dates[merged.getPosition()] = merged.getLong(merged.getColumnIndexOrThrow("date_added"));
        }
        assertArrayEquals(new long[]{10, 1, 11, 2, 12}, ids);
        assertArrayEquals(new long[]{400, 300, 200, 100, 50}, dates);

        assertTrue(merged.moveToPosition(1));
        assertEquals(5000L, merged.getLong(merged.getColumnIndex("duration")));
        assertEquals(-1, merged.getColumnIndex("_data"));
        assertTrue(merged.moveToPosition(2));
        assertEquals("/b.jpg", merged.getString(merged.getColumnIndex("_data")));
        assertEquals(-1, merged.getColumnIndex("duration"));

        merged.close();
        assertTrue(videos.isClosed());
        assertTrue(images.isClosed());
    }

    @Test
    public void noCursorsGiveAnEmptyCursor() {
        Cursor merged = new SortedMergeCursor(new Cursor[0], "date_added",
                SortedMergeCursor.DESCENDING_COMPARATOR);

        assertEquals(0, merged.getCount());
        assertFalse(merged.moveToFirst());
        assertEquals(0, merged.getColumnNames().length);
        assertEquals(-1, merged.getColumnIndex("date_added"));
    }
}
