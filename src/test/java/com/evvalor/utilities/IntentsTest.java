package com.evvalor.utilities;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntentsTest {

    /** Serves one display name for every uri, as a document provider does. */
    public static class NamingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"Report 7.pdf"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void nameIsTheDisplayNameElseTheLastPathSegment() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(NamingProvider.class, "names");

        assertEquals("Report 7.pdf", Intents.findName(context, Uri.parse("content://names/document/7")));
        assertEquals("7", Intents.findName(context, Uri.parse("content://nobody/document/7")));
        assertEquals("photo.jpg", Intents.findName(context, Uri.parse("file:///sdcard/Pictures/photo.jpg")));
    }
}
