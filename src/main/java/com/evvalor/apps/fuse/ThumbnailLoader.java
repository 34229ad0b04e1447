package com.evvalor.apps.fuse;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Runs GalleryItem.loadThumbnail off the main thread and hands the bitmap to the listener on the
 * main thread. Execute parameters are ignored; the item, context and listener are fixed at
 * construction.
 */
public class ThumbnailLoader extends AsyncTask<Object, Void, Bitmap>{
	private GalleryItem mItem;
	private Context mContext;
	private ThumbnailLoadedListener mListener;

	public ThumbnailLoader(GalleryItem item, Context context, ThumbnailLoadedListener listener) {
		mItem = item;
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Bitmap doInBackground(Object... voids) {
		return mItem.loadThumbnail(mContext);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		// After cancel() the listener is not called.
		if(!isCancelled()) {
			mListener.thumbnailLoaded(bitmap);
		}
	}
}
