package com.evvalor.apps.fuse;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Android's media provider, which Robolectric doesn't have: images and videos in SQLite under
 * content://media/external/{images,video}/media[/id] (no thumbnail rows), queried with the caller's
 * projection, selection and order, with the title, display name and date added filled in on insert as the media
 * scanner does, the file opened for readers, and each change notified on the URI used.
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase mDb;

    public static void install() throws IOException {
        install(TestMediaStore.class);
    }

    /** Installs this store, or one that changes how it answers. */
    public static void install(Class<? extends TestMediaStore> store) throws IOException {
        // Host: Robolectric's native graphics look up their JNI classes on the first file decode
        // and abort the run when that happens on a worker thread, as the app's thumbnails do.
        File warmUp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "warm-up.png");
        try (FileOutputStream out = new FileOutputStream(warmUp)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ThumbnailUtils.createImageThumbnail(warmUp.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(store).create(info);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // One table for both, as on a device, so that an image and a video never share an id.
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _data TEXT,"
                + " title TEXT, _display_name TEXT, date_added INTEGER, mime_type TEXT, duration INTEGER)");
        return true;
    }

    /**
     * images or video
     */
    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        String where = DatabaseUtils.concatenateWhere(selection, "kind = ?");
        return isItem(uri) ? DatabaseUtils.concatenateWhere(where, "_id = ?") : where;
    }

    /** The caller's arguments, then the kind and the item's id that where() asks for. */
    private static String[] args(Uri uri, String[] args) {
        String[] own = isItem(uri) ? new String[]{kind(uri), uri.getLastPathSegment()} : new String[]{kind(uri)};
        return DatabaseUtils.appendSelectionArgs(args, own);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (!"media".equals(uri.getPathSegments().get(2))) {
            return null;
        }
        return mDb.query("files", projection, where(uri, selection), args(uri, args), null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(uri));
        String name = new File(values.getAsString(MediaStore.MediaColumns.DATA)).getName();
        if (!row.containsKey(MediaStore.MediaColumns.TITLE)) {
            row.put(MediaStore.MediaColumns.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        }
        if (!row.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        Uri added = ContentUris.withAppendedId(uri, mDb.insert("files", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return added;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = mDb.delete("files", where(uri, selection), args(uri, args));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update("files", values, where(uri, selection), args(uri, args));
    }

    private String column(Uri uri, String column) {
        try (Cursor row = query(uri, new String[]{column}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(column(uri, MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
