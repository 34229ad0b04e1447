package com.evvalor.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SortedMergeCursorTest {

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
