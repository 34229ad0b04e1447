package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evvalor.utilities.ArrayHelpers;
import com.evvalor.utilities.SortedMergeCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor loader for the device collection.  Grabs the supported images and videos in the
 * TechsmithFuse and Screenshots directories.
 */
public class DeviceCollectionGalleryCursorLoader extends GalleryCursorLoader
{
  public DeviceCollectionGalleryCursorLoader(Context context)
  {
    super(context);
  }

  /**
   * Query the device's MediaStore and retrieve cursors for video and images in the searched
   * directories.
   *
   * @param appContext context to use for resolving query.
   * @param sortOrder the order to sort the results by.
   *
   * @return The newly populated cursor
   */
  @Override
  public Cursor queryGalleryItems(Context appContext, String sortOrder)
  {
    // Only non-null cursors are added, so the merge never receives a null.
    List<Cursor> cursorList = new ArrayList<>();

    // hard code the directories to search for recordings in.
    String[] directoryList = new String[]{"TechsmithFuse", "Screenshots"};

    // The same type list feeds both the selection placeholders and their arguments, so the two
    // must keep the same order and count.
    String[] imageAndVideoTypes = ArrayHelpers.concat(
        GalleryItem.SUPPORTED_IMAGE_TYPES, GalleryItem.SUPPORTED_VIDEO_TYPES);

    // Set up all of the attributes of the search.
    String selectionClause = prepareSelectBasedOnNumAcceptedTypes(imageAndVideoTypes, directoryList ,false);
    String[] selectionArgs = imageAndVideoTypes;

    // Query for videos in the searched directories
    Cursor videoCursor = appContext.getContentResolver().query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        VideoGalleryItem.getCursorProjection(),
        selectionClause,
        selectionArgs,
        sortOrder);
    if (videoCursor != null)
    {
      cursorList.add(videoCursor);
    }

    // Query for images in the searched directories
    Cursor imageCursor = appContext.getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ImageGalleryItem.getCursorProjection(),
        selectionClause,
        selectionArgs,
        sortOrder
    );
    if (imageCursor != null)
    {
      cursorList.add(imageCursor);
    }

    // if we actually got some results then return the smushed together cursors
    if(cursorList.size() > 0)
    {
      // merge cursors using a sorted merge of the date_added column
      Cursor [] cursors = cursorList.toArray(new Cursor[cursorList.size()]);
      // A sorted merge needs each input already ordered newest-first by DATE_ADDED, so sortOrder
      // should match that order.
      return new SortedMergeCursor(cursors, MediaStore.MediaColumns.DATE_ADDED, SortedMergeCursor.DESCENDING_COMPARATOR);
    }
    // Null only when both queries returned null.
    return null;
  }
}
