/*
 * Gallery item for a video still being split, built from a SplitterProgressCursor row or from a
 * Parcel. Duration and final file path are read only when their columns exist, otherwise they stay
 * 0 and null. The thumbnail is cached in the instance and is not parcelled, so a copy rebuilt from
 * a Parcel makes it again. Type, dimensions and content URI are all returned as null, so callers
 * must handle null for each.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class SplittingProgressGalleryItem extends GalleryItem {
    private Bitmap mThumb = null;
    public long duration;
    public String splitFinalFile;

    public SplittingProgressGalleryItem(Cursor cursor){
        super(cursor);

        int durationIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        if(durationIndex >= 0){
            duration = cursor.getLong(durationIndex);
        }
        int splitFinalFileIndex = cursor.getColumnIndex("split_final_file");
        if(splitFinalFileIndex >= 0){
            splitFinalFile = cursor.getString(splitFinalFileIndex);
        }
    }


    @Override
    public Bitmap loadThumbnail(Context context) {
        // A null thumbnail is not cached, so a failed attempt is retried on the next call.
        if(mThumb == null) mThumb = ThumbnailUtils.createVideoThumbnail(fileLocation, MediaStore.Images.Thumbnails.MICRO_KIND);
        return mThumb;
    }
    @Override
    public Type getType() {
        return null;
    }
    @Override
    public Rect getDimensions() {
        return null;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Superclass fields come first and the Parcel constructor reads in this same order; adding
        // a field means changing both.
        super.writeToParcel(out, flags);
        out.writeLong(duration);
        out.writeString(splitFinalFile);
    }

    @Override
    public Uri getContentUri() {
        return null;
    }

    protected SplittingProgressGalleryItem(Parcel p){
        super(p);
        duration = p.readLong();
        splitFinalFile = p.readString();
    }

    /**
     * Lets a Parcel rebuild this subclass rather than a plain GalleryItem.
     */
    public static final Parcelable.Creator<SplittingProgressGalleryItem> CREATOR = new Parcelable.Creator<SplittingProgressGalleryItem>(){
        @Override
        public SplittingProgressGalleryItem[] newArray(int size) {
            return new SplittingProgressGalleryItem[size];
        }

        @Override
        public SplittingProgressGalleryItem createFromParcel(Parcel source) {
            return new SplittingProgressGalleryItem(source);
        }
    };
}
