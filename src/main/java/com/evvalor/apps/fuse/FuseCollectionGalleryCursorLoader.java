package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evvalor.utilities.ArrayHelpers;
import com.evvalor.utilities.SortedMergeCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A loader for use with cursor-based collectionGalleryFragmentAdapter items.
 */
public class FuseCollectionGalleryCursorLoader extends GalleryCursorLoader {
    public FuseCollectionGalleryCursorLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor queryGalleryItems(Context context, String sort) {
        return getGalleryItems(context, sort);
    }

    /**
     * Merges videos and images under the app directory with videos still being split. A null
     * cursor is skipped, so the result may merge fewer sources, or none.
     */
    public static Cursor getGalleryItems(Context context, String sort) {
        //results is going to house the list of cursors which
        //each will represent a different 'type' of gallery item ie: videos, images, splitting videos
        List<Cursor> results = new ArrayList<>();
        //List of all supported image types
        String[] imageTypes = GalleryItem.SUPPORTED_IMAGE_TYPES;
        //supported image types followed by supported video types
        String[] mimeTypes = ArrayHelpers.concat(imageTypes, GalleryItem.SUPPORTED_VIDEO_TYPES);
        //only files in the TechsmithFuse directory
        String filterColumn = FuseApplication.APP_DIRECTORY;
        // mimeTypes is also passed as the selection arguments, so this selection must line up with
        // that same array. The video and image queries share it.
        String selectionString = prepareSelectBasedOnNumAcceptedTypes(mimeTypes, new String[]{filterColumn}, true);
        // Select videos from storage
        Cursor videoCursor = context.getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        , VideoGalleryItem.getCursorProjection(), selectionString, mimeTypes, sort);
        if(videoCursor != null) {
            results.add(videoCursor);
        }

        // Same as above only for images
        Cursor imageCursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        , ImageGalleryItem.getCursorProjection(), selectionString, mimeTypes, sort);
        if(imageCursor != null) {
            results.add(imageCursor);
        }
        // Select videos that are being split
        Cursor splitterCursor = SplitterProgressCursor.getVideoFiles(context);
        if (splitterCursor != null) {
            results.add(splitterCursor);
        }

        // Return the cursors merged, newest first by date added
        Cursor[] cursors = results.toArray(new Cursor[results.size()]);
        // Every cursor must have a date_added column. The merge puts the newest first whatever
        // sort each query used.
        return new SortedMergeCursor(cursors, "date_added", SortedMergeCursor.DESCENDING_COMPARATOR);
    }
}
