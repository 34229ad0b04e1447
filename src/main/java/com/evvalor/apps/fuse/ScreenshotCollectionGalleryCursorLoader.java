/*
 * Loads image rows from external storage that match the supported image types and a "Screenshots"
 * directory, for the gallery's screenshot collection. The query's selection arguments are the
 * accepted types alone. A null query result is dropped, so the SortedMergeCursor may wrap no
 * cursor at all; its rows are ordered by DATE_ADDED, newest first.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evvalor.utilities.SortedMergeCursor;

import java.util.ArrayList;
import java.util.List;

public class ScreenshotCollectionGalleryCursorLoader extends GalleryCursorLoader{

    public ScreenshotCollectionGalleryCursorLoader(Context context) {
        super(context);
    }

    @Override
    protected Cursor queryGalleryItems(Context context, String sort) {
        List<Cursor> cursorList = new ArrayList<>();

        String[] acceptedMediaTypes = GalleryItem.SUPPORTED_IMAGE_TYPES;
        String dirString = "Screenshots";

        String where = prepareSelectBasedOnNumAcceptedTypes(acceptedMediaTypes, new String[]{dirString}, true);

        Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageGalleryItem.getCursorProjection(),
                where,
                acceptedMediaTypes,
                sort);
        if(imageCursor != null) cursorList.add(imageCursor);

        return new SortedMergeCursor(cursorList.toArray(new Cursor[cursorList.size()]), MediaStore.MediaColumns.DATE_ADDED, SortedMergeCursor.DESCENDING_COMPARATOR);

    }
}
