/*
 * Binds one stored share to a row of the history list. Binding shows the share URL when one
 * exists; otherwise it shows a status from the upload state, with a retry button for failed
 * uploads and a progress bar for running ones. The item keeps a reference to whichever view holder
 * shows it, so the history screen can update that row's progress bar directly from upload
 * broadcasts.
 */
package com.evvalor.apps.fuse.knowmia;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.evvalor.apps.fuse.R;
import com.evvalor.apps.fuse.UploadHelper;
import com.evvalor.utilities.DateTimeUtilities;
import com.evvalor.utilities.Views;

import java.util.List;

public class KnowmiaShareItem extends AbstractItem<KnowmiaShareItem, KnowmiaShareItem.ViewHolder> {
    public KnowmiaShare mShare;
    /**
     * Set in bindView and cleared in unbindView; null while the item isn't on screen.
     */
    public ViewHolder mViewHolder;

    public KnowmiaShareItem(KnowmiaShare share) {
        mShare = share;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.share_item;
    }

    @Override
    public int getType() {
        // Returns a view id as the row type, which the adapter uses to tell this kind of row apart
        // from others.
        return R.id.share_item;
    }

    protected static class ViewHolder extends FastAdapter.ViewHolder<KnowmiaShareItem> {

        ProgressBar mProgress;
        TextView mStatus;
        TextView mTitle;
        TextView mShareDate;
        ImageButton mRetryButton;

        public ViewHolder(View view) {
            super(view);
            mProgress = (ProgressBar) Views.find(view, R.id.progress);
            mStatus = (TextView) Views.find(view, R.id.status);
            mTitle = (TextView) Views.find(view, R.id.title);
            mShareDate = (TextView) Views.find(view, R.id.shareDate);
            mRetryButton = (ImageButton) Views.find(view, R.id.retryButton);
        }

        @Override
        public void bindView(KnowmiaShareItem item, List<Object> payloads) {
            // Bind data to widgets
            item.mViewHolder = this;
            mTitle.setText(item.mShare.title);
            // Stays "cancelled" when there is no upload or its status is neither 0 nor 1.
            int statusLabel = R.string.knowmia_share_cancelled;

            boolean showRetry = false;
            boolean showProgress = false;

            if(item.mShare.shareURL != null) {
                mStatus.setText(item.mShare.shareURL);
            } else {

                if (item.mShare.upload != null) {
                    // status 1: failed, status 0: still uploading
                    if (item.mShare.upload.status == 1) {
                        statusLabel = R.string.knowmia_share_failed;
                        showRetry = true;
                    } else if (item.mShare.upload.status == 0) {
                        statusLabel = R.string.knowmia_share_uploading;
                        showProgress = true;
                    }
                }

                mStatus.setText(statusLabel);
            }

            // The listener is set on every bind so retry always acts on the share currently shown
            // in this recycled row.
            mRetryButton.setOnClickListener(v -> UploadHelper.retry(v.getContext(), item.mShare.upload, item.mShare));
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the button
            // shows.
            mRetryButton.setVisibility(showRetry ? View.VISIBLE : View.INVISIBLE);

            int viewableState = showProgress ? View.VISIBLE : View.INVISIBLE;
            mProgress.setVisibility(viewableState);

            String postDateString = DateTimeUtilities.getFriendlyDateString(item.mShare.shareDate);
            mShareDate.setText(postDateString);
        }

        @Override
        public void unbindView(KnowmiaShareItem item) {
            // The check keeps a later binding of the item to another holder from being wiped when
            // this holder is unbound.
            if (item.mViewHolder == this) {
                item.mViewHolder = null;
            }
            mTitle.setText("");
            mStatus.setText("");
            mShareDate.setText("");
            mProgress.setVisibility(View.INVISIBLE);
            mRetryButton.setVisibility(View.INVISIBLE);
        }
    }
}
