/*
 * Gallery item for a still image. It reads only the base columns, points at the external images
 * collection, measures size by decoding only the image bounds, and loads thumbnails through
 * ThumbnailHelpers.
 */
package com.evvalor.apps.fuse;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class ImageGalleryItem extends GalleryItem {
    public static String[] getCursorProjection() {
        return BASE_PROJECTION;
    }

    public ImageGalleryItem(Cursor cursor) {
        super(cursor);
    }

    protected ImageGalleryItem(ImageGalleryItem other) {
        super(other);
    }

    protected ImageGalleryItem(Parcel src) {
        super(src);
    }

    public ImageGalleryItem(long id, String imagePath, String title, long dateAdded, String mimeType) {
        super(id, imagePath, title, dateAdded, mimeType);
    }

    @Override
    public Uri getContentUri() {
        // Appends the row id to the external images URI, so id 42 gives that collection's URI
        // ending in "/42".
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public Rect getDimensions() {
        final BitmapFactory.Options dimensionsOptions = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
        // measuring stays cheap even for large images.
        dimensionsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileLocation, dimensionsOptions);
        return new Rect(0, 0, dimensionsOptions.outWidth, dimensionsOptions.outHeight);
    }

    @Override
    public Bitmap loadThumbnail(Context context) {
        return ThumbnailHelpers.resolveImageThumbnail(context, id, fileLocation);
    }

    @Override
    public Type getType() {
        return Type.IMAGE;
    }

    /**
     * Rebuilds items from parcels written by GalleryItem.writeToParcel, which
     * GallerySelectionKeeper relies on when restoring a selection.
     */
    public static final Parcelable.Creator<ImageGalleryItem> CREATOR = new Parcelable.Creator<ImageGalleryItem>() {
        @Override
        public ImageGalleryItem[] newArray(int size) {
            return new ImageGalleryItem[size];
        }

        @Override
        public ImageGalleryItem createFromParcel(Parcel source) {
            return new ImageGalleryItem(source);
        }
    };

}
