/*
 * Shows one gallery tile: a background thumbnail, a duration label for videos, a selection marker
 * and a progress spinner for SplittingProgressGalleryItem entries. setItem drives everything: it
 * fills in the duration, starts an asynchronous thumbnail load on the common pool, and toggles the
 * spinner. Each view keeps at most one load task, and starting a new one cancels the old. A
 * recycled tile therefore ends with the thumbnail of its latest item.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvalor.utilities.AsyncTaskPool;
import com.evvalor.utilities.DateTimeUtilities;
import com.evvalor.widget.CenteredTextDrawable;

public class GalleryItemView extends FrameLayout {
    /**
     * Fully transparent drawable shared by every tile, shown while a thumbnail loads and used as
     * the start of the fade-in.
     */
    private static final Drawable TRANSPARENT_DRAWABLE;
    static {
        TRANSPARENT_DRAWABLE = new ColorDrawable(0);
    }
    
    private ImageView mBackground;
    private TextView mVideoStats;
    private View mVideoStatsLayout;
    private View mSelectedIcon;
    private GalleryItem mItem;
    private CenteredTextDrawable mMissingThumbnailDrawable;

    private LoadThumbnailTask mLoadTask;

    public GalleryItemView(Context context) {
        this(context, null);
    }

    public GalleryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.gallery_item, this);
        mBackground = (ImageView) findViewById(android.R.id.background);
        mVideoStats = (TextView) findViewById(R.id.videoStats);
        mVideoStatsLayout = findViewById(R.id.videoLengthLayout);
        mSelectedIcon = findViewById(android.R.id.selectedIcon);
        prepareThumbnailUnavailableDrawable(context);
    }

    /**
     * Built once per view and reused whenever a thumbnail load comes back null.
     */
    private void prepareThumbnailUnavailableDrawable(Context context) {
        mMissingThumbnailDrawable = new CenteredTextDrawable(
                context.getString(R.string.thumbnail_unavailable), 2);
        Resources res = context.getResources();
        mMissingThumbnailDrawable.setBackgroundColor(res.getColor(R.color.dark_grey));
        mMissingThumbnailDrawable.setTextColor(Color.WHITE);
    }

    public void setBackgroundScaleType(ImageView.ScaleType scaleType) {
        mBackground.setScaleType(scaleType);
    }

    public void setTextSize(float textSize) {
        mVideoStats.setTextSize(textSize);
    }

    /**
     * Only the marker's visibility changes; the superclass is not called, so the view's own
     * selected state stays as it was.
     */
    @Override
    public void setSelected(boolean selected) {
        mSelectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    private void setWaitProgress(int visible) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.marker_progress);
        progress.setVisibility(visible);
    }

    public void setItem(GalleryItem item) {
        mItem = item;
        // Items of Type VIDEO are cast to VideoGalleryItem, so any subclass reporting VIDEO must
        // be one.
        if (item.getType() == GalleryItem.Type.VIDEO) {
            mVideoStatsLayout.setVisibility(View.VISIBLE);
            VideoGalleryItem vitem = (VideoGalleryItem) item;
            String time;
            final long duration = vitem.duration;

            // one hour or longer
            if (duration >= 3600000L) {
                // Durations of an hour or more are formatted as hours, minutes and seconds; for
                // example 3725000 ms is 3725 s, giving "1:02:05". Shorter ones go through
                // DateTimeUtilities.
                int totalSeconds = (int) (duration / 1000);
                int hours = totalSeconds / 60 / 60;
                int minutes = (totalSeconds / 60) % 60;
                int seconds = totalSeconds % 60;
                time = String.format("%d:%02d:%02d", hours, minutes, seconds);
            } else {
                time = DateTimeUtilities.formatElapsedTime(duration);
            }
            mVideoStats.setText(time);
        } else {
            mVideoStatsLayout.setVisibility(View.GONE);
        }
        loadThumbnail(item);

        if (item instanceof SplittingProgressGalleryItem) {
            setWaitProgress(View.VISIBLE);
        } else {
            setWaitProgress(View.GONE);
        }
    }

    private void loadThumbnail(GalleryItem item) {
        if (mLoadTask != null) {
            // Cancelling the earlier task matters because its result would otherwise land on this
            // view after the view was rebound to another item.
            mLoadTask.cancel(true);
        }
        // Clears the previous thumbnail at once so the old image does not show while the new one
        // loads.
        mBackground.setImageDrawable(TRANSPARENT_DRAWABLE);
        mLoadTask = new LoadThumbnailTask(getContext(), item);
        AsyncTaskPool.runTaskOnPool(AsyncTaskPool.COMMON_THREAD_POOL, mLoadTask);
    }

    public GalleryItem getItem() {
        return mItem;
    }

    /**
     * Keeps its own item and context, so it loads the thumbnail for the item it was created with,
     * not whatever mItem holds later.
     */
    private class LoadThumbnailTask extends AsyncTask<Object, Void, Bitmap> {
        private final GalleryItem mItem;
        private final Context mContext;

        public LoadThumbnailTask(Context context, GalleryItem item) {
            mContext = context;
            mItem = item;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            return mItem.loadThumbnail(mContext);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A cancelled task drops its bitmap. Otherwise a null result shows the
            // missing-thumbnail text, and the image fades in from transparent over 200 ms.
            if (!isCancelled()) {
                Drawable newDrawable =
                        result != null ? new BitmapDrawable(getResources(), result)
                                : mMissingThumbnailDrawable;
                Drawable[] drawables = new Drawable[] {TRANSPARENT_DRAWABLE, newDrawable};
                TransitionDrawable transition = new TransitionDrawable(drawables);
                mBackground.setImageDrawable(transition);
                transition.startTransition(200);
            }
        }
    }
}
