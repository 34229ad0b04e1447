/*
 * Represents one MediaStore video as a gallery item that also carries its duration. An item can be
 * built from a query cursor, copied from another item, or restored from a Parcel through CREATOR.
 * getCursorProjection adds the duration column to the base columns so the cursor constructor can
 * read it. The dimension, content URI and thumbnail lookups all work from the stored id and file
 * path.
 */
package com.evvalor.apps.fuse;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvalor.utilities.ArrayHelpers;
import com.evvalor.utilities.MediaHelpers;
import com.evvalor.utilities.XLog;

public class VideoGalleryItem extends GalleryItem {
	public final long duration;
	
	public VideoGalleryItem(Cursor cursor) {
		super(cursor);
		int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
		// A missing duration column or a stored 0 falls back to reading the file at the DATA path;
		// if that column is also absent, the duration stays 0.
		long duration = durationIndex >= 0 ? cursor.getLong(durationIndex) : 0;
		if(duration == 0){
		    int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		    if(pathIndex >= 0){
		        String path = cursor.getString(pathIndex);
		        duration = MediaHelpers.getMediaDuration(path);
            }
        }
		this.duration = duration;
	}

	protected VideoGalleryItem(long id, String fileLocation, String title, long dateAdded, String mimeType, long duration) {
		super(id, fileLocation, title, dateAdded, mimeType);
		this.duration = duration;
	}

	protected VideoGalleryItem(VideoGalleryItem other) {
		super(other);
		this.duration = other.duration;
	}

	protected VideoGalleryItem(SplittingProgressGalleryItem split) {
		super(split);
		this.duration = split.duration;
	}

	/**
	 * Must read fields in the same order writeToParcel writes them: the base fields first, then
	 * the duration.
	 */
	protected VideoGalleryItem(Parcel in) {
		super(in);
		this.duration = in.readLong();
	}

	@Override
	public Rect getDimensions() {
		// The size comes from the first decodable frame. Any RuntimeException, including one from
		// a null frame, leaves the Rect at 0,0,0,0, and the retriever is released on every path
		// through the method.
		Rect dimensions = new Rect();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fileLocation);
			
			Bitmap image = retriever.getFrameAtTime();
			dimensions.set(0, 0, image.getWidth(), image.getHeight());
			
			image.recycle();
		} catch(RuntimeException ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
			XLog.e(this, ex, "Failed to retrieve video dimensions for '%s'", fileLocation);
		} finally {
			try {
				retriever.release();
			} catch(Exception releaseEx) {
				XLog.e(this, releaseEx, "Failed to release retriever for '%s'", fileLocation);
			}
		}
		return dimensions;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(duration);
	}

	public static String[] getCursorProjection() {
		return ArrayHelpers.concat(
				BASE_PROJECTION, 
				new String[] { MediaStore.Video.Media.DURATION });
	}

	@Override
	public Uri getContentUri() {
		return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public com.evvalor.apps.fuse.GalleryItem.Type getType() {
		return com.evvalor.apps.fuse.GalleryItem.Type.VIDEO;
	}
	
	@Override
	public Bitmap loadThumbnail(final Context context) {
		return ThumbnailHelpers.resolveVideoThumbnail(context, id, fileLocation);
	}

	/**
	 * Lets Android rebuild items of this exact subclass from a Parcel.
	 */
	public static final Parcelable.Creator<VideoGalleryItem> CREATOR = new Parcelable.Creator<VideoGalleryItem>() {
		@Override
		public VideoGalleryItem[] newArray(int size) {
			return new VideoGalleryItem[size];
		}
		
		@Override
		public VideoGalleryItem createFromParcel(Parcel source) {
			return new VideoGalleryItem(source);
		}
	};
}
