package com.evvalor.apps.fuse;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Strings;

import java.net.URLConnection;

/**
 * Helper methods for working with content uris - manages differences between images and video
 * content uris.
 */
public class ContentUriHelper
{

  /**
   * Attempts to get the content Uri for item based on what it is (image or video).
   *
   * @param context The calling content.
   * @param filePath The filepath to get the content uri for.
   * @return The content uri associated with the file, or null if it does not exist in the
   *          series of content uris known.
   */
  public static Uri getContentUri(Context context, String filePath)
  {
    // A path whose type cannot be guessed from its name is looked up as an image.
    Uri retVal = null;
    if (isVideoFile(filePath))
    {
      retVal = getVideoContentUri(context, filePath);
    }
    else
    {
      retVal = getImageContentUri(context, filePath);
    }
    return retVal;
  }

  /**
   * Obtain MediaStore Uri for video with desired _DATA value.
   *
   * @param context The calling content.
   * @param absoluteFilePath File path stored in _DATA column markup.
   *
   * @return Uri on success or null if no mediaStore record exists for path.
   */
  private static Uri getVideoContentUri(Context context, String absoluteFilePath)
  {
    Cursor cursor = null;
    try
    {
      String[] projection = { MediaStore.Video.Media._ID };
      String selection = MediaStore.Video.Media.DATA + "=?";
      // A null path is passed as an empty argument because a bound argument cannot be null.
      String[] selectionArgs = new String[] { Strings.nullToEmpty(absoluteFilePath) };
      Uri videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      ContentResolver contentResolver = context.getContentResolver();
      // Only external MediaStore volumes are searched, and the path must equal the stored DATA
      // value exactly.
      cursor = contentResolver.query(videoContentUri, projection, selection, selectionArgs, null);
      if (cursor.moveToFirst())
      {
        Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        if (id == null)
        {
          return null;
        }
        // The content uri is the collection uri with the row id appended, for example
        // .../video/media/42.
        Uri.Builder uriBuilder = videoContentUri.buildUpon().appendPath(id.toString());
        return uriBuilder.build();
      }
      else
      {
        return null;
      }
    }
    finally
    {
      // The cursor is closed on every return path, including early returns inside the try block.
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }

  /**
   * Obtain MediaStore Uri for image with desired _DATA value.
   *
   * @param context The calling content.
   * @param absoluteFilePath File path stored in _DATA column markup.
   *
   * @return Uri on success or null if no mediaStore record exists for path.
   */
  private static Uri getImageContentUri(Context context, String absoluteFilePath)
  {
    Cursor cursor = null;
    try
    {
      String[] projection = { MediaStore.Images.Media._ID };
      String selection = MediaStore.Images.Media.DATA + "=?";
      String[] selectionArgs = new String[] { absoluteFilePath };
      Uri imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      ContentResolver contentResolver = context.getContentResolver();
      cursor = contentResolver.query(imageContentUri, projection, selection, selectionArgs, null);
      if (cursor.moveToFirst())
      {
        Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        if (id == null)
        {
          return null;
        }
        Uri.Builder uriBuilder = imageContentUri.buildUpon().appendPath(id.toString());
        return uriBuilder.build();
      }
      else
      {
        return null;
      }
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }
  }

  /**
   * Guesses based on file being a video, based on the file's name. Not meant to be accurate
   * validation that the file is a video file.
   */
  private static boolean isVideoFile(String path)
  {
    // Only the file extension is used; the file is not opened.
    String mimeType = URLConnection.guessContentTypeFromName(path);
    return mimeType != null && mimeType.startsWith("video");
  }
}
