/*
 * Loads gallery media on a background thread as a cursor sorted newest first, leaving the query
 * itself to subclasses through queryGalleryItems. A static helper builds the WHERE clause those
 * queries can use, filtering by path substrings and by MIME type.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

public abstract class GalleryCursorLoader extends CursorLoader {

    public static Uri[] MEDIA_URIS = new Uri[] {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI };

    public GalleryCursorLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        Context context = getContext();
        return queryGalleryItems(context, "date_added DESC");
    }

    protected abstract Cursor queryGalleryItems(Context context, String sortBy);

    /**
     * Each directory adds a substring match on the file path, joined by AND before the MIME list:
     * intersect true keeps paths containing it, and false excludes them. For example, directories
     * ["DCIM"], intersect false and three types give "_data NOT LIKE '%DCIM%' AND mime_type IN (
     * ?, ?, ?)". There is one placeholder per entry of substituteMimeTypes, so the caller must
     * pass that many selection arguments.
     */
    protected static String prepareSelectBasedOnNumAcceptedTypes(String[] substituteMimeTypes,
            String[] directoriesContaining, boolean intersect) {
        StringBuilder select = new StringBuilder();
        if (directoriesContaining != null) {
            String compare = intersect ? "" : " NOT";
            for (String directC : directoriesContaining) {
                // escape quotes so the directory name stays inside the SQL literal
                String escaped = directC != null ? directC.replace("'", "''") : null;
                select.append(MediaStore.MediaColumns.DATA + compare + " LIKE '%" + escaped + "%'");
                select.append(" AND ");
            }
        }
        select.append(MediaStore.MediaColumns.MIME_TYPE + " IN ( ");
        for (int i = 0; i < substituteMimeTypes.length; i++) {
            select.append("?");
            if ((i < substituteMimeTypes.length - 1)) {
                select.append(", ");
            }
        }
        select.append(")");
        return select.toString();
    }
}
