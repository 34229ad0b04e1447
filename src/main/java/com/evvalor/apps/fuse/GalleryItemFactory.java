/*
 * Picks the GalleryItem subclass for the current cursor row from its MIME type column.
 */
package com.evvalor.apps.fuse;

import android.database.Cursor;
import android.provider.MediaStore.MediaColumns;

import com.evvalor.utilities.ArrayHelpers;
import com.evvalor.utilities.Strings;

public class GalleryItemFactory {

    /**
     * Returns null when the cursor has no MIME column. A null or empty MIME type yields a
     * SplittingProgressGalleryItem, "video/mp4" yields a VideoGalleryItem, and every other value,
     * supported or not, yields an ImageGalleryItem.
     */
    public static GalleryItem itemFromCursor(Cursor c) {
        final int columnIndex = c.getColumnIndex(MediaColumns.MIME_TYPE);
        if (columnIndex == -1) {
            return null;
        }

        String mimeType = c.getString(columnIndex);
        GalleryItem item;
        if (Strings.isNullOrEmpty(mimeType)) {
            item = new SplittingProgressGalleryItem(c);
        } else {
            if (ArrayHelpers.arrayContains(GalleryItem.SUPPORTED_VIDEO_TYPES, mimeType)) {
                item = new VideoGalleryItem(c);
            } else {
                item = new ImageGalleryItem(c);
            }
        }

        return item;
    }
}
