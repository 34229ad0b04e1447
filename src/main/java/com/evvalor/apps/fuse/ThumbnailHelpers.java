/*
 * Makes thumbnails from a file path, for images and for videos. From Android Q onward images use
 * ThumbnailUtils directly. Before Q an image thumbnail comes from MediaStore by row id, falls back
 * to decoding the file, and is then rotated with the matrix Bitmaps.resolveRotationMatrix gives.
 * generateThumbnailIntoDB picks the image or video path and writes the result to the relay
 * history.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.evvalor.apps.fuse.hosts.RemoteHostDatabase;
import com.evvalor.utilities.Bitmaps;

public class ThumbnailHelpers {

	public static Bitmap resolveImageThumbnail(Context context, long id, String file) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return ThumbnailUtils.createImageThumbnail(file, MediaStore.Images.Thumbnails.MINI_KIND);
		} else {
			// Fallback decodes the whole file and center-crops it to 256 by 256.
			Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			if (thumbnail == null)
				thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file), 256, 256);

			Matrix matrix = Bitmaps.resolveRotationMatrix(file);
			// An identity matrix means no rotation is needed, so the bitmap is returned without a
			// copy.
			if (thumbnail != null && !matrix.isIdentity()) {
				Bitmap rotatedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, false);
				return rotatedBitmap;
			}
			return thumbnail;
		}
	}

	public static Bitmap resolveVideoThumbnail(Context context, long id, String file) {
		// Only the file path is used; the context and id are ignored.
		return ThumbnailUtils.createVideoThumbnail(file, MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * Stores the thumbnail of a relay upload's file with its history rows: a video's for a video/
	 * MIME type, else an image's. Nothing is stored when no thumbnail can be made.
	 */
	public static void generateThumbnailIntoDB(Context context, long uploadId, String mimeType, long id, String file) {
		// A null MIME type takes the image path.
		Bitmap thumbnail = mimeType != null && mimeType.startsWith("video/")
				? resolveVideoThumbnail(context, id, file) : resolveImageThumbnail(context, id, file);
		if (thumbnail != null) {
			RemoteHostDatabase.getInstance(context).updateRelayHistoryThumbnail(uploadId, thumbnail);
		}
	}
}
