package com.evvalor.apps.fuse;

import android.graphics.Bitmap;

/**
 * Receives the bitmap a ThumbnailLoader produced; it may be null.
 */
public interface ThumbnailLoadedListener {
	void thumbnailLoaded(Bitmap thumbnail);
}
